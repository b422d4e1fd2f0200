/*
 * Keeps an exchange order book for one market, then sorts and trims it and pushes it to registered
 * OrderBookCallback listeners. It also makes signed open-order requests, logs trade analytics,
 * loads market and isolated-margin info from a file cache or the API, and schedules a delayed
 * refresh. A market-type string (EXCHANGE, MARGIN, MARGIN_ISO, FUTURES, FUT_COIN_M) picks the
 * endpoint family and falls back to AppSettings2 when null or empty, and the testnet setting picks
 * test hosts. The REST snapshot and the depth stream share orderBookReady and bufferedUpdates:
 * stream messages are queued until the snapshot is ready, then applied one by one and re-published
 * through applyBookMaps. Static accessors let the anonymous subscribers read and set this shared
 * state.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.os.Bundle;

import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginIsoExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarketsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import settings.AppSettings2;
import storage.FileCache;
import network.HttpClientFactory;
import app.orders2.AnalyticsHelper;
import app.orders2.StringUtils;
import app.orders2.OrderEnums;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Collections are raw types, and each use casts them to the element type it expects; for example,
 * buildOrderBook reads listeners as OrderBookCallback.
 */
public class OrdersRepository {
    /**
     * Every entry gets each rebuilt book in buildOrderBook; when this is null, no one is notified.
     */
    private ArrayList listeners;
    private TickerResponse lastTicker;
    private HashMap summaryCache;
    private boolean ordersReady;
    private boolean refreshInFlight;
    private HashMap openOrdersMap;
    private ArrayList openOrders;
    private HashMap balancesMap;
    private String accountType;
    /**
     * Holds the depth-stream subscription made in subscribeDepthStream, so the disconnect handler
     * can unsubscribe it.
     */
    private Subscription tickerSubscription;
    private Subscription futCoinMSubscription;
    private Subscription futuresSubscription;
    private Subscription marginIsoSubscription;
    private Subscription balanceSubscription2;
    private Subscription balanceSubscription3;
    private Subscription balanceSubscription;
    private HashMap marketSummaries;
    private Timer refreshTimer2;
    private WebSocket webSocket;
    /**
     * Receives stream updates that arrive while orderBookReady is false.
     */
    private ArrayList bufferedUpdates;
    /**
     * When true, subscribeDepthStream applies updates at once instead of buffering them.
     */
    private boolean orderBookReady;
    /**
     * Added to System.currentTimeMillis() for signed timestamps; for example, a local time of
     * 1,000,000 and an offset of -300 send 999,700.
     */
    private long timeOffset;
    private Map assetMap;
    private Context context = null;
    private boolean initialized = false;
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MMdd");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    /**
     * The cast works only when the locale's NumberFormat instance is a DecimalFormat; any other
     * type throws ClassCastException while the object is built.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    private String cachedKey = null;
    private boolean active = false;
    private boolean closed = false;
    private boolean futuresEnabled = false;
    /**
     * getWindowMs returns this value for every market type except the two futures types, which get
     * futuresWindowMs.
     */
    int defaultWindowMs = 1200;
    int futuresWindowMs = 2400;
    /**
     * 15 * 60 * 1000 = 900,000 ms, used by scheduleRefresh as a one-shot delay.
     */
    static final int REFRESH_INTERVAL = 15 * 60 * 1000; // 15 minutes
    private boolean listening = false;
    private ApiService spotClient;
    private ApiService futuresClient;
    private ApiService futuresApi;

    /**
     * subscribeDepthStream calls this with true for each update it buffers; the shown code never
     * passes false.
     */
    public interface BooleanCallback {
        void onResult(boolean success);
    }

    /**
     * Raw Comparator: it casts both elements to OrderBookItem, so sorting a list that holds any
     * other type throws ClassCastException.
     */
    public class AscendingComparator implements Comparator {

        @Override
        public int compare(Object item1, Object item2) {
            return compareAscending((OrderBookItem) item1, (OrderBookItem) item2);
        }

        /**
         * Orders by getPrice, lowest first; for example, 1.5 vs 2.0 gives -1. A null item or an
         * equal price gives 0, and because Collections.sort is stable, such items keep their input
         * order.
         */
        public int compareAscending(OrderBookItem item1, OrderBookItem item2) {
            if (item1 == null || item2 == null) {
                return 0;
            }
            if (item1.getPrice() < item2.getPrice()) {
                return -1;
            } else if (item1.getPrice() > item2.getPrice()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Mirror of AscendingComparator, used so the best (highest) bid comes first.
     */
    public class DescendingComparator implements Comparator {

        @Override
        public int compare(Object item1, Object item2) {
            return compareDescending((OrderBookItem) item1, (OrderBookItem) item2);
        }

        /**
         * Higher price first; for example, 2.0 vs 1.5 gives -1. A null item or an equal price
         * gives 0.
         */
        public int compareDescending(OrderBookItem item1, OrderBookItem item2) {
            if (item1 == null || item2 == null) {
                return 0;
            }
            if (item1.getPrice() > item2.getPrice()) {
                return -1;
            } else if (item1.getPrice() < item2.getPrice()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * buildOrderBook always passes a null error.
     */
    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse orderBook, GenericError error);
    }

    /**
     * Fetches a REST snapshot of up to 1000 levels per side. Futures symbols come from
     * buildFuturesSymbol; spot joins base then quote in upper case, so base "eth" and quote "btc"
     * give ETHBTC.
     */
    private void fetchOrderBook(String quoteAsset, String baseAsset, String marketType) {
        if (marketType == null || marketType.isEmpty()) {
            marketType = AppSettings2.getInstance(context).getTradingMode();
        }

        boolean testMode = AppSettings2.getInstance(context).isTestnetEnabled();

        String url;
        if (marketType.equalsIgnoreCase("FUTURES")) {
            url = String.format(testMode ? "https://testnet.binancefuture.com/fapi/v1/depth?symbol=%1$s&limit=1000"
                    : "https://fapi.binance.com/fapi/v1/depth?symbol=%1$s&limit=1000", buildFuturesSymbol(quoteAsset, baseAsset));
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            url = String.format(testMode ? "https://testnet.binancefuture.com/dapi/v1/depth?symbol=%1$s&limit=1000"
                    : "https://dapi.binance.com/dapi/v1/depth?symbol=%1$s&limit=1000", buildFuturesSymbol(quoteAsset, baseAsset));
        } else {
            url = String.format(testMode ? "https://testnet.binance.vision/api/v1/depth?symbol=%1$s%2$s&limit=1000"
                    : "https://api.binance.com/api/v1/depth?symbol=%1$s%2$s&limit=1000", baseAsset.toUpperCase(), quoteAsset.toUpperCase());
        }

        // If getApiService().getDepth returns null, no request is made and nothing is published.
        Observable<BNCOrderBookResponse> o = getApiService().getDepth(url);
        if (o != null) {
            // The request runs on the io scheduler and the result arrives on the Android main
            // thread, so applyBookMaps and the listeners run there.
            o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BNCOrderBookResponse>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onNext(BNCOrderBookResponse orderBookResponse) {
                    // Each level is a two-element array of price string and size. Keying by the
                    // price string means a repeated price keeps only the last size seen, e.g.
                    // ["0.5","2"] becomes "0.5" → 2.0.
                    if (orderBookResponse == null) {
                        return;
                    }

                    Map asksMap = new HashMap();
                    Map bidsMap = new HashMap();

                    if (orderBookResponse.getAsks() != null) {
                        for (JsonArray ask : (ArrayList<JsonArray>) orderBookResponse.getAsks()) {
                            asksMap.put(ask.get(0).getAsString(), ask.get(1).getAsDouble());
                        }
                    }

                    if (orderBookResponse.getBids() != null) {
                        for (JsonArray bid : (ArrayList<JsonArray>) orderBookResponse.getBids()) {
                            bidsMap.put(bid.get(0).getAsString(), bid.get(1).getAsDouble());
                        }
                    }

                    // Both maps go to applyBookMaps; the shown code sets no ready flag here.
                    applyBookMaps(OrdersRepository.this, asksMap, bidsMap);
                }

                // Failures are dropped, so listeners receive nothing when the snapshot request
                // fails.
                @Override
                public void onError(Throwable th) {
                }
            });
        }
    }

    static void setOrderBookReady(OrdersRepository repository, boolean ready) {
        repository.orderBookReady = ready;
    }

    // Asks are only kept up to the price that mirrors the deepest shown bid around the mid price.
    private void buildOrderBook(Map asksMap, Map bidsMap) {

        // The response is published only when both sides hold at least one level with a positive
        // size.
        OrderBookResponse orderBookResponse = new OrderBookResponse();

        ArrayList<OrderBookItem> asks = new ArrayList<>();
        ArrayList<OrderBookItem> bids = new ArrayList<>();

        if (asksMap != null) {
            for (Object o : asksMap.entrySet()) {
                Map.Entry<String, Double> askItem = (Map.Entry) o;
                String price = askItem.getKey();
                Double size = askItem.getValue();

                // A size of zero or less marks a removed level, so it is left out of the book.
                if (size > 0) {
                    OrderBookItem item = new OrderBookItem();
                    item.setRate(price);
                    // setRate keeps the raw price string, so displayed precision is unchanged,
                    // while setPrice holds the parsed double used for sorting and comparisons.
                    item.setPrice(Double.valueOf(price));
                    item.setAmount(size);
                    asks.add(item);
                }
            }
        }

        if (bidsMap != null) {
            for (Object o : bidsMap.entrySet()) {
                Map.Entry<String, Double> bidItem = (Map.Entry) o;
                String price = bidItem.getKey();
                Double size = bidItem.getValue();

                if (size > 0) {
                    OrderBookItem item = new OrderBookItem();
                    item.setRate(price);
                    item.setPrice(Double.valueOf(price));
                    item.setAmount(size);
                    bids.add(item);
                }
            }
        }

        // An empty side stops the method early, and listeners keep whatever book they last
        // received.
        if (bids.size() <= 0 || asks.size() <= 0) {
            return;
        }

        // After sorting, index 0 holds the best level on each side: the lowest ask and the highest
        // bid.
        Collections.sort(asks, new AscendingComparator());
        Collections.sort(bids, new DescendingComparator());

        ArrayList<OrderBookItem> updatedAsks = new ArrayList<>();
        ArrayList<OrderBookItem> updatedBids = new ArrayList<>();

        // Keeps at most 101 bids (indices 0 to 100). For example, 250 bids give a maxBidIndex of
        // 100, while 5 bids give 4, so all five stay.
        int maxBidIndex = Math.min(bids.size() - 1, 100);
        float totalAskSize = 0;
        float totalBidSize = 0;

        // Running totals start at the best bid and grow outward; they are held as float, so large
        // sums lose precision.
        for (int i = 0; i <= maxBidIndex; i++) {
            OrderBookItem item = bids.get(i);
            totalBidSize = (float) (totalBidSize + item.getAmount());
            item.setTotal(totalBidSize);
            updatedBids.add(item);
        }
        // After reversing, the list runs from the deepest shown bid up to the best bid, so index 0
        // is the lowest shown bid.
        Collections.reverse(updatedBids);

        // Worked example: best ask 101 and best bid 99 give an average of 100; a lowest shown bid
        // of 90 gives a threshold of 100 + (100 - 90) = 110, so asks above 110 are dropped.
        double highestBid = bids.get(0).getPrice();
        double lowestShownBid = updatedBids.get(0).getPrice();
        double averagePrice = (asks.get(0).getPrice() + highestBid) / 2d;
        double maxAskThreshold = averagePrice + (averagePrice - lowestShownBid);

        // Asks are ascending, so the first ask above the threshold ends the loop and every later
        // ask is higher too. Totals build up from the best ask.
        for (int i = 0; i < asks.size() - 1; i++) {
            OrderBookItem item = asks.get(i);
            if (item.getPrice() <= maxAskThreshold) {
                totalAskSize = (float) (totalAskSize + item.getAmount());
                item.setTotal(totalAskSize);
                updatedAsks.add(item);
            } else {
                break;
            }
        }

        // Asks run best-first, while bids run from lowest shown up to best.
        orderBookResponse.setAsks(updatedAsks);
        orderBookResponse.setBids(updatedBids);

        // Listeners are called one after another on the current thread, all with the same response
        // object.
        if (listeners != null) {
            for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                listener.onOrderBook(orderBookResponse, null);
            }
        }
    }

    /**
     * Static setter; the value is added to the clock when cancelAllMarketOrders builds its
     * timestamp.
     */
    static void setTimeOffset(OrdersRepository repository, long offset) {
        repository.timeOffset = offset;
    }

    /**
     * Maps the market type to an analytics event name. EXCHANGE, null and unrecognized types all
     * give "trade_exchange". The symbol is base-dash-quote, e.g. ETH-BTC.
     */
    private void logTradeEvent(String marketType, String quoteAsset, String baseAsset, double amount, double total, String orderType) {
        String eventName = "trade_exchange";
        if (marketType == null || !marketType.equalsIgnoreCase("EXCHANGE")) {
            if (marketType != null && marketType.equalsIgnoreCase("MARGIN")) {
                eventName = "trade_margin";
            } else if (marketType != null && marketType.equalsIgnoreCase("MARGIN_ISO")) {
                eventName = "trade_margin_iso";
            } else if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
                eventName = "trade_futures";
            } else if (marketType != null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
                eventName = "trade_futures_cm";
            }
        }
        String symbol = baseAsset + "-" + quoteAsset;
        Bundle bundle = new Bundle();
        bundle.putString("symbol", symbol);
        bundle.putDouble("amount", amount);
        bundle.putDouble("total", total);
        bundle.putString("type", orderType);
        AnalyticsHelper.logEvent(context, eventName, bundle);
    }

    /**
     * Static setter for refreshInFlight; no shown method reads it.
     */
    static void setRefreshInFlight(OrdersRepository repository, boolean inFlight) {
        repository.refreshInFlight = inFlight;
    }

    // Requests the open orders of the market with a signed call and reports the outcome as a CancelAllOrdersResponse.
    private Observable cancelAllMarketOrders(String quoteAsset, String baseAsset, String marketType, String apiKey, String apiSecret) {
        // Nothing is sent until the Observable is subscribed, and each subscription repeats the
        // whole signed request.
        return Observable.create(new Observable.OnSubscribe<CancelAllOrdersResponse>() {
            @Override
            public void call(Subscriber<? super CancelAllOrdersResponse> resultSubscriber) {
                String type;
                if (marketType != null && !marketType.isEmpty()) {
                    type = marketType;
                } else {
                    type = AppSettings2.getInstance(getContext(OrdersRepository.this)).getTradingMode();
                }
                // The server-time correction is applied here, so setTimeOffset must run first for
                // the timestamp to include it.
                String timestamp = String.valueOf(System.currentTimeMillis() + getTimeOffset(OrdersRepository.this));
                // Spot and margin symbols join base and quote without changing case, while both
                // futures types use buildFuturesSymbol.
                String symbol = baseAsset + quoteAsset;
                if (type.equalsIgnoreCase("FUTURES")) {
                    symbol = OrdersRepository.this.buildFuturesSymbol(quoteAsset, baseAsset);
                } else if (type.equalsIgnoreCase("FUT_COIN_M")) {
                    symbol = OrdersRepository.this.buildFuturesSymbol(quoteAsset, baseAsset);
                }
                // The signature covers this exact string, so isIsolated has to be appended before
                // signing; anything added to the query afterwards, other than the signature
                // itself, would not be signed.
                String query = String.format("symbol=%1$s&recvWindow=30000&timestamp=%2$s", symbol, timestamp);
                if (type.equalsIgnoreCase("MARGIN_ISO")) {
                    query = query + "&isIsolated=true";
                }
                String signature = signHmacSha256(query, apiSecret);
                // A market type not listed here leaves the URL empty.
                String url;
                if (type.equalsIgnoreCase("EXCHANGE")) {
                    url = "https://api.binance.com/api/v3/openOrders?" + query + "&signature=" + signature;
                } else if (type.equalsIgnoreCase("MARGIN") || type.equalsIgnoreCase("MARGIN_ISO")) {
                    url = "https://api.binance.com/sapi/v1/margin/openOrders?" + query + "&signature=" + signature;
                } else if (type.equalsIgnoreCase("FUTURES")) {
                    url = "https://fapi.binance.com/fapi/v1/allOpenOrders?" + query + "&signature=" + signature;
                } else if (type.equalsIgnoreCase("FUT_COIN_M")) {
                    url = "https://dapi.binance.com/dapi/v1/allOpenOrders?" + query + "&signature=" + signature;
                } else {
                    url = "";
                }
                // delaySubscription holds the request back for the number of milliseconds
                // getRequestDelay returns, counted from subscription.
                int delay = getRequestDelay(OrdersRepository.this, "requestCancelAllMarketOrders", true);
                Observable observable = OrdersRepository.this.getApi(true).signedGet(apiKey, url)
                        .delaySubscription(delay, TimeUnit.MILLISECONDS);
                if (observable != null) {
                    observable.subscribe(new Subscriber<Response>() {
                        @Override
                        public void onError(Throwable throwable) {
                            CancelAllOrdersResponse cancelResponse = new CancelAllOrdersResponse();
                            GenericError error = new GenericError();
                            if (throwable instanceof HttpException) {
                                retrofit2.HttpException httpException = (HttpException) throwable;
                                if (httpException.code() == 400) {
                                    try {
                                        error.setMessage(new JSONObject(httpException.response().errorBody().string()).getString("msg"));
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            cancelResponse.setError(error);
                            resultSubscriber.onNext(cancelResponse);
                            resultSubscriber.onCompleted();
                        }

                        @Override
                        public void onNext(Response response) {
                            CancelAllOrdersResponse cancelResponse = new CancelAllOrdersResponse();
                            GenericError error;
                            if (response == null) {
                                error = new GenericError();
                            } else if (response.errorBody() != null) {
                                error = new GenericError();
                            } else {
                                String body = "";
                                try {
                                    // The body is read once into a string and reused by every
                                    // fallback parse below, since an OkHttp ResponseBody can be
                                    // read only once.
                                    body = ((ResponseBody) response.body()).string();
                                    Type listType = new TypeToken<ArrayList<BNCCancelAllOrdersResponse>>() {
                                    }.getType();
                                    // A null parse result counts as failure, while any non-null
                                    // list, even an empty one, counts as success.
                                    if ((ArrayList) new Gson().fromJson(body, listType) == null) {
                                        error = new GenericError();
                                    } else {
                                        error = null;
                                    }
                                } catch (Exception e) {
                                    try {
                                        Type objectType = new TypeToken<BNCAPIResponseBaseObject>() {
                                        }.getType();
                                        BNCAPIResponseBaseObject object = (BNCAPIResponseBaseObject) new Gson()
                                                .fromJson(body, objectType);
                                        if (object == null || !object.isSuccess()) {
                                            error = new GenericError();
                                        } else {
                                            error = null;
                                        }
                                    } catch (Exception e2) {
                                        error = new GenericError();
                                        try {
                                            JSONObject json = new JSONObject(body);
                                            // getString throws JSONException when "error" is
                                            // missing; that is caught below, so the error then has
                                            // no message.
                                            if (json.getString("error") != null) {
                                                error.setMessage(json.getString("error"));
                                            }
                                        } catch (JSONException e3) {
                                            e3.printStackTrace();
                                        }
                                    }
                                }
                            }
                            cancelResponse.setError(error);
                            resultSubscriber.onNext(cancelResponse);
                            resultSubscriber.onCompleted();
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
                } else {
                    resultSubscriber.onError(null);
                    resultSubscriber.onCompleted();
                }
            }
        });
    }

    /**
     * A null socket is ignored and the message is dropped without any signal.
     */
    private void sendMessage(WebSocket ws, String message) {
        if (ws != null) {
            ws.send(message);
        }
    }

    /**
     * Static setter for ordersReady; no shown method reads it.
     */
    static void setOrdersReady(OrdersRepository repository, boolean ready) {
        repository.ordersReady = ready;
    }

    static void setLastTicker(OrdersRepository repository, TickerResponse ticker) {
        repository.lastTicker = ticker;
    }

    static void setClosed(OrdersRepository repository, boolean closed) {
        repository.closed = closed;
    }

    static void setActive(OrdersRepository repository, boolean active) {
        repository.active = active;
    }

    static void setCachedKey(OrdersRepository repository, String key) {
        repository.cachedKey = key;
    }

    // Uses the cached exchange info when available, otherwise asks the API.
    private Observable loadIsolatedMarginInfo(String quoteAsset, String baseAsset, boolean useCache) {
        // The FileCache is tried first, then the copy bundled in the app assets.
        if (useCache) {
            try {
                String json = FileCache.getInstance().readFile("sapiIsoExchangeInfo.json");
                if (json == null || json.isEmpty()) {
                    json = StringUtils.readAsset(context, "sapiIsoExchangeInfo.json");
                }
                if (json != null && !json.isEmpty()) {
                    Type type = new TypeToken<ArrayList<BNCMarginIsoExchangeInfoResponse>>() {
                    }.getType();
                    ArrayList infoList = (ArrayList) new Gson().fromJson(json, type);
                    if (infoList != null) {
                        // The list is parsed once, and every subscriber to this Observable gets
                        // that same list instance.
                        return Observable.create(new Observable.OnSubscribe<ArrayList>() {
                            @Override
                            public void call(Subscriber<? super ArrayList> subscriber) {
                                subscriber.onNext(infoList);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached when the cache is off, empty or unreadable; it uses the same getApi(true)
        // service as the signed open-orders request.
        return getApi(true).getIsolatedMarginInfo(quoteAsset, baseAsset);
    }

    static void setFuturesEnabled(OrdersRepository repository, boolean enabled) {
        repository.futuresEnabled = enabled;
    }

    static void setWebSocket(OrdersRepository repository, WebSocket socket) {
        repository.webSocket = socket;
    }

    /**
     * Opens the incremental depth stream for one market; symbols are lower case, so base "eth" and
     * quote "btc" give ethbtc@depth on spot.
     */
    private void subscribeDepthStream(String quoteAsset, String baseAsset, String marketType, BooleanCallback callback) {
        if (marketType == null || marketType.isEmpty()) {
            marketType = AppSettings2.getInstance(context).getTradingMode();
        }

        boolean testMode = AppSettings2.getInstance(context).isTestnetEnabled();

        String url;
        if (marketType.equalsIgnoreCase("FUTURES")) {
            String futSymbol = buildFuturesSymbol(quoteAsset, baseAsset);
            url = String.format(testMode ? "wss://stream.binancefuture.com/ws/%1$s@depth"
                    : "wss://fstream.binance.com/ws/%1$s@depth", futSymbol != null ? futSymbol.toLowerCase() : futSymbol);
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            String futSymbol = buildFuturesSymbol(quoteAsset, baseAsset);
            url = String.format(testMode ? "wss://dstream.binancefuture.com/ws/%1$s@depth"
                    : "wss://dstream.binance.com/ws/%1$s@depth", futSymbol != null ? futSymbol.toLowerCase() : futSymbol);
        } else {
            url = String.format(testMode ? "wss://testnet.binance.vision/ws/%1$s%2$s@depth"
                    : "wss://stream.binance.com:9443/ws/%1$s%2$s@depth", baseAsset.toLowerCase(), quoteAsset.toLowerCase());
        }

        try {
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            // Each call builds a new OkHttpClient and socket; this method does not close a
            // previous stream.
            OkHttpClient client = HttpClientFactory.newBuilder().build();

            RxWebSockets rxWebSockets = new RxWebSockets(client, request);
            Observable<RxEvent> eventObservable = rxWebSockets.webSocketObservable();

            // Keeping the subscription in a field lets the disconnect branch cancel this same
            // stream.
            tickerSubscription = eventObservable.subscribe(new Action1<RxEvent>() {
                @Override
                public void call(RxEvent rxEvent) {
                    try {
                        // On disconnect the subscription is cancelled, and this method does not
                        // reconnect.
                        if (rxEvent instanceof RxEventDisconnected) {
                            if (getTickerSubscription(OrdersRepository.this) != null) {
                                getTickerSubscription(OrdersRepository.this).unsubscribe();
                            }
                        } else if (rxEvent instanceof RxEventConnected) {
                            // nothing to do until messages arrive
                        } else if (rxEvent instanceof RxEventStringMessage) {
                            String message = ((RxEventStringMessage) rxEvent).message();

                            Gson gson = new Gson();
                            Type type = new TypeToken<BNCOrderBookUpdateResponse>() {
                            }.getType();

                            // Each text frame is parsed on its own; a parse failure drops that
                            // frame through the catch below.
                            BNCOrderBookUpdateResponse update = gson.fromJson(message, type);

                            // Updates are buffered until the order book snapshot is ready.
                            if (!isOrderBookReady(OrdersRepository.this)) {
                                // The callback fires for every buffered update, not only the
                                // first.
                                getBufferedUpdates(OrdersRepository.this).add(update);
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            } else {
                                // Once the book is ready, each update is merged into the asks and
                                // bids maps, and the whole book is rebuilt and published again.
                                applyOrderBookUpdate(OrdersRepository.this, update);
                                OrdersRepository repository = OrdersRepository.this;
                                applyBookMaps(repository, getAsksMap(repository),
                                        getBidsMap(OrdersRepository.this));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, new Action1<Throwable>() {
                // Stream errors are ignored, so listeners keep the last book they received.
                @Override
                public void call(Throwable throwable) {
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Static reader for initialized; no shown method sets it.
     */
    static boolean isInitialized(OrdersRepository repository) {
        return repository.initialized;
    }

    static void setListening(OrdersRepository repository, boolean listening) {
        repository.listening = listening;
    }

    /**
     * Cancels any pending timer first, so at most one refresh is scheduled. The task runs
     * refreshOrders once, on the Timer's own background thread after 900,000 ms, and does not
     * repeat by itself.
     */
    private void scheduleRefresh() {
        cancelRefreshTimer();
        refreshTimer2 = new Timer();
        refreshTimer2.schedule(new TimerTask() {
            @Override
            public void run() {
                OrdersRepository.this.refreshOrders();
            }
        }, REFRESH_INTERVAL);
    }

    /**
     * Returns the field itself, so callers change the repository's own map.
     */
    static HashMap getBalancesMap(OrdersRepository repository) {
        return repository.balancesMap;
    }

    /**
     * Static forwarder to reloadAccount.
     */
    static void callReloadAccount(OrdersRepository repository) {
        repository.reloadAccount();
    }

    /**
     * Reads the market type from settings on every call rather than taking it as an argument; for
     * example, FUT_COIN_M gives 2400.
     */
    private int getWindowMs() {
        int def = defaultWindowMs;
        String marketType = AppSettings2.getInstance(context).getTradingMode();
        if (marketType != null && (marketType.equalsIgnoreCase("FUTURES") || marketType.equalsIgnoreCase("FUT_COIN_M"))) {
            return futuresWindowMs;
        }
        return def;
    }

    /**
     * Returns the live map held in summaryCache.
     */
    static HashMap getSummaryCache(OrdersRepository repository) {
        return repository.summaryCache;
    }

    /**
     * Static forwarder to loadMarket.
     */
    static void callLoadMarket(OrdersRepository repository, String quoteAsset, String baseAsset) {
        repository.loadMarket(quoteAsset, baseAsset);
    }

    // Uses the cached market list when available, otherwise asks the API.
    private Observable loadMarkets(String market, boolean useCache) {
        // Unlike loadIsolatedMarginInfo, this cache path has no try/catch, so a Gson parse
        // exception reaches the caller instead of falling back to the API.
        if (useCache) {
            String json = FileCache.getInstance().readFile("apiMarkets.json");
            if (json == null || json.isEmpty()) {
                json = StringUtils.readAsset(context, "apiMarkets.json");
            }
            if (json != null && !json.isEmpty()) {
                Type type = new TypeToken<ArrayList<BNCMarketsResponse>>() {
                }.getType();
                ArrayList marketList = (ArrayList) new Gson().fromJson(json, type);
                if (marketList != null) {
                    return Observable.create(new Observable.OnSubscribe<ArrayList>() {
                        @Override
                        public void call(Subscriber<? super ArrayList> subscriber) {
                            subscriber.onNext(marketList);
                            subscriber.onCompleted();
                        }
                    });
                }
            }
        }
        // Used when caching is off, the cached JSON is empty, or it parses to null.
        return getApiService().getMarkets(market);
    }
}
