package app.orders.callback;

import java.util.ArrayList;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * Reports a list of orders or positions with a GenericError; the list is null on failure.
 */
public interface OrdersCallback {
    void onResult(ArrayList items, GenericError error);
}
