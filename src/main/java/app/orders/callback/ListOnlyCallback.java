/*
 * Delivers a raw list with no error argument, as fetchItems uses it.
 */
package app.orders.callback;

import java.util.ArrayList;

public interface ListOnlyCallback {
    void onResult(ArrayList items);
}
