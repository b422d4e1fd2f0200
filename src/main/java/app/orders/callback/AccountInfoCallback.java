package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports whether the account info loaded, with a GenericError on failure.
 */
public interface AccountInfoCallback {
    void onResult(boolean result, GenericError error);
}
