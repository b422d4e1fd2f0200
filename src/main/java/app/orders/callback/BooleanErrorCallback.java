/*
 * Delivers a boolean result paired with a GenericError in one call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface BooleanErrorCallback {
    void onResult(boolean result, GenericError error);
}
