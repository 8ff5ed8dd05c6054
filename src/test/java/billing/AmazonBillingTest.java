/*
 * Each test starts from a successful user session, then plays the store's answers through the
 * listener the app registered and reads the engine calls that result. onPurchasesComplete calls
 * are read as skus, statuses, payloads, data and callback id, with data as user id and receipt id
 * joined by a bar. The tests cover a purchase and its cached re-purchase, consuming it, paged
 * receipt updates split by product type, and product info trimmed to the first 100 skus. They also
 * cover failed or busy sessions and failed or unsupported store answers.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import engine.EngineRecorder;

import host.Engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Appstore: its answers go to the listener the app registered, built with the SDK's
 * own builders.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest extends Engine.Running {
    /**
     * One request id and one user serve every answer; the user id "u1" is the first part of each
     * reported data string.
     */
    private static final RequestId REQUEST = RequestId.fromString("request");
    private static final UserData USER = new UserDataBuilder().setUserId("u1").setMarketplace("US").build();

    private AmazonBilling billing;

    @Before
    public void start() {
        billing = AmazonBilling.getInstance();
        billing.initialize(controller.get().getPurchaseManager());
        // A successful user-data answer is given first, so purchases and queries have a session to
        // work with.
        userData(UserDataResponse.RequestStatus.SUCCESSFUL);
    }

    private static void userData(UserDataResponse.RequestStatus status) {
        AmazonBilling.purchasingListener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(REQUEST)
                .setRequestStatus(status).setUserData(status == UserDataResponse.RequestStatus.SUCCESSFUL ? USER : null).build());
    }

    private static Receipt receipt(String sku, ProductType type, boolean cancelled) {
        // The receipt id is "r-" plus the sku, which gives data such as "u1|r-gold"; a cancelled
        // receipt gets a cancel date.
        return new ReceiptBuilder().setReceiptId("r-" + sku).setSku(sku).setProductType(type).setPurchaseDate(new Date(0))
                .setCancelDate(cancelled ? new Date(1) : null).build();
    }

    private static void purchaseAnswer(PurchaseResponse.RequestStatus status, Receipt receipt) {
        AmazonBilling.purchasingListener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(REQUEST)
                .setRequestStatus(status).setUserData(receipt != null ? USER : null).setReceipt(receipt).build());
    }

    /**
     * hasMore true means another page of receipts is still to come.
     */
    private static void updatesAnswer(boolean hasMore, Receipt... receipts) {
        AmazonBilling.purchasingListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(REQUEST)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(USER)
                .setReceipts(Arrays.asList(receipts)).setHasMore(hasMore).build());
    }

    /**
     * Each onPurchasesComplete the engine received, as [skus, statuses, payloads, data, address].
     */
    private List<List<Object>> purchases() {
        List<List<Object>> results = new ArrayList<>();
        for (EngineRecorder.Call call : Engine.calls(controller.get(), "onPurchasesComplete")) {
            List<String> data = new ArrayList<>();
            // args[3] holds each data entry as UTF-8 bytes.
            for (byte[] bytes : (byte[][]) call.args[3])
                data.add(new String(bytes, StandardCharsets.UTF_8));
            int[] statuses = (int[]) call.args[1];
            List<Integer> statusList = new ArrayList<>();
            for (int status : statuses)
                statusList.add(status);
            results.add(List.of(List.of((String[]) call.args[0]), statusList, List.of((String[]) call.args[2]), data, call.args[5]));
        }
        // Clearing the recorder makes each call return only the purchases reported since the last
        // one.
        EngineRecorder.clear();
        return results;
    }

    @Test
    public void aPurchaseIsReportedWithItsReceiptAndConsumedOnce() {
        assertEquals(1, Engine.calls(controller.get(), "onBillingInitialized").size());
        // The purchase is accepted but reported only once the store answers.
        assertTrue(billing.purchase("gold", "pay", null, 11));
        assertEquals(List.of(), purchases());
        purchaseAnswer(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("gold", ProductType.CONSUMABLE, false));
        // Status 0 marks success, and the engine gets back its own payload "pay" with callback id
        // 11.
        assertEquals(List.of(List.of(List.of("gold"), List.of(0), List.of("pay"), List.of("u1|r-gold"), 11L)), purchases());

        // The cached receipt answers this second purchase at once, with the new payload and
        // callback id, without another store answer.
        assertTrue(billing.purchase("gold", "again", null, 12));
        assertEquals(List.of(List.of(List.of("gold"), List.of(0), List.of("again"), List.of("u1|r-gold"), 12L)), purchases());

        assertTrue(billing.consumePurchase("gold", "c", 13));
        // The first consume reports true; the second finds the receipt already consumed and
        // reports false.
        assertTrue(billing.consumePurchase("gold", "c", 14));
        List<List<Object>> consumed = new ArrayList<>();
        for (EngineRecorder.Call call : Engine.calls(controller.get(), "onConsumeComplete"))
            consumed.add(List.of(call.args));
        assertEquals(List.of(List.of("gold", true, "c", 13L), List.of("gold", false, "c", 14L)), consumed);
    }

    @Test
    public void productInfoComesInRequestOrderWithoutDuplicatesForTheFirst100Skus() {
        // "b", "a", "b" plus "s3" to "s99" make 100 skus, so "late" is the 101st.
        List<String> skus = new ArrayList<>(List.of("b", "a", "b"));
        while (skus.size() < 100)
            skus.add("s" + skus.size());
        skus.add("late");
        assertTrue(billing.queryProductInfo(skus.toArray(new String[0]), null, 15));
        Map<String, Product> products = new HashMap<>();
        for (String sku : List.of("a", "b", "late"))
            products.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.CONSUMABLE).setDescription(sku)
                    .setPrice("$" + sku).setTitle("T" + sku).setSmallIconUrl("icon").build());
        AmazonBilling.purchasingListener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(REQUEST)
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(products).build());

        // Only "b" and "a" are reported: duplicates appear once, in request order, and "late" is
        // left out though the store sent it.
        EngineRecorder.Call info = Engine.calls(controller.get(), "onProductInfoComplete").get(0);
        assertEquals(List.of(List.of("b", "a"), List.of("Tb", "Ta"), List.of("$b", "$a"), 15L),
                List.of(List.of((String[]) info.args[0]), List.of((String[]) info.args[1]), List.of((String[]) info.args[2]),
                        info.args[4]));
        // The product answer ends the query, so billing is no longer busy.
        assertFalse(billing.isBusy());
    }

    @Test
    public void restoreAndForgottenPurchasesReportTheCachedReceiptsByType() {
        // Two pages of receipts; the cancelled "gems" receipt takes part in neither report below.
        updatesAnswer(true, receipt("sword", ProductType.ENTITLED, false), receipt("gold", ProductType.CONSUMABLE, false),
                receipt("gems", ProductType.CONSUMABLE, true));
        updatesAnswer(false, receipt("vip", ProductType.SUBSCRIPTION, false), receipt("coins", ProductType.CONSUMABLE, false));

        assertTrue(billing.restorePurchases(16));
        assertTrue(billing.collectForgottenPurchases(17));
        // Restore reports the entitled and subscription receipts with status 2; forgotten
        // purchases report the uncancelled consumables with status 0; neither has payloads.
        assertEquals(List.of(
                List.of(List.of("sword", "vip"), List.of(2, 2), List.of("", ""), List.of("u1|r-sword", "u1|r-vip"), 16L),
                List.of(List.of("gold", "coins"), List.of(0, 0), List.of("", ""), List.of("u1|r-gold", "u1|r-coins"), 17L)),
                purchases());
    }

    @Test
    public void refusedSessionsGiveTheEngineACancelledOrEmptyResult() {
        userData(UserDataResponse.RequestStatus.FAILED);
        // With no session the purchase is refused and reported cancelled, with status 1 and its
        // own payload but no data.
        assertFalse(billing.purchase("gold", "pay", null, 20));
        assertFalse(billing.restorePurchases(21));
        assertFalse(billing.queryProductInfo(new String[] {"gold"}, null, 22));
        List<EngineRecorder.Call> boxes = Engine.calls(controller.get(), "showMessageBox");
        // Two of the three refused calls put up a message box, and the first one's title, text and
        // 0L are checked.
        assertEquals(2, boxes.size());
        assertEquals(List.of("Warning", "Sorry, Amazon Billing Service is not available now. Please try to log in to Amazon App Store.", 0L),
                List.of(boxes.get(0).args));
        // A refused product query still answers, with no skus.
        assertEquals(0, ((String[]) Engine.calls(controller.get(), "onProductInfoComplete").get(0).args[0]).length);
        assertEquals(List.of(List.of(List.of("gold"), List.of(1), List.of("pay"), List.of(""), 20L),
                List.of(List.of(), List.of(), List.of(), List.of(), 21L)), purchases());

        userData(UserDataResponse.RequestStatus.SUCCESSFUL);
        // The query is left without an answer, so billing stays busy for the two calls below.
        assertTrue(billing.queryProductInfo(new String[] {"gold"}, null, 23));
        assertFalse(billing.purchase("gold", "busy", null, 24));
        assertFalse(billing.collectForgottenPurchases(0));
        // The busy purchase is reported cancelled with its payload "busy", and the
        // forgotten-purchases call gets an empty report.
        assertEquals(List.of(List.of(List.of("gold"), List.of(1), List.of("busy"), List.of(""), 24L),
                List.of(List.of(), List.of(), List.of(), List.of(), 0L)), purchases());
    }

    @Test
    public void aFailedOrUnsupportedStoreAnswerCancelsThePurchase() {
        assertTrue(billing.purchase("gold", "pay", null, 30));
        // A failed store answer reports status 1 with an empty payload and no data.
        purchaseAnswer(PurchaseResponse.RequestStatus.FAILED, null);
        assertTrue(billing.purchase("gold", "pay", null, 31));
        purchaseAnswer(PurchaseResponse.RequestStatus.NOT_SUPPORTED, null);
        // After the not-supported answer the next purchase is refused, and it is reported with its
        // own payload "pay".
        assertFalse(billing.purchase("gold", "pay", null, 32));
        assertEquals(List.of(List.of(List.of("gold"), List.of(1), List.of(""), List.of(""), 30L),
                List.of(List.of("gold"), List.of(1), List.of(""), List.of(""), 31L),
                List.of(List.of("gold"), List.of(1), List.of("pay"), List.of(""), 32L)), purchases());
    }
}
