/*
 * Keeps a list of ad network adapters, built by a factory taken from the activity, and routes each
 * request to an adapter by comparing its AdSystem ordinal with an int network id. Results go to
 * AMTRoot as callbacks, which are queued on the activity's render thread. initialize must run once
 * before use. It only queues adapter creation, factory start and resume on a TaskQueue. A non-zero
 * pendingCallback marks a show in progress, and while it is set requestAd and showAd are ignored.
 * Static fields hold one pending attribution value until flushAttribution can deliver it.
 */
package app.ads;

import android.content.Intent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import adsystem.AdAdapter;
import adsystem.AdAdapterFactory;
import adsystem.AdAdapterListener;
import adsystem.AdSystem;

import java.util.ArrayList;

public class AdNetworkManager implements AdAdapterListener
{
    /**
     * Pending attribution value, where 0 means none is waiting; flushAttribution sends it once and
     * then resets it to 0.
     */
    public static long attributionValue = 0;
    /**
     * Key sent with the attribution value; flushing needs it to be non-empty, and it is not
     * cleared after a flush.
     */
    public static String attributionData = "";

    public AMTActivity root = null;
    public AdAdapterFactory adapterFactory;
    /**
     * Callback of the show in progress; finishAd clears it only when no adapter shows the ad.
     */
    public long pendingCallback = 0;
    /**
     * Callback of the latest prepare handed to an adapter; each new prepare overwrites it.
     */
    public long pendingPrepareValue = 0;
    /**
     * Lookups by network id use the first adapter whose AdSystem ordinal matches, except finishAd,
     * which tries every match.
     */
    public final ArrayList<AdAdapter> adapters = new ArrayList<AdAdapter>();

    public void onStart() {}
    public void onStop() {}


    public static String getAttributionKey() { return ""; }

    public static void reportTrackingAttribution(String key, long value)
    { AMTRoot.onTrackingAttributionDataReceived(key, value); }

    public static void reportAdPrepared(int network, long callback)
    { AMTRoot.onAdPrepared(network, true, callback); }

    public static void reportAdNotPrepared(int network, long callback)
    { AMTRoot.onAdPrepared(network, false, callback); }

    /**
     * Reward amount is always 0 here, so finishAd uses this to report an ad that no network
     * showed.
     */
    public static void reportAdReward(int network, long callback)
    { AMTRoot.onAdReward(network, 0, callback); }

    public static void flushAttribution()
    {
        // The local copies taken below let the queued lambda send the values as they were at flush
        // time.
        if (attributionData != null && !attributionData.isEmpty() && attributionValue != 0)
        {
            // take the pending value, the data stays
            String data = attributionData;
            long value = attributionValue;
            // The value is reset before the activity check, so with no activity it is dropped, not
            // kept for a later flush.
            attributionValue = 0;

            // deliver on the render thread
            final AMTActivity activity = AMTActivity.getInstance();
            if (activity != null) activity.queueOnRenderThread(() -> reportTrackingAttribution(data, value));
        }
    }

    public static void reportAttribution(long value)
    {
        // A later call overwrites a value that has not been flushed yet.
        attributionValue = value;
        flushAttribution();
    }

    public void destroy()
    {
        for(AdAdapter adapter : adapters)
            adapter.destroy();
    }

    public final void resumeIfForeground()
    {
        final AMTActivity activity = AMTActivity.getInstance();
        if (activity == null) return;
        // Adapters resume only while the activity is resumed, so a start in the background leaves
        // them paused.
        if (activity.isResumed())
            resumeAll();
    }

    public void pauseAll()
    {
        for (AdAdapter adapter : adapters)
            adapter.pause();
    }

    public void resumeAll()
    {
        for (AdAdapter adapter : adapters)
            adapter.resume();
    }

    public boolean isAdShowing()
    {
        return false;
    }

    public boolean isLoading()
    {
        return false;
    }

    public boolean isSupported()
    {
        return false;
    }

    public boolean isExpired(long time)
    {
        return false;
    }

    /**
     * Reports through the callback whether the ad is already ready, or whether no adapter exists
     * for the network; otherwise it starts a prepare and sends no report here. A callback of 0
     * asks for no report. With no activity, or while a show is pending, it returns without any
     * report.
     */
    public void requestAd(int networkType, String placement, long callback)
    {
        final AMTActivity activity = AMTActivity.getInstance();
        if (activity == null) return;
        if (pendingCallback != 0) return; // prepare while pending not supported

        // already prepared
        boolean prepared = false;
        for (AdAdapter adapter : adapters)
            if (adapter.getSystem().ordinal() == networkType)
            {
                // Only the first matching adapter is checked; a second adapter with the same
                // ordinal is never asked.
                prepared = adapter.isReady(placement);
                break;
            }

        // notify already prepared
        if (prepared)
        {
            if (callback != 0)
                activity.queueOnRenderThread(() -> reportAdPrepared(networkType, callback));
            return;
        }

        // start preparing on the matching network
        boolean isSupportingPrepare = false;
        for (AdAdapter adapter : adapters)
            if (adapter.getSystem().ordinal() == networkType)
            {
                // Each prepare overwrites the stored callback, so only the latest request's
                // callback is kept.
                pendingPrepareValue = callback;
                adapter.prepare(placement);
                isSupportingPrepare = true;
                break;
            }

        // prepare not supported
        if (!isSupportingPrepare)
        {
            // not supported
            if (callback != 0)
                activity.queueOnRenderThread(() -> reportAdNotPrepared(networkType, callback));
        }
    }

    public boolean canShow(int network, String placement)
    {
        for (AdAdapter adapter : adapters)
            if (adapter.getSystem().ordinal() == network)
                return adapter.isReady(placement);
        return false;
    }

    public boolean canPlaceAd(int network, String placement)
    {
        for (AdAdapter adapter : adapters)
            if (adapter.getSystem().ordinal() == network)
                return adapter.canPlace(placement);
        return false;
    }

    /**
     * A callback of 0 leaves pendingCallback at 0, so that show does not block later requests.
     */
    public void showAd(int network, String placement, long callback)
    {
        if (pendingCallback != 0)
            return;
        pendingCallback = callback;
        finishAd(network, placement);
    }

    /**
     * Each matching adapter is tried in list order, and the first successful show returns with
     * pendingCallback still set. If no adapter matches or all fail, the callback is cleared and
     * reported with a reward of 0.
     */
    public final void finishAd(int network, String placement)
    {
        boolean success = false;
        for (AdAdapter adapter : adapters)
            if (adapter.getSystem().ordinal() == network)
            {
                success = adapter.show(placement);
                if (success) return;
            }

        // no network showed the ad: report it without a reward
        long callback = pendingCallback;
        pendingCallback = 0;
        final AMTActivity activity = AMTActivity.getInstance();
        if (activity != null) activity.queueOnRenderThread(() -> reportAdReward(network, callback));
    }

    /**
     * Skips silently when there is no activity, no factory, or the factory returns null. The
     * listener is set before the adapter joins the list.
     */
    public final void addNetwork(AdSystem adapterType)
    {
        final AMTActivity activity = AMTActivity.getInstance();
        if (activity == null) return;
        if (adapterFactory == null) return;
        AdAdapter adapterReference = adapterFactory.createAdapter(adapterType);
        if (adapterReference != null)
        {
            adapterReference.setListener(this);
            adapters.add(adapterReference);
        }
    }

    public boolean placeBanner(int type, String placement, int side, int offset, int width, int height)
    {
        for (AdAdapter adapter : adapters)
            if (adapter.getSystem().ordinal() == type)
                return adapter.placeBanner(placement, side, offset, width, height);
        return false;
    }

    /**
     * Null JSON and network ids with no adapter are both ignored.
     */
    public void setNetworkData(int type, String jsonTokens)
    {
        if (jsonTokens == null) return;

        AdAdapter adapter = findNetwork(type);
        if (adapter != null) adapter.setData(jsonTokens);
    }

    public AdAdapter findNetwork(int networkType)
    {
        for (AdAdapter adapter : adapters)
            if (adapter.getSystem().ordinal() == networkType)
                return adapter;
        return null;
    }

    /**
     * Only queues work; the caller's TaskQueue has to run it. The second-call check relies on
     * adapterFactory, so a first call whose activity gave no factory leaves it null and does not
     * block another call.
     */
    public void initialize(AMTActivity activity, TaskQueue taskQueue)
    {
        if (adapterFactory != null)
            throw new RuntimeException("Attempt to second initialization!");

        adapterFactory = activity.getStoreConfig();
        root = activity;
        if (adapterFactory == null)
            return;

        for (AdSystem type : new AdSystem[]
            {
                AdSystem.asUnity,
                AdSystem.asAdMob,
                AdSystem.asTapligh,
                AdSystem.asFacebook,
                AdSystem.asAppLovin})
        {
            // Unity is added on a background thread
            if (type == AdSystem.asUnity)
            {
                // postAsync queues a non-chained task: the adapter is created on a new thread, and
                // the queue waits for its resume before the later networks are added.
                taskQueue.postAsync(() -> addUnityNetwork(type));
                continue;
            }

            // the other networks are added on the queue's thread
            taskQueue.post(() -> addOtherNetwork(type));
        }

        // start engine after all
        taskQueue.post(() -> startAdEngine());
        // Queued last, so the factory starts and adapters resume only after every earlier add has
        // run.
        taskQueue.post(() -> resumeIfForeground());
    }

    private void addUnityNetwork(AdSystem network)
    {
        addNetwork(network);
    }

    private void addOtherNetwork(AdSystem network)
    {
        addNetwork(network);
    }

    private void startAdEngine()
    {
        adapterFactory.start();
    }

    /**
     * Every adapter receives each result; they are not filtered by request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (AdAdapter adapter : adapters)
            adapter.onActivityResult(requestCode, resultCode, data);
    }

    public void sendEvent(String eventName)
    {
        for (AdAdapter adapter : adapters)
            adapter.sendEvent(eventName);
    }
}
