/*
 * Reports a boolean enabled flag paired with a GenericError.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface ToggleCallback {
    void onResult(boolean enabled, GenericError error);
}
