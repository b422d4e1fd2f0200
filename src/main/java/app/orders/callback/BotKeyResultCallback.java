package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of a settings change; a null error means it succeeded.
 */
public interface BotKeyResultCallback {
    void onResult(GenericError error);
}
