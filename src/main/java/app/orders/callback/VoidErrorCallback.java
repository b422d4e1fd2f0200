/*
 * Carries only a GenericError, with no accompanying result value.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface VoidErrorCallback {
    void onResult(GenericError error);
}
