/*
 * Delivers an OrderDetailResponse paired with a GenericError in one call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

public interface OrderDetailCallback {
    void onResult(OrderDetailResponse item, GenericError error);
}
