package app.lifecycle;

/**
 * File settings an activity hands out through getFileConfig.
 */
public interface FileConfig {
}
