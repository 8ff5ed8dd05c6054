package analytics;

/**
 * Stand-in for the input analytics service, which this build does not include: started with the
 * main view and told of pause and resume, it does nothing.
 */
public class InputManager {
    public void start() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
