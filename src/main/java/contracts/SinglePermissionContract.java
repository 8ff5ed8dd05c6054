/*
 * Requests one runtime permission and reports whether it was granted, reusing the multi-permission
 * request intent with a one-element array.
 */
package contracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class SinglePermissionContract extends ResultContract<String, Boolean> {
    @Override
    public Intent createIntent(final Context context, final String input) {
        return this.createIntentForPermission(context, input);
    }

    @Override
    public ResultContract.ContractOutput<Boolean> getSynchronousResult(final Context context, final String input) {
        return this.getSynchronousPermissionResult(context, input);
    }

    public Intent createIntentForPermission(final Context context, final String input) {
        return MultiplePermissionsContract.factory.buildIntent(new String[] { input });
    }

    @Override
    public Boolean parseResult(final int resultCode, final Intent intent) {
        // A null intent or any result code other than RESULT_OK counts as denied.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return false;
        }
        else {
            final int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            boolean booleanValue = false;
            // The result is true if any returned code is PERMISSION_GRANTED; with one requested
            // permission that is its own code, and a missing array gives false.
            if (intArrayExtra != null) {
                for (final int v : intArrayExtra) {
                    if (v == PackageManager.PERMISSION_GRANTED) {
                        booleanValue = true;
                        break;
                    }
                }
            }
            return booleanValue;
        }
    }

    public ContractOutput<Boolean> getSynchronousPermissionResult(final Context context, final String input) {
        // Only a held permission is answered without launching; otherwise null is returned, so
        // this method never gives a synchronous false and the request is launched instead.
        return (ContextCompat.checkSelfPermission(context, input) == PackageManager.PERMISSION_GRANTED) ? new ContractOutput<Boolean>(true) : null;
    }
}
