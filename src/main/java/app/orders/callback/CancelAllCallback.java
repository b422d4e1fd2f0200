package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of cancelling all open orders; a null error means success.
 */
public interface CancelAllCallback {
    void onResult(GenericError error);
}
