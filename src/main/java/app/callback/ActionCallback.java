package app.callback;

/**
 * Signals that an action has finished.
 */
public interface ActionCallback {
    void onComplete();
}
