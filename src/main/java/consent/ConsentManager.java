package consent;

import java.util.BitSet;

/**
 * Consent state as flags indexed by analytics.InputConfig.Setting ordinals.
 */
public class ConsentManager {
    public final BitSet flags = new BitSet();

    public boolean isFlagSet(int flag) {
        return flags.get(flag);
    }

    public void onPermissionResult(Boolean isGranted) {
    }
}
