/*
 * Two separate notifications: onClosed delivers a ClosePositionResponse with a GenericError, while
 * onTradeResult delivers a BrokerTradeResult with no error.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;

public interface ClosePositionCallback {
    void onClosed(ClosePositionResponse response, GenericError error);
    void onTradeResult(BrokerTradeResult result);
}
