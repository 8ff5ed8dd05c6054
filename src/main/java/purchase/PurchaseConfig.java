package purchase;

/**
 * Purchase settings an activity hands out through getPurchaseConfig.
 */
public interface PurchaseConfig {
}
