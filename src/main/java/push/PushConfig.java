package push;

/**
 * Notification settings an activity hands out through getPushConfig.
 */
public interface PushConfig {
}
