/*
 * Builds and posts local notifications titled with the app's label, and keeps one static counter
 * that show, clearAll and onDismissed share. Each show raises it and stamps the new value on the
 * notification; clearAll, which also cancels every posted notification, and onDismissed set it
 * back to 0.
 */
package helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Posts the local notifications. The number on each is the count shown since the user last
 * dismissed one.
 */
public class NotificationDisplay {
    public static final String CHANNEL_ID = "AMT_LOCAL_NOTIFICATION";
    public static int unseenCount = 0;

    /**
     * flags are Notification.DEFAULT_* bits; icon names a drawable, else the app's icon is used.
     */
    public static void show(Context ctx, PendingIntent onOpen, PendingIntent onDelete, int flags, int tag,
                            String message, String icon) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence title = ctx.getApplicationInfo().loadLabel(ctx.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating one whose ID already exists
            // does not add a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }

        // getIdentifier returns 0 when no drawable has that name, so a null icon and an unknown
        // name both fall back to the app icon.
        int iconId = icon == null ? 0 : ctx.getResources().getIdentifier(icon, "drawable", ctx.getPackageName());
        if (iconId == 0)
            iconId = ctx.getApplicationInfo().icon;

        // Two shows with no dismissal between them carry 1 then 2; after onDismissed the next
        // carries 1. setAutoCancel removes the notification when it is tapped.
        manager.notify(tag, builder
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(flags)
                .setNumber(++unseenCount)
                .setContentIntent(onOpen)
                .setDeleteIntent(onDelete)
                .setAutoCancel(true)
                .build());
    }

    public static void clearAll(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        unseenCount = 0;
    }

    public static void onDismissed() {
        unseenCount = 0;
    }
}
