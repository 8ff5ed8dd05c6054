/*
 * Implements PurchaseConfig with no members, so it carries no settings.
 */
package ads;

import purchase.PurchaseConfig;

public class DefaultAdsConfig implements PurchaseConfig {
}
