/*
 * Callbacks for an exchange screen: warnings, balance changes, market selection, exchange info,
 * flag toggles and address copy or save events, all with plain values.
 */
package q1;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

public interface ExchangeListener {
    void onWarning(String message);
    void onFocus();
    void onBalanceChanged(double balance, String currency);
    void onCancel();
    void onNoticeShown(String title, String message, String positiveButton);
    /**
     * The trailing int and boolean give the row position and its selected state.
     */
    void onExchangeMarketSelected(String exchange, String currency, MarketSummaryItem market, double price, int position, boolean selected);
    void onResumed();
    void onExchangeInfoLoaded(String btc, String eth, String ltc, ExchangeInfoItem info);
    void onDismiss();
    void onFlagsChanged(String xrp, String eth, String ltc, boolean selected, boolean highlighted);
    /**
     * copiedAddress is the second argument here but the third in onAddressCopied, so the positions
     * must not be swapped.
     */
    void onDetailsSaved(String btc, String copiedAddress, String bch);
    void onAddressCopied(String btc, String bch, String copiedAddress);
    void onRetryClicked();
}
