/*
 * Delivers a raw Map of results paired with a GenericError.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.Map;

public interface MapCallback {
    void onResult(Map items, GenericError error);
}
