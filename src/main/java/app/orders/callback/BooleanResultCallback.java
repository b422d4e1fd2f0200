/*
 * Same shape as BooleanErrorCallback: a boolean result plus a GenericError.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface BooleanResultCallback {
    void onResult(boolean result, GenericError error);
}
