/*
 * Every method here also appears, with the same signature, in PositionHistoryCallback, which does
 * not extend this interface.
 */
package app.trading.callback;

import java.util.ArrayList;

public interface HistoryCallback {
    void onDataChunk(ArrayList dataChunk);
    void onPrepare();
    void onBegin();
    void onDone();
    void onError(String message);
    void onFinish();
    void onWarning(String message);
    boolean isHandled();
}
