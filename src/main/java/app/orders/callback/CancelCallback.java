/*
 * Carries only a GenericError as the outcome, with no result value.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface CancelCallback {
    void onResult(GenericError error);
}
