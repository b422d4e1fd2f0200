/*
 * Delivers a raw ArrayList of results paired with a GenericError.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

public interface HistoryListCallback {
    void onResult(ArrayList items, GenericError error);
}
