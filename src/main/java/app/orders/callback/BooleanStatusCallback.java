/*
 * Reports a boolean enabled status together with a GenericError.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface BooleanStatusCallback {
    void onResult(boolean enabled, GenericError error);
}
