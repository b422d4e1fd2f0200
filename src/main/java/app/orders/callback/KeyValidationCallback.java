package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports whether an API key passed validation, with a GenericError on failure.
 */
public interface KeyValidationCallback {
    void onResult(boolean valid, GenericError error);
}
