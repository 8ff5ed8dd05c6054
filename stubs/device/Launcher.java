/*
 * Clears EngineRecorder between the two printouts, so the second shows only calls made while
 * Device.finish tears the app down.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.startup.InitializationProvider;

import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;

import engine.EngineRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (see README): stand-in for a device's launcher. Starts the app as a phone would,
 * plays the GL thread, prints what the engine stand-in received and saves a screenshot to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws IOException {
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<BFGActivity> controller = Device.launch(Device.launcherIntent());
        BFGActivity activity = controller.get();
        Device.playRenderer(activity, 1080, 1920, 3);
        System.out.println("Engine calls at start:");
        EngineRecorder.calls().forEach(call -> System.out.println("  " + call));

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");

        EngineRecorder.clear();
        Device.finish(controller);
        System.out.println("Engine calls at teardown:");
        EngineRecorder.calls().forEach(call -> System.out.println("  " + call));
    }
}
