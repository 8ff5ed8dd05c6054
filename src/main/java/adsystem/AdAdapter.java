/*
 * Contract for one ad network: its driver supplies a listener and token data, queries, prepares
 * and shows ads or banners by placement name, and forwards activity lifecycle and result calls to
 * it.
 */
package adsystem;

import android.content.Intent;

/**
 * One ad network, driven by AdNetworkManager.
 */
public interface AdAdapter {
    AdSystem getSystem();

    void setListener(AdAdapterListener listener);

    void setData(String jsonTokens);

    boolean isReady(String placement);

    boolean canPlace(String placement);

    void prepare(String placement);

    boolean show(String placement);

    boolean placeBanner(String placement, int side, int offset, int width, int height);

    void sendEvent(String eventName);

    void pause();

    void resume();

    void destroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
