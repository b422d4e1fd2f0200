/*
 * Delivers a PositionModeResponse alone, with no separate error argument.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.PositionModeResponse;

public interface PositionModeCallback {
    void onResult(PositionModeResponse response);
}
