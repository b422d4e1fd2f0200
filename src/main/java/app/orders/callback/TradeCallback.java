package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;

/**
 * Reports the outcome of cancelling an order (a null error means success), or in broker mode each
 * update of the broker trade.
 */
public interface TradeCallback {
    void onError(GenericError error);

    void onTradeResult(BrokerTradeResult result);
}
