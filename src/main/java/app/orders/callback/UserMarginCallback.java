/*
 * Delivers a UserMargin item paired with a GenericError in one call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.UserMargin;

public interface UserMarginCallback {
    void onResult(UserMargin item, GenericError error);
}
