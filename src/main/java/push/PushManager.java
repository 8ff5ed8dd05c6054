package push;

import android.content.Intent;
import android.provider.Settings;

import com.evriren.AMTActivity;

import java.util.Map;

/**
 * Push setup for the Amazon build: hands the device's advertising id to its listener, and push
 * messages to the engine.
 */
public class PushManager {
    public interface AdvertisingIdListener {
        void onAdvertisingIdReceived(String advertisingId);
    }

    /**
     * Reads the Amazon advertising id; null when the device has none.
     */
    public void setup(AMTActivity activity) {
        String advertisingId = null;
        try {
            advertisingId = Settings.Secure.getString(activity.getContentResolver(), "advertising_id");
        } catch (Exception ex) {
            AMTActivity.logDebug("PushManager", "Fail to read advertising id: " + ex.getLocalizedMessage());
        }
        activity.onAdvertisingIdReceived(advertisingId);
    }

    /**
     * A message without "push_id" is dropped.
     */
    public void handlePushMessage(Map<String, String> data) {
        AMTActivity activity = AMTActivity.getInstance();
        String pushId = data.get("push_id");
        if (activity != null && pushId != null)
            activity.queuePushNotification(pushId);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release(AMTActivity activity) {
    }
}
