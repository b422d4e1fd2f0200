/*
 * Keeps trading state for one exchange account and turns the exchange's REST answers into
 * observables of generic order models. The main path is getOpenOrders2. It reads the key, secret,
 * market type and testnet flag from AppSettings2, signs a query with HMAC-SHA256 and picks the
 * endpoint for the market type. After a throttling delay it maps each raw BNCOpenOrdersResponse to
 * an OpenOrderResponse, links OCO pairs and sorts the newest first. Results and failures both
 * arrive through onNext as a Pair of list and GenericError. The other order queries hand their
 * work to loader objects or placeOrder, and exchange info items get order types and fees from the
 * shared instance.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;

import app.orders2.OrderEnums;
import app.orders2.StringUtils;
import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;
import settings.AppSettings2;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * One shared instance is kept in the static instance field, and applyFee reads fees through
 * getInstance(). The caches, timers and subscriptions below belong to that instance, not to each
 * caller.
 */
public class OrdersRepository {

    private static int bufferLimit = 64;
    private static OrdersRepository instance;
    /**
     * Listeners for order book updates. When removeOrderBookCallback takes out the last one,
     * clearOrderState runs.
     */
    private ArrayList orderBookCallbacks;
    /**
     * Timer that stopRefreshTimer cancels and sets to null, so null means no refresh is scheduled.
     */
    private Timer refreshTimer;
    private HashMap requestHistory;
    private ArrayList updateCallbacks;
    private Subscription refreshSubscription;
    private Subscription pollingSubscription;
    private Subscription tickerSubscription;
    private Subscription depthSubscription;
    private Subscription socketSubscription;
    private HashMap pendingOrders;
    private Timer pingTimer;
    private WebSocket webSocket;
    private ArrayList cachedOrders;
    private HashMap symbolsMap;
    private ConcurrentHashMap tickerCache;
    /**
     * Exchange info keyed per symbol. getExchangeSymbols casts every value to ExchangeInfoItem, so
     * only such items may be stored here.
     */
    private ConcurrentHashMap exchangeInfoItems;
    private ConcurrentHashMap priceCache;
    private ConcurrentHashMap balanceCache;
    private Map orderTypesMap;
    private Map feesMap;
    private Map limitsMap;
    private Map filtersMap;

    /**
     * Callback type stored in orderBookCallbacks. Removing a callback can reset order state if it
     * was the last one.
     */
    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse orderBookResponse, GenericError error);
    }

    private Context context = null;
    private boolean initialized = false;
    /**
     * These SimpleDateFormat instances get no locale argument, so they use the device default
     * locale. The patterns cover full timestamps without and with a fraction part, a compact
     * month-day and a short month name with day.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MMdd");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    /**
     * Number formatting is tied to OrderEnums.NumberLocale.locale instead of the device default,
     * so decimal and grouping separators do not follow the user's region.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    boolean socketConnecting = false;
    boolean socketConnected = false;
    int refreshInterval = 2400;
    double askPrice = 0;
    double askTotal = 0;
    double lastPrice = 0;
    /**
     * Cleared by resetLoading, which does nothing else.
     */
    boolean authenticated = false;
    private boolean paused = false;


    /**
     * Raw Comparator that orders open orders by timestamp with the largest, meaning the most
     * recent, first.
     */
    public class OpenOrderComparator implements Comparator {
        public int compareDescending(OpenOrderResponse marketObj1, OpenOrderResponse marketObj2) {
            // A null on either side counts as equal, so nulls stay where the sort leaves them
            // instead of throwing.
            if (marketObj1 == null || marketObj2 == null)
                return 0;

            // Example: timestamps 2000 and 1000 give -1, so the order from 2000 sorts ahead of the
            // one from 1000.
            if (marketObj1.getTimestamp() > marketObj2.getTimestamp()) {
                return -1;
            } else if (marketObj1.getTimestamp() < marketObj2.getTimestamp()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            // The raw interface forces a cast, and a list with anything other than
            // OpenOrderResponse throws ClassCastException during sorting.
            return compareDescending((OpenOrderResponse) obj1, (OpenOrderResponse) obj2);
        }
    }

    /**
     * Builds a cold observable, so nothing is sent until someone subscribes, and every
     * subscription signs and sends a new request. It emits one Pair: a list of open orders with a
     * null error, or a null list with a GenericError. The one exception is the case where the call
     * itself cannot be built, which goes through onError.
     */
    public Observable getOpenOrders2(final String market, final String symbol, final boolean fetchAll) {

        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList, GenericError>> subscriber) {

                // Because && binds before ||, this reads as "a non-empty symbol, or fetchAll".
                // Without either, the empty-list branch at the end runs.
                if (symbol != null && !symbol.isEmpty() || fetchAll) {
                    // Settings are read again on each subscription, so a changed key, market type
                    // or testnet flag applies the next time anyone subscribes.
                    String apikey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiKey();
                    String apiSecret = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiSecret();
                    final String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                    boolean isTestnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                    // The request timestamp is the local millisecond clock plus the value from
                    // getLastUpdateTime, in milliseconds. syncServerTime below is called when the
                    // exchange rejects this timestamp.
                    String serverTime = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));

                    // Spot and margin pairs are the symbol followed by the market, both
                    // uppercased. For example, symbol "eth" with market "btc" gives "ETHBTC". Both
                    // futures types use buildFuturesSymbol instead.
                    String pairSymbol = symbol.toUpperCase() + market.toUpperCase();
                    if (marketType.equalsIgnoreCase("FUTURES"))
                        pairSymbol = OrdersRepository.this.buildFuturesSymbol(market, symbol);
                    else if (marketType.equalsIgnoreCase("FUT_COIN_M"))
                        pairSymbol = OrdersRepository.this.buildFuturesSymbol(market, symbol);

                    // recvWindow is 30000 ms, the time the exchange accepts between the timestamp
                    // and its receipt of the request.
                    String params = String.format("recvWindow=30000&timestamp=%1$s", serverTime);
                    // Isolated margin always sends isIsolated and the symbol, even when fetchAll
                    // is set. Other types add the symbol only when fetchAll is false, so fetchAll
                    // asks for open orders across all symbols.
                    if (marketType.equalsIgnoreCase("MARGIN_ISO"))
                        params += "&isIsolated=true&symbol=" + pairSymbol;
                    else if (pairSymbol != null && !pairSymbol.isEmpty() && !fetchAll)
                        params += "&symbol=" + pairSymbol;

                    // The signature covers exactly this params string. Anything appended to params
                    // after this point, other than the signature, would make the request fail
                    // verification.
                    String signature = OrdersRepository.signHmacSha256(params, apiSecret);
                    // A market type other than the four handled below leaves url empty, and that
                    // empty URL is still passed to the API call.
                    String url = "";
                    // Each market type has a production host and a testnet host. The query string
                    // and signature are built the same way for all of them.
                    if (marketType.equalsIgnoreCase("EXCHANGE")) {
                        String hostUrlExchange_openOrders = "https://api.binance.com/api/v3/openOrders";
                        if (isTestnet)
                            hostUrlExchange_openOrders = "https://testnet.binance.vision/api/v3/openOrders";
                        url = hostUrlExchange_openOrders +
                                "?" +
                                params +
                                "&signature=" + signature;
                    } else if (marketType.equalsIgnoreCase("MARGIN") ||
                            marketType.equalsIgnoreCase("MARGIN_ISO")) {
                        String hostUrlMargin_openOrders = "https://api.binance.com/sapi/v1/margin/openOrders";
                        if (isTestnet)
                            hostUrlMargin_openOrders = "https://testnet.binance.vision/sapi/v1/margin/openOrders";
                        url = hostUrlMargin_openOrders +
                                "?" +
                                params +
                                "&signature=" + signature;
                    } else if (marketType.equalsIgnoreCase("FUTURES")) {
                        String hostUrlFutures_openOrders = "https://fapi.binance.com/fapi/v1/openOrders";
                        if (isTestnet)
                            hostUrlFutures_openOrders = "https://testnet.binancefuture.com/fapi/v1/openOrders";
                        url = hostUrlFutures_openOrders +
                                "?" +
                                params +
                                "&signature=" + signature;
                    } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                        String hostUrlFutures_openOrders = "https://dapi.binance.com/dapi/v1/openOrders";
                        if (isTestnet)
                            hostUrlFutures_openOrders = "https://testnet.binancefuture.com/dapi/v1/openOrders";
                        url = hostUrlFutures_openOrders +
                                "?" +
                                params +
                                "&signature=" + signature;
                    }

                    // The number getOrderCount returns for "requestOpenOrders" is used directly as
                    // milliseconds to wait before the HTTP call is subscribed, spacing out
                    // repeated requests.
                    int delay = OrdersRepository.getOrderCount(OrdersRepository.this, "requestOpenOrders", true);
                    // getApi(true) always selects getActiveApi() here, whatever the market type.
                    Observable call = OrdersRepository.this.getApi(true).getOpenOrders(apikey, url)
                            .delaySubscription(delay, TimeUnit.MILLISECONDS);

                    if (call != null) {
                        Subscriber<ArrayList<BNCOpenOrdersResponse>> subscriber2 = new Subscriber<ArrayList<BNCOpenOrdersResponse>>() {
                            @Override
                            public void onCompleted() {
                            }

                            // Errors are never passed on through onError. Each one becomes a
                            // GenericError in the Pair, so downstream code must check the error
                            // side rather than rely on onError.
                            @Override
                            public void onError(final Throwable error) {
                                GenericError genericError = new GenericError();
                                Context ctx = OrdersRepository.getContext(OrdersRepository.this);

                                // A missing proxy maps to ERROR_CODE_5000 with the "servers not
                                // available" text.
                                if (error instanceof NoProxyAvailableException) {
                                    genericError = new GenericError("ERROR_CODE_5000");
                                    genericError.setMessage(ctx.getString(R.string.servers_not_available_error_text));
                                } else if (error instanceof HttpException) {
                                    HttpException exception = (HttpException) error;
                                    // 429 and 418 both use the too-many-requests text with the
                                    // status appended, for example "...(429)". 503 uses the
                                    // unavailable text.
                                    if (exception.code() != 200) {
                                        if (exception.code() == 429) {
                                            genericError = new GenericError("ERROR_CODE_0429");
                                            genericError.setMessage(ctx.getString(R.string.too_many_api_requests_error_text) + "(429)");
                                        } else if (exception.code() == 418) {
                                            genericError = new GenericError("ERROR_CODE_0418");
                                            genericError.setMessage(ctx.getString(R.string.too_many_api_requests_error_text) + "(418)");
                                        } else if (exception.code() == 503) {
                                            genericError = new GenericError("ERROR_CODE_0503");
                                            genericError.setMessage(ctx.getString(R.string.unavailable_api_requests_error_text));
                                        } else if (exception.code() == 400) {
                                            // For 400, the body is read as JSON and its "msg"
                                            // field decides the outcome. A body that cannot be
                                            // parsed falls back to the unavailable error.
                                            try {
                                                String  errorJson = exception.response().errorBody().string();
                                                JSONObject obj = new JSONObject(errorJson);
                                                String msg = obj.getString("msg");
                                                // An isolated margin account error is reported as
                                                // success with an empty list, and the early return
                                                // skips the timestamp check below.
                                                if (msg.contains("Isolated margin account")) {
                                                    subscriber.onNext(new Pair<ArrayList, GenericError>(new ArrayList<>(), null));
                                                    subscriber.onCompleted();
                                                    return;
                                                } else {
                                                    genericError = new GenericError("ERROR_CODE_0503");
                                                    genericError.setMessage(ctx.getString(R.string.unavailable_api_requests_error_text));
                                                }
                                            } catch (Exception e) {
                                                genericError = new GenericError("ERROR_CODE_0503");
                                                genericError.setMessage(ctx.getString(R.string.unavailable_api_requests_error_text));
                                            }
                                        } else
                                            genericError = new GenericError("ERROR_CODE_0000");
                                    }

                                    // Runs for every HTTP error, after the mapping above, to look
                                    // for a timestamp rejection in the error body. Parse failures
                                    // are ignored.
                                    try {
                                        String errorJson = exception.response().errorBody().string();
                                        JSONObject obj = new JSONObject(errorJson);
                                        String msg = obj.getString("msg");
                                        if (msg.contains("Timestamp for this request is outside")) {
                                            // A timestamp outside the receive window starts
                                            // syncServerTime. This call still reports the error
                                            // already mapped.
                                            OrdersRepository.this.syncServerTime();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                // Errors that are neither missing-proxy nor HTTP reach this line
                                // with the no-argument GenericError.
                                subscriber.onNext(new Pair<ArrayList, GenericError>(null, genericError));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<BNCOpenOrdersResponse> querySpotResponses) {

                                // Each raw order becomes an OpenOrderResponse marked as open and
                                // not cancelling, tagged with the current market type.
                                if (querySpotResponses != null) {
                                    ArrayList<OpenOrderResponse> result = new ArrayList<OpenOrderResponse>();
                                    Context ctx = OrdersRepository.getContext(OrdersRepository.this);

                                    for (BNCOpenOrdersResponse delta : querySpotResponses) {
                                        OpenOrderResponse order = new OpenOrderResponse();
                                        order.setOrderId(String.valueOf(delta.getOrderId()));
                                        order.setClientOrderId(delta.getClientOrderId());
                                        // Remaining quantity is the original minus the executed
                                        // quantity. For example, 1.5 original and 0.4 executed
                                        // gives 1.1 remaining.
                                        double originalQuantity = Double.valueOf(delta.getOrigQty());
                                        double remainingQuantity = originalQuantity - Double.valueOf(delta.getExecutedQty());
                                        order.setQuantity(originalQuantity);
                                        order.setRemainingQuantity(remainingQuantity);
                                        order.setPrice(Double.valueOf(delta.getPrice()));
                                        order.setStatus(delta.getStatus());
                                        order.setCummulativeQuoteQty(delta.getCummulativeQuoteQty());
                                        order.setTimeInForce(delta.getTimeInForce());

                                        // The trigger description is the "last" title by default,
                                        // the "mark" title when workingType is MARK_PRICE, and
                                        // empty when StringUtils.isFuturesMode rejects the
                                        // market type.
                                        String orderTriggerType = delta.getWorkingType();
                                        String triggerTypeDescription;
                                        if (StringUtils.isFuturesMode(marketType)) {
                                            triggerTypeDescription = ctx.getString(R.string.trigger_type_last_title);
                                            if (orderTriggerType != null && orderTriggerType.equalsIgnoreCase("MARK_PRICE"))
                                                triggerTypeDescription = ctx.getString(R.string.trigger_type_mark_title);
                                        } else {
                                            triggerTypeDescription = "";
                                        }
                                        order.setTriggerTypeDescription(triggerTypeDescription);

                                        // The default is -1, and it stays -1 if getOrderListId
                                        // cannot be parsed. Only a value above zero marks the
                                        // order as OCO. For example, -1 means not OCO and 12 means
                                        // OCO, which also stores the list id for linking below.
                                        double oco = -1;
                                        try {
                                            oco = Double.valueOf(delta.getOrderListId());
                                        } catch (Exception e) {

                                        }
                                        boolean isOCO = oco > 0;
                                        order.setOco(isOCO);
                                        if (isOCO) {
                                            order.setOrderListId(String.valueOf(delta.getOrderListId()));
                                        }

                                        // Both assets stay empty when the symbol is null or no
                                        // exchange info item is found. They are uppercased before
                                        // being stored.
                                        String baseAsset = "";
                                        String quoteAsset = "";
                                        if (delta.getSymbol() != null) {
                                            String symb = delta.getSymbol();
                                            order.setSymbol(symb);

                                            if (marketType.equalsIgnoreCase("FUTURES")) {
                                                ExchangeInfoItem exchangeInfoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, symb, "FUTURES");
                                                if (exchangeInfoItem != null) {
                                                    order.setExchangeInfoItem(exchangeInfoItem);
                                                    quoteAsset = exchangeInfoItem.getQuoteAsset();
                                                    // The part after "_" is treated as an expiry. A
                                                    // six-character suffix keeps its last four
                                                    // characters and is shown in parentheses. For
                                                    // example, "XYZ_123456" yields "3456", so the base
                                                    // asset becomes the item's base plus "(3456)".
                                                    String[] arraySymbols = symb.split("_");
                                                    String expirationDate = "";
                                                    if (arraySymbols.length == 2) {
                                                        String tmpDate = arraySymbols[1];
                                                        if (tmpDate != null && tmpDate.length() == 6)
                                                            tmpDate = tmpDate.substring(tmpDate.length() - 4);
                                                        expirationDate = tmpDate;
                                                    }
                                                    // A symbol without exactly one "_" gets no suffix,
                                                    // so a perpetual contract shows only its base asset.
                                                    expirationDate = !expirationDate.isEmpty()?"(" + expirationDate + ")" : "";
                                                    baseAsset = exchangeInfoItem.getBaseAsset() + expirationDate;
                                                }
                                            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                                ExchangeInfoItem exchangeInfoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, symb, "FUT_COIN_M");
                                                if (exchangeInfoItem != null) {
                                                    order.setExchangeInfoItem(exchangeInfoItem);
                                                    quoteAsset = exchangeInfoItem.getQuoteAsset();
                                                    // Same expiry handling as the FUTURES branch, using
                                                    // the FUT_COIN_M exchange info.
                                                    String[] arraySymbols = symb.split("_");
                                                    String expirationDate = "";
                                                    if (arraySymbols.length == 2) {
                                                        String tmpDate = arraySymbols[1];
                                                        if (tmpDate != null && tmpDate.length() == 6)
                                                            tmpDate = tmpDate.substring(tmpDate.length() - 4);
                                                        expirationDate = tmpDate;
                                                    }
                                                    expirationDate = !expirationDate.isEmpty()?"(" + expirationDate + ")" : "";
                                                    baseAsset = exchangeInfoItem.getBaseAsset() + expirationDate;
                                                }
                                            } else {
                                                // For spot and margin types the exchange info item
                                                // is attached when found, but the assets come from
                                                // the quote asset list rather than from the item.
                                                ExchangeInfoItem exchangeInfoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, symb, "EXCHANGE");
                                                if (exchangeInfoItem != null) {
                                                    order.setExchangeInfoItem(exchangeInfoItem);
                                                }
                                                // The base asset is what remains after removing the first matching quote asset suffix
                                                for (Object coinObject : AppSettings2.getInstance(ctx).getQuoteAssets()) {
                                                    // Quote assets are checked in the order
                                                    // getQuoteAssets returns them, so with overlapping
                                                    // suffixes the earlier entry wins. If none match,
                                                    // both assets stay empty.
                                                    String coin = (String) coinObject;
                                                    if (symb.endsWith(coin)) {
                                                        quoteAsset = coin;
                                                        baseAsset = StringUtils.replaceSuffix(symb, coin, "");
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        order.setBaseAsset(baseAsset.toUpperCase());
                                        order.setQuoteAsset(quoteAsset.toUpperCase());
                                        order.setType(delta.getType());

                                        String side = delta.getSide();
                                        // An order is a buy when its side contains "buy" in any
                                        // case. A null side counts as a sell.
                                        boolean isbuy = side != null && side.toLowerCase().contains("buy");
                                        order.setBuy(isbuy);

                                        order.setSide(side);
                                        order.setCancelling(false);
                                        order.setOpenOrder(true);

                                        // A positive trailingDelta takes precedence over
                                        // priceRate. The first is stored as a "v3" trailing stop
                                        // with the value scaled by StringUtils.getDividedValue. The
                                        // second is stored as "v4" with the raw rate and an
                                        // activation price. In both cases stopPrice stays 0 and
                                        // the condition stays empty.
                                        double trailingDelta = StringUtils.getDoubleValue(delta.getTrailingDelta());
                                        double tmpTrailingDelta = StringUtils.getDoubleValue(delta.getPriceRate());
                                        double activationPrice = 0;
                                        String activationString = "";
                                        if (trailingDelta > 0) {
                                            order.setType("TRAILING_STOP");
                                            order.setTrailingValue(StringUtils.getDividedValue(trailingDelta, 100));
                                            order.setTrailingVersion("v3");
                                            order.setTrailingEditable(false);
                                        } else if (tmpTrailingDelta > 0) {
                                            order.setType("TRAILING_STOP");
                                            order.setTrailingValue(tmpTrailingDelta);
                                            order.setTrailingVersion("v4");
                                            order.setActivatePrice(StringUtils.getDoubleValue(delta.getActivatePrice()));
                                            order.setTrailingEditable(false);

                                        } else if (delta.getStopPrice() != null && !delta.getStopPrice().isEmpty()) {
                                            // Only a stop price above zero sets a type mapping and
                                            // a trigger condition. Otherwise stopPrice is stored
                                            // as that value with an empty condition.
                                            activationPrice = Double.valueOf(delta.getStopPrice());
                                            if (activationPrice > 0) {
                                                // The type is lowercased, but every check below
                                                // ignores case.
                                                String type = delta.getType().toLowerCase();

                                                // Futures order names are converted to the generic
                                                // names the rest of this method checks. For example,
                                                // STOP_MARKET becomes STOP_LOSS and STOP becomes
                                                // STOP_LOSS_LIMIT.
                                                if (marketType.equalsIgnoreCase("FUTURES")) {
                                                    if (type.equalsIgnoreCase("TAKE_PROFIT_MARKET"))
                                                        type = "TAKE_PROFIT";
                                                    else if (type.equalsIgnoreCase("TAKE_PROFIT"))
                                                        type = "TAKE_PROFIT_LIMIT";
                                                    else if (type.equalsIgnoreCase("STOP_MARKET"))
                                                        type = "STOP_LOSS";
                                                    else if (type.equalsIgnoreCase("STOP"))
                                                        type = "STOP_LOSS_LIMIT";
                                                    else if (type.equalsIgnoreCase("TRAILING_STOP_MARKET"))
                                                        type = "TRAILING_STOP";

                                                    // A futures type that matches none of the five names
                                                    // is stored in its lowercased form. Spot and margin
                                                    // orders keep the type set from delta earlier.
                                                    order.setType(type);
                                                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                                    if (type.equalsIgnoreCase("TAKE_PROFIT_MARKET"))
                                                        type = "TAKE_PROFIT";
                                                    else if (type.equalsIgnoreCase("TAKE_PROFIT"))
                                                        type = "TAKE_PROFIT_LIMIT";
                                                    else if (type.equalsIgnoreCase("STOP_MARKET"))
                                                        type = "STOP_LOSS";
                                                    else if (type.equalsIgnoreCase("STOP"))
                                                        type = "STOP_LOSS_LIMIT";
                                                    else if (type.equalsIgnoreCase("TRAILING_STOP_MARKET"))
                                                        type = "TRAILING_STOP";

                                                    order.setType(type);
                                                }

                                                // A buy stop-loss fires when the price rises to the
                                                // stop (">="), and a buy take-profit when it falls
                                                // to it ("<="). Sell orders use the opposite
                                                // conditions. Other types get no condition.
                                                if (isbuy) {
                                                    if (type.equalsIgnoreCase("STOP_LOSS") || type.equalsIgnoreCase("STOP_LOSS_LIMIT"))
                                                        activationString = ">=";
                                                    else if (type.equalsIgnoreCase("TAKE_PROFIT") || type.equalsIgnoreCase("TAKE_PROFIT_LIMIT"))
                                                        activationString = "<=";
                                                } else {
                                                    if (type.equalsIgnoreCase("STOP_LOSS") || type.equalsIgnoreCase("STOP_LOSS_LIMIT"))
                                                        activationString = "<=";
                                                    else if (type.equalsIgnoreCase("TAKE_PROFIT") || type.equalsIgnoreCase("TAKE_PROFIT_LIMIT"))
                                                        activationString = ">=";
                                                }
                                            }
                                        }
                                        order.setStopPrice(activationPrice);
                                        order.setStopCondition(activationString);

                                        // If the time cannot be formatted, the stack trace is
                                        // printed and the order keeps no date text or timestamp,
                                        // but it is still added.
                                        try {
                                            Date timestamp = new Date(delta.getTime());
                                            order.setDateText(OrdersRepository.getDateTimeMillisFormat(OrdersRepository.this).format(timestamp));
                                            order.setTimestamp(delta.getTime());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        order.setMarketType(marketType);
                                        result.add(order);
                                    }

                                    // Link the orders that belong to the same OCO list
                                    for (OpenOrderResponse order : result) {
                                        if (order.isOco()) {
                                            String targetID = order.getOrderListId();
                                            if (targetID != null) {
                                                for (OpenOrderResponse order2 : result) {
                                                    if (order2.isOco()) {
                                                        String orderID = order2.getOrderListId();
                                                        if (orderID != null) {
                                                            if (targetID.equalsIgnoreCase(orderID) && !order.getOrderId().equalsIgnoreCase(order2.getOrderId())) {
                                                                order.setLinkedOrder(order2);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Sorted newest first with OpenOrderComparator before it is
                                    // emitted.
                                    if (!result.isEmpty())
                                        Collections.sort(result, new OpenOrderComparator());

                                    subscriber.onNext(new Pair<ArrayList, GenericError>(result, null));
                                } else {
                                    subscriber.onError(null);
                                }
                                subscriber.onCompleted();
                            }
                        };
                        call.subscribe(subscriber2);
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                    return;
                }
                // With no symbol and fetchAll off, the request is skipped and an empty list is
                // returned as success.
                subscriber.onNext(new Pair<ArrayList, GenericError>(new ArrayList<>(), null));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Only clears the authenticated flag; no cached data is touched.
     */
    public void resetLoading() {
        authenticated = false;
    }

    public void release() {
    }

    /**
     * true selects getActiveApi() and false selects getApiService(). getOpenOrders2 always passes
     * true.
     */
    public ApiService getApi(boolean isFutures) {

        if (isFutures)
            return getActiveApi();
        else
            return getApiService();
    }

    /**
     * Uses the stored key and secret from AppSettings2 with no time range.
     */
    public Observable getOrdersForSymbol(String base, String coin, String marketType) {

        return fetchOrders(base, coin, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null, marketType);
    }

    /**
     * Passes useApiKey as true with empty key and secret strings, so the request relies on the
     * given APICredentials.
     */
    public Observable getOrdersWithCredentials(String base, String coin, boolean isFutures, APICredentials credentials, String marketType) {

        return getOrdersWithParams(base, coin, isFutures, true, "", "", null, null, credentials, marketType);
    }

    /**
     * The timer is read into a local first, and the field is set to null after cancel, so calling
     * this again does nothing.
     */
    public void stopRefreshTimer() {
        Timer timer = refreshTimer;
        if (timer != null) {
            timer.cancel();
            refreshTimer = null;
        }
    }

    public String getStatusLabel(String status, String tradeType, String orderType, boolean isStop) {
        return "";
    }

    /**
     * Collects the distinct quote assets of all exchange info items that StringUtils.isValidSymbol
     * accepts, in the map's iteration order. Returns an empty list if the map is null.
     */
    public ArrayList getExchangeSymbols() {
        ArrayList result = new ArrayList();
        ConcurrentHashMap items = exchangeInfoItems;
        if (items != null) {
            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                String name = ((ExchangeInfoItem) entry.getValue()).getQuoteAsset();
                // contains on an ArrayList removes duplicates at linear cost per item, which is
                // fine for the small number of quote assets.
                if (StringUtils.isValidSymbol(name) && !result.contains(name))
                    result.add(name);
            }
        }
        return result;

    }

    /**
     * Same as getOrdersForSymbol but with the caller's key pair and the market type from settings.
     * The start and end times are received but fetchOrders does not pass them on to LeverageFetch.
     */
    public Observable getOrdersForAccount(String base, String coin, String apiKey, String apiSecret, String startTime, String endTime) {
        return fetchOrders(base, coin, apiKey, apiSecret, startTime, endTime, AppSettings2.getInstance(context).getTradingMode());
    }

    /**
     * The work runs in a PositionRiskLoader when someone subscribes. Only the market type,
     * credentials, key pair, coin, base and futures flag are handed to it.
     */
    public Observable getOrdersWithParams(String base, String coin, boolean isFutures, boolean useApiKey, String apiKey, String apiSecret, String startTime, String endTime, APICredentials credentials, String marketType) {

        return Observable.create(new PositionRiskLoader(
                this,
                marketType,
                credentials,
                apiKey,
                apiSecret,
                coin,
                base,
                isFutures
        ));
    }

    /**
     * Nothing happens when the list was never created. Removing the last callback calls
     * clearOrderState.
     */
    public void removeOrderBookCallback(OrderBookCallback callback) {
        ArrayList list = orderBookCallbacks;
        if (list != null) {
            list.remove(callback);
            if (orderBookCallbacks.size() == 0) {
                clearOrderState();
            }
        }
    }

    /**
     * Ignores null. Otherwise applies order types first, then the fee, then resolves the fee
     * assets, all on the same item.
     */
    public void updateExchangeInfoItem(ExchangeInfoItem item) {
        if (item != null) {
            applyOrderTypes(item);
            applyFee(item);
            resolveFeeAssets(item);
        }
    }

    /**
     * Returns an empty string when getExchangeInfoItem finds no item for this base, coin and
     * market type.
     */
    public String getSymbolLabel(String base, String coin, String marketType) {
        ExchangeInfoItem item = getExchangeInfoItem(base, coin, marketType, false, false);
        return item != null ? item.getLabel() : "";
    }

    /**
     * LeverageFetch gets the arguments in the order: secret before key, and quote before symbol.
     * Swapping them here would send mismatched credentials. startTime and endTime are not passed
     * on.
     */
    public Observable fetchOrders(final String symbol, final String quote, final String apiKey, final String secretKey, final String startTime, final String endTime, final String marketType) {

        return Observable.create(new LeverageFetch(
                this,
                marketType,
                secretKey,
                apiKey,
                quote,
                symbol
        ));
    }

    /**
     * Hands off to placeOrder with the stored key and secret and two null trailing arguments.
     */
    public Observable getOrdersWithAccount(String base, String coin, String symbol, boolean isFutures, String marketType) {

        return placeOrder(base, coin, symbol, isFutures, marketType, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null);
    }

    /**
     * The fee comes from the shared instance returned by getInstance(), not necessarily from this
     * object. A null item is ignored.
     */
    public void applyFee(ExchangeInfoItem item) {
        if (item != null) {
            item.setFee(getInstance().getFee(item));
        }
    }

}
