/*
 * Same signature as BrokerInfoCallback: a BrokerInfoItem plus a GenericError in one call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

public interface BrokerInfoResultCallback {
    void onResult(BrokerInfoItem item, GenericError error);
}
