/*
 * Bridges a BillingCallbacks provider to the engine. The constructor asks the current activity for
 * a provider under the DEFAULT policy and attaches it. Resume, stop and activity-result calls are
 * forwarded to the provider when there is one. Each CompleteListener callback is wrapped in a
 * Runnable queued on the render thread, so the AMTRoot natives run there and not on the thread
 * that delivered the result.
 */
package purchase;

import android.content.Intent;

import billing.BillingCallbacks;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

/**
 * Holds the activity's billing provider for the DEFAULT policy and hands every result it reports
 * to the engine on the render thread. The engine starts billing itself with
 * provider.initialize(purchaseManager).
 */
public class PurchaseManager implements BillingCallbacks.CompleteListener {
    public BillingCallbacks provider;

    /**
     * provider stays null when there is no activity instance or the activity returns none; every
     * forwarding method below checks for null, so this state is tolerated.
     */
    public PurchaseManager() {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity == null)
            return;
        provider = activity.createBillingProvider(BillingCallbacks.LifecycleCallback.DEFAULT);
        if (provider != null)
            provider.attach(activity);
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
        if (provider != null)
            provider.onResume();
    }

    public void onStop() {
        if (provider != null)
            provider.onStop();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (provider != null)
            provider.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A result is dropped, not kept for later, if no activity instance exists when it arrives.
     */
    private static void toEngine(Runnable call) {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null)
            activity.queueOnRenderThread(call);
    }

    @Override
    public void onInitialized() {
        toEngine(AMTRoot::onBillingInitialized);
    }

    @Override
    public void onConsumeComplete(String sku, boolean success, String payload, long callbackAddress) {
        toEngine(() -> AMTRoot.onConsumeComplete(sku, success, payload, callbackAddress));
    }

    @Override
    public void onPurchasesComplete(String[] skus, BillingCallbacks.ReceiptStatus[] statuses, String[] payloads,
                                    byte[][] data, String[] signatures, long callbackAddress) {
        // The native side takes statuses as ints, so each enum becomes its ordinal: {PURCHASED,
        // RESTORED} turns into {0, 2}.
        int[] ordinals = new int[statuses.length];
        for (int i = 0; i < statuses.length; i++)
            ordinals[i] = statuses[i].ordinal();
        toEngine(() -> AMTRoot.onPurchasesComplete(skus, ordinals, payloads, data, signatures, callbackAddress));
    }

    @Override
    public void onProductInfoComplete(String[] skus, String[] titles, String[] prices, boolean[] purchased,
                                      long callbackAddress) {
        toEngine(() -> AMTRoot.onProductInfoComplete(skus, titles, prices, purchased, callbackAddress));
    }
}
