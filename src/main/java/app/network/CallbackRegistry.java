/*
 * Static map of callbacks keyed by id; dispatchCallback looks up the entry for callbackId, boxed
 * as a Long key.
 */
package app.network;

import android.support.v4.media.session.b_2;

import java.util.HashMap;

public abstract class CallbackRegistry {
    public static HashMap callbacks = new HashMap();

    public static void dispatchCallback(long callbackId, boolean shouldReleaseCallback, String method, int paramCount, String resultFormat) {
        b_2.a(callbacks.get(callbackId));
    }

}
