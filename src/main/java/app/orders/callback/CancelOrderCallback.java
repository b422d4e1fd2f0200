package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of cancelling an order; a null error means success.
 */
public interface CancelOrderCallback {
    void onResult(GenericError error);
}
