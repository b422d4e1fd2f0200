/*
 * Carries only a GenericError, the same shape as ErrorCallback.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface FailureCallback {
    void onResult(GenericError error);
}
