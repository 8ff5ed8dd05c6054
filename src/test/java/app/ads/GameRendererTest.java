/*
 * Robolectric tests of the GL view's GameRenderer, run on the GL thread through Device.onGl,
 * checking the engine calls it makes. A surface size seen before the engine starts is held, then
 * sent after init and onActivate on the next real frame. setFramesToSkip(3) holds back process
 * until the third frame.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;

import device.Device;

import engine.EngineRecorder;

import host.Engine;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameRendererTest {
    private ActivityController<BFGActivity> controller;

    @After
    public void finish() {
        Device.finish(controller);
    }

    @Test
    public void aSurfaceSizeSeenBeforeTheEngineStartsIsSentOnceItHas() {
        controller = Device.launch(Device.launcherIntent());
        BFGActivity activity = controller.get();
        GameRenderer renderer = activity.glView.renderer;
        EngineRecorder.clear();
        // Neither a separate renderer, a frame with a null GL object nor the size change starts
        // the engine, as the assertion below shows.
        Device.onGl(activity, () -> {
            new GameRenderer().onDrawFrame(Device.GL);
            renderer.onDrawFrame(null);
            renderer.onSurfaceChanged(Device.GL, 720, 1280);
        });
        assertEquals(List.of("analyticsSetCustomParam"), Engine.names(activity));

        Device.onGl(activity, () -> renderer.onDrawFrame(Device.GL));
        List<String> names = Engine.names(activity);
        assertEquals(List.of("analyticsSetCustomParam", "init", "onActivate", "onSurfaceChanged", "process"), names);
        // The size reaches the engine swapped: a surface reported as 720 by 1280 arrives as (1280,
        // 720).
        assertEquals(List.of(1280, 720), List.of(EngineRecorder.named("onSurfaceChanged").get(0).args));
    }

    @Test
    public void framesToSkipHoldInputAndProcessingUntilTheLastOne() {
        controller = Engine.start();
        BFGActivity activity = controller.get();
        GameRenderer renderer = activity.glView.renderer;
        renderer.setFramesToSkip(3);
        for (int frame = 1; frame <= 3; frame++) {
            assertTrue(renderer.isSkippingFrames());
            Device.onGl(activity, () -> renderer.onDrawFrame(Device.GL));
            // Expected process counts go 0, 0, 1 over frames 1 to 3.
            assertEquals(frame == 3 ? 1 : 0, Engine.calls(activity, "process").size());
        }
        assertFalse(renderer.isSkippingFrames());
    }
}
