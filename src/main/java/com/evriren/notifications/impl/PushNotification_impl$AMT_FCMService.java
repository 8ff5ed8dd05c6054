package com.evriren.notifications.impl;

import com.evriren.AMTActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import push.PushManager;

/**
 * Only logs incoming FCM messages and hands them to the push manager.
 */
public class PushNotification_impl$AMT_FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AMTActivity.logDebug("PushNotification", "Push message received");

        AMTActivity activity = AMTActivity.getInstance();
        // Messages that arrive while the activity is absent or not started are dropped, not
        // queued.
        if(activity == null || !activity.isStarted())
            return;

        if (remoteMessage.getData().size() > 0) {
            AMTActivity.logDebug("PushNotification", "Push message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AMTActivity.logDebug("PushNotification", "Push message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        PushManager pushManager = activity.getPushManager();
        // Nothing is forwarded when no push manager exists.
        if(pushManager != null)
            pushManager.handlePushMessage(remoteMessage.getData());
    }
}
