/*
 * Connects a trading app to exchange REST and WebSocket endpoints. It turns stored or scanned API
 * credentials into account requests, loads every symbol price into lists keyed by quote asset,
 * streams live ticker values and creates isolated margin accounts. Most public methods return cold
 * RxJava Observables built with Observable.create, so no network work starts until a caller
 * subscribes. Each result is usually pushed as one onNext, often a Pair or a GenericError,
 * followed by onCompleted. Credentials and the testnet flag are read from AppSettings2 when a call
 * is made or subscribed. Ticker values and the socket subscription sit in instance fields shared
 * with the socket callback, and subscribeTicker overwrites them on every call.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.app.Activity;
import android.content.Context;

import androidx.core.util.Pair;

import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCreateMarginIsoAccountResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesTickerSocketUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarketsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerSocketUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import network.HttpClientFactory;
import settings.AppSettings2;
import app.orders2.StringUtils;

/**
 * Instance fields are read and written from Rx subscriber callbacks, the polling Timer thread and
 * the WebSocket thread, and this class takes no locks around them.
 */
public class OrdersRepository {

    /**
     * Read directly for settings lookups in closePosition, connectAccount and subscribeTicker.
     */
    private Context context = null;
    private boolean initialized = false;
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MMdd");
    private boolean loaded = false;
    private boolean orderBookStarted = false;
    /**
     * Latest ticker values from the socket. They are kept between messages because a futures event
     * carries either the last price or the ask side, and the callback merges both. Each
     * subscribeTicker call resets them to 0.
     */
    double askPrice= 0, askTotal= 0, lastPrice = 0;
    private ApiService spotClient;
    private ApiService futuresClient;
    /**
     * When set, futuresApi takes precedence over spotClient in getActiveApi.
     */
    private ApiService futuresApi;

    private boolean closed;
    /**
     * balanceSubscription holds the live ticker WebSocket subscription. The socket's disconnect
     * handler unsubscribes it by reading the field at event time.
     */
    private Subscription balanceSubscription, futuresSubscription;
    private ArrayList itemList;
    private HashMap itemMap;
    /**
     * Keyed by base currency and checked by hasMarket. This map serves EXCHANGE, MARGIN and
     * MARGIN_ISO, futuresItems serves FUTURES, and coinMExchangeInfo serves FUT_COIN_M.
     */
    private ConcurrentHashMap exchangeInfoItems;
    private ConcurrentHashMap futuresItems;
    private ConcurrentHashMap coinMExchangeInfo;
    private Map primaryMap;
    private Map secondaryMap;

    /**
     * Receives merged ticker values from subscribeTicker, always on the UI thread, and only when
     * ask total, ask price and last price are all above zero.
     */
    public interface TickerCallback {
        void onTicker(TickerResponse ticker);
    }

    /**
     * Non-null while polling runs. It also acts as the guard that stops startPolling from creating
     * a second timer.
     */
    private Timer refreshTimer;
    public void startPolling() {
        // A second call while a timer exists returns here, so repeated calls never stack two
        // timers running reloadState.
        if (refreshTimer != null) {
            return;
        }

        stopRefreshTimer();
        refreshTimer = new Timer();
        // Runs reloadState on the Timer's own background thread, first at once and then with a
        // fixed 5000 ms delay between runs. A call at t=0 therefore fires at about 0, 5 and 10
        // seconds.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reloadState(OrdersRepository.this);
            }
        }, 0, 5000);
    }

    /**
     * marketType is matched ignoring case, so "futures" and "FUTURES" both look in futuresItems. A
     * null argument, or an unknown type such as "OPTIONS", gives false.
     */
    public boolean hasMarket(String baseCurrency, String marketType ) {

        if (baseCurrency != null && marketType != null) {
            // Spot and both margin types share exchangeInfoItems, so a base currency listed there
            // counts as available for all three.
            if (marketType.equalsIgnoreCase("EXCHANGE")) {
                return exchangeInfoItems.containsKey(baseCurrency);
            } else if (marketType.equalsIgnoreCase("MARGIN")) {
                return exchangeInfoItems.containsKey(baseCurrency);
            } else if (marketType.equalsIgnoreCase("MARGIN_ISO")) {
                return exchangeInfoItems.containsKey(baseCurrency);
            } else if (marketType.equalsIgnoreCase("FUTURES")) {
                return futuresItems.containsKey(baseCurrency);
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                return coinMExchangeInfo.containsKey(baseCurrency);
            }
        }

        return false;
    }

    /**
     * The futures client wins whenever one is set. spotClient is returned only while futuresApi is
     * null.
     */
    public ApiService getActiveApi() {
        if (futuresApi != null) {
            return futuresApi;
        } else {
            return spotClient;
        }
    }

    /**
     * Credentials come from the current AppSettings2 values when this method is called, not when
     * the result is subscribed. marketType -1 and two null extras go on to closePositionAsync.
     */
    public Observable closePosition(ClosePositionRequest request) {
        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String secretKey = AppSettings2.getInstance(context).getApiSecret();

        return closePositionAsync(request, apiKey, secretKey, null, null, -1);
    }

    /**
     * Used by fetchAllPrices to order each quote list by symbol with String.compareTo. The order
     * is case-sensitive and lexicographic, so "ADABTC" comes before "ETHBTC".
     */
    public class MarketItemComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareBySymbol((MarketItem) obj1, (MarketItem) obj2);
        }

        /**
         * Returns -1 whenever either item or either symbol is null, whatever the argument order.
         */
        public int compareBySymbol(MarketItem marketItem1, MarketItem marketItem2) {
            if (marketItem1 != null && marketItem1.getSymbol() != null && marketItem2 != null && marketItem2.getSymbol() != null) {
                return marketItem1.getSymbol().compareTo(marketItem2.getSymbol());
            } else {
                return -1;
            }
        }
    }

    /**
     * Nothing connects until subscription. TickerSubscribe gets this repository, the interval and
     * both symbols, and does its work on each subscribe.
     */
    public Observable streamTicker(final String assetSymbol, final String marketSymbol, final String chartIntervalName) {
        return Observable.create(new TickerSubscribe(this, chartIntervalName, assetSymbol, marketSymbol));
    }

    /**
     * Expects JSON object text with apiKey and secretKey string fields and an optional comment.
     * Only when both keys are read does it return getEmptyAccount with them. Otherwise the
     * returned Observable emits Pair(false, GenericError) and completes.
     */
    public Observable loginWithCredentials(final String keys) {
        boolean comple = false;
        String apiKey = "";
        String secretKey = "";
        try {
            // Invalid JSON throws JSONException here. The catch below handles it and comple stays
            // false, so the caller gets the failure Pair instead of an error.
            JSONObject objQrCode = new JSONObject(keys);
            boolean isCodeWebLogin = false;

            // The contains checks scan the raw text, so a key name found anywhere, even inside a
            // value, passes. getString still needs the real field, and a missing one throws
            // JSONException before comple is set.
            if (keys.contains("comment")) {
                String a = objQrCode.getString("comment");
                if (a != null && a.equalsIgnoreCase("qr_web")) {
                    isCodeWebLogin = true;
                }
            }

            // comple becomes true only after both getString calls succeed, so a half-read pair
            // never reaches getEmptyAccount.
            if (keys.contains("apiKey") && keys.contains("secretKey")) {
                apiKey = objQrCode.getString("apiKey");
                secretKey = objQrCode.getString("secretKey");
                comple = true;

                // Claves del QR web: rotadas e invertidas
                if (isCodeWebLogin) {
                    // Keys from a "qr_web" code are restored by moving the last 6 characters of
                    // apiKey to the front and then reversing. "ABCDEFGHIJ" becomes "EFGHIJABCD",
                    // then "DCBAJIHGFE". A key shorter than 6 characters makes substring throw
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    String part1 = apiKey.substring(apiKey.length() - 6);
                    String part2 = apiKey.substring(0, apiKey.length() - 6);
                    apiKey = part1 + part2;
                    StringBuffer buffer = new StringBuffer(apiKey);
                    buffer.reverse();
                    apiKey = buffer.toString();

                    // The same restore is applied to secretKey but rotates the last 8 characters.
                    // "ABCDEFGHIJ" becomes "CDEFGHIJAB", then "BAJIHGFEDC".
                    part1 = secretKey.substring(secretKey.length() - 8);
                    part2 = secretKey.substring(0, secretKey.length() - 8);
                    secretKey = part1 + part2;
                    buffer = new StringBuffer(secretKey);
                    buffer.reverse();
                    secretKey = buffer.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Observable from getEmptyAccount is returned as is, so its emissions define the
        // success result.
        if (comple) {
            return getEmptyAccount(apiKey, secretKey);
        } else {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber subscriber) {
                    // The failure path never calls onError. Subscribers always receive a value and
                    // then completion.
                    Pair<Boolean, GenericError> pair = new Pair<>(false, new GenericError());
                    subscriber.onNext(pair);
                    subscriber.onCompleted();
                }
            });
        }
    }

    public String buildRequestUrl(String date) {
        return generateClientOrderId("", date, -1);
    }

    public Observable closePositionAsync(ClosePositionRequest request, String apiKey, String secretKey, String extra1, String extra2, int marketType) {
        return Observable.create(new ClosePositionSubscribe(this, request, apiKey, marketType, secretKey));
    }

    // --- CONNECT ACCOUNT (SOLO GUARDAR SI ÉXITO) ---
    public Observable connectAccount(final String encodedKeys, final int marketType) {
        // Parses encodedKeys exactly as loginWithCredentials does, including the qr_web rotations
        // of 6 and 8 characters. On success it stores both keys in AppSettings2 under marketType,
        // then returns getOrderHistory with those keys.
        boolean comple = false;
        String apiKey = "";
        String secretKey = "";
        try {
            JSONObject objQrCode = new JSONObject(encodedKeys);
            boolean isCodeWebLogin = false;

            if (encodedKeys.contains("comment")) {
                String a = objQrCode.getString("comment");
                if (a != null && a.equalsIgnoreCase("qr_web")) {
                    isCodeWebLogin = true;
                }
            }

            if (encodedKeys.contains("apiKey") && encodedKeys.contains("secretKey")) {
                apiKey = objQrCode.getString("apiKey");
                secretKey = objQrCode.getString("secretKey");
                comple = true;

                // Claves del QR web: rotadas e invertidas
                if (isCodeWebLogin) {
                    String part1 = apiKey.substring(apiKey.length() - 6);
                    String part2 = apiKey.substring(0, apiKey.length() - 6);
                    apiKey = part1 + part2;
                    StringBuffer buffer = new StringBuffer(apiKey);
                    buffer.reverse();
                    apiKey = buffer.toString();

                    part1 = secretKey.substring(secretKey.length() - 8);
                    part2 = secretKey.substring(0, secretKey.length() - 8);
                    secretKey = part1 + part2;
                    buffer = new StringBuffer(secretKey);
                    buffer.reverse();
                    secretKey = buffer.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (comple) {
            // Solo guardamos si el JSON es válido
            AppSettings2.getInstance(context).setApiKey(apiKey, marketType);
            AppSettings2.getInstance(context).setSecretKey(secretKey, marketType);
        } else {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber subscriber) {
                    // Unlike loginWithCredentials, the failure Pair here carries null rather than
                    // false as its first value.
                    Pair<String, GenericError> pair = new Pair<>(null, new GenericError());
                    subscriber.onNext(pair);
                    subscriber.onCompleted();
                }
            });
        }

        return getOrderHistory(apiKey, secretKey, null, marketType);
    }

    /**
     * Parameters come quote first, but the signed query lists base first.
     * createIsolatedMargin("USDT", "BTC") yields a query starting "base=BTC&quote=USDT". The
     * Observable emits null when the account was created or already exists, otherwise a
     * GenericError, then completes.
     */
    public Observable createIsolatedMargin(final String quoteAsset, final String baseAsset) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber subscriber) {
                final String apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiKey();
                final String secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiSecret();
                final boolean isTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();
                // The timestamp is the local clock plus the getLastUpdateTime offset, read at
                // subscribe time. With a clock of 1000000 and an offset of -250, the query carries
                // 999750.
                final long requestTimestamp = System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this);
                // The recvWindow of 30000 ms goes into the query text and so into the signed text.
                final int maxRequestWindow = 30000;

                String queryString = String.format(
                        "base=%1$s&quote=%2$s&recvWindow=%3$s&timestamp=%4$s",
                        baseAsset,
                        quoteAsset,
                        maxRequestWindow,
                        "" + requestTimestamp);

                // signHmacSha256 runs over the exact query string with the secret. Its result is
                // appended after the signed parameters, so that text must not change once signed.
                String signature = signHmacSha256(queryString, secretKey);
                String urlBase = isTestnet ? "https://testnet.binance.vision/sapi/v1/margin/isolated/create" : "https://api.binance.com/sapi/v1/margin/isolated/create";
                String url = urlBase + "?" + queryString + "&signature=" + signature;

                // createMarginIsoAccount takes the apiKey separately from the full signed URL. A
                // null Observable sends control to the else branch.
                Observable observable = getApi(true).createMarginIsoAccount(apiKey, url);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCCreateMarginIsoAccountResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Starts as a blank GenericError, so any non-HTTP failure still
                            // reaches the caller as an error value.
                            GenericError err = new GenericError();
                            try {
                                if (throwable instanceof retrofit2.adapter.rxjava.HttpException) {
                                    retrofit2.adapter.rxjava.HttpException httpError = (retrofit2.adapter.rxjava.HttpException) throwable;
                                    // Failures while reading the error body or parsing its JSON
                                    // are swallowed by the catch below, and err keeps its blank
                                    // state.
                                    String errBody = httpError.response().errorBody().string();
                                    String msg = new JSONObject(errBody).getString("msg");
                                    // An HTTP error whose msg mentions "account exists" counts as
                                    // success and emits null. Callers therefore get the same
                                    // result for a new account and an existing one.
                                    if (msg != null && msg.contains("account exists")) {
                                        err = null;
                                    } else {
                                        err.setMessage(msg);
                                    }
                                }
                            } catch (Exception httpException) {
                            }

                            subscriber.onNext(err);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCCreateMarginIsoAccountResponse response) {
                            GenericError err = null;
                            // A null body, or one whose isSuccess() is false, becomes a blank
                            // GenericError. Only a successful response yields null.
                            if (response == null || !response.isSuccess()) {
                                err = new GenericError();
                            }
                            subscriber.onNext(err);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // With no upstream Observable, the subscriber gets onError with a null
                    // Throwable instead of an emitted value.
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Takes the path that allows cached data.
     */
    public Observable getAllPrices() { return fetchAllPrices(false); }

    /**
     * Fetches every symbol's price row and sorts the rows into lists keyed by quote asset in the
     * shared map from getMarketPriceMap. It then emits Pair(map, null). skipCache goes straight to
     * fetchKlines, and the testnet setting picks the host.
     */
    public Observable fetchAllPrices(final boolean skipCache) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber subscriber) {
                boolean isTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();
                String url = isTestnet ? "https://testnet.binance.vision/api/v1/ticker/allPrices" : "https://api.binance.com/api/v1/ticker/allPrices";
                Observable observable = fetchKlines(OrdersRepository.this, url, skipCache);

                if (observable != null) {
                    observable.subscribe(new Subscriber<ArrayList<BNCMarketsResponse>>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable throwable) {
                            // Upstream errors are forwarded as onError, unlike most other methods
                            // here, which emit an error value.
                            subscriber.onError(throwable);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(ArrayList<BNCMarketsResponse> allMarkets) {
                            if (allMarkets != null) {
                                // The map is cleared and reseeded on every successful fetch.
                                // Symbols from an earlier fetch disappear, and every configured
                                // quote asset gets a list even if no symbol matches it.
                                getMarketPriceMap(OrdersRepository.this).clear();
                                ArrayList<String> pairs = AppSettings2.getInstance(getContext(OrdersRepository.this)).getQuoteAssets();

                                for (String pair : pairs) {
                                    getMarketPriceMap(OrdersRepository.this).put(pair, new ArrayList<MarketItem>());
                                }

                                for (BNCMarketsResponse marketResponse : allMarkets) {
                                    MarketItem item = new MarketItem();
                                    String symbol = marketResponse.getSymbol();

                                    String quoteCurrency = "";
                                    String mainCurrency = "";

                                    // The first quote asset, in settings order, that ends the
                                    // symbol wins. With assets ["BTC", "USDT"], "ETHBTC" yields
                                    // quote BTC and main ETH. Order matters when one asset is a
                                    // suffix of another.
                                    for (String pair : pairs) {
                                        if (symbol.endsWith(pair)) {
                                            quoteCurrency = pair;
                                            mainCurrency = StringUtils.replaceSuffix(symbol, quoteCurrency, "");
                                            break;
                                        }
                                    }

                                    item.setMainCurrency(mainCurrency);
                                    item.setQuoteCurrency(quoteCurrency);
                                    item.setMainCurrencyName("");
                                    item.setQuoteCurrencyName(quoteCurrency);
                                    // Price is left at 0. The rows built here carry only symbols
                                    // and currency names.
                                    item.setPrice(0);
                                    item.setNotice("");
                                    item.setActive(true);
                                    item.setDescription("");
                                    item.setSymbol(symbol);

                                    // A symbol that ends in no configured quote asset keeps an
                                    // empty quoteCurrency and is built but never stored.
                                    if (!quoteCurrency.isEmpty()) {
                                        if (getMarketPriceMap(OrdersRepository.this).containsKey(quoteCurrency)) {
                                            ArrayList<MarketItem> list = (ArrayList<MarketItem>) getMarketPriceMap(OrdersRepository.this).get(quoteCurrency);
                                            list.add(item);
                                        }
                                    }
                                }

                                // If sorting throws, one more identical pass runs. A second
                                // failure is ignored, and the lists keep whatever order they have.
                                try {
                                    for (String pair : pairs) {
                                        Collections.sort((List) getMarketPriceMap(OrdersRepository.this).get(pair), new MarketItemComparator());
                                    }
                                } catch (Exception e) {
                                    try {
                                        for (String pair : pairs) {
                                            Collections.sort((List) getMarketPriceMap(OrdersRepository.this).get(pair), new MarketItemComparator());
                                        }
                                    } catch (Exception e2) {}
                                }
                            }
                            // Emitted even when allMarkets is null. In that case the map still
                            // holds the previous fetch's contents.
                            subscriber.onNext(new Pair(getMarketPriceMap(OrdersRepository.this), null));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // When fetchKlines returns null, the subscriber receives null as the value.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Opens one ticker WebSocket for the given pair and pushes merged TickerResponse values to
     * callback on the UI thread. unsubscribeBalance runs first, and balanceSubscription is then
     * replaced by the new socket subscription.
     */
    public void subscribeTicker(final String ticker, final String currencyPair, String tradingMode, final TickerCallback callback) {
        unsubscribeBalance();
        String wsUrl = "";
        // A null or empty tradingMode falls back to the mode stored in AppSettings2.
        if (tradingMode == null || tradingMode.isEmpty()) {
            tradingMode = AppSettings2.getInstance(context).getTradingMode();
        }
        boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
        String erfff = "";
        // FUTURES and FUT_COIN_M use a lowercase symbol from buildFuturesSymbol on their own
        // futures hosts. Every other mode joins currencyPair and then ticker, lowercased, on the
        // spot host. currencyPair "ETH" with ticker "BTC" gives the stream "ethbtc@ticker".
        if (tradingMode.equalsIgnoreCase("FUTURES")) {
            erfff = buildFuturesSymbol(ticker, currencyPair);
            if (erfff != null)
                erfff = erfff.toLowerCase();
            wsUrl = String.format(isTestnet ? "wss://stream.binancefuture.com/ws/%1$s@ticker" : "wss://fstream.binance.com/ws/%1$s@ticker", erfff);
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            erfff = buildFuturesSymbol(ticker, currencyPair);
            if (erfff != null)
                erfff = erfff.toLowerCase();
            wsUrl = String.format(isTestnet ? "wss://dstream.binancefuture.com/ws/%1$s@ticker" : "wss://dstream.binance.com/ws/%1$s@ticker", erfff);
        } else {
            wsUrl = String.format(isTestnet ? "wss://testnet.binance.vision/ws/%1$s%2$s@ticker" : "wss://stream.binance.com:9443/ws/%1$s%2$s@ticker", currencyPair.toLowerCase(), ticker.toLowerCase());
        }
        // Resets the shared values so a new futures stream cannot mix in the previous pair's ask
        // or last price before its own events arrive.
        askPrice= 0;
        askTotal= 0;
        lastPrice = 0;

        try {
            final String finalErfff = erfff;
            final String finalTradingMode1 = tradingMode;
            Request rWs = new Request.Builder().get().url(wsUrl).build();
            // A fresh OkHttpClient from HttpClientFactory is built on each call.
            OkHttpClient client = HttpClientFactory.newClientBuilder().build();

            balanceSubscription = new RxWebSockets(client, rWs).
                    webSocketObservable().
                    subscribe(new Action1<RxEvent>() {
                        @Override
                        public void call(RxEvent event) {
                            try {
                                // Unsubscribes whatever subscription the field holds when the
                                // disconnect event arrives.
                                if (event instanceof RxEventDisconnected) {
                                    if (getBalanceSubscription(OrdersRepository.this) != null)
                                        getBalanceSubscription(OrdersRepository.this).unsubscribe();
                                } else if (event instanceof RxEventConnected) {
                                    RxEventConnected rxEvent = (RxEventConnected) event;
                                    // The sender is stored so that sendOverSocket can write to
                                    // this connection.
                                    OrdersRepository.setWebSocket(OrdersRepository.this, rxEvent.sender());
                                    // Si es futuros, enviar SUBSCRIBE a bookTicker
                                    if (finalTradingMode1.equalsIgnoreCase("FUTURES")) {
                                        // The URL carries only the 24hrTicker stream, so FUTURES
                                        // also sends a SUBSCRIBE request for the bookTicker
                                        // stream. For symbol "btcusdt" the message has method
                                        // SUBSCRIBE, params ["btcusdt@bookTicker"] and id 1.
                                        org.json.JSONObject subscribeObj = new org.json.JSONObject();
                                        try {
                                            org.json.JSONArray params = new org.json.JSONArray();
                                            params.put(finalErfff + "@bookTicker");

                                            subscribeObj.put("method", "SUBSCRIBE");
                                            subscribeObj.put("params", params);
                                            subscribeObj.put("id", 1);
                                        } catch (Exception ex) {
                                        }
                                        String cs = subscribeObj.toString();
                                        OrdersRepository.sendOverSocket(OrdersRepository.this, OrdersRepository.getSocket(OrdersRepository.this), cs);
                                    } else if (finalTradingMode1.equalsIgnoreCase("FUT_COIN_M")) {
                                        // The same bookTicker SUBSCRIBE is sent for FUT_COIN_M, so
                                        // both futures modes receive ask updates as well.
                                        org.json.JSONObject subscribeObj = new org.json.JSONObject();
                                        try {
                                            org.json.JSONArray params = new org.json.JSONArray();
                                            params.put(finalErfff + "@bookTicker");

                                            subscribeObj.put("method", "SUBSCRIBE");
                                            subscribeObj.put("params", params);
                                            subscribeObj.put("id", 1);
                                        } catch (Exception ex) {
                                        }
                                        String cs = subscribeObj.toString();
                                        OrdersRepository.sendOverSocket(OrdersRepository.this, OrdersRepository.getSocket(OrdersRepository.this), cs);
                                    }
                                } else if (event instanceof RxEventStringMessage) {
                                    // Locals start from the stored values, so a futures event that
                                    // carries only one side still gives a complete set. A
                                    // 24hrTicker with last 100 and zero asks fires no callback. A
                                    // later bookTicker with ask 100.5 and total 2 keeps last 100,
                                    // and the callback fires.
                                    double at = askTotal, ap = askPrice, lp = lastPrice;
                                    BNCTickerSocketUpdateResponse tickerData = null;
                                    if (finalTradingMode1.equalsIgnoreCase("FUTURES")) {
                                        // usar el modelo específico de futuros
                                        String data = ((RxEventStringMessage) event).message();
                                        Type itemType = new TypeToken<BNCFuturesTickerSocketUpdateResponse>() {
                                        }.getType();
                                        // Malformed JSON makes Gson throw. The outer catch drops
                                        // that message.
                                        BNCFuturesTickerSocketUpdateResponse tickerDataFutures = new Gson().fromJson(data, itemType);
                                        // se aceptan eventos 24hrTicker y bookTicker
                                        if (tickerDataFutures != null && tickerDataFutures.getEventType() != null) {
                                            // 24hrTicker updates only the last price, and
                                            // bookTicker updates only ask price and total. Other
                                            // event types leave the stored values untouched.
                                            if (tickerDataFutures.getEventType().equalsIgnoreCase("24hrTicker")) {
                                                lastPrice = Double.valueOf(tickerDataFutures.getLastPrice());
                                                lp = lastPrice;
                                            } else if (tickerDataFutures.getEventType().equalsIgnoreCase("bookTicker")) {
                                                askTotal = Double.valueOf(tickerDataFutures.getAskTotal());
                                                askPrice = Double.valueOf(tickerDataFutures.getAskPrice());
                                                at = askTotal;
                                                ap = askPrice;
                                            }
                                        } else {
                                            // A message that parses to null, or has no event type,
                                            // zeroes the locals for this message only. This
                                            // suppresses the callback while the stored fields
                                            // stay.
                                            at = 0;
                                            ap = 0;
                                            lp = 0;
                                        }
                                    } else if (finalTradingMode1.equalsIgnoreCase("FUT_COIN_M")) {
                                        // usar el modelo específico de futuros
                                        String data = ((RxEventStringMessage) event).message();
                                        Type itemType = new TypeToken<BNCFuturesTickerSocketUpdateResponse>() {
                                        }.getType();
                                        BNCFuturesTickerSocketUpdateResponse tickerDataFutures = new Gson().fromJson(data, itemType);
                                        // se aceptan eventos 24hrTicker y bookTicker
                                        if (tickerDataFutures != null && tickerDataFutures.getEventType() != null) {
                                            if (tickerDataFutures.getEventType().equalsIgnoreCase("24hrTicker")) {
                                                lastPrice = Double.valueOf(tickerDataFutures.getLastPrice());
                                                lp = lastPrice;
                                            } else if (tickerDataFutures.getEventType().equalsIgnoreCase("bookTicker")) {
                                                askTotal = Double.valueOf(tickerDataFutures.getAskTotal());
                                                askPrice = Double.valueOf(tickerDataFutures.getAskPrice());
                                                at = askTotal;
                                                ap = askPrice;
                                            }
                                        } else {
                                            at = 0;
                                            ap = 0;
                                            lp = 0;
                                        }
                                    } else {
                                        // exchange, margin y margin_iso
                                        String data = ((RxEventStringMessage) event).message();
                                        Type itemType = new TypeToken<BNCTickerSocketUpdateResponse>() {
                                        }.getType();
                                        // Spot messages carry all three values, so they replace
                                        // the stored fields together.
                                        tickerData = new Gson().fromJson(data, itemType);

                                        if (tickerData != null) {
                                            // Double.valueOf throws on missing or non-numeric
                                            // strings. The outer catch swallows this, and the
                                            // message is skipped.
                                            at = Double.valueOf(tickerData.getAskTotal());
                                            ap = Double.valueOf(tickerData.getAskPrice());
                                            lp = Double.valueOf(tickerData.getLastPrice());
                                            askTotal = at;
                                            askPrice = ap;
                                            lastPrice = lp;
                                        }
                                    }

                                    // All three values must be positive. Any zero, from the reset
                                    // or from missing data, suppresses the callback.
                                    if (at > 0 && ap > 0 && lp > 0) {
                                        final TickerResponse tickerResp = new TickerResponse();
                                        tickerResp.setAskTotal(at);
                                        tickerResp.setAskPrice(ap);
                                        tickerResp.setLastPrice(lp);
                                        // The callback is posted to the UI thread by casting the
                                        // context to Activity. A context that is not an Activity
                                        // throws ClassCastException, which is swallowed, so the
                                        // callback never runs.
                                        if (callback != null) {
                                            ((Activity) getContext(OrdersRepository.this)).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onTicker(tickerResp);
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, new Action1<Throwable>() {
                        // Stream errors are ignored. No callback, retry or reconnect follows an
                        // error.
                        @Override
                        public void call(Throwable throwable) {
                        }
                    });
        } catch (Exception e) { }
    }

}
