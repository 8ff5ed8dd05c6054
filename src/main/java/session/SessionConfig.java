package session;

/**
 * Session settings an activity hands out through getSessionConfig.
 */
public interface SessionConfig {
}
