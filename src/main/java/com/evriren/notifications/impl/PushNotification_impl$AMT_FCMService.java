package com.evriren.notifications.impl;

import com.evriren.AmtActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import payments.PaymentHelper;

/**
 * Only logs incoming FCM messages and hands them to the payment helper.
 */
public class PushNotification_impl$AMT_FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AmtActivity.logDebug("PushNotification", "Push message received");

        AmtActivity activity = AmtActivity.getInstance();
        // Messages that arrive while the activity is absent or not started are dropped, not
        // queued.
        if(activity == null || !activity.isStarted())
            return;

        if (remoteMessage.getData().size() > 0) {
            AmtActivity.logDebug("PushNotification", "Push message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            AmtActivity.logDebug("PushNotification", "Push message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        PaymentHelper paymentHelper = activity.getPaymentHelper();
        // Nothing is forwarded when no payment helper exists.
        if(paymentHelper != null)
            paymentHelper.handlePushMessage(remoteMessage.b());
    }
}
