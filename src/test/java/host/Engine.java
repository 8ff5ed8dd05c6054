package host;

import com.evriren.AMTActivity;
import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;

import device.Device;

import engine.EngineRecorder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts the app up to a running engine, and reads what the engine stand-in received
 * once the GL thread has run everything queued before.
 */
public final class Engine {
    /**
     * A test with the app started up to a running engine before it and finished after it; a test
     * may replace controller, or clear it when it finished the app itself.
     */
    public abstract static class Running {
        protected ActivityController<BFGActivity> controller;
        protected BFGActivity activity;

        @Before
        public void startEngine() {
            controller = start();
            activity = controller.get();
        }

        @After
        public void finishApp() {
            if (controller != null)
                Device.finish(controller);
        }
    }

    public static ActivityController<BFGActivity> start() {
        ActivityController<BFGActivity> controller = Device.launch(Device.launcherIntent());
        Device.playRenderer(controller.get(), 1080, 1920, 1);
        EngineRecorder.clear();
        return controller;
    }

    public static List<EngineRecorder.Call> calls(AMTActivity activity, String name) {
        Device.onGl(activity, () -> { });
        return EngineRecorder.named(name);
    }

    public static List<String> names(AMTActivity activity) {
        Device.onGl(activity, () -> { });
        List<String> names = new ArrayList<>();
        for (EngineRecorder.Call call : EngineRecorder.calls())
            names.add(call.name);
        return names;
    }
}
