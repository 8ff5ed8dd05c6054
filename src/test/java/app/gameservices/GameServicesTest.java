/*
 * Drives the game services facade through the billing listener's user-data answers and checks the
 * onGameCenterLoggedInStatusChanged calls the engine gets, as (logged in, false, callback id). A
 * status is sent only when the Appstore user changes, and sign-in, sign-out and consent calls
 * answer by the service's current state.
 */
package app.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import analytics.InputConfig;

import billing.AmazonBilling;

import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import engine.EngineRecorder;

import host.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest extends Engine.Running {
    private GameServicesFacade services;

    @Before
    public void start() {
        // controller comes from Engine.Running; callback id 5 shows up as 5L in every status.
        services = controller.get().getSocialManager();
        services.setCallbackId(5);
    }

    /**
     * The Appstore's user data answer for userId, null for a failed one.
     */
    private static void appstoreUser(String userId) {
        // Builds the answer with the SDK's own builders; a null userId gives a FAILED status with
        // no user data.
        AmazonBilling.purchasingListener.onUserDataResponse(new UserDataResponseBuilder()
                .setRequestId(RequestId.fromString("request"))
                .setRequestStatus(userId != null ? UserDataResponse.RequestStatus.SUCCESSFUL : UserDataResponse.RequestStatus.FAILED)
                .setUserData(userId != null ? new UserDataBuilder().setUserId(userId).setMarketplace("US").build() : null)
                .build());
    }

    private List<Object> statuses() {
        List<Object> statuses = new ArrayList<>();
        for (EngineRecorder.Call call : Engine.calls(controller.get(), "onGameCenterLoggedInStatusChanged"))
            statuses.add(List.of(call.args));
        // Clearing the recorder makes each call see only the statuses sent since the last one.
        EngineRecorder.clear();
        return statuses;
    }

    @Test
    public void amazonUserIdChangesGiveTheEngineTheLoginStatus() {
        appstoreUser(null);
        // The first failed answer sets a baseline, and its statuses are thrown away.
        statuses();
        appstoreUser("u1");
        appstoreUser("u1");
        // The second "u1" answer changes nothing, so only one status is sent.
        assertEquals(List.of(List.of(true, false, 5L)), statuses());
        assertTrue(services.isLoggedIn());
        assertEquals("u1", services.getCachedPlayerId());

        appstoreUser(null);
        assertEquals(List.of(List.of(false, false, 5L)), statuses());
        assertFalse(services.isLoggedIn());
    }

    @Test
    public void signOutAndSignInAnswerAsTheServiceStands() {
        appstoreUser("u2");
        statuses();
        // signIn is false while already logged in; signOut is true once, then false since the user
        // is already out.
        assertFalse(services.signIn());
        assertTrue(services.signOut());
        assertFalse(services.signOut());
        assertEquals(List.of(List.of(false, false, 5L)), statuses());

        // After a sign-out, signIn returns true and sends the logged-out status again.
        assertTrue(services.signIn());
        assertEquals(List.of(List.of(false, false, 5L)), statuses());

        AmazonBilling.getInstance().reset();
        // With billing reset, a new service cannot sign in and sends no status.
        GameCenterService unsupported = new GameCenterService();
        unsupported.setCallbackId(6);
        assertFalse(unsupported.signIn());
        assertEquals(List.of(), statuses());
    }

    @Test
    public void consentIsAnsweredWithAnEmptyState() {
        List<String> answers = new ArrayList<>();
        services.requestConsent(answers::add);
        controller.get().getConsentManager().flags.set(InputConfig.Setting.IsConsentRequired.ordinal());
        services.requestConsent(answers::add);
        services.requestConsent(null);
        // Each non-null callback gets "" whether or not the consent-required flag is set; the null
        // callback adds nothing.
        assertEquals(List.of("", ""), answers);
    }
}
