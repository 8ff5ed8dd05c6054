package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.evriren.AMTActivity;
import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the device that hosts the app under Robolectric: it launches the activity as a
 * launcher would, runs the main thread's queue, and plays the GL thread's renderer callbacks with a
 * GL10 that does nothing, since no surface is ever created here.
 */
public final class Device {
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), BFGActivity.class);
    }

    /**
     * Starts the activity, then lets its init queue run to its end.
     */
    public static ActivityController<BFGActivity> launch(Intent intent) {
        ActivityController<BFGActivity> controller = Robolectric.buildActivity(BFGActivity.class, intent).setup();
        runUntil(() -> !controller.get().taskScheduler.running);
        return controller;
    }

    /**
     * Runs the main thread's due and delayed tasks until done holds; gives up after 10 s.
     */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Runs task on the GL thread after everything queued there before it.
     */
    public static void onGl(AMTActivity activity, Runnable task) {
        CountDownLatch done = new CountDownLatch(1);
        activity.glView.queueEvent(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS))
                throw new IllegalStateException("GL thread is stuck");
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The GL thread's callbacks for a new surface of width x height, then frames; then the main
     * thread runs what they posted.
     */
    public static void playRenderer(AMTActivity activity, int width, int height, int frames) {
        onGl(activity, () -> {
            activity.glView.renderer.onSurfaceCreated(GL, null);
            activity.glView.renderer.onSurfaceChanged(GL, width, height);
            for (int i = 0; i < frames; i++)
                activity.glView.renderer.onDrawFrame(GL);
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finishes the activity through pause, stop and destroy, and waits until its teardown ends.
     */
    public static void finish(ActivityController<? extends AMTActivity> controller) {
        AMTActivity activity = controller.get();
        activity.finish();
        controller.pause();
        // As on a device, the GL thread runs what the pause queued before the view goes.
        if (activity.glView != null)
            onGl(activity, () -> { });
        controller.stop().destroy();
        runUntil(() -> AMTActivity.activeInstance != activity);
    }
}
