/*
 * Sets up ad providers through a helper taken from the activity, and relays ad events to native
 * code. initialize posts one init task per provider onto a TaskQueue, then finishInit, then a
 * check that shows ads if the activity is resumed. These run only once the caller starts the
 * queue. A reward id is held in pendingReward until sendRewardCallback takes it, resets it to 0
 * and queues notifyAdReward on the GL thread. Static attribution state is sent to native code only
 * when both data and a nonzero value are present.
 */
package app.network;

import android.content.Intent;
import android.support.v4.media.session.b_2;

import com.evriren.AMTRoot;
import com.evriren.AmtActivity;

import ads.AdProvider;
import ads.AdUnit;
import ads.NotificationConfig;

import java.util.ArrayList;

public class AdNetworkManager {
    public NotificationConfig adProvider;
    public AmtActivity engine = null;
    public long pendingReward = 0;
    public long sessionTime = 0;
    public static long attributionValue = 0;
    public static String attributionData = "";
    public final ArrayList listeners = new ArrayList();

    public void initialize(AmtActivity actv, TaskQueue queue) {
        // adProvider is set only when getNetworkHelper returns non-null, so a repeated call after
        // a null helper does not throw and simply tries again.
        if (adProvider != null)
            throw new RuntimeException("Attempt to second initialization!");

        adProvider = actv.getNetworkHelper();
        engine = actv;

        // With no helper nothing is queued, and requestAd returns early while adProvider is null.
        if (adProvider != null) {
            // Init plugins
            AdProvider[] pros = { AdProvider.asUnity, AdProvider.asAdMob, AdProvider.asTapligh, AdProvider.asFacebook, AdProvider.asAppLovin };
            for (AdProvider pro : pros) {
                if (pro == AdProvider.asUnity) {
                    // postAsync runs this provider's request on a new thread, and the queue waits
                    // for that thread to finish before taking the next task. post runs the others
                    // on the handler's thread with the default delay. Each lambda captures its own
                    // loop value.
                    queue.postAsync(() -> requestUnityAd(pro));
                } else {
                    queue.post(() -> requestOtherAd(pro));
                }
            }

            // The queue runs tasks one at a time in posting order, so finishInit comes after every
            // provider init and the resume check comes last.
            queue.post(() -> initAds());
            queue.post(() -> checkPendingAd());
        }
    }

    public final void requestUnityAd(AdProvider adpTap) {
        requestAd(adpTap);
    }

    public final void requestOtherAd(AdProvider adpMob) {
        requestAd(adpMob);
    }

    public final void requestAd(AdProvider pro) {
        AmtActivity act = AmtActivity.getInstance();
        // The init is skipped without notice when there is no activity instance or no helper.
        if (act == null) return;

        if (adProvider == null) return;

        adProvider.initProvider(pro);
    }

    public final void initAds() {
        // There is no null check here because initialize queues this only after it has seen a
        // non-null adProvider.
        adProvider.finishInit();
    }

    public final void checkPendingAd() {
        AmtActivity activity = AmtActivity.getInstance();
        if (activity == null) return;

        // Ads are dispatched to show only while the activity is resumed; otherwise nothing
        // happens.
        if (activity.isResumed()) {
            dispatchShow();
        }
    }

    public void onResume() {}

    public void onPause() {}



    public void handleAdResult(int adType, String data) {
        // A null result string is ignored.
        if (data == null) return;

        getAdUnit(adType);
    }

    public void onAdError(String tag) {
        for(int i = 0; i < listeners.size(); i++) {
            b_2.a(listeners.get(i));
            throw null;
        }
    }

    public void onAdLoaded(int adType, String tag, long id) {
        AmtActivity activity = AmtActivity.getInstance();
        if (activity == null) return;

        // Load events are dropped while a reward id is still held.
        if (pendingReward != 0) {
            return;
        }

        for (int i = 0; i < listeners.size(); ++i) {
            b_2.a(listeners.get(i));
            throw null;
        }

        for (int i = 0; i < listeners.size(); ++i) {
            b_2.a(listeners.get(i));
            throw null;
        }

        // With id 0 no prepared notification is queued; otherwise it runs later on the GL thread
        // instead of being called here.
        if (id != 0) {
            activity.queueOnGlThread(() -> notifyAdPrepared(adType, id));
        }
    }

    public void onAdRewardEarned(int adType, String tag, long id) {
        // Only one reward is held at a time, so a reward that arrives while pendingReward is
        // nonzero is dropped. Example: id 42 is stored, then sendRewardCallback queues 42 and
        // resets the field to 0.
        if (pendingReward != 0) {
            return;
        }

        pendingReward = id;
        sendRewardCallback(adType, tag);
    }

    public boolean hasPendingReward(long id) { return false; }
    public boolean canShowAd(int adType, String tag, int posX, int posY, int width, int height) {
        for (int i = 0; i < listeners.size(); i++) {
            b_2.a(listeners.get(i));
            throw null;
        }

        return false;
    }
    public boolean canLoadAd(int adType, String tag) {
        for (int i = 0; i < listeners.size(); i++) {
            b_2.a(listeners.get(i));
            throw null;
        }

        return false;
    }
    public boolean isAdReady(int adType, String tag) {
        for (int i = 0; i < listeners.size(); i++) {
            b_2.a(listeners.get(i));
            throw null;
        }

        return false;
    }

    public boolean isVideoReady() { return false; }
    public boolean isRewardReady() { return false; }
    public boolean isInterstitialReady() { return false; }

    public final void sendRewardCallback(int adType, String tag) {
        for(int i = 0; i < listeners.size(); ++i) {
            b_2.a(listeners.get(i));
            throw null;
        }

        // The id is copied before the reset because the queued lambda runs later and would
        // otherwise read 0.
        long cbId = pendingReward;
        pendingReward = 0;

        AmtActivity activity = AmtActivity.getInstance();
        if (activity != null) {
            activity.queueOnGlThread(() -> notifyAdReward(adType, cbId));
        }
    }

    public void onDestroy() {
        for (int i = 0; i < listeners.size(); i++) {
            b_2.a(listeners.get(i));
            throw null;
        }
    }

    public static void notifyAdReward(int adType, long adObj) {
        AMTRoot.onAdReward(adType, 0, adObj);
    }

    public static void notifyAdPrepared(int adType, long adObj) {
        AMTRoot.onAdPrepared(adType, false, adObj);
    }

    public void dispatchHide() {
        for (Object listener : listeners) {
            b_2.a(listener);
            throw null;
        }
    }

    public void dispatchShow() {
        for (Object listener : listeners) {
            b_2.a(listener);
            throw null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < listeners.size(); i++) {
            b_2.a(listeners.get(i));
            throw null;
        }
    }

    public AdUnit getAdUnit(int adType) {
        for (Object listener : listeners) {
            b_2.a(listener);
            throw null;
        }

        return null;
    }

    // region Attribution
    public static void setAttributionValue(long amnt) {
        // The value is kept until a flush finds attribution data present, and flushAttribution
        // resets it when it sends.
        attributionValue = amnt;

        AdNetworkManager.flushAttribution();
    }

    public static void onAttributionReceived(String deviceId, long attributedAmount) {
        AMTRoot.onTrackingAttributionDataReceived(deviceId, attributedAmount);
    }

    public static String getAttributionData() {
        return "";
    }

    public static void flushAttribution() {
        // Nothing is sent while the data is null or empty or the value is 0. Only the value is
        // reset afterwards, so the same data goes out again with the next nonzero value. Example:
        // value 500 with data present queues (data, 500) and leaves the value at 0, so an
        // immediate second flush returns here.
        if (AdNetworkManager.attributionData == null
                || AdNetworkManager.attributionData.isEmpty()
                || AdNetworkManager.attributionValue == 0)
        {
            return;
        }

        // These are copied into locals because the lambda runs later on the GL thread, after the
        // value has been reset to 0.
        String dataPart = AdNetworkManager.attributionData;
        long amntPart = AdNetworkManager.attributionValue;

        // Reset
        AdNetworkManager.attributionValue = 0;

        AmtActivity act = AmtActivity.getInstance();
        if (act != null) {
            act.queueOnGlThread(() -> onAttributionReceived(dataPart, amntPart));
        }
    }
    // endregion
}
