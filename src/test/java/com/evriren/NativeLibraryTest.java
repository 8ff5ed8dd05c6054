/*
 * Builds, before each test, a zip in the cache dir that holds the real libBFG.so bytes as
 * lib/<Build.CPU_ABI>/libBFGFallback.so, and makes it the application's package file. Each test
 * then launches NamedLibraryActivity with a library name set in its static field. With "BFG" the
 * activity loads the library directly. With "BFGFallback" it has to copy the library out of the
 * zip: to the files dir, or to the cache dir when the files dir is blocked. When both are blocked,
 * it shows a write error. assertErrorFinishesTheApp is shared with NoEngineTest.
 */
package com.evriren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;

import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;

import device.Device;

import engine.EngineRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    /**
     * The app with its native code in a library named by the test.
     */
    public static class NamedLibraryActivity extends BFGActivity {
        /**
         * Static because Robolectric creates the activity itself; launch sets it before building,
         * and the value stays until the next launch sets it again.
         */
        static String library;

        @Override
        public void loadNative() throws IOException {
            // The name comes from the test: "BFG" is already loaded into this JVM by start, while
            // "BFGFallback" exists only inside the zip.
            loadLibrary(library);
        }
    }

    private final byte[] engine;
    private ActivityController<NamedLibraryActivity> controller;

    public NativeLibraryTest() throws IOException {
        // Read in the constructor, so a libBFG.so missing from java.library.path fails each test
        // of this class before setup runs.
        engine = Files.readAllBytes(new File(System.getProperty("java.library.path"), "libBFG.so").toPath());
    }

    @Before
    public void start() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // NoEngineTest leaves this load out to run without the library.
        System.loadLibrary("BFG");
        File apk = new File(app.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The directory entry and the file entry under lib/<ABI>/ give the zip an APK's
            // native-library layout for the ABI Robolectric reports.
            zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/"));
            zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/libBFGFallback.so"));
            // Writes into the last opened entry, so the directory entry stays empty and
            // libBFGFallback.so gets all the bytes.
            zip.write(engine);
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        // Drops calls recorded by earlier tests, so a count such as one init covers only this
        // test.
        EngineRecorder.clear();
    }

    @After
    public void finish() {
        Device.finish(controller);
    }

    private NamedLibraryActivity launch(String library) {
        NamedLibraryActivity.library = library;
        // setup runs create, start and resume; runUntil then spins the main looper until
        // taskScheduler.running is false, giving up after 10 seconds.
        controller = Robolectric.buildActivity(NamedLibraryActivity.class, Device.launcherIntent()).setup();
        Device.runUntil(() -> !controller.get().taskScheduler.running);
        return controller.get();
    }

    /**
     * The latest dialog shows message before any service starts, and its OK finishes activity.
     */
    static void assertErrorFinishesTheApp(AMTActivity activity, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertNull(activity.pushManager);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted on the main looper before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLibraryTheSystemCanNotLoadIsExtractedFromThePackageAndLoaded() throws IOException {
        NamedLibraryActivity activity = launch("BFGFallback");
        assertArrayEquals(engine, Files.readAllBytes(new File(activity.getFilesDir(), "libBFGFallback.so").toPath()));
        Device.playRenderer(activity, 1080, 1920, 1);
        // One surface and one frame give exactly one init call from the extracted library.
        assertEquals(1, EngineRecorder.named("init").size());
    }

    @Test
    public void aLibraryTheFilesDirCanNotTakeIsLoadedFromTheAppsOwnCache() throws IOException {
        // A non-empty directory named libBFGFallback.so in the files dir keeps a file of that name
        // from being written there, which forces the cache-dir copy checked below.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "libBFGFallback.so/keep").mkdirs());
        NamedLibraryActivity activity = launch("BFGFallback");
        assertArrayEquals(engine, Files.readAllBytes(new File(activity.getCacheDir(), "libBFGFallback.so").toPath()));
        Device.playRenderer(activity, 1080, 1920, 1);
        assertEquals(1, EngineRecorder.named("init").size());
    }

    @Test
    public void aLibraryThatCanNotBeWrittenShowsTheWriteError() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getFilesDir(), "libBFGFallback.so/keep").mkdirs());
        // With the same directory in the cache dir as well, neither place can take the file, and
        // the launch ends in the write-error dialog without any renderer call.
        assertTrue(new File(app.getCacheDir(), "libBFGFallback.so/keep").mkdirs());
        launch("BFGFallback");
        assertErrorFinishesTheApp(controller.get(), "Application could not write to file, check free space.");
    }

    @Test
    public void theWaitDialogExistsOnceAtMost() {
        BFGActivity activity = launch("BFG");
        activity.showWaitDialog(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        activity.showWaitDialog(true);
        // A second show request keeps the dialog already shown instead of opening another.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNotNull(activity.waitDialog);
        activity.showWaitDialog(false);
        assertNull(activity.waitDialog);
        assertTrue(!dialog.isShowing());
    }
}
