/*
 * Launches a caller-built intent unchanged and wraps the returned result code and data in an
 * ActivityResult; it keeps the base class's null synchronous result.
 */
package contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class StartActivityContract extends ResultContract<Intent, ActivityResult> {
    public static final DefaultFactory factory = new DefaultFactory();

    @Override
    public Intent createIntent(Context context, Intent input) {
        return this.createIntentFromInput(context, input);
    }

    public Intent createIntentFromInput(Context context, Intent input) {
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        return new ActivityResult(resultCode, intent);
    }

    /**
     * An empty holder with no fields or methods besides its constructor.
     */
    public static final class DefaultFactory {
        public DefaultFactory() {
        }
    }
}
