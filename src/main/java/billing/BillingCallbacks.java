/*
 * Contract a store's billing provider fulfils. A provider is attached to an activity, given a
 * CompleteListener through initialize, and then takes purchase, consume, product-query, restore
 * and forgotten-purchase requests that each carry a callbackAddress. Results come back through the
 * listener's methods, which also carry a callbackAddress. Its owner forwards resume, stop and
 * activity results to it.
 */
package billing;

import android.content.Intent;

import com.evriren.AMTActivity;

/**
 * A store's billing provider, as PurchaseManager drives it. Results reach the CompleteListener
 * given to initialize.
 */
public interface BillingCallbacks {

    /**
     * PurchaseManager passes these ordinals to the engine as ints, so reordering the constants
     * changes the numbers the engine receives.
     */
    enum ReceiptStatus { PURCHASED, CANCELED, RESTORED }

    /**
     * The lifecycle policy a provider needs for its callbacks.
     */
    enum LifecycleCallback { DEFAULT }

    interface CompleteListener {
        void onInitialized();

        void onConsumeComplete(String sku, boolean success, String payload, long callbackAddress);

        void onPurchasesComplete(String[] skus, ReceiptStatus[] statuses, String[] payloads, byte[][] data,
                                 String[] signatures, long callbackAddress);

        void onProductInfoComplete(String[] skus, String[] titles, String[] prices, boolean[] purchased,
                                   long callbackAddress);
    }

    void initialize(CompleteListener completeListener);

    void attach(AMTActivity activity);

    LifecycleCallback getPolicy();

    boolean isReady();

    boolean isSandboxed();

    boolean enableTestMode(boolean enable);

    boolean supportsSubscriptions();

    boolean purchase(String sku, String payload, String oldSku, long callbackAddress);

    boolean purchaseNonConsumable(String sku, String payload, long callbackAddress);

    boolean queryProductInfo(String[] skus, String[] oldSkus, long callbackAddress);

    boolean consumePurchase(String sku, String payload, long callbackAddress);

    boolean restorePurchases(long callbackAddress);

    boolean collectForgottenPurchases(long callbackAddress);

    void onResume();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void reset();
}
