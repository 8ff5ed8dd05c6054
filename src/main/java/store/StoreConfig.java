package store;

import adsystem.AdAdapterFactory;

/**
 * An activity's store setup; it makes the ad adapters AdNetworkManager holds.
 */
public interface StoreConfig extends AdAdapterFactory {
}
