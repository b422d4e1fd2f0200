/*
 * Declares list, grid and status callbacks with no default bodies. isHandled is the one method
 * that returns a value to the caller.
 */
package app.trading.callback;

import java.util.ArrayList;

public interface ListCallback {
    void onListSet(ArrayList items, boolean flag);
    void onMoved();
    void onCleared();
    void onTerminated();
    void onStored();
    void onZoom();
    void onPrepare();
    void onBegin();
    void onDone();
    void onError(String message);
    void onFinish();
    void onWarning(String message);
    /**
     * fragmentNumber and pageNumber are both int, so swapping them at a call site still compiles.
     */
    void onGridFilled(ArrayList items, int fragmentNumber, int pageNumber);
    boolean isHandled();
    void onInit();
    void onEntryIndexed(int index, String label);
    void onYieldFlag(boolean flag);
}
