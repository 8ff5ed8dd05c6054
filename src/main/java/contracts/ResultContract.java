/*
 * Base type for a request that is launched as an intent and read back from its result code and
 * data, with an optional shortcut that answers without launching.
 */
package contracts;

import android.content.Context;
import android.content.Intent;

public abstract class ResultContract<I, O> {

    public abstract Intent createIntent(Context context, I input);
    public abstract O parseResult(int resultCode, Intent intent);

    // null means the result is not available without launching the intent
    public ContractOutput<O> getSynchronousResult(Context context, I input) {
        return null;
    }

    /**
     * The wrapper lets even a null value count as an answer, distinct from getSynchronousResult
     * returning null.
     */
    public static final class ContractOutput<T> {
        public ContractOutput(final T value) {
            this.value = value;
        }

        public final T getValue() {
            return this.value;
        }

        public final T value;
    }
}
