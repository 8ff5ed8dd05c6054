package analytics;

/**
 * An analytics backend; provider ordinals select it in the engine's analytics calls.
 */
public class Analytics {
    public enum AnalyticsProvider { Firebase }
}
