/*
 * Delivers a BrokerInfoItem with a GenericError; both travel in a single call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

public interface BrokerInfoCallback {
    void onResult(BrokerInfoItem item, GenericError error);
}
