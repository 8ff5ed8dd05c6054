/*
 * Runs when a scheduled local notification is due. It reads the options stored by
 * LocalNotification.schedule, and if the app's activity is absent or not started it builds an open
 * intent and a dismiss intent and passes them with the message to NotificationDisplay.show. When
 * the activity is started, nothing is shown. The job reports success in every case, even after an
 * exception, so WorkManager never retries it.
 */
package com.evriren.notifications.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evriren.AMTActivity;

import helpers.NotificationDisplay;

public class NotificationWorker extends Worker {
    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            Context ctx = getApplicationContext();
            // Missing keys fall back to tag 0 and false flags, while the two strings come back
            // null.
            int tag = getInputData().getInt("tag", 0);
            String message = getInputData().getString("message");
            boolean withSound = getInputData().getBoolean("withSound", false);
            boolean withVibrate = getInputData().getBoolean("withVibrate", false);
            String icon = getInputData().getString("icon");

            AMTActivity activity = AMTActivity.getInstance();
            if (activity == null || !activity.isStarted()) {
                //build launch intent opened from the notification
                Intent appIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                appIntent.setAction(Intent.ACTION_MAIN);
                appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the launch
                // activity instead of stacking a new one.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                appIntent.putExtra("localNotificationTag", tag);
                // Request code 0 with FLAG_UPDATE_CURRENT updates one shared PendingIntent, so its
                // localNotificationTag extra becomes this notification's tag.
                PendingIntent onOpen = PendingIntent.getActivity(ctx, 0, appIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                //build dismiss intent
                Intent dismissIntent = new Intent(ctx, LocalNotification.class);
                dismissIntent.setAction(ctx.getPackageName() + ".DISMISS_LOCAL_NOTIFICATION");
                PendingIntent onDelete = PendingIntent.getBroadcast(ctx, 0, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                //option bits passed to the notification display
                int flags = Notification.DEFAULT_LIGHTS;
                if (withSound)
                    flags |= Notification.DEFAULT_SOUND;
                if (withVibrate)
                    flags |= Notification.DEFAULT_VIBRATE;

                NotificationDisplay.show(ctx, onOpen, onDelete, flags, tag, message, icon);
            }
        } catch (Exception e) {
            AMTActivity.logDebug("NotificationWorker", "Exception while processing notification: " + e.getLocalizedMessage());
        }

        return ListenableWorker.Result.success();
    }
}
