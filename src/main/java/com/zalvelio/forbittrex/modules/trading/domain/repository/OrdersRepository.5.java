/*
 * Data layer for an exchange trading client: it loads exchange metadata from a local cache or the
 * network, keeps per-market lookup maps, and builds signed REST requests for broker customization
 * and leverage changes. The signed calls share one pattern: read settings, add the server time
 * offset to the clock, format a query with a 30000 ms receive window, sign it with HMAC-SHA256 and
 * post the full URL through getApi(true). Results are wrapped in Rx Observables created with
 * Observable.create, so the request work runs only when a caller subscribes. Most failures reach
 * the subscriber as a value through onNext rather than through onError. Package-level static
 * accessors expose private state to collaborating classes.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;
import android.text.format.DateFormat;

import androidx.core.util.Pair;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerCustomizeUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateLeverageResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import network.ExchangeApiClient;
import network.FuturesApiClient;
import network.SpotApiClient;
import settings.AppSettings2;
import storage.FileCache;
import app.orders2.StringUtils;

/**
 * One instance owns the metadata maps, the ticker subscription and the mode flags. The Observables
 * it returns capture the instance, so settings read inside their call bodies are read at
 * subscription time, not when the method is called.
 */
public class OrdersRepository {

    /**
     * 64 bytes is the SHA-256 block size used by HMAC; it is exposed through getHmacBlockSize().
     */
    private static int HMAC_BLOCK_SIZE = 64;

    private ArrayList openOrders2;
    /**
     * Exchange info for spot pairs, keyed by pair and read by findExchangeInfoItem under market
     * type "EXCHANGE".
     */
    private ConcurrentHashMap exchangeInfoItems;
    /**
     * Exchange info for USD-margined futures, keyed by pair. findExchangeInfoItem reads it for
     * "FUTURES", and getFuturesSymbols scans it for symbols.
     */
    private ConcurrentHashMap futuresItems;
    /**
     * Exchange info for coin-margined futures, read by findExchangeInfoItem under market type
     * "FUT_COIN_M".
     */
    private ConcurrentHashMap coinMExchangeInfo;

    private Map accountCache;
    private Map currencyInfo;
    private Context context = null;

    /**
     * These formatters are shared with other classes through the static getters below, so any
     * pattern change affects those callers too.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MMdd");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    private ArrayList listeners;
    private ArrayList openOrders;
    private Map marketSummaries2;
    private Map assetMap;
    private String cachedApiKey = null;
    private HashMap asks2;
    private boolean futuresEnabled = false;
    private boolean orderBookStarted;
    /**
     * Chooses which service loadExchangeInfo uses: getActiveApi() when true, getApiService()
     * otherwise.
     */
    private boolean listening = false;
    /**
     * Gates hasApiKeys outside futures mode; in futures mode this flag is ignored.
     */
    private boolean active;
    private Subscription tickerSubscription;

    private BinanceApiService spotClient;
    private BinanceApiService futuresClient;
    private BinanceApiService futuresApi;

    /**
     * Returns an Observable of exchange info for a market. In offline mode it first tries a
     * locally stored copy; otherwise, or if no usable copy is found, it falls back to a live
     * request.
     */
    private Observable loadExchangeInfo(String market, boolean offlineMode) {

        // Serve the locally stored exchange info when it can be read
        if (offlineMode) {
            try {
                String jsonString = null;
                try {
                    // The file cache is tried first and the bundled asset only when the cache is
                    // missing or empty. A read exception leaves jsonString null and skips straight
                    // to the network path.
                    jsonString = FileCache.getInstance().readFile("apiExchangeInfo.json");
                    if (jsonString == null || jsonString.isEmpty())
                        jsonString = StringUtils.readAsset(context, "apiExchangeInfo.json");
                } catch (Exception e) {
                }

                if (jsonString != null && !jsonString.isEmpty()) {

                    Type listType = new TypeToken<BNCExchangeInfoResponse>() {
                    }.getType();

                    // A Gson parse failure throws into the outer catch, which also falls through
                    // to the network request instead of failing the caller.
                    BNCExchangeInfoResponse response = new Gson().fromJson(jsonString, listType);
                    if (response != null) {
                        // The parsed response is captured once and replayed to each subscriber as
                        // a single onNext followed by onCompleted.
                        return Observable.create(new Observable.OnSubscribe<BNCExchangeInfoResponse>() {

                            @Override
                            public void call(Subscriber<? super BNCExchangeInfoResponse> subscriber) {
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
            }
        }
        // This point is reached when offline mode is off, no cached JSON exists, or parsing failed
        // or produced null.
        if (listening)
            return getActiveApi().getExchangeInfo(market);
        else
            return getApiService().getExchangeInfo(market);
    }

    /**
     * The static helpers below let classes in this package read private fields or trigger private
     * behaviour on a given repository instance without widening field visibility.
     */
    static Subscription getTickerSubscription(OrdersRepository repository) {
        return repository.tickerSubscription;
    }

    static void triggerReconnect(OrdersRepository repository) {
        // Delegates to reconnectSocket on the given repository.
        repository.reconnectSocket();
    }

    static ArrayList getListeners(OrdersRepository repository) {
        return repository.listeners;
    }

    static void dispatchOrderBookUpdate(OrdersRepository repository, BNCOrderBookUpdateResponse response) {
        // Forwards an order-book update from outside the class into the instance's own handler.
        repository.handleOrderBookUpdate(response);
    }

    static ArrayList getOpenOrderItems(OrdersRepository repository) {
        return repository.openOrders;
    }

    static int getHmacBlockSize() {
        return HMAC_BLOCK_SIZE;
    }

    // The fewer milliseconds left in the window, the longer the delay
    private int computeDelay(String symbol, boolean futures) {

        // The client's used weight is subtracted from getWindowMs() to get the remaining budget
        // that picks the delay tier.
        int usedMs = futures ? FuturesApiClient.getInstance().getUsedWeight() : SpotApiClient.getInstance().getUsedWeight();
        int timeLeft = getWindowMs() - usedMs;
        double nt = 0;
        // Tiers are checked from the smallest remaining budget upward, so the first match wins.
        // For example, a remaining 150 fails the <20, <50 and <100 checks and matches <200, giving
        // nt = 3 and a 3000 ms delay. A negative remainder also lands in the 20-second tier.
        if (timeLeft < 20) nt = 20;
        else if (timeLeft < 50) nt = 10;
        else if (timeLeft < 100) nt = 5;
        else if (timeLeft < 200) nt = 3;
        else if (timeLeft < 300) nt = 2;
        else if (timeLeft < 400) nt = 1;
        else nt = 0;

        // nt is in seconds; multiplying by 1000 converts it to the millisecond value returned.
        return (int) (nt * 1000);
    }

    static SimpleDateFormat getIsoDateMillisFormat(OrdersRepository repository) {
        return repository.isoDateMillisFormat;
    }

    static String getSessionKey() {
        return sessionKey;
    }

    static SimpleDateFormat getDayFormat(OrdersRepository repository) {
        return repository.dayFormat;
    }

    /**
     * Looks up exchange info for a pair in the map that matches the market type. A null argument,
     * an unknown market type or a missing pair all return null.
     */
    private ExchangeInfoItem findExchangeInfoItem(String pair, String marketType) {
        if (pair == null || marketType == null)
            return null;

        switch (marketType) {
            case "FUTURES":
                // containsKey is checked before get so that an absent pair falls through to the
                // shared null return.
                if (futuresItems.containsKey(pair))
                    return (ExchangeInfoItem) futuresItems.get(pair);
                break;
            case "FUT_COIN_M":
                if (coinMExchangeInfo.containsKey(pair))
                    return (ExchangeInfoItem) coinMExchangeInfo.get(pair);
                break;
            case "EXCHANGE":
                if (exchangeInfoItems.containsKey(pair))
                    return (ExchangeInfoItem) exchangeInfoItems.get(pair);
                break;
        }

        return null;
    }


    /**
     * Reports whether both the primary key and secret are set and non-empty. In futures mode that
     * alone decides the result; in other modes the active flag must also be true.
     */
    public boolean hasApiKeys() {

        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        boolean apiKeysAvailable = true;

        if (apiKey == null || apiKey.isEmpty())
            apiKeysAvailable = false;
        if (apiSecret == null || apiSecret.isEmpty())
            apiKeysAvailable = false;
        if (AppSettings2.getInstance(context).isFuturesMode())
            return apiKeysAvailable;
        else return active && apiKeysAvailable;
    }

    /**
     * Collects the distinct, non-empty symbols of all futures exchange-info items. It returns an
     * empty list when the map is null or empty.
     */
    public ArrayList getFuturesSymbols() {

        ArrayList futuresSymbols = new ArrayList<String>();
        if (futuresItems != null) {

            Set set = futuresItems.entrySet();
            for (Object entryObject : set) {
                Map.Entry entry = (Map.Entry) entryObject;
                ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                String key = item.getSymbol();
                // Several map keys can hold items with the same symbol; the contains check keeps
                // each symbol once and keeps insertion order from the map's iteration.
                if (StringUtils.isNotEmpty(key))
                    if (!futuresSymbols.contains(key))
                        futuresSymbols.add(key);
            }
        }
        return futuresSymbols;
    }

    public boolean checkCredentials() {

        AppSettings2.getInstance(context).getApiKey();
        AppSettings2.getInstance(context).getApiSecret();

        return false;
    }

    /**
     * Registers a customer id with the broker through the futures user-customization endpoint.
     * Key, secret and customer id are given by the caller; the broker id and testnet flag come
     * from settings at subscription time.
     */
    public Observable customizeBrokerUser(String apiKey, String apiSecret, final String customerId) {
        return Observable.create(new Observable.OnSubscribe<BNCBrokerCustomizeUserResponse>() {
            @Override
            public void call(final Subscriber<? super BNCBrokerCustomizeUserResponse> subscriber) {

                boolean tn = AppSettings2.getInstance(context).isTestnetEnabled();

                // The stored time offset aligns the local clock with the server's, since the
                // request is rejected when the timestamp falls outside the 30000 ms receive
                // window.
                String timestamp = String.valueOf(System.currentTimeMillis() + getTimeOffset(OrdersRepository.this));
                String brokerId = AppSettings2.getInstance(context).getBrokerId();

                // The signature is computed over exactly this string, so the parameter order and
                // values here must match the query sent in fullUrl byte for byte.
                String queryString = String.format("customerId=%1$s&brokerId=%2$s&recvWindow=%3$s&timestamp=%4$s", customerId, brokerId, "30000", timestamp);

                String signatureKey = signHmacSha256(queryString, apiSecret);

                // The testnet flag from settings decides between the test and live futures hosts.
                String apiBaseUrl = tn ? "https://testnet.binancefuture.com/fapi/v1" : "https://fapi.binance.com/fapi/v1";
                String path = "/apiReferral/userCustomization";

                String fullUrl = apiBaseUrl + path + "?" + queryString + "&" + "signature=" + signatureKey;

                Observable bObs = getApi(true).postBrokerUserUpdate(apiKey, fullUrl);
                if (bObs != null) {
                    bObs.subscribe(new Subscriber<BNCBrokerCustomizeUserResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Every error path emits a response carrying just the customer id, so
                            // subscribers cannot tell an existing id, a rejected key or a network
                            // error apart by this value alone.
                            BNCBrokerCustomizeUserResponse bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);

                            if (e instanceof HttpException) {

                                // A 400 whose message says the id already exists or was used, and
                                // any 401, each produce the same customer-id-only response.
                                if (((retrofit2.HttpException) e).code() == 400) {
                                    try {
                                        JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                                        String errorStr = jObjError.getString("msg");

                                        if (errorStr.contains("APIAGENT_CUSTOMERID_IS_EXIST")) {
                                            bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);
                                        } else if (errorStr.contains("The customer id has been used")) {
                                            bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);
                                        }
                                    } catch (Exception ex) {
                                    }
                                } else if (((retrofit2.HttpException) e).code() == 401) {
                                    bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                                    bncBrokerCustomizeUserResponse.setCustomerId(customerId);
                                }

                                try {
                                    // The error body is parsed again looking for the
                                    // timestamp-window message. When it is found, syncServerTime()
                                    // is called so that later requests use a fresh offset.
                                    JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                                    String errorStr = jObjError.getString("msg");
                                    if (errorStr.contains("Timestamp for this request is outside")) {
                                        syncServerTime();
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            // The error is converted into a normal value followed by completion,
                            // so subscribers to this Observable never see onError from a failed
                            // request.
                            subscriber.onNext(bncBrokerCustomizeUserResponse);
                            subscriber.onCompleted();

                        }

                        @Override
                        public void onNext(BNCBrokerCustomizeUserResponse response) {
                            subscriber.onNext(response);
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

    public boolean isLoading() {
        return false;
    }

    public ArrayList getOrderList() {
        return new ArrayList();
    }

    /**
     * Same flow as customizeBrokerUser, but it signs with the API agent code from settings and
     * posts to the spot user-customization endpoint on the spot hosts. Only the existing-id
     * message is matched on a 400; 401 gets no special case.
     */
    public Observable customizeBrokerAgent(String apiKey, String apiSecret, final String customerId) {
        return Observable.create(new Observable.OnSubscribe<BNCBrokerCustomizeUserResponse>() {
            @Override
            public void call(final Subscriber<? super BNCBrokerCustomizeUserResponse> subscriber) {

                boolean tn = AppSettings2.getInstance(context).isTestnetEnabled();

                String timestamp = String.valueOf(System.currentTimeMillis() + getTimeOffset(OrdersRepository.this));
                String apiAgentFullCode = AppSettings2.getInstance(context).getApiAgentCode();

                // customerId, apiAgentCode, recvWindow and timestamp are the signed parameters;
                // the signature is appended after them and is not part of the signed text.
                String queryString = String.format("customerId=%1$s&apiAgentCode=%2$s&recvWindow=%3$s&timestamp=%4$s", customerId, apiAgentFullCode, "30000", timestamp);

                String signatureKey = signHmacSha256(queryString, apiSecret);

                String apiBaseUrl = tn ? "https://testnet.binance.vision/sapi/v1" : "https://api.binance.com/sapi/v1";
                String path = "/apiReferral/userCustomization";

                String fullUrl = apiBaseUrl + path + "?" + queryString + "&" + "signature=" + signatureKey;

                Observable bObs = getApi(true).postBrokerCustomizeUser(apiKey, fullUrl);
                if (bObs != null) {
                    bObs.subscribe(new Subscriber<BNCBrokerCustomizeUserResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            BNCBrokerCustomizeUserResponse bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);

                            if (e instanceof HttpException) {

                                if (((retrofit2.HttpException) e).code() == 400) {
                                    try {
                                        JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                                        String errorStr = jObjError.getString("msg");

                                        if (errorStr.contains("APIAGENT_CUSTOMERID_IS_EXIST")) {
                                            bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                try {
                                    JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                                    String errorStr = jObjError.getString("msg");
                                    if (errorStr.contains("Timestamp for this request is outside")) {
                                        syncServerTime();
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            // As with the broker variant, any failure becomes a customer-id-only
                            // response delivered through onNext.
                            subscriber.onNext(bncBrokerCustomizeUserResponse);
                            subscriber.onCompleted();

                        }

                        @Override
                        public void onNext(BNCBrokerCustomizeUserResponse response) {
                            subscriber.onNext(response);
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
     * Emits exactly one APIKeyStatus for the given key id and operation type. A null or empty
     * operationType falls back to the one stored in settings, and that resolved value is echoed in
     * every status.
     */
    public Observable checkApiKeyStatus(final int apiKeyID, final String operationType, String apiKey, String apiSecret, final String property) {

        return Observable.create(new Observable.OnSubscribe<APIKeyStatus>() {

            @Override
            public void call(Subscriber<? super APIKeyStatus> subscriber) {

                String defaultOperationType;
                if (operationType == null || operationType.isEmpty()) {
                    defaultOperationType = AppSettings2.getInstance(context).getTradingMode();
                } else
                    defaultOperationType = operationType;

                // Missing key or secret yields an invalid status with no network call.
                if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
                    subscriber.onNext(new APIKeyStatus(apiKeyID, defaultOperationType, false));
                    subscriber.onCompleted();
                } else {
                    // verifyCredentials is trusted for the verdict. Its errors and a null
                    // Observable both map to an invalid status rather than an error.
                    Observable<Pair<Boolean, Date>> retObs = verifyCredentials(apiKey, apiSecret, defaultOperationType);
                    if (retObs != null) {
                        retObs.subscribe(new Subscriber<Pair<Boolean, Date>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onNext(new APIKeyStatus(apiKeyID, defaultOperationType, false));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Pair<Boolean, Date> result) {
                                // A non-null result counts as valid unless its first element says
                                // otherwise. A null first keeps true, and a null result gives
                                // false.
                                Boolean isValidApiKey = false;
                                if (result != null)
                                    isValidApiKey = true;
                                if (result != null) {

                                    if (result.first != null)
                                        isValidApiKey = result.first;
                                }
                                subscriber.onNext(new APIKeyStatus(apiKeyID, defaultOperationType, isValidApiKey));
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onNext(new APIKeyStatus(apiKeyID, defaultOperationType, false));
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * Argument positions map onto createOrdersObservable as follows: allOrders fills the futures
     * slot, getPrice the refresh-from-exchange slot, and pairName the allOrdersFrom slot, with no
     * explicit credentials.
     */
    public Observable getOrdersForSymbol(int limit, boolean allOrders, boolean getPrice, String pairName) {
        return createOrdersObservable(limit, allOrders, getPrice, pairName, null);
    }

    /**
     * Reads the primary key and secret from settings at call time. The last argument is passed
     * into setLeverageRequest's final parameter, which that method treats as the operation type.
     */
    public Observable setLeverageWithCredentials(String leverageValue, String baseAsset, String quoteAsset, String futuresType, String isCrossMode, String marginAsset) {

        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        return setLeverageRequest(leverageValue, baseAsset, quoteAsset, futuresType, isCrossMode, apiKey, apiSecret, null, null, marginAsset);
    }

    public Observable getAccountInfo() {

        // Uses the secondary credential pair from settings, not the primary one.
        String apiKey = AppSettings2.getInstance(context).getSecondaryApiKey();
        String apiSecret = AppSettings2.getInstance(context).getSecondaryApiSecret();

        return getEmptyAccount(apiKey, apiSecret);
    }

    public void refreshOrders() {
        // asks2 must be non-null here. An empty map resets the streams, otherwise markets are
        // resubscribed, and a refresh is scheduled in both cases.
        if (asks2.isEmpty()) {
            resetStreams();
        } else
            subscribeMarkets();

        scheduleRefresh();
    }

    public Observable createOrdersObservable(int maximum, boolean futures, boolean refreshFromExchange, String allOrdersFrom, APICredentials credentialsFromExchange) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {

            }
        });
    }

    /**
     * Uses the operation type stored in settings, so the leverage request targets whichever
     * futures family the app is set to.
     */
    public Observable setLeverage(String leverageValue, String baseAsset, String quoteAsset, String futuresType, String isCrossMode, String customApiKey, String customApiSecret, String apiFromExchange, String apiSecretFromExchange) {
        return setLeverageRequest(leverageValue, baseAsset, quoteAsset, futuresType, isCrossMode, customApiKey, customApiSecret, apiFromExchange, apiSecretFromExchange, AppSettings2.getInstance(context).getTradingMode());
    }

    public Observable getEmptyAccount(final String key, String secret) {
        return Observable.create(new Observable.OnSubscribe<Object>() {

            @Override
            public void call(Subscriber<? super Object> subscriber) {

            }
        });
    }

    /**
     * Turns a base asset and a quote asset that may carry a parenthesised suffix into a futures
     * symbol, placing quote before base. For example, base "USDT" with quote "BTC(PERP)" gives
     * "BTCUSDT_PERP", and a quote with no parentheses gives just quote + base.
     */
    public String buildFuturesSymbol(String baseAsset, String quoteAsset) {

        String finalSymbol = "";
        try {

            String dateStr = "";
            String base = baseAsset;
            String quote = quoteAsset;

            // Only a split into exactly two parts is treated as a suffix; any other shape keeps
            // the whole quote text and adds no suffix.
            if (quoteAsset.contains("(") == true) {
                String[] parts = quoteAsset.split("\\(");
                if (parts.length == 2) {
                    quote = parts[0];
                    dateStr = parts[1].replace(")", "");
                }
            }
            if (dateStr != null) {

                if (dateStr.equalsIgnoreCase("PERP"))
                    finalSymbol = quote + base + "_" + dateStr;
                else {
                    finalSymbol = quote + base;
                    if (!dateStr.isEmpty()) {
                        // For a numeric MMdd suffix, the two-digit current year is prefixed. When
                        // today's MMdd is already past the suffix, the next year is used instead.
                        // For example, today 0701 with suffix 0628 adds 1 to the year, while
                        // suffix 0927 keeps it.
                        Integer currentYear = Integer.valueOf((String) DateFormat.format("yy", new Date()));
                        Integer mmdd = Integer.valueOf((String) DateFormat.format("MMdd", new Date()));
                        // A non-numeric suffix other than PERP throws here and is caught.
                        // finalSymbol has already been set to quote + base, so that is returned
                        // without any suffix. A null quoteAsset throws earlier and returns the
                        // empty string.
                        Integer expiryDateStr = Integer.valueOf(dateStr);
                        if (mmdd > expiryDateStr) {
                            currentYear += 1;
                        }
                        finalSymbol += "_" + currentYear + dateStr;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return finalSymbol;
    }

    public void initSpotApi() {
        futuresClient = ExchangeApiClient.getInstance().getRetrofit().create(BinanceApiService.class);
    }

    public Observable getOrdersWithCredentials(boolean getPrice, APICredentials credentials) {

        // The orders limit is read from settings per mode: the futures limit in futures mode, the
        // spot limit otherwise.
        boolean futures = AppSettings2.getInstance(context).isFuturesMode();
        AppSettings2 settings = AppSettings2.getInstance(context);
        return createOrdersObservable(futures ? settings.getFuturesOrdersLimit() : settings.getSpotOrdersLimit(), futures, getPrice, null, credentials);
    }

    /**
     * Sends a leverage change for the pair and emits one GenericError-typed value. null means
     * success; a GenericError, possibly carrying the server's msg, means failure.
     */
    public Observable setLeverageRequest(String leverageValue, String baseAsset, String quoteAsset, String futuresType, String isCrossMode, String customApiKey, String customApiSecret, String apiFromExchange, String apiSecretFromExchange, String optionalParam) {

        return Observable.create(new Observable.OnSubscribe<GenericError>() {

            @Override
            public void call(Subscriber<? super GenericError> subscriber) {

                String operationType = null;
                // A null or empty optionalParam falls back to the operation type in settings; only
                // "FUTURES" and "FUT_COIN_M" (case-insensitive) send a request.
                if (optionalParam == null || optionalParam.isEmpty()) {
                    operationType = AppSettings2.getInstance(context).getTradingMode();
                } else
                    operationType = optionalParam;

                boolean tn = AppSettings2.getInstance(context).isTestnetEnabled();

                if (operationType.equalsIgnoreCase("FUTURES")) {
                    String timestamp = String.valueOf(System.currentTimeMillis() + getTimeOffset(OrdersRepository.this));
                    // The leverage is parsed as a double and truncated, so "12.7" is sent as 12. A
                    // non-numeric value throws inside the subscription. The symbol comes from
                    // buildFuturesSymbol.
                    String queryString = String.format("symbol=%1$s&leverage=%2$s&recvWindow=%3$s&timestamp=%4$s", buildFuturesSymbol(baseAsset, quoteAsset), String.valueOf(Double.valueOf(leverageValue).intValue()), "30000", timestamp);

                    String signatureKey = signHmacSha256(queryString, customApiSecret);

                    String apiBaseUrl = tn ? "https://testnet.binancefuture.com/fapi/v1" : "https://fapi.binance.com/fapi/v1";
                    String path = "/leverage";

                    String fullUrl = apiBaseUrl + path + "?" + queryString + "&" + "signature=" + signatureKey;
                    Observable bObs = getApi(true).postLeverage(customApiKey, fullUrl);
                    if (bObs != null) {
                        bObs.subscribe(new Subscriber<BNCUpdateLeverageResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures are reported through onNext as a GenericError. Its
                                // message is set only when the HTTP error body has a msg field.
                                GenericError gError = new GenericError();
                                try {
                                    if (e instanceof HttpException) {
                                        JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                                        String errorStr = jObjError.getString("msg");
                                        gError.setMessage(errorStr);
                                    }
                                } catch (Exception ex) {
                                }
                                subscriber.onNext(gError);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCUpdateLeverageResponse genericResponse) {
                                // A non-null response emits null, meaning success; a null response
                                // emits an empty GenericError.
                                GenericError gError = null;
                                if (genericResponse == null) {
                                    gError = new GenericError();
                                }
                                subscriber.onNext(gError);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (operationType.equalsIgnoreCase("FUT_COIN_M")) {

                    // Identical to the USD-margined branch except for the coin-margined host
                    // family, so any change to signing or parsing must be made in both branches.
                    String timestamp = String.valueOf(System.currentTimeMillis() + getTimeOffset(OrdersRepository.this));
                    String queryString = String.format("symbol=%1$s&leverage=%2$s&recvWindow=%3$s&timestamp=%4$s", buildFuturesSymbol(baseAsset, quoteAsset), String.valueOf(Double.valueOf(leverageValue).intValue()), "30000", timestamp);

                    String signatureKey = signHmacSha256(queryString, customApiSecret);

                    String apiBaseUrl = tn ? "https://testnet.binancefuture.com/dapi/v1" : "https://dapi.binance.com/dapi/v1";
                    String path = "/leverage";

                    String fullUrl = apiBaseUrl + path + "?" + queryString + "&" + "signature=" + signatureKey;
                    Observable bObs = getApi(true).postLeverage(customApiKey, fullUrl);
                    if (bObs != null) {
                        bObs.subscribe(new Subscriber<BNCUpdateLeverageResponse>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError gError = new GenericError();
                                try {
                                    if (e instanceof HttpException) {
                                        JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                                        String errorStr = jObjError.getString("msg");
                                        gError.setMessage(errorStr);
                                    }
                                } catch (Exception ex) {
                                }
                                subscriber.onNext(gError);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCUpdateLeverageResponse genericResponse) {
                                GenericError gError = null;
                                if (genericResponse == null) {
                                    gError = new GenericError();
                                }
                                subscriber.onNext(gError);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else {
                    // Any other operation type gets an empty GenericError with no request sent.
                    GenericError gError = new GenericError();
                    subscriber.onNext(gError);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * The work of this Observable is done by CredentialsChecker, built with this repository, the
     * credentials string, the symbol and the maximum.
     */
    public Observable getOrderHistory(String symbolID, String credentials, String from, int maximum) {

        return Observable.create(new CredentialsChecker(this, credentials, symbolID, maximum));
    }

    public ArrayList getOpenOrders(String setupForOperationType, String from, boolean maximum) {
        return new ArrayList<>();
    }

    public void initFuturesApi() {
        // Builds the service from the futures client's Retrofit instance and stores it in
        // futuresApi.
        futuresApi = FuturesApiClient.getInstance().getRetrofit().create(BinanceApiService.class);
    }

    public Observable placeOrder(String buyPrice, String sellPrice, String quantity) {

        // Primary key and secret are read from settings when this method is called, not when the
        // returned Observable is subscribed.
        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        return fetchTradePrice(buyPrice, sellPrice, quantity, apiKey, apiSecret, null, null);
    }

    public Observable cancelOrder(String orderID, String symbolID, String operationType) {

        // Primary key and secret come from settings at call time. The exchange-specific credential
        // argument is passed as null.
        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        return setMarginType(orderID, symbolID, operationType, apiKey, apiSecret, null);
    }

    public Observable getEmptyOrderStatus(final String symbolID, String apiKey, final String operationType, final int positionSide) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {

            }
        });
    }
}
