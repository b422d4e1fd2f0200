/*
 * Delivers a double result paired with a GenericError in one call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

public interface DoubleCallback2 {
    void onResult(double result, GenericError error);
}
