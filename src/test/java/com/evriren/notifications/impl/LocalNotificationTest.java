/*
 * Runs with the app already started up to its engine by Engine.Running, whose @Before runs ahead
 * of start here, and replaces WorkManager with its test version on a synchronous executor.
 * schedule enqueues a delayed job through LocalNotification and returns its work id; run marks
 * that delay as met, so the job runs at once, and returns its final state. Tests then read posted
 * notifications from the shadow NotificationManager and feed their content or delete intents back
 * in. Engine.calls waits for the GL thread before reading the engine calls.
 */
package com.evriren.notifications.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.torlera.strategy.battle.galaxy.amazon.R;

import device.Device;

import helpers.NotificationDisplay;

import host.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest extends Engine.Running {
    private Context app;
    private NotificationManager notifications;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the synchronous executor, a job made due by setInitialDelayMet finishes before run
        // reads its state.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // This static state outlives a test, so it restarts here; otherwise notification numbers
        // would carry over from earlier tests.
        LocalNotification.pendingNotifications.clear();
        NotificationDisplay.unseenCount = 0;
    }

    private UUID schedule(int tag, boolean sound, boolean vibrate, String icon) {
        assertTrue(LocalNotification.schedule(app, "Come back", 3600, tag, sound, vibrate, icon));
        List<LocalNotification.ScheduledNotification> pending = LocalNotification.pendingNotifications;
        // Takes the newest pending entry as the job just scheduled.
        return pending.get(pending.size() - 1).workId;
    }

    private WorkInfo.State run(UUID id) throws Exception {
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(id);
        return WorkManager.getInstance(app).getWorkInfoById(id).get().getState();
    }

    private static List<WorkInfo.State> states(List<WorkInfo> infos) {
        List<WorkInfo.State> states = new ArrayList<>();
        for (WorkInfo info : infos)
            states.add(info.getState());
        return states;
    }

    @Test
    public void aNotificationShownWhileTheAppIsStoppedBringsItsTagToTheEngineWhenTapped() throws Exception {
        UUID id = schedule(42, true, false, "splash");
        assertEquals(List.of(WorkInfo.State.ENQUEUED),
                states(WorkManager.getInstance(app).getWorkInfosByTag("AMT_LOCAL_NOTIFICATION").get()));
        // Stopping the activity lets the job post a notification; with the app started, as in
        // nothingIsShownWhileTheAppIsStarted, it posts none.
        controller.pause().stop();
        assertEquals(WorkInfo.State.SUCCEEDED, run(id));

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Come back", shadowOf(notification).getContentText().toString());
        // sound true and vibrate false give DEFAULT_LIGHTS | DEFAULT_SOUND; the next test, with
        // vibrate true and sound false, gets DEFAULT_LIGHTS | DEFAULT_VIBRATE.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, notification.defaults);
        // The icon name "splash" maps to R.drawable.splash; a null name gives R.drawable.icon, as
        // the next test shows.
        assertEquals(R.drawable.splash, notification.getSmallIcon().getResId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap reaches the stopped activity as a new intent, then the activity restarts; the
        // engine gets one onReceiveLocalNotification call whose only argument is the tag 42.
        controller.newIntent(tap).restart().resume();
        assertEquals(List.of(42), List.of(Engine.calls(controller.get(), "onReceiveLocalNotification").get(0).args));
    }

    @Test
    public void aTapBeforeTheEngineStartsWaitsForIt() throws Exception {
        // With the app finished, no engine runs when the job fires; Running's finishApp later
        // tears down the controller set below.
        Device.finish(controller);
        assertEquals(WorkInfo.State.SUCCEEDED, run(schedule(7, false, true, null)));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, notification.defaults);
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());

        controller = Device.launch(Device.launcherIntent());
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The tap arrives before any renderer callback, so it waits in pendingEvents; playing the
        // renderer delivers it with tag 7.
        assertEquals(1, controller.get().pendingEvents.size());
        Device.playRenderer(controller.get(), 1080, 1920, 1);
        assertEquals(List.of(7), List.of(Engine.calls(controller.get(), "onReceiveLocalNotification").get(0).args));
    }

    @Test
    public void nothingIsShownWhileTheAppIsStarted() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, run(schedule(1, true, true, "none")));
        assertEquals(List.of(), shadowOf(notifications).getAllNotifications());
    }

    @Test
    public void cancellingByTagReachesEveryJobOfThatTagAndOnlyThose() throws Exception {
        UUID first = schedule(1, false, false, null);
        // Tags 1, 2, 1: cancelling tag 1 must hit both tag-1 jobs, keep the tag-2 job enqueued and
        // leave one pending entry.
        UUID other = schedule(2, false, false, null);
        UUID second = schedule(1, false, false, null);
        LocalNotification.cancelByTag(1);
        WorkManager work = WorkManager.getInstance(app);
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(first).get().getState());
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(second).get().getState());
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfoById(other).get().getState());
        assertEquals(1, LocalNotification.pendingNotifications.size());
    }

    @Test
    public void cancellingAllReachesEarlierJobsAndClearsWhatIsShown() throws Exception {
        controller.pause().stop();
        run(schedule(1, false, false, null));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Enqueued straight through WorkManager with the same work tag, so this job never enters
        // pendingNotifications, yet cancelAll still cancels it.
        OneTimeWorkRequest earlier = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .addTag("AMT_LOCAL_NOTIFICATION").setInitialDelay(1, TimeUnit.HOURS).build();
        WorkManager work = WorkManager.getInstance(app);
        work.enqueue(earlier);
        UUID pending = schedule(2, false, false, null);

        LocalNotification.cancelAll();
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(earlier.getId()).get().getState());
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfoById(pending).get().getState());
        assertEquals(List.of(), shadowOf(notifications).getAllNotifications());
        assertTrue(LocalNotification.pendingNotifications.isEmpty());
    }

    @Test
    public void dismissingANotificationRestartsItsCount() throws Exception {
        controller.pause().stop();
        run(schedule(1, false, false, null));
        run(schedule(2, false, false, null));
        // Notification ids follow the tags, and each shown notification carries the running count:
        // the second of two shows 2.
        Notification second = shadowOf(notifications).getNotification(2);
        assertEquals(2, second.number);

        // The second notification's delete intent restarts the count, so tag 3 shows 1.
        new LocalNotification().onReceive(app, shadowOf(second.deleteIntent).getSavedIntent());
        run(schedule(3, false, false, null));
        assertEquals(1, shadowOf(notifications).getNotification(3).number);

        // An intent with another action leaves the count alone, so tag 4 shows 2.
        new LocalNotification().onReceive(app, new Intent("other"));
        run(schedule(4, false, false, null));
        assertEquals(2, shadowOf(notifications).getNotification(4).number);
    }
}
