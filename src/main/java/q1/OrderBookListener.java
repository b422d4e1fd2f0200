/*
 * Callbacks for an order book view: the raw response, or split buy and sell lists with paging
 * counts.
 */
package q1;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;

import java.util.ArrayList;

public interface OrderBookListener {
    void onLoadingDone();
    /**
     * page and total let the view track its position in the paged book.
     */
    void onBookUpdated(ArrayList buyOrders, ArrayList sellOrders, String market, String currency, int page, int total);
    void onBookReceived(OrderBookResponse orderBookResponse);
    void onOpen();
    void onClose();
    void onClear();
}
