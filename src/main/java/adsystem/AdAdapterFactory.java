package adsystem;

public interface AdAdapterFactory {
    /**
     * Returns null when the network is not configured.
     */
    AdAdapter createAdapter(AdSystem system);

    void start();
}
