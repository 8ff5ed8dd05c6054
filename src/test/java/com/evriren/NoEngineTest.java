/*
 * Gives the app a package zip whose lib/<Build.CPU_ABI>/ folder is empty, and collects every
 * uncaught throwable during a test. Each test launches, plays one frame, expects an error dialog
 * whose OK finishes the app, and finally requires that no thread died with an uncaught error.
 */
package com.evriren;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;

import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;

import device.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/**
 * A device without libBFG: this class runs in its own JVM, where the library is never loaded and
 * the package file holds no copy of it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoEngineTest {
    /**
     * A thread-safe list, since the handler may run on the GL thread while the main thread reads
     * the list.
     */
    private final List<Throwable> thrown = new CopyOnWriteArrayList<>();
    /**
     * Kept so restore can put it back, sparing later tests in this JVM the collecting handler.
     */
    private Thread.UncaughtExceptionHandler handler;
    private ActivityController<BFGActivity> controller;

    @Before
    public void start() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/"));
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> thrown.add(error));
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void launchAndAssertErrorFinishesTheApp(String message) {
        controller = Device.launch(Device.launcherIntent());
        Device.playRenderer(controller.get(), 720, 1280, 1);
        NativeLibraryTest.assertErrorFinishesTheApp(controller.get(), message);
        Device.finish(controller);
        // Checked after finish, so errors during teardown count too.
        assertEquals(List.of(), thrown);
    }

    @Test
    public void aPackageWithoutTheLibraryShowsTheDamagedError() {
        launchAndAssertErrorFinishesTheApp("Application is damaged, please reinstall!");
    }

    @Test
    public void anUnsupportedDeviceIsToldSo() {
        // The zip is the same as in the damaged test; only this model name changes the expected
        // message.
        ShadowBuild.setModel("Remix_X86");
        launchAndAssertErrorFinishesTheApp("Sorry, your device type is not supported.");
    }
}
