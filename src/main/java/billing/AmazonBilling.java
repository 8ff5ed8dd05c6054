/*
 * Bridges the Amazon In-App Purchasing service to the BillingCallbacks interface, running one
 * session at a time whose kind is held in mode. A session starts in startSession, which checks
 * support, a known user id, idleness, the callback address and purchase parameters, then either
 * records the mode, sku, payload and address or answers the listener at once with an empty or
 * cancelled result. Results are gathered into parallel lists by addResult, or into product lists
 * by onProductDataResponse, and notifyCompleteListener hands them over, clears them and returns
 * mode to None. Receipts seen in purchase responses and purchase updates are cached in receipts
 * and serve later restore, collect, consume and repeat purchase calls. A static forwarding
 * listener passes service callbacks to the static instance set by the constructor.
 */
package billing;

import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.evriren.AMTRoot;
import com.evriren.AMTActivity;
import app.gameservices.GameServicesFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Implements billing for Amazon's In-app Purchasing.
 */

public class AmazonBilling implements BillingCallbacks, PurchasingListener {
    
    /**
     * Mode enum indicate current Amazon billing state.
     */
    public enum Mode {
        /**
         * None means idle; isBusy treats any other value as a running session, and
         * notifyCompleteListener uses the value to choose which listener callback gets the
         * results.
         */
        None, Purchase, Restore, GetProductInfo, CollectForgotten;
        
        /**
         * Get all available modes.
         * @return Returns array with all available modes.
         */
        public static Mode[] getAll() {
            // The array is filled by hand in declaration order, so a new constant has to be added
            // here as well to appear in the result.
            Mode[] modes = new Mode[5];
            modes[0] = None;
            modes[1] = Purchase;
            modes[2] = Restore;
            modes[3] = GetProductInfo;
            modes[4] = CollectForgotten;
            return modes;
        }
    }
    
    /**
     * Set by registerListener and set back to null if registration throws; initialize reads it to
     * decide purchasingSupported, so registerListener must run before initialize.
     */
    public static PurchasingListener purchasingListener;
    /**
     * False until initialize finds a registered listener; a NOT_SUPPORTED purchase or purchase
     * updates response sets it back to false, after which startSession and consumePurchase refuse
     * every request.
     */
    public boolean purchasingSupported = false;
    /**
     * Most recently constructed object, cleared by reset; the static listener and setAmazonUserId
     * reach billing state only through it, so callbacks arriving while it is null are dropped.
     */
    public static AmazonBilling instance;
    /**
     * Shared user id, where null means unknown and makes startSession refuse sessions; addResult
     * puts it in front of each receipt id in the result data.
     */
    public static String amazonUserId;
    /**
     * Skus of the current product info query, capped at 100 and cleared by notifyCompleteListener;
     * onProductDataResponse walks it in this order so products come back in request order.
     */
    public List requestedSkus = new ArrayList<String>();
    /**
     * Index i of the ids, titles, prices and purchased flags lists describes one product; the four
     * are appended together and cleared together, so they keep equal length.
     */
    public final ArrayList<String> productIds = new ArrayList<String>();
    public final ArrayList<String> productTitles = new ArrayList<String>();
    public final ArrayList<String> productPrices = new ArrayList<String>();
    // Supports only false currently
    public final ArrayList<Boolean> productPurchasedFlags = new ArrayList<Boolean>();
    /**
     * Set by initialize; while it is null, service responses are only logged and no session result
     * is delivered.
     */
    public BillingCallbacks.CompleteListener completeListener = null;
    public Mode mode = Mode.None;
    /**
     * Address of the caller's result struct, passed back unchanged to every listener call; zero
     * means no session, and startSession rejects zero.
     */
    public long callbackAddress = 0;
    /**
     * Sku and payload of the running purchase; addResult uses currentSku when no receipt is given
     * and returns currentPayload only for a receipt with this sku.
     */
    public String currentSku = null;
    public String currentPayload = null;
    /**
     * Cache of known receipts, added from purchase responses and purchase updates with equal
     * receipts skipped; consumePurchase removes a fulfilled one and reset clears it, while
     * notifyCompleteListener leaves it intact.
     */
    public final ArrayList<Receipt> receipts = new ArrayList<Receipt>();
    /**
     * These four lists get exactly one entry per addResult call and are handed to
     * onPurchasesComplete as arrays of equal length.
     */
    public final ArrayList<String> resultSkus = new ArrayList<String>();
    public final ArrayList<String> resultPayloads = new ArrayList<String>();
    public final ArrayList<byte[]> resultData = new ArrayList<byte[]>();
    public final ArrayList<BillingCallbacks.ReceiptStatus> resultStatuses = new ArrayList<BillingCallbacks.ReceiptStatus>();
    /**
     * Notified by setAmazonUserId with each new user id, including null when user data could not
     * be fetched.
     */
    public UserIdListener userIdListener;
    
    public static AmazonBilling getInstance() {
        return instance;
    }
    
    /**
     * Returns the same static instance as getInstance.
     */
    public static AmazonBilling getActiveInstance() {
        return instance;
    }
    
    /**
     * Registers a forwarding listener instead of an AmazonBilling object, so each service callback
     * reaches whichever instance is current at the time of the call, even after reset and a new
     * construction.
     */
    public static void registerListener(AMTActivity activity) {
        final PurchasingListener listener = new PurchasingListener() {

            @Override
            public void onProductDataResponse(ProductDataResponse productDataResponse) {
                if (AmazonBilling.getInstance() != null) {
                    AmazonBilling.getInstance().onProductDataResponse(productDataResponse);
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                if (AmazonBilling.getInstance() != null) {
                    AmazonBilling.getInstance().onPurchaseResponse(purchaseResponse);
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
                if (AmazonBilling.getInstance() != null) {
                    AmazonBilling.getInstance().onPurchaseUpdatesResponse(purchaseUpdatesResponse);
                }
            }

            @Override
            public void onUserDataResponse(UserDataResponse userDataResponse) {
                if (AmazonBilling.getInstance() != null) {
                    AmazonBilling.getInstance().onUserDataResponse(userDataResponse);
                }
            }
        };
        
        // Stored before registration so the catch can clear it again; a null listener later makes
        // initialize report purchasing unsupported.
        purchasingListener = listener;
        
        try {
            // Registered with the application context, which lives longer than the activity passed
            // in.
            PurchasingService.registerListener(activity.getApplicationContext(), purchasingListener);
        } catch (Exception ex) {
            purchasingListener = null;
            AMTActivity.logDebug("amt_Bil", "Exception was thrown while setting up In-app Billing: " + ex.getLocalizedMessage());
        }
    }
    
    /**
     * The marketplace is only logged; only the user id is stored and passed to the user id
     * listener.
     */
    public static void setAmazonUserId(String userId, String marketplace) {
        amazonUserId = userId;
        AMTActivity.logDebug("amt_Bil", "Set amazon user id for In-app Billing: " + (userId == null ? "null" : userId) + " and marketplace is " + (marketplace == null ? "null" : marketplace));

        if (instance != null && instance.userIdListener != null) {
            instance.userIdListener.onUserId(userId);
        }
    }
    
    /**
     * Each new object replaces the static instance, so the newest one receives all service
     * callbacks and setAmazonUserId notifications.
     */
    public AmazonBilling() {
        instance = this;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean purchase(String sku, String payload, String oldSku, long callbackAddress) {
        
        // oldSku is not passed on; this entry goes through the same session path as
        // purchaseNonConsumable.
        return purchaseInternal(sku, payload, callbackAddress, true);
    }
    
    @Override
    public boolean supportsSubscriptions() {
        // Don't support subscription
        return false;
    }

    @Override
    public boolean enableTestMode(boolean enable) {
        return false;
    }

    @Override
    public boolean isSandboxed() {
        return false;
    }
    
    /**
     * Method start In-app Billing initialization.
     * @param completeListener Callback to be notified when initialization is finished.
     */
    @Override
    public void initialize(BillingCallbacks.CompleteListener completeListener) {
        // Support depends only on whether registerListener succeeded; the listener is told it is
        // initialized in both cases and is dereferenced here, so a null argument throws.
        purchasingSupported = (purchasingListener != null);
        this.completeListener = completeListener;
        if (!purchasingSupported) {
            AMTActivity.logDebug("amt_Bil", "Purchasing not supported!");
        }
        this.completeListener.onInitialized();
    }
    
    @Override
    public boolean queryProductInfo(String[] skus, String[] oldSkus, final long callbackAddress) {
        // On refusal startSession has already sent an empty product info result to the listener.
        if (!startSession(Mode.GetProductInfo, callbackAddress, null, null)) {
            return false;
        }

        try {
            // Copied into a mutable list so the tail can be trimmed; the loop drops the entry at
            // index 100 until 100 remain, so 130 skus leave the first 100.
            requestedSkus = new ArrayList<String>(Arrays.asList(skus));
            while (requestedSkus.size() > 100) {
                requestedSkus.remove(100);
            }
            // The HashSet drops duplicate skus from the request, while requestedSkus keeps them
            // and their order for matching the response.
            PurchasingService.getProductData(new HashSet<String>(requestedSkus));
        } catch (Exception ex) {
            AMTActivity.logDebug("amt_Bil", "Fail to request product info, exception occured: " + ex.getLocalizedMessage());
            // When the request cannot be sent, the still empty product lists are reported and the
            // session ends.
            notifyCompleteListener();
        }

        return true;
    }
    
    /**
     * Reports the known consumable purchases that are not cancelled and
     * have not been consumed yet.
     * @param callbackAddress Pass the address of the result struct that will be filled
     *        with the result of the operation and sent to the complete
     *        listener when the operation is completed.
     * @return Returns true if the session was started, otherwise returns false
     *         (the complete listener is then notified with an empty result).
     */
    @Override
    public boolean collectForgottenPurchases(final long callbackAddress) {
        // Answers from the local receipt cache only, with no service request, so results reflect
        // what earlier purchase responses and purchase updates stored.
        if (!startSession(Mode.CollectForgotten, callbackAddress, null, null)) {
            return false;
        }

        try {
            for (int i = 0; i < receipts.size(); i++) {
                Receipt curReceipt = receipts.get(i);
                // Mode is CollectForgotten here, so addResult marks each of these receipts
                // PURCHASED.
                if (!curReceipt.isCanceled() && curReceipt.getProductType() == ProductType.CONSUMABLE) {
                    addResult(true, curReceipt);
                }
            }
            // Called even when no receipt matches, which gives the listener an empty result and
            // ends the session.
            notifyCompleteListener();
        } catch (Exception ex) {
            AMTActivity.logDebug("amt_Bil", "Fail to collect forgotten purchases, exception occured: " + ex.getLocalizedMessage());
            notifyCompleteListener();
        }

        return true;
    }
    
    /**
     * Adds the known entitled and subscription purchases that are not
     * cancelled to the results of a restore session.
     * @param callbackAddress Pass the address of the result struct that will be filled
     *        with the result of the operation and sent to the complete
     *        listener when the operation is completed.
     * @return Returns true if the session was started, otherwise returns false
     *         (the complete listener is then notified with an empty result).
     */
    @Override
    public boolean restorePurchases(long callbackAddress) {


        // On refusal startSession has already sent an empty purchases result.
        if (!startSession(Mode.Restore, callbackAddress, null, null)) {
            return false;
        }

        try {
            for (int i = 0; i < receipts.size(); i++) {
                Receipt curReceipt = receipts.get(i);
                // Mode is Restore here, so addResult gives each of these receipts the RESTORED
                // status.
                if (!curReceipt.isCanceled() && (curReceipt.getProductType() == ProductType.ENTITLED || curReceipt.getProductType() == ProductType.SUBSCRIPTION)) {
                    addResult(true, curReceipt);
                }
            }
            notifyCompleteListener();
        } catch (Exception ex) {
            AMTActivity.logDebug("amt_Bil", "Fail to restore purchases, exception occured: " + ex.getLocalizedMessage());
            notifyCompleteListener();
        }

        return true;
    }
    
    /**
     * Implements consume purchase request.
     * @param sku Product id.
     * @param payload Payload passed back to the complete listener.
     * @param callbackAddress Pass the address of the result struct that will be filled
     *        with the result of the operation and sent to the complete
     *        listener when the operation is completed.
     * @return Returns true if the consume request was processed, otherwise returns false.
     */
    @Override
    public boolean consumePurchase(String sku, String payload, long callbackAddress) {
        // The checks are gathered into one flag so each failing condition is logged before the
        // listener is told of the failure.
        boolean paramsValid = true;
        
        if (!purchasingSupported) {
            AMTActivity.logDebug("amt_Bil", "Couldn't consume product, purchasing not supported!");
            paramsValid = false;
        }
        
        if (callbackAddress == 0) {
            AMTActivity.logDebug("amt_Bil", "Couldn't consume product, invalid callback address!");
            paramsValid = false;
        }
        
        // Without an activity nothing is consumed even when the parameters are valid; control
        // falls through to the failure callback below.
        if (AMTActivity.getInstance() == null) {
            AMTActivity.logDebug("amt_Bil", "Couldn't consume product, activity not exists!");
        } else {
            if (paramsValid) {
                int currentReceiptIndex = -1;
                try {
                    AMTActivity.logDebug("amt_Bil", "Consuming start for product: '" + sku);

                    // Takes the first cached receipt with this sku; later receipts with the same
                    // sku stay in the cache.
                    for(int i = 0; i < receipts.size(); i++) {
                        if (receipts.get(i).getSku().equals(sku)) {
                            currentReceiptIndex = i;
                            break;
                        }
                    }

                    if (currentReceiptIndex != -1) {
                        Receipt receipt = receipts.get(currentReceiptIndex);
                        if (receipt.getProductType() != ProductType.CONSUMABLE) {
                            AMTActivity.logDebug("amt_Bil", "Fail to consume product: " + receipt.getSku() + ", product type is invalid: " + receipt.getProductType());
                        } else if (!receipt.isCanceled()) {
                            // The service is told the receipt is fulfilled and the receipt leaves
                            // the cache, so collectForgottenPurchases no longer reports it and
                            // purchaseInternal no longer answers a purchase of this sku from it.
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            receipts.remove(currentReceiptIndex);
                            completeListener.onConsumeComplete(sku, true, payload, callbackAddress);
                            return true;
                        } else {
                            AMTActivity.logDebug("amt_Bil", "Fail to consume product: " + receipt.getSku() + ", receipt is cancelled");
                        }
                    }

                    // Consume failed
                    AMTActivity.logDebug("amt_Bil", "Fail to consume product: " + sku + ", product receipt not found!");
                    // Reached for a non-consumable receipt, a cancelled one or no match; the
                    // method still returns true because the listener has been told of the failure.
                    completeListener.onConsumeComplete(sku, false, payload, callbackAddress);
                    return true;

                } catch (Exception ex) {

                    AMTActivity.logDebug("amt_Bil", "Fail to consume product '" + sku + "', exception occured: " + ex.getLocalizedMessage());

                    // Consume failed
                    completeListener.onConsumeComplete(sku, false, payload, callbackAddress);
                    // After an exception the listener has already been told of the failure, and
                    // false is returned.
                    return false;
                }
                
            }
        }
        
        // Reached when a check failed or no activity exists; the listener gets a failed consume
        // for the same sku and payload.
        if (completeListener != null) {
            completeListener.onConsumeComplete(sku, false, payload, callbackAddress);
        } else {
            AMTActivity.logDebug("amt_Bil", "Fail to call callback. Complete listener does not exists!");
        }
        return false;
    }
    
    @Override
    public void attach(AMTActivity activity) {
    }
    
    @Override
    public boolean isReady() {
        return false;
    }

    /**
     * Specifies the lifecycle policy the Billing Manager needs for its internal callbacks.
     * @return Returns the default lifecycle policy.
     */
    @Override
    public LifecycleCallback getPolicy() {
        // DEFAULT is the policy this billing implementation asks the manager to use for its
        // lifecycle callbacks.
        return LifecycleCallback.DEFAULT;
    }

    /**
     * Requests the user data and the purchase updates.
     */
    @Override
    public void onResume() {
        // Runs on each resume: the user data answer sets amazonUserId, and the purchase updates
        // answer refills the receipt cache and may settle a running purchase session.
        AMTActivity.logDebug("amt_Bil", "getUserData and getPurchaseUpdates");
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
    }
    
    @Override
    public void onStop() {
        
    }
    
    /**
     * Method resets the state of the billing.
     */
    @Override
    public void reset() {
        
        // Drops any running session without notifying the listener and clears the receipt cache;
        // the product lists and requestedSkus are cleared only by notifyCompleteListener.
        mode = Mode.None;
        currentSku = null;
        currentPayload = null;
        callbackAddress = 0;
        
        resultSkus.clear();
        resultPayloads.clear();
        resultData.clear();
        resultStatuses.clear();
        receipts.clear();
        userIdListener = null;

        // With instance null, the static listener drops later service callbacks until a new object
        // is constructed.
        instance = null;
    }
    
    /**
     * Method start a request for purchase a product.
     * @param sku Product id.
     * @param payload Payload for the request.
     * @param callbackAddress Pass the address of the result struct that will be filled
     *        with the result of the operation and sent to the complete
     *        listener when the operation is completed.
     * @return Returns true if the purchase session was started, otherwise
     *         returns false (the complete listener is then notified with
     *         a cancelled or empty result).
     */
    @Override
    public boolean purchaseNonConsumable(String sku, String payload, long callbackAddress) {
        // Same path as purchase, with the consumable flag set to false.
        return purchaseInternal(sku, payload, callbackAddress, false);
    }
    
    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();

        AMTActivity.logDebug("amt_Bil", "onProductDataResponse: RequestStatus (" + status + ")");

        // Without a listener the response is dropped and mode is left as it was.
        if (completeListener == null) {
            AMTActivity.logDebug("amt_Bil", "Fail to process onProductDataResponse! mCompleteListener == null!");
            return;
        }

        // Product data that arrives outside a product info session is logged and ignored.
        if (mode == Mode.GetProductInfo) {
            try {

                if (status != ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    AMTActivity.logDebug("amt_Bil", "Get product info request was failed: " + status);
                } else {
                    // Walks requestedSkus rather than the returned map so products follow request
                    // order; skus missing from the response are left out and an id already in
                    // productIds is not added again, so a request of a, b, a with data only for a
                    // adds a single entry for a.
                    if (requestedSkus.size() > 0) {
                        for (int i = 0; i < requestedSkus.size(); i++) {
                            String curSku = (String) requestedSkus.get(i);

                            if (response.getProductData().containsKey(curSku)) {
                                Product product = response.getProductData().get(curSku);
                                if (!productIds.contains(curSku)) {
                                    productIds.add(curSku);
                                    productTitles.add(product.getTitle());
                                    productPrices.add(product.getPrice());
                                    productPurchasedFlags.add(false);
                                }
                            }

                        }
                    }
                }
                // Reached for failed and successful requests alike; a failed status reports the
                // product lists as they stand and ends the session.
                notifyCompleteListener();
            } catch (Exception ex) {
                AMTActivity.logDebug("amt_Bil", "Exception '" + ex.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for restore!");
                // Sends an empty product info result; notifyCompleteListener below then reports
                // the lists gathered so far and ends the session.
                completeListener.onProductInfoComplete(new String[0], new String[0], new String[0], new boolean[0], callbackAddress);
                notifyCompleteListener();
            }
        } else {
            AMTActivity.logDebug("amt_Bil", "Fail to query product infos! Invalid mode: " + mode);
        }

    }
    
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {

        // The request id and user id are read only for the log line below.
        final String requestId = response.getRequestId().toString();
        // A FAILED answer may carry no user data.
        final String userId = response.getUserData() != null ? response.getUserData().getUserId() : null;
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        AMTActivity.logDebug("amt_Bil", "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus (" + status + ")");

        // The switch only logs and updates shared state; the result sent to the listener is chosen
        // below from the receipt and status.
        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                // A successful answer carries user data, which refreshes amazonUserId and notifies
                // the user id listener before the result is built.
                setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                AMTActivity.logDebug("amt_Bil", "onPurchaseResponse: receipt json:" + receipt.toJSON());
                break;
            case ALREADY_PURCHASED:
                AMTActivity.logDebug("amt_Bil", "onPurchaseResponse: already purchased, should never get here for a consumable.");
                break;
            case INVALID_SKU:
                // The receipt may be missing for an invalid SKU
                final String invalidSku = response.getReceipt() != null ? response.getReceipt().getSku() : null;
                AMTActivity.logDebug("amt_Bil", "onPurchaseResponse: invalid SKU: " + invalidSku);
                break;
            case FAILED:
                AMTActivity.logDebug("amt_Bil", "onPurchaseResponse: failed, should retry request");
                break;
            case NOT_SUPPORTED:
                AMTActivity.logDebug("amt_Bil", "onPurchaseResponse: failed with error: NOT_SUPPORTED");
                // Turns purchasing off, so later sessions are refused until initialize runs again.
                purchasingSupported = false;
                break;
        }
        
        try {
            String sku = "";
            Receipt receipt = response.getReceipt();
            // sku stays empty when the response carries no receipt.
            if (receipt != null) {
                sku = receipt.getSku();
                AMTActivity.logDebug("amt_Bil", "Purchase finished for product: " + sku);
                if (receipt.isCanceled()) {
                    AMTActivity.logDebug("amt_Bil", "Purchase failed, it was cancelled!");
                }
            }
            
            // ALREADY_PURCHASED with a receipt counts as success like SUCCESSFUL; the receipt is
            // cached once so a later consumePurchase can find it.
            if (receipt != null && (status == PurchaseResponse.RequestStatus.SUCCESSFUL || status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)) {
                if (!receipts.contains(receipt)) {
                    receipts.add(receipt);
                }
                addResult(true, receipt);
            } else {
                AMTActivity.logDebug("amt_Bil", "Error purchasing product " + sku + ", status is " + status);
                // A null receipt makes addResult fall back to currentSku, giving one CANCELED
                // entry for the requested product.
                addResult(false, receipt);
            }
            // The response is reported whatever the current mode; notifyCompleteListener picks the
            // callback from mode and ends the session.
            notifyCompleteListener();
        } catch (Exception ex) {
            AMTActivity.logDebug("amt_Bil", "Exception '" + ex.getLocalizedMessage() + "' was thrown while call onIabPurchaseFinished!");
            notifyCompleteListener();
        }
        
    }
    
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        
        final RequestId requestId = response.getRequestId();
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();

        AMTActivity.logDebug("amt_Bil", 
                "onPurchaseUpdatesResponse: requestId (" + requestId 
                        + ") purchaseUpdatesResponseStatus (" + status 
                        + ") userId (" + (response.getUserData() != null ? response.getUserData().getUserId() : null) + ")");

        // SUCCESSFUL merges new receipts into the cache and refreshes the user id; FAILED only
        // logs, and NOT_SUPPORTED turns purchasing off.
        switch (status) {
            case SUCCESSFUL:
                {
                    setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                    // This local list hides the receipts field, which is why the cache is reached
                    // through this.receipts below.
                    List<Receipt> receipts = response.getReceipts();
                    for(int i = 0; i < receipts.size(); i++) {
                        Receipt receipt = receipts.get(i);

                        // Cancelled receipts and ones already cached are skipped, so repeated
                        // update pages do not add the same receipt twice.
                        if (!this.receipts.contains(receipt) && !receipt.isCanceled()) {
                            AMTActivity.logDebug("amt_Bil", "Forgotten purchase found: " + receipt.getSku());
                            this.receipts.add(receipt);
                        }
                    }
                }
                break;
            case FAILED:
                AMTActivity.logDebug("amt_Bil", "onProductDataResponse: failed, should retry request");
                break;
            case NOT_SUPPORTED:
                AMTActivity.logDebug("amt_Bil", "onProductDataResponse: failed with error: NOT_SUPPORTED");
                purchasingSupported = false;
                break;
        }

        // The cache update above runs even without a listener; only the session handling below
        // needs one.
        if (completeListener == null) {
            AMTActivity.logDebug("amt_Bil", "Fail to prcess onQueryInventoryFinished! mCompleteListener == null!");
            return;
        }

        // During a purchase session, a purchase updates answer can settle it: the first
        // uncancelled receipt for currentSku gives a success result.
        if (mode == Mode.Purchase) {
            try {

                if (status != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                    AMTActivity.logDebug("amt_Bil", "Purchase request was failed: " + status);  
                } else {
                    if (currentSku != null) {
                        Receipt purchase = null;
                        List<Receipt> receipts = response.getReceipts();
                        for(Receipt receipt : receipts) {
                            if (receipt.getSku().equals(currentSku) && !receipt.isCanceled()) {
                                purchase = receipt;
                                break;
                            }
                        }

                        if (purchase != null) {
                            addResult(true, purchase);
                        } else if (response.hasMore() == false) {
                            AMTActivity.logDebug("amt_Bil", "Query purchase request was failed, purchase not found for product: " + currentSku);
                            addResult(false, null);
                        }
                    }
                }

                // The session ends only on the last page, so a paged answer reports once, after
                // the final page.
                if (response.hasMore() == false) {
                    notifyCompleteListener();
                }

            } catch (Exception ex) {
                AMTActivity.logDebug("amt_Bil", "Exception '" + ex.getLocalizedMessage() + "' was thrown while call onQueryInventoryFinished for purchase!");
                notifyCompleteListener();
            }
        }

        // The next page is requested only after a successful page that says more follow; each page
        // comes back through this method.
        if (response.hasMore() && status == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            PurchasingService.getPurchaseUpdates(false);
        }
        
    }
    
    @Override
    public void onUserDataResponse(UserDataResponse response) {
        final RequestId requestId = response.getRequestId();
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        
        AMTActivity.logDebug("amt_Bil", "onGetUserDataResponse: requestId (" + requestId + ") userIdRequestStatus: " + status + ")");
        
        // FAILED and NOT_SUPPORTED set the user id to null, which makes startSession refuse
        // sessions until a later successful answer.
        switch (status) {
            case SUCCESSFUL:
                AMTActivity.logDebug("amt_Bil", "onUserDataResponse: get user id (" + response.getUserData().getUserId() + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                AMTActivity.logDebug("amt_Bil", "onUserDataResponse failed, status code is " + status);
                setAmazonUserId(null, null);
                break;
            default:
                break;
        }
    }
    
    /**
     * Method set result.
     * @param purchase Whether the purchase succeeded.
     * @param receipt Receipt of the purchase, or null to use the current product.
     */
    public final void addResult(boolean purchase, Receipt receipt) {
        
        // The receipt's sku takes precedence; without a receipt the running purchase's sku is
        // used, and even a null sku still adds an entry to every result list.
        String purchaseSku = (receipt != null ? receipt.getSku() : currentSku);
        // Status stays CANCELED for a failed result or a null sku; success gives RESTORED in a
        // restore session and PURCHASED in any other mode.
        BillingCallbacks.ReceiptStatus status = BillingCallbacks.ReceiptStatus.CANCELED;
        String token = "";
        String data = "";

        if (purchaseSku != null) {
            if (purchase) {
                status = mode == Mode.Restore ? BillingCallbacks.ReceiptStatus.RESTORED : BillingCallbacks.ReceiptStatus.PURCHASED;
            }
            
            if (receipt != null) {
                if (purchaseSku.equals(currentSku)) {
                    // The payload comes back only when the receipt matches the running purchase;
                    // restores and collects, where currentSku is null, get an empty payload.
                    token = currentPayload;
                }

                // Data has the form userId|receiptId, with the literal text error standing in for
                // a missing or empty user id; user u1 with receipt r9 gives u1|r9.
                data = (amazonUserId != null && amazonUserId.length() > 0 ? amazonUserId : "error") + "|" + receipt.getReceiptId();
            }
        }
        
        resultSkus.add(purchaseSku);
        resultStatuses.add(status);
        resultPayloads.add(token);
        // getBytes encodes with the platform default charset.
        resultData.add(data.getBytes());
    }
    
    /**
     * Sends what the session gathered, picking the callback from mode, then clears all per-session
     * state while keeping the receipt cache; listener exceptions are caught so the reset below
     * always runs.
     */
    public final void notifyCompleteListener() {
        try {
            if (completeListener != null) {
                if (mode == Mode.Purchase || mode == Mode.Restore || mode == Mode.CollectForgotten) {
                    // The fifth array passed to the listener is empty on this path.
                    completeListener.onPurchasesComplete(resultSkus.toArray(new String[resultSkus.size()]),
                            resultStatuses.toArray(new BillingCallbacks.ReceiptStatus[resultStatuses.size()]),
                            resultPayloads.toArray(new String[resultPayloads.size()]),
                            resultData.toArray(new byte[resultData.size()][]),
                            new String[0],
                            callbackAddress);
                } else if (mode == Mode.GetProductInfo) {
                    // Copies the boxed flags into a primitive array of the same length for the
                    // listener.
                    boolean[] purchasedFlags = new boolean[productPurchasedFlags.size()];
                    for (int i = 0; i < productPurchasedFlags.size(); i++) {
                        purchasedFlags[i] = productPurchasedFlags.get(i);
                    }
                    completeListener.onProductInfoComplete(productIds.toArray(new String[productIds.size()]),
                            productTitles.toArray(new String[productTitles.size()]),
                            productPrices.toArray(new String[productPrices.size()]),
                            purchasedFlags,
                            callbackAddress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AMTActivity.logDebug("amt_Bil", "Exception '" + e.getLocalizedMessage() + "' was thrown while call complete listener!");
        }
        
        // Reset data.
        requestedSkus.clear();
        productIds.clear();
        productTitles.clear();
        productPrices.clear();
        productPurchasedFlags.clear();
        resultSkus.clear();
        resultStatuses.clear();
        resultPayloads.clear();
        resultData.clear();
        callbackAddress = 0;
        currentSku = null;
        currentPayload = null;
        
        // Setting mode to None frees the object for the next startSession.
        mode = Mode.None;
    }
    
    public boolean isBusy() {
        // Any mode other than None makes startSession refuse a new session.
        return mode != Mode.None;
    }

    /**
     * Method start purchase for specified product.
     * @param sku Product id.
     */
    public final void startPurchaseRequest(String sku) {
        // Only sends the request; the result arrives later through onPurchaseResponse. If the call
        // throws, the session ends at once with the results gathered so far.
        try {
            RequestId requestId = PurchasingService.purchase(sku);
            AMTActivity.logDebug("amt_Bil", "purchase started with requestId: " + requestId);
        } catch (Exception ex) {
            AMTActivity.logDebug("amt_Bil", "Fail to call purchase method for '" + sku + "', exception occurred: " + ex.getLocalizedMessage());
            notifyCompleteListener();
        }
    }
    
    /**
     * Set the listener that will be called when the new user is logged in / out.
     * If user id is already known at the moment of calling this method the listener will be called instantly.
     * @param userIdListener Listener to be notified about the user id.
     */
    public void setUserIdListener(UserIdListener userIdListener) {
        this.userIdListener = userIdListener;
        // When the user id is already known, the new listener is called at once instead of waiting
        // for the next change.
        if (amazonUserId != null && userIdListener != null) {
            userIdListener.onUserId(amazonUserId);
        }
    }
    
    public final boolean purchaseInternal(String sku, String payload, long callbackAddress, boolean consumable) {
        
        // startSession rejects an empty sku or a null payload and sends the CANCELED result
        // itself.
        if (!startSession(Mode.Purchase, callbackAddress, sku, payload)) {
            return false;
        }

        try {
            // An uncancelled consumable receipt for this sku in the cache is reported as purchased
            // at once without asking the service, until consumePurchase removes it.
            for (Receipt curReceipt : receipts) {
                if ((curReceipt.getSku()).equals(sku) && 
                        !curReceipt.isCanceled() &&
                        curReceipt.getProductType() == ProductType.CONSUMABLE){
                    addResult(true, curReceipt);
                    notifyCompleteListener();
                    return true;
                }
            }

            // The service request is made on the UI thread, and this method returns true before
            // the answer arrives.
            AMTActivity.getInstance().runOnUiThread(() -> startPurchaseRequest(sku));
        } catch (Exception ex) {
            AMTActivity.logDebug("amt_Bil", "Fail to start purchase for '" + sku + "', exception occurred: " + ex.getLocalizedMessage());
            notifyCompleteListener();
        }

        return true;
    }
    
    /**
     * Method start new billing session.
     * @param mode Action mode.
     * @param callbackAddress Result struct address for returning result.
     * @param sku Product id.
     * @param payload Payload for purchase requests.
     * @return Returns true if all params is valid, otherwise returns false.
     */
    public final boolean startSession(Mode mode, long callbackAddress, String sku, String payload) {
        boolean enabled = true;
        
        AMTActivity.logDebug("amt_Bil", "Starting session for mode '" + mode + "'" + (sku != null ? " and product '" + sku + "'" : ""));
        
        if (!purchasingSupported) {
            AMTActivity.logDebug("amt_Bil", "Couldn't start session, purchasing not supported!");
            enabled = false;
        }
        
        // A missing user id also shows a warning box for purchase and restore; the text adds a
        // login hint when the activity's game services facade exists and reports the user as not
        // logged in.
        if (AmazonBilling.amazonUserId == null) {
            AMTActivity.logDebug("amt_Bil", "Couldn't start session, user Id is invalid!");
            enabled = false;
            if (mode == Mode.Purchase || mode == Mode.Restore) {
                AMTActivity activity = AMTActivity.getInstance();
                String message = "Sorry, Amazon Billing Service is not available now.";
                if (activity != null) {
                    final GameServicesFacade servicesManager = activity.getSocialManager();
                    if (servicesManager != null && !servicesManager.isLoggedIn()) {
                        message += " Please try to log in to Amazon App Store.";
                    }
                }
                AMTRoot.showMessageBox("Warning", message, 0);
            }
        }
        
        if (isBusy()) {
            AMTActivity.logDebug("amt_Bil", "Couldn't start session, because purchase manager is busy! Mode: " + this.mode);
            enabled = false;
        }
        
        // Rejects None, the only value outside the four session modes.
        if (mode != Mode.Purchase && mode != Mode.Restore && mode != Mode.GetProductInfo && mode != Mode.CollectForgotten) {
            AMTActivity.logDebug("amt_Bil", "Couldn't start session, invalid mode!");
            enabled = false;
        }
        
        if (callbackAddress == 0) {
            AMTActivity.logDebug("amt_Bil", "Couldn't start session, invalid callback address!");
            enabled = false;
        }
        
        if (mode == Mode.Purchase) {
            // An empty sku or a null payload fails these checks, while an empty payload is
            // accepted.
            if (sku == null || sku.equals("") || payload == null) {
                AMTActivity.logDebug("amt_Bil", "Invalid params for purchasing!");
                enabled = false;
            }
        }
        
        // With no activity the session is refused even when every check passed.
        if (AMTActivity.getInstance() == null) {
            AMTActivity.logDebug("amt_Bil", "Couldn't continue, activity not exists!");
        } else if (enabled) {
            // Session state is stored only when every check passes, so a refused call leaves a
            // running session untouched.
            this.mode = mode;
            this.callbackAddress = callbackAddress;
            currentSku = sku;
            currentPayload = payload;

            return true;
        }

        // When a listener exists, each refusal in the four session modes is answered at once: a
        // purchase with both sku and payload gets one CANCELED entry with empty data, and other
        // refusals get empty arrays.
        if (completeListener != null) {
            if (mode == Mode.Purchase) {
                if (sku != null && payload != null) {
                    completeListener.onPurchasesComplete(new String[]{sku},
                            new BillingCallbacks.ReceiptStatus[] { BillingCallbacks.ReceiptStatus.CANCELED },
                            new String[] {payload},
                            new byte[][] {new byte[0]},
                            new String[0],
                            callbackAddress);
                } else {
                    completeListener.onPurchasesComplete(new String[0], new BillingCallbacks.ReceiptStatus[0], new String[0], new byte[0][], new String[0], callbackAddress);
                }
            } else if (mode == Mode.CollectForgotten || mode == Mode.Restore) {
                completeListener.onPurchasesComplete(new String[0], new BillingCallbacks.ReceiptStatus[0], new String[0], new byte[0][], new String[0], callbackAddress);
            } else if (mode == Mode.GetProductInfo) {
                completeListener.onProductInfoComplete(new String[0], new String[0], new String[0], new boolean[0], callbackAddress);
            } else {
                AMTActivity.logDebug("amt_Bil", "Fail to call callback. Unknown mode: " + mode);
            }
        } else {
            AMTActivity.logDebug("amt_Bil", "Fail to call callback. Complete listener does not exists!");
        }
        
        return false;
    }
    
    public interface UserIdListener {
        /**
         * userId is null when user data could not be fetched.
         */
        void onUserId(String userId);
    }
    
}
