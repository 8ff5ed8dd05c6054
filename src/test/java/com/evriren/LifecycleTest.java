/*
 * Drives the activity through pause, stop, resume, back and destroy and checks which engine calls
 * result and in what order. It also checks that a second instance waits for the first to finish,
 * how loading progress is shown, the keep-screen-on flag, and the background timers that keep
 * calling process until their timeout and stop on cancel.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;
import com.torlera.strategy.battle.galaxy.amazon.R;

import device.Device;

import engine.EngineRecorder;

import host.Engine;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends Engine.Running {

    @Test
    public void lifecycleAndBackReachTheEngineOnceInitialized() {
        // Before setInitialized, neither the lifecycle steps nor back reach the engine.
        controller.pause().stop().restart().resume();
        activity.onBackPressed();
        assertEquals(List.of(), Engine.names(activity));

        activity.setInitialized();
        controller.pause();
        // Timers started while paused are cancelled when the activity comes back, so both timer
        // fields end null.
        activity.scheduleBackgroundTimers(10000, 1000);
        controller.stop().restart().resume();
        activity.onBackPressed();
        // Pause sends multiplayerNeedRunInBg then onDeactivate, stop sends onEnterBackground, and
        // restart and resume send onResumeForeground then onActivate.
        assertEquals(List.of("multiplayerNeedRunInBg", "onDeactivate", "onEnterBackground", "onResumeForeground",
                "onActivate", "onBackBtnPressed"), Engine.names(activity));
        assertNull(activity.bgUpdateTimer);
        assertNull(activity.bgCancelTimer);
    }

    @Test
    public void destroyShutsTheEngineDownThenReleasesEveryManager() {
        Device.finish(controller);
        controller = null;
        // shutdown is the first engine call once the activity is destroyed.
        assertEquals("shutdown", EngineRecorder.calls().get(0).name);
        assertNull(activity.amtRoot);
        assertNull(activity.adManager);
        assertNull(activity.shareManager);
        assertNull(activity.purchaseManager);
        assertNull(activity.socialManager);
        assertNull(activity.pushManager);
        assertNull(activity.sessionManager);
        assertNull(activity.inputManager);
        assertNull(AMTActivity.activeInstance);
    }

    @Test
    public void aSecondInstanceWaitsForTheFirstToFinish() throws InterruptedException {
        ActivityController<BFGActivity> second = Robolectric.buildActivity(BFGActivity.class, Device.launcherIntent()).setup();
        // Idling the looper and sleeping on the real clock in turn gives background threads 300 ms
        // to act, after which the second instance still has no GL view.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertSame(activity, AMTActivity.activeInstance);
        assertNull(second.get().glView);

        Device.finish(controller);
        controller = second;
        // Once the first is finished, the second's task scheduler runs to its end and the second
        // instance takes over.
        Device.runUntil(() -> !second.get().taskScheduler.running);
        assertSame(second.get(), AMTActivity.activeInstance);
        assertTrue(second.get().glView != null);
    }

    @Test
    public void loadingProgressShowsWholePercents() {
        // 4599 shows as 45%, not 46%: the part below a whole percent is dropped.
        Device.onGl(activity, () -> activity.updateLoadingAsync(4599));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Loading 45%", ((TextView) activity.findViewById(R.id.loadingText)).getText().toString());
    }

    @Test
    public void theScreenStaysOnWhileTheEngineAsks() {
        activity.setScreenKeepOn(true);
        assertTrue(activity.glView.getKeepScreenOn());
        activity.setScreenKeepOn(false);
        assertFalse(activity.glView.getKeepScreenOn());
    }

    @Test
    public void keepAliveTimersProcessTheEngineUntilTheirTimeout() throws InterruptedException {
        controller.pause();
        // A 200 ms timeout with a 10 ms tick; the loop waits up to 5 seconds of real time for the
        // update timer to clear.
        activity.scheduleBackgroundTimers(200, 10);
        long end = System.currentTimeMillis() + 5000;
        while (activity.bgUpdateTimer != null && System.currentTimeMillis() < end)
            Thread.sleep(10);
        int processed = Engine.calls(activity, "process").size();
        assertTrue(processed > 0);
        // The timeout also clears the cancel timer.
        assertNull(activity.bgCancelTimer);

        // 100 ms later the count is the same, so no tick ran after the timeout.
        Thread.sleep(100);
        assertEquals(processed, Engine.calls(activity, "process").size());
    }

    @Test
    public void aTickThatRunsAfterTheTimersWereCancelledDoesNothing() {
        controller.pause();
        activity.scheduleBackgroundTimers(10000, 10);
        // The sleep on the GL thread lets 10 ms ticks fall due before the timers are cancelled;
        // clearing the recorder leaves only calls made after the cancel.
        Device.onGl(activity, () -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
            activity.cancelTimers();
            EngineRecorder.clear();
        });
        // No tick that ran after the cancel called process.
        assertEquals(List.of(), Engine.calls(activity, "process"));
    }
}
