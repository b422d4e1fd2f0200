/*
 * Exposes exchange trading operations as Rx Observables, plus plain lookups that read in-memory
 * caches and AppSettings2. Network-backed methods wrap their work in Observable.create, run it on
 * io threads and give callers one Pair of payload and GenericError, with an error-only Pair when
 * no key is stored. filterMarkets narrows what fetchOrders emits by free text or a category
 * marker, then stamps a price precision on each kept item. Funding-balance requests sign a
 * timestamped query with the stored secret, shift the clock by timeOffset, and call syncServerTime
 * when the server rejects the timestamp. Client order ids share the accountKey field across a
 * batch, so batch 0 must be generated before any later batch number.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceItemResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerCustomizeUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

import app.orders2.OrderEnums;
import app.orders2.StringUtils;
import settings.AppSettings2;
import favorites.FavoritesStore;

/**
 * The lookup methods read orderCache, exchangeInfoItems and coinMExchangeInfo with no null checks,
 * so those maps must exist before getCurrenciesForMarket or getCoinMFuturesPrice runs.
 */
public class OrdersRepository {
    /**
     * Used by syncBrokerUsersFutures as the exact length both the key and the secret must have: a
     * 64-character key passes, a 63-character one is skipped.
     */
    private static int HMAC_BLOCK_SIZE = 64;

    private Map settings;

    private TickerResponse lastTicker;

    private HashMap marketSummaries;

    /**
     * Shared between generateClientOrderId calls: batch 0 builds and stores it, and positive batch
     * numbers reuse it, so all orders of one batch carry the same stem.
     */
    private String accountKey;

    private Subscription balanceSubscription;
    private Subscription futuresSubscription;
    private Subscription refreshSubscription;

    private WebSocket webSocket;

    private ArrayList openOrders2;

    // Cache to store {currency, List<MarketItem>}
    private ConcurrentHashMap orderCache;

    /**
     * Keyed by symbol. getCurrenciesForMarket checks a symbol is here before asking
     * findExchangeInfoItem for its margin flags.
     */
    private ConcurrentHashMap exchangeInfoItems;

    private ConcurrentHashMap futuresItems;

    /**
     * Keyed by coin-margined futures symbol, with ExchangeInfoItem values. getCurrenciesForMarket
     * reads their margin asset and getCoinMFuturesPrice reads their contract value.
     */
    private ConcurrentHashMap coinMExchangeInfo;

    private Map assetMap;

    /**
     * Milliseconds added to System.currentTimeMillis when the signed funding-balance payload is
     * built. With a clock reading 5,000 and an offset of -200, the timestamp sent is 4,800.
     */
    private long timeOffset;

    private Map currencyInfo;

    private Map balanceMap;

    private Map accountCache;

    /**
     * Passed to every singleton lookup here (AppSettings2, FavoritesStore, CurrenciesRepository,
     * getInstanceWithContext). It starts null, so it has to be set before those calls are made.
     */
    private Context context = null;

    /**
     * Returned as-is by isReady; starts false.
     */
    private boolean initialized = false;

    /**
     * Neither pattern has a zone field, so these formats use the default time zone. The second
     * pattern also carries the millisecond field after a dot.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");

    /**
     * Uses the locale from OrderEnums.NumberLocale, so grouping and decimal separators follow that
     * locale and not the device default.
     */
    DecimalFormat decimalFormat =
        (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);

    private BinanceApiService spotClient;

    /**
     * Emits exactly one Pair: the filtered list first and null second. Errors from fetchOrders go
     * straight to onError. A non-empty value takes priority over currency and is matched
     * case-insensitively against trading market, currency, or the symbol with dashes and slashes
     * removed, so "btcusdt" finds "BTC-USDT" and "BTC/USDT". When value is null or empty, currency
     * picks a category branch instead.
     */
    public Observable filterMarkets(String market, String currency, String value) {
        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<MarketSummaryItem>, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<ArrayList<MarketSummaryItem>, GenericError>> subscriber) {

                // fetchOrders is called with true on every subscription. Both the fetch and the
                // filtering run on io threads, so the outer subscriber gets its onNext off the
                // main thread unless it observes elsewhere.
                fetchOrders(market, true).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Subscriber<Pair<ArrayList<MarketSummaryItem>, GenericError>>() {
                        // Inner completion is ignored because the outer subscriber is completed
                        // from onNext straight after its single emission.
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                            subscriber.onError(e);
                        }

                        @Override
                        public void onNext(Pair<ArrayList<MarketSummaryItem>, GenericError> data) {

                            // Starts empty, so a null Pair or a null list gives an empty result
                            // and not an error.
                            final ArrayList<MarketSummaryItem> summaries = new ArrayList<>();
                            if (data != null && data.first != null) {
                                ArrayList<MarketSummaryItem> summaryList =
                                    (ArrayList<MarketSummaryItem>) data.first;
                                if (summaryList != null) {
                                    String filter = currency;
                                    // Group names are turned into quote currencies before
                                    // matching: USDT-M becomes USDC and COIN-M becomes USD. The
                                    // default branch then keeps markets whose trading market
                                    // equals that value.
                                    if (filter != null) {
                                        if (filter.equalsIgnoreCase("USDT-M")) {
                                            filter = "USDC";
                                        } else if (filter.equalsIgnoreCase("COIN-M")) {
                                            filter = "USD";
                                        }
                                    }
                                    if (value != null && !value.isEmpty()) {
                                        // if the value is not null then only filter using the value
                                        String search = value.toLowerCase();
                                        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {

                                            // The three tests are chained with else-if, so each
                                            // item is added at most once. For example, search
                                            // "eth" against trading market USDT and currency ETH
                                            // matches on the second test only.
                                            if (item.getTradingMarket().toLowerCase().contains(search)) {
                                                summaries.add(item);
                                            } else if (item.getCurrency()
                                                .toLowerCase()
                                                .contains(search)) {
                                                summaries.add(item);
                                            } else if (item.getSymbol() != null &&
                                                item.getSymbol()
                                                    .replace("-", "")
                                                    .replace("/", "")
                                                    .toLowerCase()
                                                    .contains(search)) {
                                                summaries.add(item);
                                            }
                                        }
                                    } else {
                                        // filter by market/currency
                                        if (filter != null && filter.equalsIgnoreCase("\u2611\ufe0f")) {
                                            // This marker keeps every fetched market, in fetch
                                            // order, with no test applied.
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {
                                                summaries.add(item);
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("\u2b50")) {
                                            // Every stored favorite is compared with every
                                            // summary. A summary matches on trading market plus
                                            // currency or, failing that, on symbol when the
                                            // favorite has a non-empty one. Output follows
                                            // favorite order, and a summary matched by two
                                            // favorites is added twice.
                                            ArrayList<FavoriteItem> List =
                                                FavoritesStore.getInstance(context)
                                                    .getFavorites(market);
                                            if (List != null) {
                                                for (FavoriteItem item : (ArrayList<FavoriteItem>) List) {
                                                    for (MarketSummaryItem item2 : (ArrayList<MarketSummaryItem>) summaryList) {
                                                        if (item2.getTradingMarket()
                                                            .equalsIgnoreCase(item.getTradingMarket()) &&
                                                            item2.getCurrency()
                                                                .equalsIgnoreCase(item.getCurrency())) {
                                                            summaries.add(item2);
                                                        } else if (item2.getSymbol() != null &&
                                                            item.getSymbol() != null &&
                                                            !item.getSymbol().isEmpty() &&
                                                            item2.getSymbol().equalsIgnoreCase(item.getSymbol())) {
                                                            summaries.add(item2);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("\ud83d\udd52")) {
                                            // Collections.reverse reorders the list object
                                            // returned by getRecentMarkets itself. Matches are
                                            // then emitted in the opposite order to that list,
                                            // matched on symbol only.
                                            ArrayList<MarketItem> List =
                                                AppSettings2.getInstance(context)
                                                    .getRecentMarkets(market);
                                            if (List != null) {
                                                Collections.reverse(List);
                                                for (MarketItem item : (ArrayList<MarketItem>) List) {
                                                    for (MarketSummaryItem item2 : (ArrayList<MarketSummaryItem>) summaryList) {
                                                        if (item2.getSymbol()
                                                            .equalsIgnoreCase(item.getSymbol())) {
                                                            summaries.add(item2);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("USDT-PERP")) {
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {

                                                // The three derivative categories test flags on each
                                                // summary instead of comparing strings, so they
                                                // depend on those flags being set in the fetched
                                                // items.
                                                if (item.isUSDTPerpetual()) {
                                                    summaries.add(item);
                                                }
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("INV-PERP")) {
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {

                                                if (item.isInversePerpetual()) {
                                                    summaries.add(item);
                                                }
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("INV-FUT")) {
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {

                                                if (item.isInverseFutures()) {
                                                    summaries.add(item);
                                                }
                                            }

                                        } else {
                                            // Default case: exact case-insensitive match of
                                            // trading market against the filter. A null currency
                                            // matches nothing, because equalsIgnoreCase(null)
                                            // returns false, so the result is empty.
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {
                                                if (item.getTradingMarket()
                                                    .equalsIgnoreCase(filter)) {
                                                    summaries.add(item);
                                                }
                                            }
                                        }
                                    }

                                    // Precision is worked out only for the kept items, from
                                    // trading market, currency, last price and market. The items
                                    // are changed in place, so the same objects inside the fetched
                                    // list carry the new value too.
                                    for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>)summaries) {
                                        int precision = getInstanceWithContext(context).getPrecision(item.getTradingMarket(), item.getCurrency(), item.getLast(), market);
                                        item.setPriceMaxDecimals(precision);
                                    }
                                }
                            }
                            // The second element is always null here; failures reach the caller
                            // only through onError.
                            subscriber.onNext(new Pair<>(summaries, null));
                            subscriber.onCompleted();

                        }
                    });
            }
        });
    }

    /**
     * Always returns GTC, IOC and FOK in that order, whatever the item and request. A new list is
     * built on each call, so callers can change it freely.
     */
    public ArrayList getAllowedTimeInForce(ExchangeInfoItem item, KTOrderRequest orderRequest) {
        ArrayList allowedOrderTypes = new ArrayList<>();
        allowedOrderTypes.add(OrderEnums.TimeInForce.GTC);
        allowedOrderTypes.add(OrderEnums.TimeInForce.IOC);
        allowedOrderTypes.add(OrderEnums.TimeInForce.FOK);
        return allowedOrderTypes;
    }

    /**
     * Uses the primary stored key and secret from AppSettings2 and passes recvWindow null, custom
     * key null and order number -1. orderSrc fills createOrderObservable's accountType parameter,
     * while operationType fills operationType.
     */
    public Observable createOrder(String symbol,
            String type, double amount, double limitPrice, boolean closePosition, String operationType, String orderSrc,
            HashMap params) {

        return createOrderObservable(symbol,
            type, amount, limitPrice, closePosition, operationType, orderSrc,
            params,
            AppSettings2.getInstance(context).getApiKey(),
            AppSettings2.getInstance(context).getApiSecret(), null, null, -1);
    }

    /**
     * Scans key slots 1 to 100. For each slot whose key and secret are both non-empty, it takes
     * the last seven key characters as a suffix and, if that suffix is not among the registered
     * spot suffixes, queues customizeBrokerUser with the suffix as the custom name. A key ending
     * in "ab12345" that is not registered yet queues one call named "ab12345". The queued calls
     * run together, and each non-null response's broker user id is saved.
     */
    public void syncBrokerUsersSpot() {
        String apiKey = null;
        String apiSecret = null;
        List<Observable<BNCBrokerCustomizeUserResponse>> commands =
            new ArrayList<Observable<BNCBrokerCustomizeUserResponse>>();

        ArrayList<String> registeredSuffixes = AppSettings2.getInstance(context).getSpotSuffixes();

        for (int i = 1; i <= 100; i++) {
            // Collect keys for customization
            apiKey = AppSettings2.getInstance(context).getAccountApiKey(i);
            apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(i);
            if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
                String apiSuffix = apiKey.substring(apiKey.length() - 7);
                if (!registeredSuffixes.contains(apiSuffix)) {

                    String customName = apiSuffix;
                    commands.add(customizeBrokerUser(apiKey, apiSecret, customName));
                }
            }
        }

        if (!commands.isEmpty()) {
            // zip waits for every queued call to emit once, so a single failing call sends onError
            // and no ids are saved, even for calls that succeeded. That error is then ignored.
            Observable<ArrayList> result = (Observable<ArrayList>) Observable.zip(commands, new FuncN<ArrayList>() {
                @Override
                public ArrayList call(Object... args) {
                    ArrayList<BNCBrokerCustomizeUserResponse> responses =
                        new ArrayList<BNCBrokerCustomizeUserResponse>();
                    for (Object arg : args) {
                        responses.add((BNCBrokerCustomizeUserResponse) arg);
                    }

                    return responses;
                }
            });
            // Requests are made on io threads, and broker user ids are saved on the main thread.
            result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<ArrayList>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ArrayList responses) {
                        if (responses != null) {
                            Iterator iterator = responses.iterator();

                            while (iterator.hasNext()) {
                                BNCBrokerCustomizeUserResponse brokerUserResponse =
                                    (BNCBrokerCustomizeUserResponse) iterator.next();

                                if (brokerUserResponse != null) {

                                    String brokerUserId = brokerUserResponse.getCustomerId();
                                    AppSettings2.getInstance(context)
                                        .saveBrokerUser(brokerUserId);
                                }
                            }
                        }
                    }
                });
        }
    }

    /**
     * Always returns LAST then MARK, whatever the arguments.
     */
    public ArrayList getTriggerPriceTypes(ExchangeInfoItem item, KTOrderRequest orderRequest) {
        ArrayList allowedOrderTypes = new ArrayList<>();
        allowedOrderTypes.add(OrderEnums.TriggerPriceType.LAST);
        allowedOrderTypes.add(OrderEnums.TriggerPriceType.MARK);

        return allowedOrderTypes;
    }

    /**
     * Works out a key, secret and API service, signs a timestamped query, and emits one Pair of
     * FundingBalanceResponse and GenericError. Test credentials, when given, take priority and
     * build their own service. Otherwise keyNumber picks a futures or spot slot from AppSettings2
     * and getApi(true) supplies the service.
     */
    public Observable requestFundingBalance(final int keyNumber, boolean isFutures, boolean hideZero, String accountId, APICredentials testCredentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<FundingBalanceResponse, GenericError>>() {


            @Override
            public void call(Subscriber<? super Pair<FundingBalanceResponse, GenericError>> subscriber) {
                // Picks between the test and live host when the URL is built below; the key slots
                // read don't change with it.
                boolean testnet = AppSettings2.getInstance(context).isTestnetEnabled();
                String apiKey = null;
                String secretKey = null;
                BinanceApiService api = null;
                if(testCredentials != null) {
                    apiKey = testCredentials.getApiKey();
                    secretKey = testCredentials.getApiSecret();

                    // A null service here ends the stream with an empty GenericError through
                    // onNext, not onError.
                    api = createApiService(testCredentials);
                    if (api == null) {
                        GenericError genericError = new GenericError();
                        Pair<FundingBalanceResponse, GenericError> pair =
                            new Pair<FundingBalanceResponse, GenericError>(null, genericError);
                        subscriber.onNext(pair);
                        subscriber.onCompleted();
                        return;
                    }


                } else {
                    // Futures mode reads the futures key and secret slots; otherwise the spot
                    // slots with the same number are read.
                    if (isFutures) {
                        apiKey = AppSettings2.getInstance(context)
                            .getFuturesApiKeyAt(keyNumber);
                    } else {
                        apiKey =
                            AppSettings2.getInstance(context).getAccountApiKey(keyNumber);
                    }

                    if (isFutures) {
                        secretKey = AppSettings2.getInstance(context)
                            .getFuturesApiSecretAt(keyNumber);
                    } else {
                        secretKey =
                            AppSettings2.getInstance(context).getAccountApiSecret(keyNumber);
                    }
                    api =getApi(true);
                }
                // This check also covers test credentials, so an empty test key ends here too. The
                // caller gets code ERROR_CODE_1002 through onNext, never onError, and no request
                // is made.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    // Without a key there is nothing to request
                    subscriber.onNext(
                        new Pair<FundingBalanceResponse, GenericError>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                // The signature covers exactly this string, so the query sent must repeat it
                // unchanged and in the same order, with the signature added last.
                String myPayload =
                    String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + timeOffset));

                // Signs the payload with the chosen secret using signHmacSha256; the result is
                // appended as the final query parameter.
                String signature = signHmacSha256(myPayload, secretKey);

                // The host depends on the testnet flag; the path and query are the same for both.
                String url =
                    ((testnet) ? "https://testnet.binance.vision/sapi/v1/asset/get-funding-asset" :
                        "https://api.binance.com/sapi/v1/asset/get-funding-asset") + "?" + myPayload
                        + "&signature="+ signature;
                Observable<ArrayList<BNCBalanceItemResponse>> balance = null;
                final BinanceApiService api2 = api;
                // The value from getOrderCount is used as a delay in milliseconds before the
                // request is subscribed.
                int count = getOrderCount("requestFundingBalance", true);

                balance = api2.postBalanceItems(apiKey, url).delaySubscription(count, TimeUnit.MILLISECONDS);
                if (balance != null) {
                    balance.subscribe(new Subscriber<ArrayList<BNCBalanceItemResponse>>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                            // The error body is parsed as JSON with a msg field. If msg reports a
                            // timestamp outside the window, syncServerTime is called, but this
                            // request still fails and is not retried. Any parse failure is
                            // ignored, and the original error is always forwarded.
                            try {
                                if (e instanceof HttpException) {
                                    HttpException error = (HttpException) e;

                                    final JSONObject errorBody = new JSONObject(error.response().errorBody().string());
                                    String errorMsg = errorBody.getString("msg");
                                    if(errorMsg.contains("Timestamp for this request is outside")) {
                                        syncServerTime();
                                    }
                                }
                            } catch (Exception ex) {

                            }

                            subscriber.onError(e);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(ArrayList<BNCBalanceItemResponse> data) {

                            FundingBalanceResponse response = null;
                            GenericError error = null;

                            if(data != null) {
                                response = new FundingBalanceResponse();


                                ArrayList<CurrencyBalanceItem> balanceItems = new ArrayList<CurrencyBalanceItem>();

                                // Available is the free amount and balance is free plus locked:
                                // free 1.5 and locked 0.5 give available 1.5 and balance 2.0. With
                                // hideZero, any total not above zero is skipped, which also drops
                                // a NaN total. Assets whose amounts fail to parse are dropped by
                                // the catch.
                                for (BNCBalanceItemResponse balance : data) {
                                    try {
                                        double amount = Double.valueOf(balance.getFree());
                                        double total = Double.valueOf(balance.getLocked()) + amount;
                                        if (!(total > 0) && hideZero) {
                                            continue;
                                        }
                                        CurrencyBalanceItem item = new CurrencyBalanceItem();
                                        // The long name comes from CurrenciesRepository, keyed by
                                        // the asset code.
                                        item.setCurrencyLong(CurrenciesRepository.getInstance(context)
                                            .getCurrencyLongName(balance.getAsset()));
                                        item.setCurrency(balance.getAsset());
                                        item.setAvailable(amount);
                                        item.setBalance(total);
                                        balanceItems.add(item);

                                    }catch (Exception e) {

                                    }
                                }
                                response.setItems(balanceItems);
                                // Account id, update time and type are all set for EXCHANGE,
                                // whatever isFutures or the credentials were.
                                response.setAccountId(AppSettings2.getInstance(context).getAccountIdFor("EXCHANGE"));
                                response.setUpdatedAt(AppSettings2.getInstance(context).getUpdatedAt());
                                response.setAccountType("EXCHANGE");
                            } else {
                                // A null payload still completes normally, with an empty
                                // GenericError and no response.
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair<FundingBalanceResponse, GenericError>(response, error));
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
     * Copies the arguments into finals and hands them to PlaceOrderOnSubscribe. Observable.create
     * runs that only when something subscribes, so this call itself sends nothing. The account
     * type given to PlaceOrderOnSubscribe comes from operationType.
     */
    public Observable createOrderObservable(
        String symbol, String type, double amount, double limitPrice, boolean closePosition, String operationType,
        String accountType, HashMap params, String apiKey, String apiSecret,
        String recvWindow, String apiKeyCustom, int orderNumber) {

            final HashMap bParams = params;
            final double orderAmount = amount;
            final double limitPrice2 = limitPrice;
            final String side = type;
            final String market = symbol;
            final boolean closePosition2 = closePosition;
            final String accountType2 = operationType;
            final String apiKey2 = apiKey;
            final String apiSecret2 = apiSecret;
            final int orderNumber2 = orderNumber;

            return Observable.create(new PlaceOrderOnSubscribe(bParams,
                orderAmount,
                limitPrice2,
                side,
                market,
                closePosition2,
                accountType2,
                apiKey2,
                orderNumber2,
                apiSecret2));

}

    /**
     * Same scan as the spot version, with four differences: it checks the futures suffixes,
     * requires the key and secret to be exactly HMAC_BLOCK_SIZE characters long, calls
     * customizeBrokerAgent, and stores each response's broker user id with saveBrokerAgent.
     */
    public void syncBrokerUsersFutures() {
        String apiKey = null;
        String apiSecret = null;
        List<Observable<BNCBrokerCustomizeUserResponse>> commands =
            new ArrayList<Observable<BNCBrokerCustomizeUserResponse>>();

        ArrayList<String> registeredSuffixes = AppSettings2.getInstance(context).getFuturesSuffixes();

        for (int i = 1; i <= 100; i++) {
            // Collect keys for customization
            apiKey = AppSettings2.getInstance(context).getAccountApiKey(i);
            apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(i);
            if (apiKey != null && apiKey.length() == HMAC_BLOCK_SIZE && apiSecret != null && apiSecret.length() == HMAC_BLOCK_SIZE) {

                String apiSuffix = apiKey.substring(apiKey.length() - 7);
                if (!registeredSuffixes.contains(apiSuffix)) {

                    commands.add(customizeBrokerAgent(apiKey, apiSecret, apiSuffix));
                }
            }
        }

        if (!commands.isEmpty()) {
            // As with spot, zip needs every call to succeed before any id is saved, and its error
            // is ignored.
            Observable<ArrayList> result = (Observable<ArrayList>) Observable.zip(commands, new FuncN<ArrayList>() {
                @Override
                public ArrayList call(Object... args) {
                    ArrayList<BNCBrokerCustomizeUserResponse> responses =
                        new ArrayList<BNCBrokerCustomizeUserResponse>();
                    for (Object arg : args) {
                        responses.add((BNCBrokerCustomizeUserResponse) arg);
                    }

                    return responses;
                }
            });
            result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<ArrayList>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ArrayList responses) {
                        if (responses != null) {
                            Iterator iterator = responses.iterator();

                            while (iterator.hasNext()) {
                                BNCBrokerCustomizeUserResponse brokerUserResponse =
                                    (BNCBrokerCustomizeUserResponse) iterator.next();

                                if (brokerUserResponse != null) {

                                    String brokerAgent = brokerUserResponse.getCustomerId();
                                    AppSettings2.getInstance(context)
                                        .saveBrokerAgent(brokerAgent);
                                }
                            }
                        }
                    }
                });
        }
    }

    /**
     * Builds "x-", then an account-type prefix, then an id stem, then "_PTA". With broker prefix
     * "P", a key ending "1234567" and random part "ab9Z", batch 0 stores accountKey
     * "brkP1234567ab9Z", and with the spot prefix the id is "x-" + spot prefix +
     * "brkP1234567ab9Z0_PTA". Batch 2 then gives "...brkP1234567ab9Z2_PTA". A negative batch
     * builds a one-off stem from the account prefix, key prefix, key suffix and five random
     * characters.
     */
    public String generateClientOrderId(
        String spotApiKey, String accountType, int orderBatch) {
        String id = "";

        // A null or empty key falls back to the primary stored key before any suffix or prefix is
        // taken from it.
        if(StringUtils.isNullOrEmpty(spotApiKey)) {
            spotApiKey = AppSettings2.getInstance(context).getApiKey();
        }
        if(orderBatch == 0) {
            id = "";

            String partnerName = AppSettings2.getInstance(context).getBrokerPrefix();

            String spotApiKeyDigits = "";
            try {

                // Key digits are added only for keys longer than seven characters; shorter keys
                // leave the stem without them.
                if (StringUtils.isNotEmpty(spotApiKey) && spotApiKey.length() > 7) {

                    spotApiKeyDigits = spotApiKey.substring(spotApiKey.length() - 7);
                }
            } catch (Exception e) {

            }
            // Stored in the field so later positive batches can share it. A positive batch
            // generated before any batch 0 finds accountKey null, and string concatenation writes
            // the text "null" into the id.
            accountKey = "brk" + partnerName + spotApiKeyDigits+StringUtils.randomAlphanumeric(4);
            id = id + accountKey + orderBatch;
        } else if(orderBatch > 0) {
            id = id + accountKey + orderBatch;
        } else {
            id = id + AppSettings2.getInstance(context).getAccountPrefix() +
                AppSettings2.getInstance(context).getKeyPrefix(spotApiKey) + AppSettings2.getInstance(context).getKeySuffix(spotApiKey) + StringUtils.randomAlphanumeric(5);
        }
        id = id + "_PTA";
        String clientOrderId = "x-";

        // FUTURES and FUT_COIN_M share the futures prefix, MARGIN and MARGIN_ISO share the margin
        // prefix, and any other value gets the spot prefix. accountType must not be null.
        if(accountType.equalsIgnoreCase("FUTURES")) {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getFuturesPrefix();
        } else if(accountType.equalsIgnoreCase("FUT_COIN_M")) {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getFuturesPrefix();
        } else if(accountType.equalsIgnoreCase("MARGIN")) {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getMarginPrefix();
        } else if(accountType.equalsIgnoreCase("MARGIN_ISO")) {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getMarginPrefix();
        } else {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getSpotPrefix();
        }
        clientOrderId = clientOrderId + id;

        return clientOrderId;

    }

    /**
     * Takes the key slot from the active mode, using the futures account type in futures mode and
     * the spot one otherwise. The account id passed on is always null.
     */
    public Observable requestFundingBalanceAuto(boolean hideZero, APICredentials testCredentials) {
        boolean isFutures = AppSettings2.getInstance(context).isFuturesMode();
        int keyNumber = 1;
        if(isFutures) {
            keyNumber = AppSettings2.getInstance(context).getFuturesAccountType();
        } else {
            keyNumber = AppSettings2.getInstance(context).getSpotAccountType();
        }
        return requestFundingBalance(keyNumber, isFutures, hideZero, null, testCredentials);
    }

    /**
     * With test credentials, their key, secret and account type are forwarded. Without them, an
     * empty key and secret, account type 0 and null credentials are passed.
     */
    public Observable requestAccountOrders(APICredentials testCredentials) {
        if(testCredentials != null) {
            return checkBrokerNewUser(testCredentials.getApiKey(), testCredentials.getApiSecret(), testCredentials.getAccountType(), testCredentials);
        }
        return checkBrokerNewUser("", "", 0,testCredentials);
    }

    /**
     * Returns each currency once, in first-seen order. EXCHANGE lists every orderCache key plus
     * each cached market's currency. MARGIN and MARGIN_ISO list all keys but keep a market's
     * currency only if its EXCHANGE info allows margin or isolated margin. FUTURES is a fixed list
     * and FUT_COIN_M collects margin assets. Unknown markets give an empty list, and a null market
     * throws.
     */
    public ArrayList getCurrenciesForMarket(String market) {
        ArrayList<String> currencies = new ArrayList<String>();
        if(market.equalsIgnoreCase("EXCHANGE")) {
            // The order of keys follows the map's iteration order, which ConcurrentHashMap does
            // not fix, so the result order can differ between runs.
            Iterator iterator = orderCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<MarketItem>> entry = (Map.Entry<String, ArrayList<MarketItem>>) iterator.next();

                //// this is to add the base currency
                String baseCurrency = entry.getKey();
                // contains on an ArrayList scans the whole list, which keeps the first-seen order
                // at linear cost per insert.
                if(!currencies.contains(baseCurrency)) {
                    currencies.add(baseCurrency);
                }
                ArrayList<MarketItem> list = entry.getValue();
                Iterator iterator2 = list.iterator();
                while(iterator2.hasNext()) {
                    MarketItem item = (MarketItem)iterator2.next();
                    String currency = item.getMarketCurrency();
                    if(!currencies.contains(currency)) {
                        currencies.add(currency);
                    }
                }
            }
        } else if(market.equalsIgnoreCase("MARGIN")) {
            Iterator iterator = orderCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<MarketItem>> entry = (Map.Entry<String, ArrayList<MarketItem>>) iterator.next();

                //// this is to add the base currency
                String baseCurrency = entry.getKey();
                if(!currencies.contains(baseCurrency)) {
                    currencies.add(baseCurrency);
                }
                ArrayList<MarketItem> list = entry.getValue();
                Iterator iterator2 = list.iterator();
                while(iterator2.hasNext()) {
                    MarketItem item = (MarketItem)iterator2.next();
                    // Symbols missing from exchangeInfoItems are skipped before
                    // findExchangeInfoItem is called, and a null result is skipped as well.
                    if(exchangeInfoItems.containsKey(item.getSymbol())) {
                        ExchangeInfoItem iitem =
                            findExchangeInfoItem(item.getSymbol(), "EXCHANGE");
                        if(iitem != null) {
                            if (iitem.isMarginTradingAllowed()) {
                                String currency = item.getMarketCurrency();
                                if (!currencies.contains(currency)) {
                                    currencies.add(currency);
                                }
                            }
                        }
                    }
                }
            }
        } else if(market.equalsIgnoreCase("MARGIN_ISO")) {
            Iterator iterator = orderCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<MarketItem>> entry = (Map.Entry<String, ArrayList<MarketItem>>) iterator.next();

                //// this is to add the base currency
                String baseCurrency = entry.getKey();
                if(!currencies.contains(baseCurrency)) {
                    currencies.add(baseCurrency);
                }
                ArrayList<MarketItem> list = entry.getValue();
                Iterator iterator2 = list.iterator();
                while(iterator2.hasNext()) {
                    MarketItem item = (MarketItem)iterator2.next();
                    if(exchangeInfoItems.containsKey(item.getSymbol())) {
                        ExchangeInfoItem iitem =
                            findExchangeInfoItem(item.getSymbol(), "EXCHANGE");
                        if(iitem != null) {
                            if (iitem.isIsoMarginTradingAllowed()) {
                                String currency = item.getMarketCurrency();
                                if (!currencies.contains(currency)) {
                                    currencies.add(currency);
                                }
                            }
                        }
                    }
                }
            }
        } else if(market.equalsIgnoreCase("FUTURES")) {
            // A fixed list of four quote currencies, returned in this order without reading any
            // cache.
            currencies.add("USDC");
            currencies.add("USDT");
            currencies.add("BUSD");
            currencies.add("BNB");
        } else if(market.equalsIgnoreCase("FUT_COIN_M")) {
            // Margin assets come from every coin-margined entry. Null values are skipped, and the
            // order follows map iteration.
            Iterator iterator = coinMExchangeInfo.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ExchangeInfoItem item = (ExchangeInfoItem)entry.getValue();
                if(item != null) {
                    String currency = item.getMarginAsset();
                    if(!currencies.contains(currency)) {
                        currencies.add(currency);
                    }
                }
            }
        }

        return currencies;
    }

    /**
     * Reads the initialized flag directly, with no check of the caches.
     */
    public boolean isReady() {
        return initialized;
    }

    /**
     * Same as requestBalanceFor with no test credentials.
     */
    public Observable requestBalance(int keyNumber, boolean isFutures, boolean hideZero, String accountId) {
        return requestBalanceFor(keyNumber, isFutures, hideZero, accountId, null);
    }

    /**
     * Same as checkBrokerNewUser with no test credentials.
     */
    public Observable checkBrokerNewUserByKeys(String apiKey, String apiSecret, int accountType) {
        return checkBrokerNewUser(apiKey, apiSecret, accountType, null);
    }

    /**
     * message and standardHints are combined by buildFuturesSymbol into a symbol, and traderId
     * must equal FUT_COIN_M. Returns the stored contract value parsed as a double, so "100" gives
     * 100.0. It returns 0 for any other traderId, an unknown symbol or a null lookup, and throws
     * if the contract value isn't numeric.
     */
    public double getCoinMFuturesPrice(double price, String message, String standardHints, String traderId) {
        String market = message;
        String pair = standardHints;
        String symbol = buildFuturesSymbol(market, pair);

        String action = traderId;
        ExchangeInfoItem copy = null;
        if(action != null && action.equalsIgnoreCase("FUT_COIN_M")) {
            if (coinMExchangeInfo.containsKey(symbol)) {
                copy =
                    findExchangeInfoItem(symbol, "FUT_COIN_M");
                if(copy != null) {
                    double bInverse = Double.valueOf(copy.getContractVal()).doubleValue();
                    return bInverse;
                }

            }
        }
        return 0;

    }

    /**
     * Same as isMarketAvailableIn with an empty first argument.
     */
    public boolean isMarketAvailable(String symbol) {
        return isMarketAvailableIn("", symbol);
    }
}
