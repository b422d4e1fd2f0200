/*
 * Callbacks for paged ticker lists, lifecycle and error events.
 */
package q1;

import java.util.ArrayList;

public interface TickerUpdateListener {
    void onTickerUpdated(ArrayList tickers, String market, String currency, int page, int total);
    void onOpen();
    void onClose();
    void onRefresh();
    void onSelect();
    void onError();
    void onClear();
}
