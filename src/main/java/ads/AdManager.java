package ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * The ads service. The init queue waits for it: onReady runs once it is set up.
 */
public class AdManager {
    public AdManager(Runnable onReady) {
        new Handler(Looper.getMainLooper()).post(onReady);
    }

    public void onStart(Activity activity) {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void destroy() {
    }
}
