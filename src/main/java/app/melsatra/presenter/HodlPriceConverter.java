/*
 * Converts each market summary's last price into a fiat value using a BTC rate from
 * CurrenciesRepository, and reads and writes the base-currency setting in AppSettings2.
 */
package app.melsatra.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.base.BasePresenter;
import app.orders.ExchangeInteractor;
import app.orders.callback.ListCallback;
import settings.AppSettings2;

import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;
import java.util.Iterator;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class HodlPriceConverter extends BasePresenter {

    private Context context;
    private ExchangeInteractor marketService;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private CompositeSubscription subscriptions = new CompositeSubscription();

    public HodlPriceConverter(Scheduler subscribeScheduler, Scheduler observeScheduler, Context context) {
        super(subscribeScheduler, observeScheduler);

        marketService = new ExchangeInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        this.context = context;
    }

    /**
     * The items are changed in place, and the same list goes to the callback with a null error.
     * When items is null, the callback is never called.
     */
    public void convertPricesToBtc(String myBtc, final ArrayList items, final ListCallback callback) {

        if (items != null) {

            for (Iterator<MarketSummaryItem> iterator = items.iterator(); iterator.hasNext(); ) {
                MarketSummaryItem item = iterator.next();

                // The same lookup is repeated for every item, although it depends only on myBtc.
                double rate = CurrenciesRepository.getInstance(context).getRate(myBtc, "BTC");

                // No rate for the given currency: use the item's own trading market
                if (rate == 0) {
                    rate = CurrenciesRepository.getInstance(context).getRate(item.getTradingMarket(), "BTC");
                }

                // Example: last 0.002 at rate 30000 gives a fiat value of 60. When both lookups
                // return 0, the value is 0.
                item.setFiatValue(item.getLast() * rate);
            }

            if (callback != null) {
                callback.onResult(items, null);
            }
        }
    }

    public String getBaseCurrency() {
        return AppSettings2.getInstance(context).getBaseCurrency();
    }

    public void setBaseCurrency(String currency) {
        AppSettings2.getInstance(context).setBaseCurrency(currency);
    }
}
