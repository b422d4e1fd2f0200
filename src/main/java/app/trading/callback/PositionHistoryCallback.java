/*
 * Holds every HistoryCallback signature without extending that interface. It adds events that
 * carry a PositionHistoryResponse with an int position, and isHandled is its one non-void method.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.PositionHistoryResponse;

import java.util.ArrayList;

public interface PositionHistoryCallback {
    void onDataChunk(ArrayList dataChunk);
    /**
     * onMerged, onDetailed and onKeptHistory share one parameter list, so a caller selects the
     * event only by the method name.
     */
    void onMerged(PositionHistoryResponse response, int position);
    void onTaskDone();
    void onPrepare();
    void onBegin();
    void onCommit();
    void onDone();
    void onDetailed(PositionHistoryResponse response, int position);
    void onError(String message);
    void onFinish();
    void onWarning(String message);
    boolean isHandled();
    void onKeptHistory(PositionHistoryResponse response, int position);
}
