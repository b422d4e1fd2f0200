/*
 * Declares callbacks with no default bodies. isHandled is the only method whose result, a boolean,
 * returns to the caller.
 */
package app.trading.callback;

public interface StatusCallback {
    void onMoved();
    void onCleared();
    void onPrepare();
    void onAlias(String alias);
    void onBegin();
    void onDone();
    void onError(String message);
    void onFinish();
    void onWarning(String message);
    boolean isHandled();
    void onMarked();
    void onNoted();
    void onZeroed();
}
