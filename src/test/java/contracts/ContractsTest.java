/*
 * Checks the two permission contracts against the androidx permission extras: the request intent
 * they build and how they read grant results. It also checks the path DataStoreFiles gives for a
 * data store file. Grant results use Android's values, 0 for granted and -1 for denied.
 */
package contracts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.datastore.DataStoreFiles;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContractsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Builds a result intent like the one the permission request returns; results may be fewer
     * than permissions.
     */
    private static Intent granted(String[] permissions, int... results) {
        return new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", results);
    }

    @Test
    public void permissionRequestsBuildTheirIntentAndParseTheGrantResults() {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = new SinglePermissionContract().createIntent(app, CAMERA);
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        assertArrayEquals(new String[] {CAMERA},
                request.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS"));

        SinglePermissionContract single = new SinglePermissionContract();
        assertTrue(single.parseResult(Activity.RESULT_OK, granted(new String[] {CAMERA}, 0)));
        assertFalse(single.parseResult(Activity.RESULT_OK, granted(new String[] {CAMERA}, -1)));
        // RESULT_CANCELED gives false even with a granted result, and a null intent gives false
        // too.
        assertFalse(single.parseResult(Activity.RESULT_CANCELED, granted(new String[] {CAMERA}, 0)));
        assertFalse(single.parseResult(Activity.RESULT_OK, null));

        MultiplePermissionsContract multiple = new MultiplePermissionsContract();
        assertEquals(Map.of(CAMERA, true, AUDIO, false),
                multiple.parseResult(Activity.RESULT_OK, granted(new String[] {CAMERA, AUDIO, "other"}, 0, -1)));
        assertEquals(Map.of(), multiple.parseResult(Activity.RESULT_CANCELED, granted(new String[] {CAMERA}, 0)));
        // A cancelled result or an intent without extras gives an empty map.
        assertEquals(Map.of(), multiple.parseResult(Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void grantedPermissionsAreAnsweredWithoutARequest() {
        Application app = RuntimeEnvironment.getApplication();
        SinglePermissionContract single = new SinglePermissionContract();
        MultiplePermissionsContract multiple = new MultiplePermissionsContract();
        // Null means no synchronous answer, so the permission must be requested.
        assertNull(single.getSynchronousResult(app, CAMERA));
        // An empty request is answered at once with an empty map.
        assertEquals(Map.of(), multiple.getSynchronousResult(app, new String[0]).getValue());

        shadowOf(app).grantPermissions(CAMERA);
        assertTrue(single.getSynchronousResult(app, CAMERA).getValue());
        // One permission not yet granted is enough to need a request, so the result is null.
        assertNull(multiple.getSynchronousResult(app, new String[] {CAMERA, AUDIO}));
        shadowOf(app).grantPermissions(AUDIO);
        // The repeated AUDIO collapses into one key, and the keys keep the order of first
        // appearance.
        assertEquals(List.of(AUDIO, CAMERA), List.copyOf(
                multiple.getSynchronousResult(app, new String[] {AUDIO, CAMERA, AUDIO}).getValue().keySet()));
    }

    @Test
    public void dataStoreFilesResolveUnderTheAppsFilesFolder() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(new File(app.getFilesDir(), "datastore/settings.pb"), DataStoreFiles.getDataStoreFile(app, "settings.pb"));
    }
}
