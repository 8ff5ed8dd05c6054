package analytics;

/**
 * Analytics settings an activity hands out through getInputConfig. Setting ordinals are the
 * ConsentManager flag indexes.
 */
public interface InputConfig {
    enum Setting { IsConsentRequired, HasAcceptedPersonalizedAdvertising }
}
