package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of deleting a pending order; a null error means success.
 */
public interface OrderDeleteCallback {
    void onResult(GenericError error);
}
