package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of a position margin change; a null error means success.
 */
public interface LeverageUpdateCallback {
    void onResult(GenericError error);
}
