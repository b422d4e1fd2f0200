package app.orders;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

import app.base.BasePresenter;
import rx.Scheduler;

/**
 * The exchange side of the presenters: finds markets among the market summaries a caller holds.
 */
public class ExchangeInteractor extends BasePresenter {
    private Context context;

    public ExchangeInteractor(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;
    }

    /**
     * The summary of asset quoted in quote, with true; else that of quote quoted in asset, with
     * false (its price is the inverse); (null, false) when the list holds neither. The app reaches
     * one exchange, so exchange does not narrow the search.
     */
    public Pair<MarketSummaryItem, Boolean> findMarketPair(ArrayList summaries, String quote, String asset, String exchange) {
        MarketSummaryItem inverted = null;
        for (Object summary : summaries) {
            MarketSummaryItem item = (MarketSummaryItem) summary;
            if (quote.equalsIgnoreCase(item.getTradingMarket()) && asset.equalsIgnoreCase(item.getCurrency())) {
                return new Pair<>(item, true);
            }
            if (inverted == null && asset.equalsIgnoreCase(item.getTradingMarket()) && quote.equalsIgnoreCase(item.getCurrency())) {
                inverted = item;
            }
        }
        return new Pair<>(inverted, false);
    }

    /** The market of coin against btc: coin quoted in btc (true, multiply by its price) or btc quoted in coin (false, divide). */
    public Pair<MarketSummaryItem, Boolean> findBtcPair(ArrayList summaries, String coin, String btc) {
        return findMarketPair(summaries, btc, coin, "");
    }
}
