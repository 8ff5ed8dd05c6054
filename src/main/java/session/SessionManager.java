package session;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the session service, which this build does not include: it is ready at once (the
 * init queue waits for onReady), and its lifecycle calls do nothing.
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
