package app.orders.callback;

import java.util.TreeMap;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports the available exchanges by name; the map is null on failure.
 */
public interface ExchangeListCallback {
    void onResult(TreeMap data, GenericError error);
}
