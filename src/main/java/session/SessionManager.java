package session;

import android.os.Handler;
import android.os.Looper;

/**
 * The play session. The init queue waits for it: onReady runs once it is set up.
 */
public class SessionManager {
    public SessionManager(Runnable onReady) {
        new Handler(Looper.getMainLooper()).post(onReady);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void release() {
    }
}
