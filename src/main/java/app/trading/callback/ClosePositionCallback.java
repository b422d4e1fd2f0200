/*
 * Declares void callbacks that carry close requests, open position responses, trade results,
 * counts and message strings. PositionCallback declares exactly these signatures in the same
 * order, and neither interface extends the other. One class can implement both with a single body
 * per method, but a method added to one does not appear in the other.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

public interface ClosePositionCallback {
    void onClosed();
    void onEmergencyClose();
    void onCloseAccepted(ClosePositionRequest closePositionRequest);
    void onCloseSubmitted(ClosePositionRequest closePositionRequest);
    void onCloseQueued(ClosePositionRequest closePositionRequest);
    void onPrepare();
    void onPairClosed(String first, String second);
    void onBegin();
    void onClose();
    void onCloseMessage(String message);
    void onError(String message);
    void onCloseReason(String reason);
    void onCloseStarted();
    void onRetry();
    void onPositionClosed(OpenPositionResponse openPositionResponse, ClosePositionRequest closePositionRequest);
    void onCount(int count);
    void onTradeResult(BrokerTradeResult brokerTradeResult);
    void onValid();
}
