/*
 * Delivers a single MarketSummaryItem paired with a GenericError in one call.
 */
package app.orders.callback;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

public interface MarketSummaryCallback {
    void onResult(MarketSummaryItem item, GenericError error);
}
