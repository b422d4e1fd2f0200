package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the outcome of a margin type change; a null error means success. Not PositionModeCallback, which carries the mode.
 */
public interface PositionModeCallback2 {
    void onResult(GenericError error);
}
