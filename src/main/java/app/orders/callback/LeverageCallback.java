/*
 * Delivers a LeverageItem paired with a GenericError in a single call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;

public interface LeverageCallback {
    void onResult(LeverageItem item, GenericError error);
}
