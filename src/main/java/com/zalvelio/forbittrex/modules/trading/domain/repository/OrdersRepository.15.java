/*
 * Turns cached per-symbol exchange metadata into the order types and trailing-stop subtypes a
 * trading screen may offer. It also fetches a signed account balance as a lazy Observable, reads
 * API credentials out of scanned JSON, and lists the markets of each trading mode. Symbol metadata
 * sits in three maps: spot and both margin modes share exchangeInfoItems, while FUTURES uses
 * futuresItems and FUT_COIN_M uses coinMExchangeInfo. Those maps must be filled before getMarkets
 * or getOrderTypesFor can give useful results. Balance requests emit a single Pair of (result,
 * error) and then complete, so callers check the error half rather than relying on onError alone.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import app.orders2.OrderConstants;
import app.orders2.OrderEnums;
import app.orders2.StringUtils;
import settings.AppSettings2;

/**
 * Holds the per-mode symbol caches, the context used to reach settings and currencies, and the API
 * client used by the request methods.
 */
public class OrdersRepository {
    private TickerResponse lastTicker;
    private Timer heartbeatTimer;
    private HashMap marketSummaries;
    private Subscription balanceSubscription;
    private Subscription balanceSubscription2;
    private WebSocket webSocket;
    private ArrayList openOrders2;
    /**
     * Spot symbol metadata; the MARGIN and MARGIN_ISO lookups also read from this map, filtered by
     * each item's margin flags.
     */
    private ConcurrentHashMap exchangeInfoItems;
    /**
     * Symbol metadata for FUTURES mode, looked up by buildFuturesSymbol keys and iterated by
     * getMarkets("FUTURES").
     */
    private ConcurrentHashMap futuresItems;
    /**
     * Symbol metadata for FUT_COIN_M mode; getMarkets dereferences it directly, so it must be
     * non-null before that mode is listed.
     */
    private ConcurrentHashMap coinMExchangeInfo;
    private Map settings;
    private Map assetMap;
    /**
     * Stays null until set elsewhere; AppSettings2 and CurrenciesRepository are both reached
     * through this context.
     */
    private Context context = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat dateFormatMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    /**
     * Formats numbers with the locale chosen in OrderEnums.NumberLocale, not the device default.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    private ApiService spotClient;

    /**
     * Maps TRAILING_STOP to the subtypes allowed for the item's trading mode. A null item or a
     * null mode falls through to an empty map or to the spot branch respectively, since every mode
     * test checks for null first.
     */
    public HashMap getTrailingStopSubTypes(ExchangeInfoItem item) {
        HashMap map = new HashMap<>();
        if (item != null) {
            String tradingMode = item.getTradingMode();
            if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
                ArrayList subTypes = new ArrayList<>();
                subTypes.add(new KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT));
                map.put(OrderEnums.OrderType.TRAILING_STOP, subTypes);
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
                // For coin-margined futures and both margin modes nothing is put, so the returned
                // map stays empty and no trailing-stop subtypes are offered.
                item.getOrderTypes();
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
                item.getOrderTypes();
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
                item.getOrderTypes();
            } else {
                // Any other mode, including a null trading mode, gets the two limit-price
                // subtypes, take-profit and stop-loss, without activation.
                ArrayList subTypes = new ArrayList<>();
                subTypes.add(new KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TP_LIMIT_PRICE_NO_ACT));
                subTypes.add(new KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_SL_LIMIT_PRICE_NO_ACT));
                map.put(OrderEnums.OrderType.TRAILING_STOP, subTypes);
            }
        }
        return map;
    }

    /**
     * Balance for a stored account: passing null credentials makes requestExchangeBalance read the
     * key and secret from settings for accountIndex.
     */
    public Observable requestBalance(int accountIndex, boolean secondaryAccount, boolean hideEmpty, String currency) {
        return requestExchangeBalance(accountIndex, secondaryAccount, hideEmpty, currency, null);
    }

    /**
     * Only price, quantity, symbol, order type, stop price and side reach PlaceOrderSubscribe; the
     * order is sent when the returned Observable is subscribed.
     */
    public Observable placeOrder(String symbol, String price, String orderType, boolean reduceOnly, String quantity,
            String side, String stopPrice, String clientOrderId, String timeInForce) {
        return Observable.create(new PlaceOrderSubscribe(this, price, quantity, symbol, orderType, stopPrice, side));
    }

    public void stop() {
        closeConnections();
    }

    /**
     * Fills the item's BNB, base and quote conversion symbols by looking up the pair of each
     * currency with the mode's reference currency. All three are cleared first, so a lookup that
     * finds nothing leaves no symbol from an earlier call.
     */
    public void fillConversionSymbols(ExchangeInfoItem item) {
        if (item != null) {
            String referenceCurrency = StringUtils.getReferenceCurrency(item.getTradingMode());
            item.setBnbConversionSymbol("");
            item.setBaseConversionSymbol("");
            item.setQuoteConversionSymbol("");
            ExchangeInfoItem bnbItem = getExchangeInfoItem(referenceCurrency, "BNB", item.getTradingMode());
            if (bnbItem != null) {
                item.setBnbConversionSymbol(bnbItem.getSymbol());
            }
            if (!StringUtils.isNullOrBlank(item.getQuoteCurrency())) {
                ExchangeInfoItem baseItem = getExchangeInfoItem(referenceCurrency, item.getBaseCurrency(), item.getTradingMode());
                if (baseItem != null) {
                    item.setBaseConversionSymbol(baseItem.getSymbol());
                }
            }
            if (!StringUtils.isNullOrBlank(item.getBaseCurrency())) {
                ExchangeInfoItem quoteItem = getExchangeInfoItem(referenceCurrency, item.getQuoteCurrency(), item.getTradingMode());
                if (quoteItem != null && !StringUtils.isNullOrBlank(item.getQuoteCurrency())) {
                    item.setQuoteConversionSymbol(quoteItem.getSymbol());
                }
            }
        }
    }

    /**
     * Builds the list of order-type names for the item. It walks OrderConstants.orderTypes in
     * order and keeps the item's own spelling of each name that matches ignoring case. If nothing
     * matches, the full constant list is returned, so callers never get an empty list for a
     * non-null item.
     */
    public ArrayList getSupportedOrderTypes(ExchangeInfoItem item) {
        ArrayList symbolOrderTypes = new ArrayList<>();
        if (item != null) {
            String tradingMode = item.getTradingMode();
            int index = 0;
            if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
                if (item.getOrderTypes() != null) {
                    // The outer loop fixes the result order to the constants' order. If the item
                    // lists "limit" and the constants hold "LIMIT", then "limit" is added, and the
                    // break stops a second case variant from adding a duplicate.
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType)) {
                                symbolOrderTypes.add(itemType);
                                break;
                            }
                        }
                    }
                    // For futures, trailing stop survives when the item lists either TRAILING_STOP
                    // or TRAILING_STOP_MARKET. remove() matches exact case only, so a lower-case
                    // variant added above is not taken out.
                    if (!item.getOrderTypes().contains("TRAILING_STOP") && !item.getOrderTypes().contains("TRAILING_STOP_MARKET")) {
                        symbolOrderTypes.remove("TRAILING_STOP");
                    }
                }
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
                if (item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType)) {
                                symbolOrderTypes.add(itemType);
                                break;
                            }
                        }
                    }
                    if (!item.getOrderTypes().contains("TRAILING_STOP") && !item.getOrderTypes().contains("TRAILING_STOP_MARKET")) {
                        symbolOrderTypes.remove("TRAILING_STOP");
                    }
                }
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
                if (item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            // Margin modes never offer TAKE_PROFIT, TAKE_PROFIT_LIMIT or OCO, even
                            // when the symbol lists them.
                            if (orderType.equalsIgnoreCase(itemType) && !orderType.equalsIgnoreCase("TAKE_PROFIT")
                                    && !orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !orderType.equalsIgnoreCase("OCO")) {
                                symbolOrderTypes.add(itemType);
                                break;
                            }
                        }
                    }
                    // Margin and spot decide trailing stop from the item's own availability flag
                    // instead of its listed types.
                    if (!item.isTrailingStopAvailable()) {
                        symbolOrderTypes.remove("TRAILING_STOP");
                    }
                }
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
                if (item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType) && !orderType.equalsIgnoreCase("TAKE_PROFIT")
                                    && !orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !orderType.equalsIgnoreCase("OCO")) {
                                symbolOrderTypes.add(itemType);
                                break;
                            }
                        }
                    }
                    if (!item.isTrailingStopAvailable()) {
                        symbolOrderTypes.remove("TRAILING_STOP");
                    }
                }
            } else if (item.getOrderTypes() != null) {
                for (String orderType : OrderConstants.orderTypes) {
                    for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                        if (orderType.equalsIgnoreCase(itemType)) {
                            symbolOrderTypes.add(itemType);
                            break;
                        }
                    }
                }
                if (!item.isTrailingStopAvailable()) {
                    symbolOrderTypes.remove("TRAILING_STOP");
                }
            }
            // Fall back to every known order type
            if (symbolOrderTypes.isEmpty()) {
                String[] defaults = OrderConstants.orderTypes;
                int length = defaults.length;
                for (; index < length; index++) {
                    symbolOrderTypes.add(defaults[index]);
                }
            }
        }
        return symbolOrderTypes;
    }

    /**
     * Builds a lazy Observable; the settings reads, the signing and the HTTP call all happen per
     * subscription. It emits Pair(balance, null) on success or Pair(null, error) for a missing API
     * client, an empty key or a null body, then completes. HTTP failures go to onError instead.
     */
    public Observable requestExchangeBalance(int accountIndex, boolean secondaryAccount, boolean hideEmpty, String currency,
            APICredentials apiCredentials) {
        return Observable.create(new Observable.OnSubscribe() {
            public void subscribeBalance(Subscriber subscriber) {
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                APICredentials credentials = apiCredentials;
                String apiKey;
                String apiSecret;
                ApiService api;
                // Explicit credentials take priority and need their own API client; without one
                // the subscriber gets a GenericError and the request is not sent.
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    apiSecret = apiCredentials.getApiSecret();
                    api = OrdersRepository.this.getApiForCredentials(apiCredentials);
                    if (api == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // With no credentials, the key and secret come from settings for accountIndex,
                    // from the secondary slot when secondaryAccount is set.
                    if (secondaryAccount) {
                        apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getSecondaryApiKey(accountIndex);
                    } else {
                        apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountApiKey(accountIndex);
                    }
                    apiSecret = secondaryAccount ? AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getSecondaryApiSecret(accountIndex)
                            : AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountApiSecret(accountIndex);
                    api = OrdersRepository.this.getApi(true);
                }
                // An empty or null key ends the request early with ERROR_CODE_1002, before
                // anything is signed.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair<>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }
                // The timestamp is local time plus the stored server offset, and recvWindow 30000
                // gives the server a 30-second tolerance. For example, a local clock of 1000000 ms
                // with an offset of -250 sends timestamp=999750.
                String query = String.format("recvWindow=30000&timestamp=%1$s",
                        String.valueOf(System.currentTimeMillis() + OrdersRepository.getTimeOffset(OrdersRepository.this)));
                // The signature covers exactly the query string above, so any parameter added to
                // the URL must also go into query before signing.
                String signature = OrdersRepository.signQuery(query, apiSecret);
                String url = new StringBuilder()
                        .append(testnet ? "https://testnet.binance.vision/api/v3/account"
                        : "https://api.binance.com/api/v3/account").append("?").append(query).append("&signature=")
                        .append(signature).toString();
                // The per-method delay from getRequestDelay postpones the subscription, spacing
                // out repeated balance calls.
                int delay = OrdersRepository.getRequestDelay(OrdersRepository.this, "requestExchangeBalance", true);
                Observable observable = api.getAccount(apiKey, url).delaySubscription(delay, TimeUnit.MILLISECONDS);
                if (observable != null) {
                    observable.subscribe(new Subscriber() {
                        public void handleResponse(BNCBalanceResponse response) {
                            ExchangeBalanceResponse balanceResponse = null;
                            GenericError error;
                            if (response != null) {
                                balanceResponse = new ExchangeBalanceResponse();
                                ArrayList balances = new ArrayList<>();
                                if (response.getBalances() != null) {
                                    // Each asset's total is free plus locked. For free "1.5" and
                                    // locked "0.5", total is 2.0 and available is 1.5.
                                    for (BNCBalanceResponse.CurrencyBalanceResponseObject balance : (ArrayList<BNCBalanceResponse.CurrencyBalanceResponseObject>) response.getBalances()) {
                                        // A value that fails to parse only skips that asset; the
                                        // other balances are still returned.
                                        try {
                                            double free = Double.valueOf(balance.getFree());
                                            double total = Double.valueOf(balance.getLocked()) + free;
                                            // With hideEmpty, totals that are not above zero are
                                            // dropped, which includes 0.0 and NaN.
                                            if (!(total > 0.0) && hideEmpty) {
                                                continue;
                                            }
                                            CurrencyBalanceItem balanceItem = new CurrencyBalanceItem();
                                            balanceItem.setCurrency(CurrenciesRepository.getInstance(OrdersRepository.getContext(OrdersRepository.this))
                                                    .getCurrency(balance.getAsset()));
                                            balanceItem.setCurrencyCode(balance.getAsset());
                                            balanceItem.setAvailable(Double.valueOf(free));
                                            balanceItem.setTotal(Double.valueOf(total));
                                            balances.add(balanceItem);
                                        } catch (Exception ignored) {}
                                    }
                                }
                                // The list may be empty, for example when every asset was hidden,
                                // yet the response still counts as success with a null error.
                                balanceResponse.setBalances(balances);
                                balanceResponse.setAccountName(AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountName("EXCHANGE"));
                                balanceResponse.setExchange(AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getExchange());
                                // The mode is always EXCHANGE here, whatever account type the
                                // caller meant.
                                balanceResponse.setTradingMode("EXCHANGE");
                                error = null;
                            } else {
                                // A null body is reported as a GenericError in the emitted Pair
                                // rather than through onError.
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair<>(balanceResponse, error));
                            subscriber.onCompleted();
                        }

                        // When the server says the request timestamp is outside its window,
                        // syncServerTime refreshes the stored offset so the next call signs a
                        // valid time. The error is still passed on. Failures while reading the
                        // error body are swallowed so they never hide the original error.
                        @Override
                        public void onError(Throwable error) {
                            try {
                                // Resync the clock when the server rejects the request timestamp
                                if (error instanceof HttpException) {
                                    retrofit2.HttpException httpException = (HttpException) error;
                                    if (new JSONObject(httpException.response().errorBody().string()).getString("msg")
                                            .contains("Timestamp for this request is outside")) {
                                        OrdersRepository.this.syncServerTime();
                                    }
                                }
                            } catch (Exception ignored) {}
                            subscriber.onError(error);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(Object value) {
                            handleResponse((BNCBalanceResponse) value);
                        }

                        @Override
                        public void onCompleted() {}
                    });
                } else {
                    // Reached only if the client returns no Observable; the subscriber then gets
                    // onError with a null Throwable.
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }

            @Override
            public void call(Object value) {
                subscribeBalance((Subscriber) value);
            }
        });
    }

    /**
     * The history request runs in HistorySubscribe when subscribed; forceRefresh is not passed on.
     */
    public Observable requestOrderHistory(String symbol, String accountType, boolean forceRefresh) {
        return Observable.create(new HistorySubscribe(this, accountType, symbol));
    }

    public void start() {}

    /**
     * Converts each supported order-type name into a KTOrderType and stores both the type list and
     * the trailing-stop subtypes on the item. The subtypes come through getInstance() rather than
     * this instance.
     */
    public void applyOrderTypes(ExchangeInfoItem item) {
        if (item != null) {
            ArrayList orderTypeList = new ArrayList<>();
            for (String orderTypeName : (ArrayList<String>) getSupportedOrderTypes(item)) {
                OrderEnums.OrderType orderType = StringUtils.toOrderType(orderTypeName);
                orderTypeList.add(new KTOrderType(orderType));
            }
            item.setNewOrderTypes(orderTypeList);
            item.setNewOrderSubTypes(getInstance().getTrailingStopSubTypes(item));
        }
    }

    /**
     * Same matching as getSupportedOrderTypes, but it finds the item in the caches by currencies
     * and applies no trailing-stop removal. Null base or quote currency throws when upper-cased.
     */
    public ArrayList getOrderTypesFor(String quoteCurrency, String baseCurrency, String tradingMode) {
        ArrayList arrayList = new ArrayList<>();
        // The spot key is base then quote, upper-cased: base "btc" with quote "usdt" gives
        // "BTCUSDT".
        String symbol = baseCurrency.toUpperCase() + quoteCurrency.toUpperCase();
        int index = 0;
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            if (futuresItems != null) {
                // Futures keys are built by buildFuturesSymbol, not by the plain concatenation
                // used for spot.
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(quoteCurrency, baseCurrency), "FUTURES");
                if (item != null && item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType)) {
                                arrayList.add(itemType);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            if (coinMExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(quoteCurrency, baseCurrency), "FUT_COIN_M");
                if (item != null && item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType)) {
                                arrayList.add(itemType);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
            if (exchangeInfoItems != null) {
                // Margin modes reuse the spot item under the EXCHANGE key, then drop the
                // take-profit and OCO types.
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
                if (item != null && item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType) && !orderType.equalsIgnoreCase("TAKE_PROFIT")
                                    && !orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !orderType.equalsIgnoreCase("OCO")) {
                                arrayList.add(itemType);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            if (exchangeInfoItems != null) {
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
                if (item != null && item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType) && !orderType.equalsIgnoreCase("TAKE_PROFIT")
                                    && !orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !orderType.equalsIgnoreCase("OCO")) {
                                arrayList.add(itemType);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (exchangeInfoItems != null) {
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null && item.getOrderTypes() != null) {
                for (String orderType : OrderConstants.orderTypes) {
                    for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                        if (orderType.equalsIgnoreCase(itemType)) {
                            arrayList.add(itemType);
                            break;
                        }
                    }
                }
            }
        }
        // Fall back to every known order type
        if (arrayList.isEmpty()) {
            String[] defaults = OrderConstants.orderTypes;
            int length = defaults.length;
            for (; index < length; index++) {
                arrayList.add(defaults[index]);
            }
        }
        return arrayList;
    }

    /**
     * Chooses the secondary or primary account index from settings and requests its balance with
     * no currency filter. Non-null credentials override the stored key.
     */
    public Observable requestSelectedAccountBalance(boolean hideEmpty, APICredentials credentials) {
        boolean secondaryAccount = AppSettings2.getInstance(context).isSecondaryAccountSelected();
        AppSettings2 appSettings = AppSettings2.getInstance(context);
        return requestExchangeBalance(secondaryAccount ? appSettings.getSecondaryAccountIndex() : appSettings.getSelectedAccount(),
                secondaryAccount, hideEmpty, null, credentials);
    }

    public Observable requestTradeHistory(String symbol, String accountType, boolean forceRefresh) {
        return Observable.create(new Observable.OnSubscribe() {
            public void subscribeTrades(Subscriber subscriber) {}

            @Override
            public void call(Object value) {
                subscribeTrades((Subscriber) value);
            }
        });
    }

    /**
     * Reads apiKey and secretKey from a JSON string and returns null unless both end up non-empty.
     * Unparseable JSON leaves both empty, so the result is null.
     */
    public APICredentials parseCredentials(String json) {
        String apiKey = "";
        String apiSecret = "";
        try {
            JSONObject object = new JSONObject(json);
            String comment;
            // The comment field is read only when the raw text contains "comment"; a value of
            // "qr_web" in any case marks the keys as coming from the web QR code.
            boolean fromWebQr = json.contains("comment") && (comment = object.getString("comment")) != null
                    && comment.equalsIgnoreCase("qr_web");
            // These are substring checks on the raw text, so getString can still throw a
            // JSONException when the words appear only inside a value; that also ends in null.
            if (json.contains("apiKey") && json.contains("secretKey")) {
                apiKey = object.getString("apiKey");
                apiSecret = object.getString("secretKey");
                // Keys from the web QR code are rotated and reversed
                if (fromWebQr) {
                    // The last six characters move to the front, then the string is reversed:
                    // "ABCDEFGHIJ" becomes "EFGHIJABCD", then "DCBAJIHGFE". A key shorter than six
                    // characters makes substring throw StringIndexOutOfBoundsException, which the
                    // JSONException handler does not catch.
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer buffer = new StringBuffer(apiKey);
                    buffer.reverse();
                    apiKey = buffer.toString();
                    // The secret is treated the same way but with its last eight characters moved
                    // to the front.
                    apiSecret = apiSecret.substring(apiSecret.length() - 8) + apiSecret.substring(0, apiSecret.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(apiSecret);
                    buffer2.reverse();
                    apiSecret = buffer2.toString();
                }
            }
        } catch (JSONException e) {
            // Parse failures are only printed; both values stay empty, so the method returns null.
            e.printStackTrace();
        }
        APICredentials credentials;
        // Credentials are built only when both parts are non-empty; a caller must treat null as
        // unusable input.
        if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            credentials = new APICredentials();
            credentials.setApiKey(apiKey);
            credentials.setApiSecret(apiSecret);
        } else {
            credentials = null;
        }
        return credentials;
    }

    /**
     * Collects the distinct market names for a trading mode, sorted. An unknown mode gives an
     * empty list, and a null mode or a cache that is still null throws NullPointerException.
     */
    public ArrayList getMarkets(String tradingMode) {
        ArrayList markets = new ArrayList<>();
        if (tradingMode.equalsIgnoreCase("EXCHANGE")) {
            for (Map.Entry entry : (Set<Map.Entry>) exchangeInfoItems.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null) {
                    String market = value.getMarket();
                    // List contains() keeps each market once, since many symbols share the same
                    // market.
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        } else if (tradingMode.equalsIgnoreCase("MARGIN")) {
            for (Map.Entry entry : (Set<Map.Entry>) exchangeInfoItems.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null && value.isMarginAllowed()) {
                    String market = value.getMarket();
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        } else if (tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            for (Map.Entry entry : (Set<Map.Entry>) exchangeInfoItems.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null && value.isIsolatedMarginAllowed()) {
                    String market = value.getMarket();
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        } else if (tradingMode.equalsIgnoreCase("FUTURES")) {
            for (Map.Entry entry : (Set<Map.Entry>) futuresItems.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null) {
                    String market = value.getMarket();
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            for (Map.Entry entry : (Set<Map.Entry>) coinMExchangeInfo.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null) {
                    String market = value.getMarket();
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        }
        // Natural String order, so upper-case names sort before lower-case ones.
        Collections.sort(markets);
        return markets;
    }

    /**
     * A refresh is requestMarkets with its flag set to true.
     */
    public Observable refreshMarkets() {
        return requestMarkets(true);
    }
}
