package app.lifecycle;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * Construction only calls getFileConfig, and only when an AMTActivity instance exists; every hook
 * below does nothing.
 */
public class ActivityHooks {
    public ActivityHooks() {
        AMTActivity amtActivity = AMTActivity.getInstance();

        if (amtActivity != null) {
            amtActivity.getFileConfig();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSessionDestroy() {
    }

    public void onSessionEnd() {
    }

    public void onSessionResume() {
    }

    public void onSessionStop() {
    }

    public void onTimeSynced(long time) {
    }

    public void onTimeUpdated(long time) {
    }

    public void onPurchaseResult(String productId, String result, long callbackId) {
    }
}
