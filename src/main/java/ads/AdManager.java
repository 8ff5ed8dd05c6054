package ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ads service, which this build does not include: it is ready at once (the init
 * queue waits for onReady), and its lifecycle calls do nothing.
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
