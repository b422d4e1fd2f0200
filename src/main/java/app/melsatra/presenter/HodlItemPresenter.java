/*
 * Keeps the user's holdings in HodlDatabase, enriches them with currency names and profit figures,
 * and restores them from a backup. Each write method changes the database first, then reads the
 * selected account from AppSettings2 and calls HodlSyncRepository.sync, so the sync runs after the
 * local change. The read methods fill currencyName in place from CurrenciesRepository.
 * calculateProfits loads market data through OrdersInteractor and mutates the items it is given
 * before returning that same list to the callback. release clears the shared subscriptions and
 * drops the handler.
 */
package app.melsatra.presenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import app.base.BasePresenter;
import app.melsatra.database.HodlDatabase;
import app.melsatra.repository.HodlSyncRepository;
import app.orders.ExchangeInteractor;
import app.orders.OrdersInteractor;
import app.orders.callback.ErrorCallback;
import app.orders.callback.ListCallback;
import app.orders.callback.ListOnlyCallback;
import app.orders2.AnalyticsHelper;
import settings.AppSettings2;

import com.zalvelio.forbittrex.modules.backup.domain.model.HodlBackupItem;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.markets.domain.model.HodlItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class HodlItemPresenter extends BasePresenter {

    private Context context;
    private ExchangeInteractor marketService;
    private OrdersInteractor tradeService;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private CompositeSubscription subscriptions = new CompositeSubscription();

    private int pendingCount = 0;

    /**
     * The scheduler arguments only go to BasePresenter; both interactors are built with fixed
     * main-thread and io schedulers instead.
     */
    public HodlItemPresenter(Scheduler subscribeScheduler, Scheduler observeScheduler, Context context) {
        super(subscribeScheduler, observeScheduler);

        marketService = new ExchangeInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        tradeService = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);

        this.context = context;
    }

    /**
     * Only items that carry an ExchangeInfoItem are handled; any other item is ignored, with no
     * database write, sync or analytics event.
     */
    public void addItem(HodlItem item) {

        ExchangeInfoItem info = item.getExchangeInfoItem();

        if (info != null) {

            HodlDatabase.getInstance(context).add(item);

            int accountId = AppSettings2.getInstance(context).getSelectedAccount();

            HodlSyncRepository syncRepository = HodlSyncRepository.getInstance(context);

            // The trading mode for the sync comes from the item's exchange info, not from a
            // parameter.
            syncRepository.sync(
                    accountId,
                    info.getTradingMode());

            Bundle bundle = new Bundle();
            bundle.putString("currency", info.getCurrencyName());
            AnalyticsHelper.trackEvent(context, "add_hodl_item", bundle);
        }
    }

    public void createItem(String market, String exchange, double amount, double buy, String asset, Date date, String tradingMode) {

        // HodlItem's constructor takes the date before the asset, unlike this method's own
        // parameter order.
        HodlItem item = new HodlItem(market, exchange, amount, buy, date, asset, tradingMode);
        // upsert is keyed by the trading mode here, whereas restoreBackup keys each upsert by the
        // item's key.
        HodlDatabase.getInstance(context).upsert(item, tradingMode);

        int accountId = AppSettings2.getInstance(context).getSelectedAccount();

        HodlSyncRepository syncRepository = HodlSyncRepository.getInstance(context);

        syncRepository.sync(
                accountId,
                tradingMode);

        Bundle bundle = new Bundle();
        // The analytics event records the market string under "currency".
        bundle.putString("currency", market);
        AnalyticsHelper.trackEvent(context, "add_hodl_item", bundle);
    }

    public void updateItem(HodlItem item) {
        // The database update happens before the sync, so the sync reads the changed row.
        HodlDatabase.getInstance(context).update(item);

        int accountId = AppSettings2.getInstance(context).getSelectedAccount();

        HodlSyncRepository syncRepository = HodlSyncRepository.getInstance(context);

        syncRepository.sync(
                accountId,
                item.getKey());
    }

    /**
     * Safe to call more than once: the null checks make a second call do nothing. After it runs,
     * subscriptions and mainHandler are both null.
     */
    public void release() {
        if (subscriptions != null) {
            // CompositeSubscription.clear unsubscribes everything it holds before the field is
            // dropped.
            subscriptions.clear();
            subscriptions = null;
        }

        if (mainHandler != null) {
            mainHandler = null;
        }
    }

    public void deleteItem(HodlItem item) {
        // The row is removed before the sync runs, so the sync sees the deletion.
        HodlDatabase.getInstance(context).delete(item);

        int accountId = AppSettings2.getInstance(context).getSelectedAccount();

        HodlSyncRepository syncRepository = HodlSyncRepository.getInstance(context);

        syncRepository.sync(
                accountId,
                item.getKey());
    }

    /**
     * Returns null when no row matches the id. An empty or null currency-name lookup leaves any
     * name the item already has in place.
     */
    public HodlItem getItem(long id) {
        HodlItem found = HodlDatabase.getInstance(context).findById(id);

        if (found != null) {
            String currencyName = CurrenciesRepository.getInstance(context).getCurrencyName(found.getAsset());

            if (currencyName != null && !currencyName.isEmpty()) {
                found.setCurrencyName(currencyName);
            }
        }

        return found;
    }

    /**
     * May return null if findAll does; the items in the returned list are changed in place rather
     * than copied.
     */
    public ArrayList findItems(String tradingMode) {

        ArrayList items = HodlDatabase.getInstance(context).findAll(tradingMode);

        if (items != null) {
            for (Iterator<HodlItem> iterator = items.iterator(); iterator.hasNext(); ) {
                HodlItem item = iterator.next();

                String currencyName = CurrenciesRepository.getInstance(context).getCurrencyName(item.getAsset());

                // Fall back to the market of the exchange info when the asset has no name
                if (currencyName == null || currencyName.isEmpty()) {
                    if (item.getExchangeInfoItem() != null) {
                        currencyName = CurrenciesRepository.getInstance(context).getCurrencyName(item.getExchangeInfoItem().getMarket());
                    }
                }

                if (currencyName != null && !currencyName.isEmpty()) {
                    item.setCurrencyName(currencyName);
                }
            }
        }

        return items;
    }

    /**
     * The repository result is forwarded unchanged; there is no error path, and a null callback
     * simply drops the result.
     */
    public void fetchItems(String tradingMode, final ListOnlyCallback callback) {

        HodlSyncRepository syncRepository = HodlSyncRepository.getInstance(context);

        syncRepository.loadItems(tradingMode, new HodlSyncRepository.ItemsCallback() {
            @Override
            public void onResult(ArrayList items) {
                if (callback != null) {
                    callback.onResult(items);
                }
            }
        });
    }

    /**
     * A null or empty list goes straight back to the callback without loading orders. Otherwise
     * the items' price, value and profit fields are overwritten in place, and the callback always
     * gets null as its error.
     */
    public void calculateProfits(final ArrayList items, final String userMarket, final ListCallback
            callback) {

        if (items != null && !items.isEmpty()) {

            // The loaded results are treated as MarketSummaryItem market data when searching for
            // each item's pair.
            tradeService.loadOrderHistoryFiltered(userMarket, true, new ListCallback() {
                @Override
                public void onResult(ArrayList results, GenericError error) {

                    // The fiat rate is read even when no results arrive; it is only used once a
                    // market is matched.
                    double usd = CurrenciesRepository.getInstance(context).getFiatRate();

                    // When results is null, no item is touched, but the callback below still runs.
                    if (results != null) {

                        // This BTC last price times the fiat rate gives btcUsdRate; for example,
                        // 30000 × 1.0 = 30000.
                        double btc = OrdersRepository.getInstance(context).getLastPrice();

                        for (Iterator<HodlItem> iterator = items.iterator(); iterator.hasNext(); ) {
                            HodlItem item = iterator.next();

                            double profitFiat = 0;
                            double profitBitcoin = 0;

                            // Items with no matching market keep their earlier values, because the
                            // setters below are skipped for them.
                            Pair<MarketSummaryItem, Boolean> selected =
                                    marketService.findMarketPair(
                                            results,
                                            item.getQuoteCurrency(), item.getAsset(),
                                            "");

                            if (selected != null && selected.first != null) {
                                MarketSummaryItem selectedItem = selected.first;

                                String coinName = item.getQuoteCurrency();
                                String assetName = item.getAsset();

                                double btcUsdRate = btc * usd;

                                item.setLastPrice(selectedItem.getLast());
                                item.setCurrentValue(item.getAmount() * selectedItem.getLast());

                                // Profit is first expressed in BTC, then converted to fiat through the BTC rate
                                if (coinName.equalsIgnoreCase("BTC")) {
                                    // Example: amount 2, buy 0.001, last 0.0015 gives 2 × 0.0005 =
                                    // 0.001 BTC, and at btcUsdRate 30000 that is 30 in fiat.
                                    profitBitcoin = item.getAmount() * (selectedItem.getLast() - item.getBuyPrice());
                                    profitFiat = btcUsdRate * profitBitcoin;
                                } else if (!assetName.equalsIgnoreCase("BTC")) {

                                    // Neither side is BTC: the quote currency's BTC market
                                    // converts the quote-unit difference into BTC. pair.second
                                    // tells whether that rate is quoted directly, in which case it
                                    // multiplies, or inverted, in which case it divides.
                                    Pair<MarketSummaryItem, Boolean> pair = marketService.findBtcPair(results, coinName, "BTC");
                                    MarketSummaryItem selectedItem2 = pair.first;

                                    // When no BTC market is found, both profits stay 0, while last
                                    // price, current value and percent are still set.
                                    if (selectedItem2 != null) {
                                        boolean isDirect = pair.second;

                                        if (isDirect) {
                                            // Example: amount 10, price gain 2 quote units, direct
                                            // rate 0.00002 gives 10 × 2 × 0.00002 = 0.0004 BTC.
                                            profitBitcoin = item.getAmount() * (selectedItem.getLast() - item.getBuyPrice()) * selectedItem2.getLast();
                                            profitFiat = btcUsdRate * profitBitcoin;
                                        } else {
                                            profitBitcoin = item.getAmount() * (selectedItem.getLast() - item.getBuyPrice()) / selectedItem2.getLast();
                                            profitFiat = btcUsdRate * profitBitcoin;
                                        }
                                    }
                                } else {
                                    // The asset is BTC itself, so the gain in quote units is
                                    // divided by the current price. Example: 0.5 × (30000 − 25000)
                                    // / 30000 ≈ 0.0833 BTC.
                                    profitBitcoin = item.getAmount() * (selectedItem.getLast() - item.getBuyPrice()) / selectedItem.getLast();
                                    profitFiat = btcUsdRate * profitBitcoin;
                                }

                                // Example: last 0.0015 and buy 0.001 gives (1.5 − 1) × 100 = 50. A
                                // buy price of zero makes the double division yield Infinity.
                                item.setProfitPercent(((selectedItem.getLast() / item.getBuyPrice()) - 1) * 100.0);
                                item.setProfitFiat(profitFiat);
                                // The BTC-denominated profit is stored as the quote profit.
                                item.setProfitQuote(profitBitcoin);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onResult(items, null);
                    }
                }
            });

        } else if (callback != null) {
            callback.onResult(items, null);
        }
    }

    /**
     * Order matters: the repository restore runs first. On an error the error is forwarded and
     * nothing local changes. On success the account's items are replaced, the returned items are
     * upserted, sync is called, and the callback gets null.
     */
    public void restoreBackup(final HodlBackupItem backup, final ErrorCallback
            callback) {

        if (backup != null) {

            HodlSyncRepository syncRepository = HodlSyncRepository.getInstance(context);

            syncRepository.restoreFromBackup(backup, new HodlSyncRepository.SyncCallback() {
                @Override
                public void onResult(ArrayList items, GenericError error) {

                    if (error != null) {
                        if (callback != null) {
                            callback.onResult(error);
                        }
                        return;
                    }

                    int id = AppSettings2.getInstance(context).getSelectedAccount();

                    // replaceForAccount runs before the upserts, so the restored items are written
                    // after it.
                    HodlDatabase.getInstance(context).replaceForAccount(id, backup.getSymbol());

                    if (items != null) {
                        for (Iterator<HodlItem> iterator = items.iterator(); iterator.hasNext(); ) {
                            HodlItem item = iterator.next();

                            HodlDatabase.getInstance(context).upsert(item, item.getKey());
                        }
                    }

                    // The sync uses the backup's symbol, the same value passed to
                    // replaceForAccount.
                    HodlSyncRepository.getInstance(context).sync(id, backup.getSymbol());

                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            });
        } else {
            // A null backup is reported as a new GenericError, without contacting the repository.
            callback.onResult(new GenericError());
        }
    }

}
