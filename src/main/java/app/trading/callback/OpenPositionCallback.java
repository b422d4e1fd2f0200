/*
 * Declares void callbacks that carry open position responses, trade results, raw lists, numbers
 * and strings, with no default bodies. Several methods share the same parameter lists, so the
 * method name alone decides which event an implementer sees.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

public interface OpenPositionCallback {
    /**
     * onCapacityChanged, onLimitJumped and onTierIncreased all take a double and a boolean, so
     * using one in place of another compiles.
     */
    void onCapacityChanged(double value, boolean flag);
    void onLimitJumped(double value, boolean flag);
    void onLocked();
    void onQuoteUpdated();
    void onEntriesReady(ArrayList items);
    void onExchangeBound();
    void onPrepare();
    void onAlias(String alias);
    void onBegin();
    /**
     * Has the same parameter list as onLimitIssued, an OpenPositionResponse followed by a double.
     */
    void onBidIssued(OpenPositionResponse openPositionResponse, double volume);
    void onDone();
    void onDescription(String description);
    void onError(String message);
    void onExpiredAt(double value, String message);
    void onFinish();
    void onFilterSet(String filter);
    void onWarning(String message);
    void onLoadFailed();
    void onLimitIssued(OpenPositionResponse openPositionResponse, double volume);
    void onMarked();
    /**
     * title, message and id are all Strings, so a misordered call compiles. The response sits
     * between message and id in the parameter list.
     */
    void onMarketDetail(String title, String message, OpenPositionResponse response, String id, boolean flag);
    void onNoted();
    void onRetry();
    void onCount(int count);
    void onTierIncreased(double value, boolean flag);
    void onTradeResult(BrokerTradeResult brokerTradeResult);
    void onValid();
    void onPositionVerified(String name, OpenPositionResponse openPositionResponse);
    void onWaitDone();
    void onWithdrawn(String name);
    void onZeroed();
}
