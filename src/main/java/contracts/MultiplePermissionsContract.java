/*
 * Requests several runtime permissions at once using the androidx REQUEST_PERMISSIONS action and
 * extras. createIntent puts the permission names into that intent, and getSynchronousResult skips
 * the launch when every permission is already held. parseResult turns the returned arrays of names
 * and grant codes into a map from permission name to granted flag.
 */
package contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import kotlin.collections.ArraysKt;

public final class MultiplePermissionsContract extends ResultContract<String[], Map<String, Boolean>> {
    /**
     * Shared with SinglePermissionContract, which builds its one-permission intent through it.
     */
    public static final IntentFactory factory = new IntentFactory();

    @Override
    public Intent createIntent(final Context context, final String[] input) {
        return this.createIntentForPermissions(context, input);
    }

    @Override
    public ResultContract.ContractOutput<Map<String, Boolean>> getSynchronousResult(final Context context, final String[] input) {
        return this.getSynchronousPermissionsResult(context, input);
    }

    public Intent createIntentForPermissions(final Context context, final String[] input) {
        // The context is unused; the intent carries only the action and the permission names.
        return MultiplePermissionsContract.factory.buildIntent(input);
    }

    @Override
    public Map<String, Boolean> parseResult(final int resultCode, final Intent intent) {
        // A failed or cancelled request, a null intent and a missing extra each yield an empty
        // map, never null.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        else {
            if (intent == null) {
                return MapsKt.emptyMap();
            }
            else {
                final String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
                final int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                if (intArrayExtra != null && stringArrayExtra != null) {
                    final Collection<Boolean> list = new ArrayList<>(intArrayExtra.length);
                    for (final int v : intArrayExtra) {
                        // Any code other than PERMISSION_GRANTED, such as -1, becomes false.
                        list.add(v == PackageManager.PERMISSION_GRANTED);
                    }
                    // zip pairs names and results by position and stops at the shorter array, and
                    // a repeated name keeps its last result. Example: names [CAMERA, RECORD_AUDIO]
                    // with results [0, -1] give {CAMERA=true, RECORD_AUDIO=false}.
                    return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(stringArrayExtra), list));
                }
                else {
                    return MapsKt.emptyMap();
                }
            }
        }
    }

    public ContractOutput<Map<String, Boolean>> getSynchronousPermissionsResult(final Context context, final String[] input) {
        // An empty request is answered at once with an empty map, so no request intent is needed.
        if (input.length == 0) {
            return new ContractOutput<Map<String, Boolean>>(MapsKt.emptyMap());
        }
        else {
            for (final String s : input) {
                if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                    // One missing permission returns null, so the caller launches the request for
                    // the whole array, including permissions already held.
                    return null;
                }
            }
            // Capacity is raised to at least 16, so small requests get a default-sized map; the
            // LinkedHashMap keeps the input order.
            final int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
            final Map<String, Boolean> granted = new LinkedHashMap<String, Boolean>(capacity);
            for (final String s : input) {
                granted.put(s, Boolean.TRUE);
            }
            return new ContractOutput<Map<String, Boolean>>(granted);
        }
    }

    public static final class IntentFactory {
        public IntentFactory() {
        }

        public final Intent buildIntent(final String[] input) {
            return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                    .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
        }
    }
}
