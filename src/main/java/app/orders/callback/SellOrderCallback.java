/*
 * Two separate notifications: onSold gives a SellOrderResponse with a GenericError, and
 * onTradeResult gives a BrokerTradeResult with no error.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;

public interface SellOrderCallback {
    void onSold(SellOrderResponse item, GenericError error);
    void onTradeResult(BrokerTradeResult result);
}
