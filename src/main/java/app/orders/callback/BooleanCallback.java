package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports a flag read from the account (the margin state), with a GenericError on failure.
 */
public interface BooleanCallback {
    void onResult(boolean enabled, GenericError error);
}
