/*
 * Declares void callbacks. onNewExchange has the same signature as TickerCallback.onNewExchange,
 * so a class implementing both satisfies them with one method.
 */
package app.trading.callback;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

public interface ExchangeInfoCallback {
    void onBestEntry();
    void onFastForward();
    void onInhibit();
    void onFieldsDone();
    void onMajorJump();
    void onNewExchange(String query, String currency, ExchangeInfoItem item);
    void onWarmedUp();
}
