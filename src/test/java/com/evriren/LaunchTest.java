/*
 * Launches the app activity twice and checks that the engine's init call only comes once the
 * renderer plays a frame. init gets the app's files and cache paths, a non-empty device id and the
 * display density, and onActivate follows it directly. The device id is stored in shared
 * preferences and is the same on the second launch.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;
import com.torlera.strategy.battle.galaxy.amazon.R;

import device.Device;

import engine.EngineRecorder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private static String launchOnce() {
        // Clearing first keeps calls from an earlier launch out of the search for init.
        EngineRecorder.clear();
        ActivityController<BFGActivity> controller = Device.launch(Device.launcherIntent());
        BFGActivity activity = controller.get();
        assertEquals("r1", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
        // Creating the activity alone does not init the engine.
        assertTrue(EngineRecorder.named("init").isEmpty());

        // One 1080 x 1920 frame starts the engine.
        Device.playRenderer(activity, 1080, 1920, 1);

        List<EngineRecorder.Call> calls = EngineRecorder.calls();
        int init = calls.indexOf(EngineRecorder.named("init").get(0));
        Object[] args = calls.get(init).args;
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getFilesDir().getAbsolutePath(), args[1]);
        assertEquals(app.getCacheDir().getAbsolutePath(), args[3]);
        // args[4] holds the same files path as args[1].
        assertEquals(args[1], args[4]);
        assertFalse(((String) args[5]).isEmpty());
        assertEquals(app.getResources().getDisplayMetrics().density, (Float) args[9], 0f);
        assertEquals("onActivate", calls.get(init + 1).name);
        // The activity is finished so the next launch starts fresh.
        Device.finish(controller);
        return (String) args[5];
    }

    @Test
    public void launchStartsTheEngineWithTheAppsIdentityAndPaths() {
        String deviceId = launchOnce();
        assertEquals(deviceId, RuntimeEnvironment.getApplication()
                .getSharedPreferences("AMT_PREFS", Context.MODE_PRIVATE).getString("amt_device_udid_new", ""));
        // The second launch reads the stored id instead of making a new one.
        assertEquals(deviceId, launchOnce());
    }
}
