/*
 * Schedules delayed local notifications as WorkManager one-time jobs and cancels them, either by
 * caller tag or all at once. schedule enqueues a NotificationWorker with the message options as
 * input data. It also records the work id and tag in a static list, which cancelByTag searches to
 * find the jobs to cancel. The class is also the broadcast receiver for the dismiss intent that
 * the worker attaches to each notification it shows.
 */
package com.evriren.notifications.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.evriren.AMTActivity;

import helpers.NotificationDisplay;

public class LocalNotification extends BroadcastReceiver {
    /**
     * Record of enqueued jobs held in memory only; being static, it starts empty in each new
     * process, so cancelByTag only sees jobs scheduled since then.
     */
    public static final ArrayList<ScheduledNotification> pendingNotifications = new ArrayList<>();

    public static void cancelByTag(int tag){
        Context ctx = AMTActivity.getInstance();
        // Without a running activity instance the method returns before cancelling anything.
        if(ctx == null)
            return;

        WorkManager workManager = WorkManager.getInstance(ctx.getApplicationContext());

        // Removes every entry with the tag, not just the first, because schedule allows several
        // jobs to share a tag; iterator.remove avoids a ConcurrentModificationException while
        // looping.
        for (Iterator<ScheduledNotification> iterator = pendingNotifications.iterator(); iterator.hasNext(); ) {
            ScheduledNotification scheduledNotification = iterator.next();
            if(scheduledNotification.tag == tag){
                workManager.cancelWorkById(scheduledNotification.workId);
                iterator.remove();
            }
        }
    }

    /**
     * Cancel all scheduled notification tasks
     */
    public static void cancelAll(){
        Context ctx = AMTActivity.getInstance();
        if(ctx == null)
            return;

        pendingNotifications.clear();
        ctx = ctx.getApplicationContext();
        // Cancelling by the shared work tag also reaches jobs enqueued in earlier processes that
        // pendingNotifications no longer lists.
        WorkManager.getInstance(ctx).cancelAllWorkByTag("AMT_LOCAL_NOTIFICATION");

        NotificationDisplay.clearAll(ctx);
    }

    public static boolean schedule(Context ctx, String text, int afterSeconds, int tag, boolean playSound, boolean vibrate, String icon){
        // These keys and value types must match what NotificationWorker.doWork reads back.
        Data workData = new Data.Builder()
                .putInt("tag", tag)
                .putString("message", text)
                .putBoolean("withSound", playSound)
                .putBoolean("withVibrate", vibrate)
                .putString("icon", icon)
                .build();

        WorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(afterSeconds, TimeUnit.SECONDS)
                .addTag("AMT_LOCAL_NOTIFICATION")
                .setInputData(workData)
                .build();

        WorkManager.getInstance(ctx).enqueue(request);

        pendingNotifications.add(new ScheduledNotification(request.getId(), tag));
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The action string is the one NotificationWorker sets on the delete intent; a null
            // action throws here and only the catch block's log follows.
            if (intent.getAction().equals(context.getPackageName() + ".DISMISS_LOCAL_NOTIFICATION")) {
                NotificationDisplay.onDismissed();
            }
        }catch (Exception e){
            AMTActivity.logDebug("LocalNotificationReceiver", "Error was occured: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static class ScheduledNotification {
        public ScheduledNotification(UUID workId, int tag) {
            this.workId = workId;
            this.tag = tag;
        }

        public UUID workId;
        public int tag;
    }
}
