package analytics;

/**
 * Input analytics, started with the main view and told of pause and resume.
 */
public class InputManager {
    public void start() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
