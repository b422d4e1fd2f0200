/*
 * Serves as the trading data layer for an exchange client. It chooses REST endpoints from the
 * market type and testnet flag in AppSettings2, and fills a shared per-symbol cache with last
 * prices and book tickers. It also wraps signed account calls, such as margin repay and
 * user-data-stream listen keys, in Rx Observables. Price and ticker refreshes are fire-and-forget
 * subscriptions that drop most errors. Order, repay and stream calls return cold Observables that
 * do nothing until subscribed, and they report failure by emitting a GenericError value.
 * Market-summary and exchange-info maps held on the instance back the symbol, price and coin
 * lookups.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastPriceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCRepayBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest;

import app.orders2.Logger;
import app.orders2.OrderEnums;
import settings.AppSettings2;
import j$.util.concurrent.ConcurrentHashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Instance state is written from Rx callbacks on both the io scheduler and the Android main
 * thread, so fields read here may be updated between two lookups.
 */
public class OrdersRepository {

    private ArrayList ordersList;
    private Timer tickerTimer;
    private TickerResponse lastTicker;
    private Timer pollingTimer;
    /**
     * Symbol-keyed map of MarketSummaryItem values read by findMarketPrice; a key may map to null,
     * so readers check the item as well as the key.
     */
    private HashMap marketSummaries;
    private boolean busy;
    private ArrayList balancesList;
    private ArrayList marketsList;
    /**
     * Holds ExchangeInfoItem values whose market names getAvailableCoins collects for
     * coin-margined futures; it is iterated without a null check, so it must be filled before that
     * call.
     */
    private ConcurrentHashMap coinMExchangeInfo;
    private Map symbolMap;
    private Map pairMap;

    /**
     * AppSettings2 is read through this context on every call, so changes to keys, secret, market
     * type or testnet apply from the next request.
     */
    private Context context = null;
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    /**
     * Formats the repay amount with the fixed OrderEnums.NumberLocale.locale locale, so the
     * decimal separator in the signed query does not follow the device locale.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    private boolean connected = false;
    private boolean connecting = false;
    /**
     * When true, updateLastPrices and updateBookTickers return at once without sending any
     * request.
     */
    boolean authenticated = false;

    private BinanceApiService spotClient;
    private BinanceApiService futuresClient;

    /**
     * Returns a cold Observable: ExchangeInfoOnSubscribe runs again on each subscription, with
     * forceDownload passed through unchanged.
     */
    public Observable loadExchangeInfo(boolean forceDownload) {
        return Observable.create(new ExchangeInfoOnSubscribe(this, forceDownload));
    }

    /**
     * Subscribes with forceDownload false on the io scheduler and ignores the emitted pair, so the
     * result matters only through what ExchangeInfoOnSubscribe stores; the method returns before
     * loading finishes.
     */
    public void requestExchangeInfoLocally() {
        Observable<Pair<ConcurrentHashMap, ConcurrentHashMap>> subscribeObservableFull = loadExchangeInfo(false);
        subscribeObservableFull.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Pair<ConcurrentHashMap, ConcurrentHashMap>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log("PERFORM-TIME", "requestExchangeInfoLocally Finished Error");

                        FirebaseCrashlytics.getInstance().log("requestExchangeInfoLocally Finished Error");
                        FirebaseCrashlytics.getInstance().recordException(e);

                        // getLocalizedMessage may return null, in which case the log line ends
                        // with null; the try guards only the call itself.
                        String error = "";
                        try {
                            error = e.getLocalizedMessage();
                        } catch (Exception ex){}
                        Logger.log("PERFORM-TIME", "requestExchangeInfoLocally error: "+error);
                        // A second exception with a fixed message is recorded after the original,
                        // so every failure leaves both the real cause and one constant entry in
                        // the crash log.
                        e = new Exception("requestExchangeInfoError");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    @Override
                    public void onNext(Pair<ConcurrentHashMap, ConcurrentHashMap> result) {
                    }
                });
    }

    public void updateLastPrices() {
        try {
            if ((authenticated)) {
                return;
            }

            // FUTURES and FUT_COIN_M select the two futures price endpoints; every other market
            // type, margin included, falls back to the spot price endpoint, and testnet swaps each
            // for its test host.
            String marketType = AppSettings2.getInstance(context).getTradingMode();
            boolean testnet = AppSettings2.getInstance(context).isTestnetEnabled();
            String url;
            if (marketType.equalsIgnoreCase("FUTURES")) {
                url = testnet ? "https://testnet.binancefuture.com/fapi/v1/ticker/price" : "https://fapi.binance.com/fapi/v1/ticker/price";
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                url = testnet ? "https://testnet.binancefuture.com/dapi/v1/ticker/price" : "https://dapi.binance.com/dapi/v1/ticker/price";
            } else {
                url = testnet ? "https://testnet.binance.vision/api/v1/ticker/price" : "https://api.binance.com/api/v3/ticker/price";
            }

            // If getApiService returns a null Observable, no request is made; any exception while
            // building the request is swallowed by the outer catch.
            Observable<ArrayList<BNCLastPriceResponse>> observable = getApiService().getLastPrice(url);

            if (observable != null) {
                // Results are delivered on the Android main thread, so handleLastPrices writes the
                // shared cache there.
                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<BNCLastPriceResponse>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only socket timeouts retry, and the retry re-enters updateLastPrices
                        // from the start with no count or delay, re-reading settings each time;
                        // all other errors are dropped.
                        if(e instanceof SocketTimeoutException) {
                            updateLastPrices();
                        }
                    }

                    @Override
                    public void onNext(ArrayList<BNCLastPriceResponse> responses) {
                        handleLastPrices(responses);
                    }

                    // Updates only symbols already present in the getBids map. For a symbol not
                    // yet there, itemCache stays null and the put stores that symbol with a null
                    // item, which is the case handleBookTickers handles. Example: a response with
                    // ABC and XYZ when only ABC is cached updates ABC's last price and adds XYZ
                    // mapped to null.
                    private void handleLastPrices(ArrayList<BNCLastPriceResponse> result) {
                        if (result != null) {
                            for (BNCLastPriceResponse lastPrice : result) {
                                String symbol = lastPrice.getSymbol();
                                MarketSummaryItem itemCache = null;
                                if (OrdersRepository.getBids(OrdersRepository.this).containsKey(symbol)) {
                                    itemCache = (MarketSummaryItem) OrdersRepository.getBids(OrdersRepository.this).get(symbol);
                                    // Double.valueOf parses the price string; a malformed value
                                    // throws NumberFormatException, which ends the loop for the
                                    // rest of the batch.
                                    itemCache.setLastPrice(Double.valueOf(lastPrice.getPrice()));
                                }
                                OrdersRepository.getBids(OrdersRepository.this).put(symbol, itemCache);
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {}
    }

    public void updateBookTickers() {
        if ((authenticated)) {
            return;
        }
        String marketType = AppSettings2.getInstance(context).getTradingMode();
        boolean testnet = AppSettings2.getInstance(context).isTestnetEnabled();
        String url;

        // Endpoint choice follows the same rules as updateLastPrices: two futures families by
        // market type, spot for everything else, test hosts when testnet is on.
        if (marketType.equalsIgnoreCase("FUTURES")) {
            url = testnet ? "https://testnet.binancefuture.com/fapi/v1/ticker/bookTicker" : "https://fapi.binance.com/fapi/v1/ticker/bookTicker";
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            url = testnet ? "https://testnet.binancefuture.com/dapi/v1/ticker/bookTicker" : "https://dapi.binance.com/dapi/v1/ticker/bookTicker";
        } else {
            url = testnet ? "https://testnet.binance.vision/api/v1/ticker/bookTicker" : "https://api.binance.com/api/v1/ticker/bookTicker";
        }

        try {
            // The subscription waits for the number of milliseconds that computeDelay returns for
            // the requestAllTickers key, so no request starts until that delay has passed.
            int delayMillis = this.computeDelay("requestAllTickers", false);
            Observable<ArrayList<BNCTickerResponse>> observable = getApiService().getAllTickers(url).delaySubscription(delayMillis, TimeUnit.MILLISECONDS);
            if (observable != null) {
                observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber<ArrayList<BNCTickerResponse>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors are ignored; cached bid and ask values stay as they were until a
                    // later call succeeds.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ArrayList<BNCTickerResponse> tickerResponses) {
                        handleBookTickers(tickerResponses);
                    }

                    // Unlike handleLastPrices, this creates missing items, so after a successful
                    // batch every symbol in the response holds a non-null entry with its latest
                    // bid and ask.
                    private void handleBookTickers(ArrayList<BNCTickerResponse> result) {
                        if (result != null) {
                            for (BNCTickerResponse ticker : result) {
                                String symbol = ticker.getSymbol();
                                MarketSummaryItem itemCache = null;
                                if (OrdersRepository.getBids(OrdersRepository.this).containsKey(symbol)) {
                                    itemCache = (MarketSummaryItem) OrdersRepository.getBids(OrdersRepository.this).get(symbol);
                                }
                                // The cache may hold a key without an item yet
                                if (itemCache == null) {
                                    itemCache = new MarketSummaryItem();
                                    // A new item has no last price yet, so the bid seeds it until
                                    // a last-price update overwrites it. Example: a new symbol
                                    // with bid 10.5 and ask 10.6 starts with last 10.5, bid 10.5
                                    // and ask 10.6.
                                    itemCache.setLastPrice(Double.valueOf(ticker.getBidPrice()));
                                }
                                itemCache.setBidPrice(Double.valueOf(ticker.getBidPrice()));
                                itemCache.setAskPrice(Double.valueOf(ticker.getAskPrice()));
                                OrdersRepository.getBids(OrdersRepository.this).put(symbol, itemCache);
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Takes the API key and secret from settings and passes null symbol, null market type and
     * leverage -1, leaving those choices to ReplaceOrderOnSubscribe.
     */
    public Observable createOrder(OpenOrderResponse orderToReplace, double amount, double price, double stopPrice, double trailingDelta, double activationPrice, double limitPrice, double callbackRate, String side) {
        return placeOrder(orderToReplace, amount, price, stopPrice, trailingDelta, activationPrice, limitPrice, callbackRate, side, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null, -1);
    }

    /**
     * Returns a cold Observable: no order is placed until a subscriber attaches, and
     * ReplaceOrderOnSubscribe runs once for each subscription.
     */
    public Observable placeOrder(OpenOrderResponse orderToReplace, double amount, double price, double stopPrice, double trailingDelta, double activationPrice, double limitPrice, double callbackRate, String side, String apiKey, String secretKey, String symbol, String marketType, int leverage) {

        return Observable.create(new ReplaceOrderOnSubscribe(this, orderToReplace, side, amount, price, stopPrice, trailingDelta, apiKey, secretKey, symbol, marketType, leverage));
    }

    /**
     * Emits one value, then completes. The value is null when the repay call returns a body, and a
     * GenericError with a code or message when it fails. Callers therefore inspect the emitted
     * value instead of relying on onError.
     */
    public Observable repayMarginBalance(double amount, String asset, String symbol) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            public void call(Subscriber<? super GenericError> subscriber) {
                String apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiKey();
                String secretKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiSecret();
                String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();

                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                String url;

                // The request timestamp is the local clock plus the offset from getLastUpdateTime;
                // recvWindow of 30000 ms sets how far the server lets it drift.
                String timeStamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));
                // The sign is dropped, so -0.25 and 0.25 send the same amount. The value is
                // rounded to 10 places with HALF_DOWN before decimalFormat renders it, and the
                // asset is upper-cased, so usdt is sent as USDT.
                String queryStr = String.format("asset=%1$s&amount=%2$s&recvWindow=30000&timestamp=%3$s", asset.toUpperCase(), decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN)), timeStamp);

                // Isolated margin appends the isolated flag and the upper-cased symbol before
                // signing, so the signature covers them; a null symbol sends an empty symbol
                // value.
                if(marketType.equalsIgnoreCase("MARGIN_ISO"))
                    queryStr = queryStr + "&isIsolated=true&symbol="+(symbol!=null?symbol.toUpperCase():"");

                // The HMAC is taken over exactly the query that is sent; a parameter added to the
                // query after this point would not be covered by the signature.
                String signature = OrdersRepository.signHmacSha256(queryStr, secretKey);

                url = testnet ? "https://testnet.binance.vision/sapi/v1/margin/repay" : "https://api.binance.com/sapi/v1/margin/repay";
                url = url + "?" + queryStr + "&signature=" + signature;

                // No scheduler is set here, so the request runs on whichever thread subscribes to
                // the returned Observable.
                Observable<BNCRepayBalanceResponse> observable = getApi(true).postRepay(apiKey, url);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCRepayBalanceResponse>() {
                        public void onCompleted() {
                        }

                        // Every failure becomes a GenericError emitted through onNext; errors that
                        // are neither proxy nor HTTP failures emit a plain GenericError().
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            if (e instanceof NoProxyAvailableException) {
                                error = new GenericError("ERROR_CODE_5000");
                                error.setMessage(OrdersRepository.getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.servers_not_available_error_text));
                            } else if (e instanceof HttpException) {
                                retrofit2.HttpException httpExceptionOk = (retrofit2.HttpException) e;

                                // Statuses 400, 401 and 403 keep the plain error and copy the
                                // server's msg field. A 401 message containing API-key is replaced
                                // with a fixed invalid-keys text, so a msg starting "Invalid
                                // API-key" yields "Error: Invalid API KEYS".
                                if (httpExceptionOk.code() != 200) {
                                    if (httpExceptionOk.code() == 400) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(httpExceptionOk.response().errorBody().string());
                                            error.setMessage(jsonObject.getString("msg"));
                                        } catch (Exception ex) {
                                        }
                                    } else if (httpExceptionOk.code() == 401) { //Unauthorized
                                        try {
                                            JSONObject jsonObject = new JSONObject(httpExceptionOk.response().errorBody().string());
                                            if (jsonObject.getString("msg").contains("API-key")) {
                                                error.setMessage("Error: Invalid API KEYS");
                                            } else {
                                                error.setMessage(jsonObject.getString("msg"));
                                            }
                                        } catch (Exception ex) {
                                        }
                                    } else if (httpExceptionOk.code() == 403) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(httpExceptionOk.response().errorBody().string());
                                            error.setMessage(jsonObject.getString("msg"));
                                        } catch (Exception ex) {
                                        }
                                    } else if (httpExceptionOk.code() == 429) {
                                        error = new GenericError("ERROR_CODE_0429");
                                        error.setMessage(OrdersRepository.getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text) + "(429)");
                                    } else if (httpExceptionOk.code() == 418) {
                                        error = new GenericError("ERROR_CODE_0418");
                                        error.setMessage(OrdersRepository.getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text) + "(418)");
                                    } else if (httpExceptionOk.code() == 503) {
                                        error = new GenericError("ERROR_CODE_0503");
                                        error.setMessage(OrdersRepository.getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.unavailable_api_requests_error_text));
                                    } else {
                                        // Any other non-200 status gets ERROR_CODE_0000, with no
                                        // message set here.
                                        error = new GenericError("ERROR_CODE_0000");
                                    }

                                    // Resynchronise the clock when the server rejects the request timestamp
                                    try {
                                        JSONObject jsonObject = new JSONObject(httpExceptionOk.response().errorBody().string());
                                        String msg = jsonObject.getString("msg");
                                        // This check runs after the status mapping and applies
                                        // whatever the status was; it matches a fixed substring of
                                        // the server message, and parse failures are ignored.
                                        if (msg.contains("Timestamp for this request is outside")) {
                                            syncServerTime();
                                        }

                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            // An HTTP failure still ends with onCompleted after the error value,
                            // so it never reaches the subscriber's onError.
                            subscriber.onNext(error);
                            subscriber.onCompleted();
                        }

                        // A non-null body means success and emits null; a null body emits an empty
                        // GenericError.
                        public void onNext(BNCRepayBalanceResponse bncRepayResponse) {
                            GenericError genericError = null;
                            if (bncRepayResponse == null) {
                                genericError = new GenericError();
                            }
                            subscriber.onNext(genericError);
                            subscriber.onCompleted();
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
     * Returns an empty list for a null or unrecognised market type. FUTURES copies the configured
     * futures coins and adds BNB only when that list exists. FUT_COIN_M builds a sorted list of
     * the distinct markets found in coinMExchangeInfo.
     */
    public ArrayList<String> getAvailableCoins (String marketType) {
        ArrayList<String> symbolsFut = new ArrayList<String>();
        if(marketType !=null) {
            if (marketType.equalsIgnoreCase("FUTURES")) {
                ArrayList<String> futSymbols = AppSettings2.getInstance(this.context).getFuturesCoins();
                if(futSymbols !=null) {
                    for (String symbol : futSymbols) {
                        symbolsFut.add(symbol);
                    }
                    symbolsFut.add("BNB");
                }
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                // Several exchange-info entries can share a market, so the contains check keeps
                // each market once before the list is sorted alphabetically.
                Iterator iterator = coinMExchangeInfo.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                    String market = item.getMarket();
                    if(!symbolsFut.contains(market)) {
                        symbolsFut.add(market);
                    }
                }
                Collections.sort(symbolsFut);
            }
        }
        return symbolsFut;
    }

    /**
     * Looks up right+left first, then left+right, in marketSummaries, upper-casing both. The first
     * match returns its last price with false, the second with true. Example: left BTC and right
     * ETH tries ETHBTC, then BTCETH. The result is null when a key is missing, an argument is
     * null, or the matched item is null.
     */
    public Pair findMarketPrice(String left, String right) {
        boolean isInvert = false;
        Pair<Double, Boolean> pair = null;

        if(marketSummaries !=null && left !=null && right !=null) {
            String key1 = right.toUpperCase()+left.toUpperCase();
            String key2 = left.toUpperCase() + right.toUpperCase();

            if(marketSummaries.containsKey(key1)) {
                MarketSummaryItem item = (MarketSummaryItem) marketSummaries.get(key1);
                if(item !=null) {
                    double price = item.getLastPrice();
                    pair = Pair.create(price, isInvert);
                }
            }
            else if(marketSummaries.containsKey(key2)) {
                MarketSummaryItem item = (MarketSummaryItem) marketSummaries.get(key2);
                if(item !=null) {
                    double price = item.getLastPrice();
                    isInvert = true;
                    pair = Pair.create(price, isInvert);
                }
            }
        }

        return pair;
    }

    /**
     * Concatenates base then quote in upper case, and returns an empty string if any argument is
     * null. Example: quote usdt, base btc and market type FUTURES give BTCUSDTPERP; any other
     * market type gives BTCUSDT.
     */
    public String buildSymbol(String quote, String base, String marketType) {
        String symbol;
        if (marketType != null && quote != null && base != null) {
            symbol = base.toUpperCase() + quote.toUpperCase();
            // Perpetual futures symbols carry a "PERP" suffix
            if (marketType.equalsIgnoreCase("FUTURES")) {
                symbol = symbol + "PERP";
            }
        } else {
            symbol = "";
        }
        return symbol;
    }

    /**
     * Returns a cold Observable that emits null when the listen-key request succeeds and a
     * GenericError otherwise. On failure it also marks the symbol as not loaded in the
     * getTickerCacheLoaded map.
     */
    public Observable startUserDataStream(String symbol) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            public void call(Subscriber<? super GenericError> subscriber) {
                String apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiKey();
                // A missing or empty API key marks the symbol as not loaded and emits an error at
                // once, without any request.
                if(apiKey == null || (apiKey != null && apiKey.isEmpty())) {
                    OrdersRepository.getTickerCacheLoaded(OrdersRepository.this).put(symbol, Boolean.FALSE);
                    subscriber.onNext(new GenericError());
                    subscriber.onCompleted();
                    return;
                }

                String marketType;
                // A non-empty symbol argument is itself used as the market type for choosing the
                // endpoint; the stored market type is read only when the symbol is null or empty.
                if(symbol == null || (symbol !=null && symbol.isEmpty()))
                    marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                else
                    marketType = symbol;
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                String url = "";

                // The spot and both margin variants append a listenKey looked up for this symbol
                // in the getSymbolNames map, and string concatenation turns a missing entry into
                // the text null. Futures endpoints put no key in the URL, and an unmatched market
                // type leaves url empty.
                if(marketType.equalsIgnoreCase("EXCHANGE")) {
                    String code = (String) OrdersRepository.getSymbolNames(OrdersRepository.this).get(symbol);
                    url = testnet ? "https://testnet.binance.vision/api/v3/userDataStream" : "https://api.binance.com/api/v3/userDataStream";
                    url = url + "?listenKey="+code;
                }
                else if(marketType.equalsIgnoreCase("MARGIN")) {
                    String code = (String) OrdersRepository.getSymbolNames(OrdersRepository.this).get(symbol);
                    url = testnet ? "https://testnet.binance.vision/sapi/v1/userDataStream" : "https://api.binance.com/sapi/v1/userDataStream";
                    url = url + "?listenKey="+code;
                }
                else if(marketType.equalsIgnoreCase("MARGIN_ISO")) {
                    String code = (String) OrdersRepository.getSymbolNames(OrdersRepository.this).get(symbol);
                    url = testnet ? "https://testnet.binance.vision/sapi/v1/userDataStream/isolated" : "https://api.binance.com/sapi/v1/userDataStream/isolated";
                    url = url + "?listenKey="+code;
                }
                else if(marketType.equalsIgnoreCase("FUTURES")) {
                    url = testnet ? "https://testnet.binancefuture.com/fapi/v1/listenKey" : "https://fapi.binance.com/fapi/v1/listenKey";
                }
                else if(marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    url = testnet ? "https://testnet.binancefuture.com/dapi/v1/listenKey" : "https://dapi.binance.com/dapi/v1/listenKey";
                }

                // getApi(true) is called on the subscribing thread, since no scheduler is applied
                // in this method.
                Observable<BNCUserDataStreamListenKeyResponse> observable = getApi(true).putListenKey(apiKey, url);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCUserDataStreamListenKeyResponse>() {
                        public void onCompleted() {
                        }

                        // Any request failure marks the symbol as not loaded, emits a GenericError
                        // and completes, so subscribers never see onError from a failed request.
                        public void onError(Throwable e) {
                            OrdersRepository.getTickerCacheLoaded(OrdersRepository.this).put(symbol, Boolean.FALSE);
                            subscriber.onNext(new GenericError());
                            subscriber.onCompleted();
                        }

                        // Success emits null and leaves the loaded flag unchanged; a null response
                        // is treated as a failure.
                        public void onNext(BNCUserDataStreamListenKeyResponse response) {
                            GenericError genericError = null;
                            if (response == null) {
                                genericError = new GenericError();
                                OrdersRepository.getTickerCacheLoaded(OrdersRepository.this).put(symbol, Boolean.FALSE);
                            }
                            subscriber.onNext(genericError);
                            subscriber.onCompleted();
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
     * POST_ONLY and TIME_IN_FORCE are added only for non-market orders that have not disabled
     * them. REDUCE_ONLY is added for futures items unless disabled, and STOP_TRIGGER_TYPE for
     * futures stop orders. Example: a futures stop limit order with nothing disabled gets all four
     * in that order; a spot market order gets an empty list.
     */
    public ArrayList getOrderParameters(KTOrderRequest request) {
        ArrayList parameters = new ArrayList<>();
        ExchangeInfoItem item = request.getExchangeInfoItem();
        if(!(request.isMarketOrder() || request.isPostOnlyDisabled()))
            parameters.add(OrderEnums.OrderParameter.POST_ONLY);
        if(!(request.isMarketOrder() || request.isTimeInForceDisabled()))
            parameters.add(OrderEnums.OrderParameter.TIME_IN_FORCE);

        if(item.isFutures() && !request.isReduceOnlyDisabled())
            parameters.add(OrderEnums.OrderParameter.REDUCE_ONLY);

        if(item.isFutures() && request.isStopOrder())
            parameters.add(OrderEnums.OrderParameter.STOP_TRIGGER_TYPE);

        return parameters;
    }

    /**
     * A side equal to BTC, ignoring case, gives six steps from 1x to 125x; any other side gives 1x
     * followed by 15x to 75x in steps of 15.
     */
    public ArrayList<String> getLeverageOptions(String market, String side, String tradeType) {
        ArrayList<String> parameters = new ArrayList<>();
        if(side.equalsIgnoreCase("BTC")) {
            parameters.add("1x");
            parameters.add("25x");
            parameters.add("50x");
            parameters.add("75x");
            parameters.add("100x");
            parameters.add("125x");
        }
        else {
            parameters.add("1x");
            parameters.add("15x");
            parameters.add("30x");
            parameters.add("45x");
            parameters.add("60x");
            parameters.add("75x");
        }
        return parameters;
    }
}
