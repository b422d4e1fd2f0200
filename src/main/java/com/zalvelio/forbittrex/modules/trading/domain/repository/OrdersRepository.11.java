/*
 * Sends signed and public requests to exchange REST endpoints and turns the replies into the app's
 * own response models, choosing spot, margin, isolated margin, USD-M futures or coin-M futures by
 * a market-type string. Each request method returns an Observable that does no work until it is
 * subscribed, then reads the market type and testnet flag from AppSettings2 and picks the matching
 * host and path. Most failures reach the caller as ordinary emitted values, such as a response
 * holding a GenericError or a null item, not through onError. The class also holds timers for
 * periodic price and book-ticker updates, exchange-info maps used for quantity lookups, and a
 * clock offset that every signed timestamp depends on.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarketSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CloseAllPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import settings.AppSettings2;
import managers.SessionManager;
import app.orders2.Logger;
import app.orders2.StringUtils;

public class OrdersRepository {

    private ArrayList openOrders;
    private Map assetMap;
    private Map balances;
    private TickerResponse lastTicker;
    /**
     * Non-null while periodic tasks run; startPeriodicTasks checks it to avoid scheduling a second
     * set of timers.
     */
    private Timer chartTimer;
    /**
     * Created together with chartTimer and runs updateBookTickers on its own background thread.
     */
    private Timer heartbeatTimer;
    private HashMap marketSummaries;
    private boolean orderBookStarted;
    private boolean balanceStarted;
    private HashMap booleanCache;
    private String currentSymbol;
    private Subscription tickerSubscription;
    private Subscription balanceSubscription;
    private Subscription ordersSubscription;
    private Subscription marginIsoSubscription;
    private HashMap bookTickers;
    private Timer refreshTimer;
    private WebSocket webSocket;
    private ArrayList pairOrderBook;
    private boolean active;
    /**
     * isCacheLoaded counts the cache as loaded only when this map exists and holds at least one
     * entry.
     */
    private ConcurrentHashMap orderCache;
    /**
     * getMinQuantity2 checks this map, futuresItems or coinMExchangeInfo for null before any
     * lookup, and a null map yields a minimum of 0.
     */
    private ConcurrentHashMap<String, ExchangeInfoItem> exchangeInfoItems;
    private ConcurrentHashMap<String, ExchangeInfoItem> futuresItems;
    private ConcurrentHashMap<String, ExchangeInfoItem> coinMExchangeInfo;
    private Map settings;
    /**
     * Milliseconds added to System.currentTimeMillis() for signed timestamps; with a clock reading
     * 1,000,000 and an offset of 1,500 the request carries 1,001,500.
     */
    private long timeOffset;
    private Map asks;
    private Map currencyInfo;
    /**
     * Every AppSettings2, OrderEventRecorder, OrderTracker and CurrenciesRepository lookup in this
     * class goes through this context.
     */
    private Context context = null;
    private boolean initialized = false;
    /**
     * These formatters are shared fields, and SimpleDateFormat is not thread-safe, so no two
     * threads may use one at the same time.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    private boolean loaded = false;
    private boolean connected = false;
    private boolean closed = false;
    boolean futuresEnabled = false;
    /**
     * Set to true by markAsLoaded; the loaded field is not touched there.
     */
    boolean authenticated = false;
    private RepositoryDelegate primaryDelegate;
    private RepositoryDelegate secondaryDelegate;

    // Cancels an order on the Binance endpoint of the market type; failures are reported inside the response.
    public Observable cancelOrder(final String baseCurrency, final String market, final String orderId, final boolean isLive, String inmarket, String apiKey1, String apiSecret1, String passphrase, String orderQuantity) {
        // Each subscription sends its own cancel request, so subscribing twice cancels twice; the
        // only path that reaches onError is a null API observable.
        return Observable.create(new Observable.OnSubscribe<CancelOrderResponse>() {
            @Override
            public void call(final Subscriber<? super CancelOrderResponse> subscriber) {
                // A null or empty inmarket falls back to the market type chosen in settings. The
                // branches below compare it case-insensitively with EXCHANGE, MARGIN, MARGIN_ISO,
                // FUTURES and FUT_COIN_M.
                String method = inmarket != null && inmarket.isEmpty() == false ? inmarket : AppSettings2.getInstance(context).getTradingMode();
                boolean testNet = AppSettings2.getInstance(context).isTestnetEnabled();
                // The offset is applied here so the signed timestamp follows the corrected clock
                // rather than the raw device time.
                String timestamp = String.valueOf(System.currentTimeMillis() + timeOffset);

                // Spot and margin symbols are market followed by baseCurrency, without any change
                // of case; for example market "ETH" and baseCurrency "BTC" give "ETHBTC". Both
                // futures types replace this with the result of buildFuturesSymbol.
                String bnc_instrument = market + baseCurrency;
                if (method.equalsIgnoreCase("FUTURES")) {
                    bnc_instrument = buildFuturesSymbol(baseCurrency, market);
                } else if (method.equalsIgnoreCase("FUT_COIN_M")) {
                    bnc_instrument = buildFuturesSymbol(baseCurrency, market);
                }
                // Every cancel sends a 30000 ms recvWindow. When StringUtils.isClientOrderId
                // accepts the id, the whole string is rebuilt so the same id goes out as
                // origClientOrderId instead of orderId.
                String options = String.format("symbol=%1$s&orderId=%2$s&recvWindow=30000&timestamp=%3$s", bnc_instrument, orderId, timestamp);
                if (StringUtils.isClientOrderId(orderId)) {
                    options = String.format("symbol=%1$s&origClientOrderId=%2$s&recvWindow=30000&timestamp=%3$s", bnc_instrument, orderId, timestamp);
                }
                // Appended before signing so that the isolated flag is covered by the signature; a
                // parameter added after the signature step would be sent unsigned.
                if (method.equalsIgnoreCase("MARGIN_ISO")) {
                    options = options + "&isIsolated=true";
                }
                // The signature is computed over exactly the query string built so far, then
                // appended last. The whole string travels in the URL query, not in a request body.
                String requestBody = options + "&signature=" + signHmacSha256(options, apiSecret1);

                String exchangeUrl = "";
                // The testnet flag picks the test or live host for each market type. MARGIN and
                // MARGIN_ISO share one path and differ only by the isIsolated parameter added
                // above.
                if (method.equalsIgnoreCase("EXCHANGE")) {
                    exchangeUrl = testNet ? "https://testnet.binance.vision/api/v3/order?" + requestBody : "https://api.binance.com/api/v3/order?" + requestBody;

                } else if (method.equalsIgnoreCase("MARGIN") || method.equalsIgnoreCase("MARGIN_ISO")) {
                    exchangeUrl = testNet ? "https://testnet.binance.vision/sapi/v1/margin/order?" + requestBody : "https://api.binance.com/sapi/v1/margin/order?" + requestBody;

                } else if (method.equalsIgnoreCase("FUTURES")) {
                    exchangeUrl = testNet ? "https://testnet.binancefuture.com/fapi/v1/order?" + requestBody : "https://fapi.binance.com/fapi/v1/order?" + requestBody;

                } else if (method.equalsIgnoreCase("FUT_COIN_M")) {
                    exchangeUrl = testNet ? "https://testnet.binancefuture.com/dapi/v1/order?" + requestBody : "https://dapi.binance.com/dapi/v1/order?" + requestBody;
                }
                // The returned count delays the subscription by that many milliseconds, which
                // spaces out successive requestCancelOrder calls; a count of 0 sends at once.
                int orderCount = OrdersRepository.getOrderCount(OrdersRepository.this, "requestCancelOrder", true);
                // apiKey1 is passed to the API call separately from the URL. apiSecret1 is used
                // here only for the signature step.
                Observable<BNCCancelOrderResponse> response = getApi(true).cancelOrder(apiKey1, exchangeUrl).delaySubscription(orderCount, TimeUnit.MILLISECONDS);
                if (response != null) {
                    response.subscribe(new Subscriber<BNCCancelOrderResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable exception) {
                            CancelOrderResponse response = new CancelOrderResponse();
                            GenericError error = new GenericError();
                            // Only HTTP 400 replies have their JSON body read for the msg field.
                            // Other status codes, network failures and bodies that fail to parse
                            // leave the GenericError without a message.
                            if (exception instanceof HttpException) {
                                HttpException httpException = (HttpException) exception;
                                try {
                                    if (httpException.code() == 400) {
                                        JSONObject jsonObject = new JSONObject(httpException.response().errorBody().string());
                                        String msg = jsonObject.getString("msg");
                                        error.setMessage(msg);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // The error goes out as a normal item followed by completion, so
                            // callers must inspect the response's error rather than wait for
                            // onError.
                            response.setGenericError(error);
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCCancelOrderResponse model) {
                            CancelOrderResponse result = new CancelOrderResponse();
                            // A null body counts as a failure and gets an empty GenericError. Any
                            // non-null body counts as success, and none of its fields are copied
                            // into the result.
                            if (model == null) {
                                result.setGenericError(new GenericError());
                            }
                            // The caller is notified before the local bookkeeping below runs, so
                            // the removals happen after onCompleted.
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                            // Recorded orders are removed only for EXCHANGE and FUTURES cancels,
                            // and only when sync and order recording are both on. Tracked orders
                            // are removed for every market type when sync and tracking are on.
                            // Both run only after a successful cancel, so a failed cancel keeps
                            // its local records.
                            if (AppSettings2.getInstance(context).isSyncEnabled() && AppSettings2.getInstance(context).isOrderEventRecordingEnabled()) {
                                if (method.equalsIgnoreCase("EXCHANGE") || method.equalsIgnoreCase("FUTURES")) {
                                    OrderEventRecorder.getInstance(context).removeOrder(orderId);
                                }
                            }
                            if (AppSettings2.getInstance(context).isOrderTrackingEnabled() && AppSettings2.getInstance(context).isSyncEnabled()) {
                                OrderTracker.getInstance(context).removeOrder(orderId);
                            }
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Uses the isolated-margin account index when isolated margin is selected in settings and the
     * selected account otherwise. It passes that flag, the index, withLoadingState and keys to
     * fetchMarginIsoBalance and returns that observable unchanged.
     */
    public Observable fetchAccountInfo(final boolean withLoadingState, APICredentials keys) {
        boolean isIsolatedMarginConfig = AppSettings2.getInstance(context).isIsolatedMarginSelected();
        int biinanceAccount = isIsolatedMarginConfig ? AppSettings2.getInstance(context).getIsolatedMarginAccount() : AppSettings2.getInstance(context).getSelectedAccount();
        return fetchMarginIsoBalance(biinanceAccount, isIsolatedMarginConfig, withLoadingState, keys);
    }

    /**
     * Schedules updateLastPrices every 2 s after a 5 s delay and updateBookTickers every 2 s after
     * a 2 s delay, each on its own Timer thread rather than the main thread. Because a non-null
     * chartTimer turns repeat calls into no-ops, chartTimer must be cancelled and set back to null
     * before the tasks can be restarted.
     */
    public void startPeriodicTasks() {
        if (chartTimer != null) {
            return;
        }
        cancelTimers();
        chartTimer = new Timer();
        chartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateLastPrices();
            }
        }, 5000, 2000);

        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateBookTickers();
            }
        }, 2000, 2000);
    }

    /**
     * An allocated but empty orderCache reports false, the same as a missing one.
     */
    public boolean isCacheLoaded() {
        return orderCache != null && !orderCache.isEmpty();
    }

    public int getPricePrecision(String market, String currency, double price) {
        return 0;
    }

    /**
     * Reads the current API key and secret from settings; closePositions accepts explicit
     * credentials instead.
     */
    public Observable closeAllPositions(final ArrayList<ClosePositionRequest> models, String inmarket) {
        return closePositions(models, inmarket, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret());
    }

    public void markAsLoaded() {
        authenticated = true;
    }

    /**
     * Stores the session's key-validity result in active. When the keys are not marked valid but
     * the selected account has both a non-empty key and a non-empty secret stored, it calls
     * loadAccountData. When the keys are already valid, or either value is null or empty, nothing
     * else happens.
     */
    public void checkCredentialsLocally() {
        active = SessionManager.getInstance(context).areApiKeysValid();
        Logger.log("PERFORM-TIME", "checkIfShouldCheckCredentialsLocally - API Valid: " + active);
        if (!active) {
            Logger.log("PERFORM-TIME", "mApiKeysAreValid not valid check locally");
            int biinanceAccount = AppSettings2.getInstance(context).getSelectedAccount();
            String apiKey = AppSettings2.getInstance(context).getAccountApiKey(biinanceAccount);
            String apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(biinanceAccount);
            if ((apiKey != null && !apiKey.isEmpty()) && apiSecret != null && !apiSecret.isEmpty()) {
                loadAccountData();
                return;
            }
        }
    }

    /**
     * Returns the minimum order quantity from exchange info, choosing the lookup by inmarket.
     * FUTURES and FUT_COIN_M build a futures symbol, and anything else, including null, uses the
     * upper-cased spot symbol market+currency. For example currency "btc", market "usdt" and a
     * null inmarket look up "USDTBTC". A result of 0.0 means no answer: either the map for that
     * market type is null or no item matched.
     */
    public double getMinQuantity2(String currency, String market, String inmarket) {
        double minQuantity = 0.0d;
        if (inmarket != null && inmarket.equalsIgnoreCase("FUTURES")) {
            // This map is only checked for null here; the lookup itself goes through
            // findExchangeInfoItem with the market-type tag.
            if (futuresItems != null) {
                String symbol = buildFuturesSymbol(currency, market);
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUTURES");
                if (item != null) {
                    return item.getMinQuantity();
                }
            }
            return 0.0d;
        }
        if (inmarket != null && inmarket.equalsIgnoreCase("FUT_COIN_M")) {
            if (coinMExchangeInfo != null) {
                String symbol = buildFuturesSymbol(currency, market);
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUT_COIN_M");
                if (item != null) {
                    return item.getMinQuantity();
                }
            }
            return 0.0d;
        }
        if (exchangeInfoItems != null) {
            String symbol = market.toUpperCase() + currency.toUpperCase();
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null) {
                return item.getMinQuantity();
            }
        }
        return 0.0d;
    }

    /**
     * Closes every position through closePosition and zips the per-position results into one list,
     * which zip keeps in the same order as models. It emits a CloseAllPositionsResponse when the
     * batch succeeds and a null item on any failure, so callers test the emitted value for null
     * rather than handle onError.
     */
    public Observable closePositions(final ArrayList<ClosePositionRequest> models, final String inmarket, final String apiKey, final String apiSecret) {
        return Observable.create(new Observable.OnSubscribe<CloseAllPositionsResponse>() {
            @Override
            public void call(final Subscriber<? super CloseAllPositionsResponse> subscriber) {
                try {
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions");
                    // Holds the zip subscription so it can be released once an error has been
                    // reported.
                    CompositeSubscription subscriptions = new CompositeSubscription();
                    List<Observable<Pair>> requests = new ArrayList<>();
                    int count = 0;
                    // requests are spaced 250 ms apart
                    for (ClosePositionRequest model : models) {
                        // Each request's start is delayed by its position times 250 ms, so three
                        // models start at 0, 250 and 500 ms.
                        Observable<Pair> request = closePosition(model).delaySubscription(count * 250, TimeUnit.MILLISECONDS);
                        requests.add(request);
                        count++;
                    }
                    // zip calls this with one value per request, in request order, and each value
                    // must be a Pair or the cast fails.
                    FuncN<ArrayList<Pair>> combineFunction = new FuncN<ArrayList<Pair>>() {
                        @Override
                        public ArrayList<Pair> call(Object... args) {
                            ArrayList<Pair> results = new ArrayList<>();
                            for (Object arg : args) {
                                results.add((Pair) arg);
                            }
                            return results;
                        }
                    };
                    // The requests run on the io scheduler and the results are delivered on the
                    // Android main thread, so the outer subscriber is called on the main thread.
                    subscriptions.add(Observable.zip(requests, combineFunction).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Pair>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable exception) {
                            new GenericError();
                            boolean isHttpError = exception instanceof HttpException;
                            // Any failure, whether HTTP or not, becomes a null item followed by
                            // completion, and then the collected subscription is unsubscribed.
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                            subscriptions.unsubscribe();
                        }

                        @Override
                        public void onNext(ArrayList<Pair> results) {
                            if (results != null) {
                                for (Pair result : results) {
                                    if(result.second != null) {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                    }
                                }
                                // The response is created empty; no data from the individual
                                // results is copied into it.
                                CloseAllPositionsResponse response = new CloseAllPositionsResponse();
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }else{
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        }
                    }));
                } catch (Exception exception) {
                    // Setup failures, such as a null models list breaking the loop, are logged and
                    // recorded to Crashlytics and reported as a null item.
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions Exception");
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    // Emits a Pair of the market summaries quoted in the given market and a null error.
    public Observable getMarketSummaries(final String market, String inmarket) {
        // There are three branches, FUTURES, FUT_COIN_M and spot for anything else. Each fetches
        // the 24-hour ticker list from the matching host, maps it to MarketSummaryItem and keeps
        // only the items that pass its filter. A transport error from the ticker call is passed
        // straight to onError.
        return Observable.create(new Observable.OnSubscribe<Pair>() {
            @Override
            public void call(final Subscriber<? super Pair> subscriber) {
                // A null or empty inmarket falls back to the market type selected in settings, and
                // the testnet flag switches every branch to its test host.
                String method = inmarket != null && inmarket.isEmpty() == false ? inmarket : AppSettings2.getInstance(context).getTradingMode();
                boolean testNet = AppSettings2.getInstance(context).isTestnetEnabled();
                if (method != null && method.equalsIgnoreCase("FUTURES")) {
                    String exchangeUrl = testNet ? "https://testnet.binancefuture.com/fapi/v1/ticker/24hr" : "https://fapi.binance.com/fapi/v1/ticker/24hr";
                    Observable<ArrayList<BNCMarketSummariesResponse>> response = getApiService().getMarketSummaries(exchangeUrl);
                    if (response != null) {
                        response.subscribe(new Subscriber<ArrayList<BNCMarketSummariesResponse>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<BNCMarketSummariesResponse> tickers) {
                                if (tickers != null) {
                                    ArrayList<MarketSummaryItem> items = new ArrayList<>();
                                    for (BNCMarketSummariesResponse binanceTicker : tickers) {
                                        MarketSummaryItem item = new MarketSummaryItem();
                                        String name = binanceTicker.getSymbol();
                                        // The full ticker symbol is looked up in futures exchange
                                        // info. A ticker with no info item is dropped, and so is
                                        // one whose info trading market does not end with the
                                        // requested market.
                                        ExchangeInfoItem infoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, name, "FUTURES");
                                        if (infoItem != null) {
                                            item.setInfoItem(infoItem);
                                            if (infoItem.getTradingMarket().endsWith(market)) {
                                                // delivery contracts carry a date after '_', shown by its last four characters
                                                String[] parts = name.split("_");
                                                String deliveryDate;
                                                // Example: "XYZUSD_123456" splits into two parts,
                                                // and the six-character "123456" becomes "3456",
                                                // giving the display name info market + "(3456)". A
                                                // symbol without an underscore gets no suffix, and a
                                                // date part that is not six characters long is kept
                                                // whole.
                                                if (parts.length == 2) {
                                                    deliveryDate = parts[1];
                                                    if (deliveryDate != null && deliveryDate.length() == 6) {
                                                        deliveryDate = deliveryDate.substring(deliveryDate.length() - 4);
                                                    }
                                                } else {
                                                    deliveryDate = "";
                                                }
                                                String suffix = !deliveryDate.isEmpty() ? "(" + deliveryDate + ")" : "";
                                                // The display name is built from the info item's
                                                // market, not from the raw symbol, and the same
                                                // string is also used as the currency and for the
                                                // long-name lookup.
                                                String base = infoItem.getMarket() + suffix;
                                                item.setMarketName(base);
                                                item.setHigh(Double.valueOf(binanceTicker.getHighPrice()));
                                                item.setLow(Double.valueOf(binanceTicker.getLowPrice()));
                                                item.setVolume(Double.valueOf(binanceTicker.getVolume()));
                                                item.setLast(Double.valueOf(binanceTicker.getLastPrice()));
                                                // Base volume here is taken from the ticker's quote
                                                // volume, while the coin-M branch uses the ticker's
                                                // base volume.
                                                item.setBaseVolume(Double.valueOf(binanceTicker.getQuoteVolume()));
                                                item.setTimestamp("");
                                                // Bid and ask are not taken from futures tickers, so
                                                // both are 0, which is why the keep test below
                                                // checks volume instead of ask.
                                                item.setBid(0.0);
                                                item.setAsk(0.0);
                                                item.setOpenBuyOrders(0);
                                                item.setOpenSellOrders(0);
                                                item.setPrevDay(Double.valueOf(binanceTicker.getOpenPrice()));
                                                item.setCreated("");
                                                item.setCurrency(base);
                                                item.setTradingMarket(market);
                                                item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(base));
                                                item.setFiatValue(0.0);
                                                // priceIncrement receives the 24-hour percentage
                                                // change, not a price step.
                                                item.setPriceIncrement(Double.valueOf(binanceTicker.getPriceChangePercent()));
                                                // Only tickers with a positive last price and a
                                                // positive volume are kept; a symbol reporting a
                                                // last price of 0 is skipped.
                                                if (item.getLast() > 0.0 && item.getVolume() > 0.0) {
                                                    items.add(item);
                                                }
                                            }
                                        }
                                    }
                                    // On success the second Pair element is always null, and the
                                    // list can be empty when no ticker passes the filters.
                                    subscriber.onNext(new Pair<>(items, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (method != null && method.equalsIgnoreCase("FUT_COIN_M")) {
                    String exchangeUrl = testNet ? "https://testnet.binancefuture.com/dapi/v1/ticker/24hr" : "https://dapi.binance.com/dapi/v1/ticker/24hr";
                    Observable<ArrayList<BNCMarketSummariesResponse>> response = getApiService().getMarketSummaries(exchangeUrl);
                    if (response != null) {
                        response.subscribe(new Subscriber<ArrayList<BNCMarketSummariesResponse>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<BNCMarketSummariesResponse> tickers) {
                                if (tickers != null) {
                                    ArrayList<MarketSummaryItem> items = new ArrayList<>();
                                    for (BNCMarketSummariesResponse binanceTicker : tickers) {
                                        MarketSummaryItem item = new MarketSummaryItem();
                                        String name = binanceTicker.getSymbol();
                                        ArrayList<String> perpetuals = AppSettings2.getInstance(context).getQuoteAssets();
                                        for (String key : perpetuals) {
                                            if (name.endsWith(key)) {
                                                StringUtils.replaceSuffix(name, key, "");
                                                break;
                                            }
                                        }
                                        // Exchange info is looked up with the FUT_COIN_M tag.
                                        // Tickers without an item, or whose trading market does
                                        // not end with market, are dropped just as in the USD-M
                                        // branch.
                                        ExchangeInfoItem infoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, name, "FUT_COIN_M");
                                        if (infoItem != null) {
                                            item.setInfoItem(infoItem);
                                            if (infoItem.getTradingMarket().endsWith(market)) {
                                                // delivery contracts carry a date after '_', shown by its last four characters
                                                String[] parts = name.split("_");
                                                String deliveryDate;
                                                if (parts.length == 2) {
                                                    deliveryDate = parts[1];
                                                    if (deliveryDate != null && deliveryDate.length() == 6) {
                                                        deliveryDate = deliveryDate.substring(deliveryDate.length() - 4);
                                                    }
                                                } else {
                                                    deliveryDate = "";
                                                }
                                                String suffix = !deliveryDate.isEmpty() ? "(" + deliveryDate + ")" : "";
                                                String base = infoItem.getMarket() + suffix;
                                                item.setMarketName(base);
                                                item.setHigh(Double.valueOf(binanceTicker.getHighPrice()));
                                                item.setLow(Double.valueOf(binanceTicker.getLowPrice()));
                                                item.setVolume(Double.valueOf(binanceTicker.getVolume()));
                                                item.setLast(Double.valueOf(binanceTicker.getLastPrice()));
                                                // This branch takes base volume from the ticker's
                                                // own base-volume field.
                                                item.setBaseVolume(Double.valueOf(binanceTicker.getBaseVolume()));
                                                item.setTimestamp("");
                                                item.setBid(0.0);
                                                item.setAsk(0.0);
                                                item.setOpenBuyOrders(0);
                                                item.setOpenSellOrders(0);
                                                item.setPrevDay(Double.valueOf(binanceTicker.getOpenPrice()));
                                                item.setCreated("");
                                                item.setCurrency(base);
                                                item.setTradingMarket(market);
                                                // Stores the raw ticker symbol as the instrument id,
                                                // which the USD-M branch never sets, so the exact
                                                // contract remains available after the display name
                                                // is shortened.
                                                item.setInstrumentId(binanceTicker.getSymbol());
                                                item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(base));
                                                item.setFiatValue(0.0);
                                                item.setPriceIncrement(Double.valueOf(binanceTicker.getPriceChangePercent()));
                                                // Uses the same keep test as the USD-M branch: a
                                                // positive last price and a positive volume.
                                                if (item.getLast() > 0.0 && item.getVolume() > 0.0) {
                                                    items.add(item);
                                                }
                                            }
                                        }
                                    }
                                    subscriber.onNext(new Pair<>(items, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else {
                    // Spot branch, used for EXCHANGE, the margin types and any unrecognised or
                    // null market type.
                    String exchangeUrl = testNet ? "https://testnet.binance.vision/api/v3/ticker/24hr" : "https://api.binance.com/api/v3/ticker/24hr";
                    Observable<ArrayList<BNCMarketSummariesResponse>> response = getApiService().getMarketSummaries(exchangeUrl);
                    if (response != null) {
                        response.subscribe(new Subscriber<ArrayList<BNCMarketSummariesResponse>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<BNCMarketSummariesResponse> tickers) {
                                if (tickers != null) {
                                    ArrayList<MarketSummaryItem> items = new ArrayList<>();
                                    for (BNCMarketSummariesResponse binanceTicker : tickers) {
                                        MarketSummaryItem item = new MarketSummaryItem();
                                        String name = binanceTicker.getSymbol();
                                        String base = "";
                                        // The base asset comes from the first configured quote
                                        // currency, in list order, that the symbol ends with,
                                        // removed through StringUtils.replaceSuffix. With quotes [USDT,
                                        // BTC], "ETHUSDT" gives "ETH". When no quote matches, base
                                        // stays empty.
                                        ArrayList<String> currencies2 = AppSettings2.getInstance(context).getQuoteAssets();
                                        for (String key : currencies2) {
                                            if (name.endsWith(key)) {
                                                base = StringUtils.replaceSuffix(name, key, "");
                                                break;
                                            }
                                        }
                                        // The filter uses the raw symbol ending with market,
                                        // independent of which quote matched above. The
                                        // exchange-info item may be null and is stored as it is,
                                        // without dropping the ticker.
                                        if (binanceTicker.getSymbol().endsWith(market)) {
                                            item.setInfoItem(OrdersRepository.fetchExchangeInfo(OrdersRepository.this, name, "EXCHANGE"));
                                            item.setMarketName(base);
                                            item.setHigh(Double.valueOf(binanceTicker.getHighPrice()));
                                            item.setLow(Double.valueOf(binanceTicker.getLowPrice()));
                                            item.setVolume(Double.valueOf(binanceTicker.getVolume()));
                                            item.setLast(Double.valueOf(binanceTicker.getLastPrice()));
                                            item.setBaseVolume(Double.valueOf(binanceTicker.getQuoteVolume()));
                                            item.setTimestamp("");
                                            // Spot tickers supply bid and ask, so the keep test
                                            // below requires a positive ask instead of a positive
                                            // volume.
                                            item.setBid(Double.valueOf(binanceTicker.getBidPrice()));
                                            item.setAsk(Double.valueOf(binanceTicker.getAskPrice()));
                                            item.setOpenBuyOrders(0);
                                            item.setOpenSellOrders(0);
                                            item.setPrevDay(Double.valueOf(binanceTicker.getOpenPrice()));
                                            item.setCreated("");
                                            item.setCurrency(base);
                                            item.setTradingMarket(market);
                                            item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(base));
                                            item.setFiatValue(0.0);
                                            item.setPriceIncrement(Double.valueOf(binanceTicker.getPriceChangePercent()));
                                            if (item.getLast() > 0.0 && item.getAsk() > 0.0) {
                                                items.add(item);
                                            }
                                        }
                                    }
                                    // An empty list is emitted normally when no spot ticker ends
                                    // with market or none has a positive last price and ask.
                                    subscriber.onNext(new Pair<>(items, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }
}
