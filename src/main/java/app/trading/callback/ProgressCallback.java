/*
 * Declares three void callbacks. onRowsFiltered passes a raw list together with an int total.
 */
package app.trading.callback;

import java.util.ArrayList;

public interface ProgressCallback {
    void onKeyLocked();
    void onRowsFiltered(ArrayList items, int total);
    void onYieldRestored();
}
