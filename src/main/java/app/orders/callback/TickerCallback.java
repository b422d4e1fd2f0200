/*
 * Delivers a TickerResponse paired with a GenericError in one call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

public interface TickerCallback {
    void onResult(TickerResponse item, GenericError error);
}
