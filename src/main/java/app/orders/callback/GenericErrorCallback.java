package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of a margin operation; a null error means success.
 */
public interface GenericErrorCallback {
    void onResult(GenericError error);
}
