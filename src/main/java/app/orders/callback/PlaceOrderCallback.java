package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of a leverage change; a null error means success.
 */
public interface PlaceOrderCallback {
    void onResult(GenericError error);
}
