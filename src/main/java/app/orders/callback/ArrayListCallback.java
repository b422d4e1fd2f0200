/*
 * Delivers a raw ArrayList result paired with a GenericError.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

public interface ArrayListCallback {
    void onResult(ArrayList items, GenericError error);
}
