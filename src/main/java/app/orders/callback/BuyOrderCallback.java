package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;

/**
 * Reports a placed buy order with its GenericError, or in broker mode each update of the broker
 * trade, like SellOrderCallback for sells.
 */
public interface BuyOrderCallback {
    void onBought(BuyOrderResponse item, GenericError error);

    void onTradeResult(BrokerTradeResult result);
}
