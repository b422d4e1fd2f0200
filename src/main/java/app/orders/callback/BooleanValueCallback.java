package app.orders.callback;


/**
 * Reports a flag with no error: false when the check could not be made.
 */
public interface BooleanValueCallback {
    void onResult(boolean result);
}
