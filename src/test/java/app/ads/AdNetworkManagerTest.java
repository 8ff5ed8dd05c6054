/*
 * Robolectric tests of the activity's AdNetworkManager, reading engine calls back from
 * EngineRecorder. With no ad network, a request answers not prepared and a show answers a reward
 * of 0, but once pendingCallback is set neither answers. Attribution is held until its data is
 * set, sent once however often it is flushed, and sent at once when reported after that.
 */
package app.ads;

import static org.junit.Assert.assertEquals;

import engine.EngineRecorder;

import host.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkManagerTest extends Engine.Running {
    private AdNetworkManager ads;

    @Before
    public void start() {
        ads = controller.get().shareManager;
        // These fields are static, so each test resets them to keep values from one test out of
        // the next.
        AdNetworkManager.attributionData = "";
        AdNetworkManager.attributionValue = 0;
    }

    private List<String> answers() {
        Engine.names(controller.get());
        List<String> answers = new ArrayList<>();
        for (EngineRecorder.Call call : EngineRecorder.calls())
            answers.add(call.toString());
        EngineRecorder.clear();
        return answers;
    }

    @Test
    public void withoutAnAdNetworkRequestsAreNotPreparedAndShowsGiveNoReward() {
        ads.requestAd(1, "level", 5);
        // A callback of 0 gets no answer: only the request with 5 appears in the assertion below.
        ads.requestAd(1, "level", 0);
        ads.showAd(2, "reward", 6);
        assertEquals(List.of("onAdPrepared(1, false, 5)", "onAdReward(2, 0, 6)"), answers());

        ads.pendingCallback = 9;
        ads.requestAd(1, "level", 7);
        ads.showAd(2, "reward", 8);
        assertEquals(List.of(), answers());
    }

    @Test
    public void attributionWithItsDataIsDeliveredOnce() {
        AdNetworkManager.reportAttribution(3);
        assertEquals(List.of(), answers());
        AdNetworkManager.attributionData = "campaign";
        AdNetworkManager.flushAttribution();
        AdNetworkManager.flushAttribution();
        assertEquals(List.of("onTrackingAttributionDataReceived(campaign, 3)"), answers());
        AdNetworkManager.reportAttribution(4);
        assertEquals(List.of("onTrackingAttributionDataReceived(campaign, 4)"), answers());
    }
}
