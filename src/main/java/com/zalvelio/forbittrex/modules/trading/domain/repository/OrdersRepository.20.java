/*
 * Builds signed requests against an exchange's futures REST endpoints and wraps each one in an
 * RxJava 1 Observable that reports either a result or a GenericError. Each request reads the API
 * key, secret, testnet flag and market type from AppSettings2, or from credentials passed in, when
 * it is subscribed. It then appends a timestamp shifted by timeOffset, signs the query with
 * signHmacSha256 and sends it through the ApiService returned by getApi. Failures are turned into
 * values rather than errors: the msg field of the HTTP error body is copied into a GenericError,
 * which is emitted through onNext and then onCompleted. The account-level helpers pick the primary
 * or alternate account index before handing off to the per-account fetches.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import j$.util.concurrent.ConcurrentHashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import org.json.JSONObject;
import settings.AppSettings2;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import app.orders2.OrderEnums;
import app.orders2.StringUtils;

/**
 * Holds the settings context, the two ApiService instances and the clock offset that every request
 * method shares. Settings are read inside each subscription function, so a change to keys or
 * testnet mode takes effect on the next subscribe, not when the Observable is built.
 */
public class OrdersRepository {

    /**
     * Every AppSettings2 lookup and string-resource lookup goes through this context, so it has to
     * be set before any Observable here is subscribed.
     */
    private Context context = null;
    private boolean initialized = false;
    private TickerResponse tickerResponse;
    private WebSocket webSocket;
    private Timer heartbeatTimer;
    private Timer tickerTimer;
    /**
     * Listeners added through addOrderDetailCallback; that method keeps each listener in the list
     * at most once.
     */
    private ArrayList<OrderDetailCallback> orderDetailCallbacks;
    private HashMap<String, Boolean> booleanCache;
    private SimpleDateFormat marketSummarySdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat marketSummarySdfMillisSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    /**
     * Formats margin amounts for the query string using the locale from OrderEnums.NumberLocale, so
     * the separators in the sent amount follow that locale's number format.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);

    private HashMap<String, Double> cache;
    private HashMap orderMap;
    private ArrayList orderList;
    private ConcurrentHashMap orderStates;
    private ConcurrentHashMap orderUpdates;
    private Map priceMap;
    private Map marketMap;
    private Map symbolMap;

    private Subscription tickerSubscription;
    private Subscription ordersSubscription;
    private Subscription balanceSubscription;
    private Subscription positionsSubscription;

    private ApiService apiService;
    private ApiService customApiService;

    /**
     * Milliseconds added to System.currentTimeMillis() for every signed timestamp. For example, a
     * local clock of 1,000,500 with an offset of -500 sends a timestamp of 1,000,000. It starts at
     * zero, which sends the local clock unchanged.
     */
    private long timeOffset = 0;

    /**
     * Receivers of order events; addOrderDetailCallback is the shown way to register one.
     */
    public interface OrderDetailCallback {
        void onNew(OrderDetailResponse orderDetailResponse);

        void onFilled(OrderDetailResponse orderDetailResponse);

        void onOrderDetail(OrderDetailResponse orderDetailResponse);
    }

    /**
     * Adds to or removes from the margin of an open position and emits exactly one value: null
     * when the request returned a body, or a GenericError otherwise. isAdd sets the query type,
     * "1" to add and "2" to remove. isLong chooses LONG or SHORT when a positionSide parameter is
     * appended. Only the FUTURES and FUT_COIN_M market types build a request.
     */
    public Observable adjustPositionMargin(final double amount, final boolean isAdd, final String symbol, final boolean isLong) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            @Override
            public void call(final Subscriber<? super GenericError> subscriber) {
                // Credentials and mode are read on each subscription, not captured when the
                // Observable is created.
                String apiKey = AppSettings2.getInstance(OrdersRepository.this.context).getFuturesApiKey();
                String secret = AppSettings2.getInstance(OrdersRepository.this.context).getFuturesApiSecret();
                String marketType = AppSettings2.getInstance(OrdersRepository.this.context).getTradingMode();
                boolean testnet = AppSettings2.getInstance(OrdersRepository.this.context).isTestnetEnabled();
                if (marketType.equalsIgnoreCase("FUTURES")) {
                    // The amount is set to ten decimal places with HALF_DOWN rounding and then
                    // passed through decimalFormat. The timestamp is the current time plus
                    // timeOffset, and recvWindow is fixed at 30000.
                    String query = String.format("symbol=%1$s&amount=%2$s&type=%3$s&recvWindow=30000&timestamp=%4$s", symbol, OrdersRepository.this.decimalFormat.format(new BigDecimal(amount).setScale(10, RoundingMode.HALF_DOWN)), isAdd ? "1" : "2", String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset));
                    // positionSide is appended after the timestamp but before signing, so the
                    // signature covers it.
                    if (OrdersRepository.this.isTradableSymbol(marketType)) {
                        if (isLong) {
                            query = query + "&positionSide=LONG";
                        } else {
                            query = query + "&positionSide=SHORT";
                        }
                    }
                    // The signature is computed over the exact query string built so far. A
                    // parameter added to the query after this point would not be covered, so new
                    // parameters belong above this line.
                    String signature = OrdersRepository.signHmacSha256(query, secret);
                    String baseUrl;
                    if (testnet) {
                        baseUrl = "https://testnet.binancefuture.com/fapi/v1/positionMargin";
                    } else {
                        baseUrl = "https://fapi.binance.com/fapi/v1/positionMargin";
                    }
                    // The signature is appended last, after the signed query, so the signed text
                    // equals everything before it.
                    String url = baseUrl + "?" + query + "&signature=" + signature;
                    // The full URL, query included, is handed to postOrderBase together with the
                    // API key, using the service returned by getApi(true).
                    Observable request = OrdersRepository.this.getApi(true).postOrderBase(apiKey, url);
                    if (request != null) {
                        request.subscribe(new Subscriber<BNCAPIResponseBaseObject>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Any failure, HTTP or not, becomes a non-null GenericError. Only
                                // an HttpException whose body is JSON with a msg field gets a
                                // message. Parse failures are swallowed, so a bare GenericError is
                                // still delivered.
                                GenericError genericError = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        JSONObject errorJson = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                        genericError.setMessage(errorJson.getString("msg"));
                                    }
                                } catch (Exception e) {
                                }
                                // The error is emitted as a normal value followed by completion,
                                // so subscribers must check the emitted value for null rather than
                                // rely on onError.
                                subscriber.onNext(genericError);
                                subscriber.onCompleted();
                            }

                            // A null body counts as failure. A non-null body of any content is
                            // reported as success by emitting null.
                            public void handleResponse(BNCAPIResponseBaseObject response) {
                                GenericError genericError = null;
                                if (response == null) {
                                    genericError = new GenericError();
                                }
                                subscriber.onNext(genericError);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCAPIResponseBaseObject response) {
                                handleResponse(response);
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    String query = String.format("symbol=%1$s&amount=%2$s&type=%3$s&recvWindow=30000&timestamp=%4$s", symbol, OrdersRepository.this.decimalFormat.format(new BigDecimal(amount).setScale(10, RoundingMode.HALF_DOWN)), isAdd ? "1" : "2", String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset));
                    if (OrdersRepository.this.isTradableSymbol(marketType)) {
                        if (isLong) {
                            query = query + "&positionSide=LONG";
                        } else {
                            query = query + "&positionSide=SHORT";
                        }
                    }
                    String signature = OrdersRepository.signHmacSha256(query, secret);
                    String baseUrl;
                    if (testnet) {
                        baseUrl = "https://testnet.binancefuture.com/dapi/v1/positionMargin";
                    } else {
                        baseUrl = "https://dapi.binance.com/dapi/v1/positionMargin";
                    }
                    String url = baseUrl + "?" + query + "&signature=" + signature;
                    Observable request = OrdersRepository.this.getApi(true).postOrderBase(apiKey, url);
                    if (request != null) {
                        request.subscribe(new Subscriber<BNCAPIResponseBaseObject>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                GenericError genericError = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        JSONObject errorJson = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                        genericError.setMessage(errorJson.getString("msg"));
                                    }
                                } catch (Exception e) {
                                }
                                subscriber.onNext(genericError);
                                subscriber.onCompleted();
                            }

                            public void handleResponse(BNCAPIResponseBaseObject response) {
                                GenericError genericError = null;
                                if (response == null) {
                                    genericError = new GenericError();
                                }
                                subscriber.onNext(genericError);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCAPIResponseBaseObject response) {
                                handleResponse(response);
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

    /**
     * Returns the same offset that is added to every signed timestamp in this class.
     */
    public long getTimeOffset() {
        return this.timeOffset;
    }

    /**
     * Always reports false.
     */
    public boolean isOrderStreamEnabled() {
        return false;
    }

    /**
     * Loads the coin-margined futures account and emits one Pair: a FuturesBalanceResponse with a
     * null error on success, or a null response with a GenericError on any failure. Credentials
     * come from apiCredentials when it is given. Otherwise they come from the primary or alternate
     * slot at accountIndex in AppSettings2.
     */
    public Observable fetchCoinMFuturesBalance(final int accountIndex, final boolean alternateAccount, final boolean hideEmptyBalances, final APICredentials apiCredentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<FuturesBalanceResponse, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<FuturesBalanceResponse, GenericError>> subscriber) {
                String apiKey;
                String secret;
                boolean testnet = AppSettings2.getInstance(OrdersRepository.this.context).isTestnetEnabled();
                // When explicit credentials are given, createApiService must return non-null. A
                // null result ends the stream with an empty GenericError before any request is
                // built.
                if (apiCredentials != null) {
                    apiKey = apiCredentials.getApiKey();
                    secret = apiCredentials.getApiSecret();
                    if (OrdersRepository.this.createApiService(apiCredentials) == null) {
                        GenericError genericError = new GenericError();
                        subscriber.onNext(new Pair<>(null, genericError));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // The key and the secret are both taken from the same slot, alternate or
                    // primary, chosen by alternateAccount.
                    if (alternateAccount) {
                        apiKey = AppSettings2.getInstance(OrdersRepository.this.context).getAlternateApiKey(accountIndex);
                    } else {
                        apiKey = AppSettings2.getInstance(OrdersRepository.this.context).getAccountApiKey(accountIndex);
                    }
                    secret = alternateAccount ? AppSettings2.getInstance(OrdersRepository.this.context).getAlternateApiSecret(accountIndex) : AppSettings2.getInstance(OrdersRepository.this.context).getAccountApiSecret(accountIndex);
                    // The return value of getApi(true) is ignored here; getApi(true) is called
                    // again when the request is built.
                    OrdersRepository.this.getApi(true);
                }
                // A missing key stops the flow before signing and emits ERROR_CODE_1002, which
                // lets callers tell it apart from a failed request.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    GenericError missingKeyError = new GenericError("ERROR_CODE_1002");
                    subscriber.onNext(new Pair<>(null, missingKeyError));
                    subscriber.onCompleted();
                    return;
                }
                // Only recvWindow and timestamp go into the signed query for this account request.
                String query = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset));
                String signature = OrdersRepository.signHmacSha256(query, secret);
                String baseUrl;
                if (testnet) {
                    baseUrl = "https://testnet.binancefuture.com/dapi/v1/account";
                } else {
                    baseUrl = "https://dapi.binance.com/dapi/v1/account";
                }
                String url = baseUrl + "?" + query + "&signature=" + signature;
                // The count that getOrderCount returns for the requestFuturesCoinMBalance key is
                // used as a delay in milliseconds before the request is subscribed. A value of 0
                // sends it at once.
                int delay = OrdersRepository.this.getOrderCount("requestFuturesCoinMBalance", true);
                Observable request = OrdersRepository.this.getApi(true).getFuturesBalance(apiKey, url).delaySubscription(delay, TimeUnit.MILLISECONDS);
                if (request != null) {
                    request.subscribe(new Subscriber<BNCFuturesBalanceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Every failure path ends with one (null, GenericError) pair followed
                            // by completion, never with onError.
                            GenericError genericError = new GenericError();
                            try {
                                if (throwable instanceof HttpException) {
                                    JSONObject errorJson = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                    String message = errorJson.getString("msg");
                                    // A rejection because the timestamp is outside the window
                                    // triggers syncServerTime. This attempt still reports a
                                    // GenericError with no message, and nothing here retries it.
                                    if (message.contains("Timestamp for this request is outside")) {
                                        // The local clock drifted from the server clock
                                        OrdersRepository.this.syncServerTime();
                                    } else if (message.contains("Invalid API")) {
                                        // An invalid-key message is replaced by a localized string
                                        // chosen by isDirty: the key/IP-list message when it is
                                        // true, the missing futures account message otherwise.
                                        if (OrdersRepository.this.isDirty()) {
                                            genericError.setMessage(OrdersRepository.this.context.getString(com.zalvelio.forbittrex.R.string.api_key_ip_list_error));
                                        } else {
                                            genericError.setMessage(OrdersRepository.this.context.getString(com.zalvelio.forbittrex.R.string.futures_account_not_exist_message_error));
                                        }
                                    } else {
                                        genericError.setMessage(errorJson.getString("msg"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                            subscriber.onNext(new Pair<>(null, genericError));
                            subscriber.onCompleted();
                        }

                        // Maps the raw account into balance items. A null body becomes a (null,
                        // GenericError) pair instead.
                        public void handleBalance(BNCFuturesBalanceResponse balanceResponse) {
                            GenericError genericError = null;
                            FuturesBalanceResponse futuresBalanceResponse = null;
                            if (balanceResponse != null) {
                                futuresBalanceResponse = new FuturesBalanceResponse();
                                ArrayList balanceItems = new ArrayList();
                                if (balanceResponse.getAssets() != null) {
                                    Iterator<BNCFuturesBalanceResponse.AssetResponseObject> iterator = balanceResponse.getAssets().iterator();
                                    while (iterator.hasNext()) {
                                        BNCFuturesBalanceResponse.AssetResponseObject asset = iterator.next();
                                        // An exception while reading or building one asset drops
                                        // only that asset; the rest of the list still goes
                                        // through.
                                        try {
                                            double balance = asset.getWalletBalance();
                                            // With hideEmptyBalances true, only assets whose
                                            // wallet balance is above zero are kept: 0.0 and -0.2
                                            // are dropped, 0.01 is kept. With it false, every
                                            // asset is kept.
                                            if (balance > 0.0d || !hideEmptyBalances) {
                                                CurrencyBalanceItem currencyBalanceItem = new CurrencyBalanceItem();
                                                currencyBalanceItem.setCurrencyLong(CurrenciesRepository.getInstance(OrdersRepository.this.context).getCurrencyLongName(asset.getAsset()));
                                                currencyBalanceItem.setCurrency(asset.getAsset());
                                                currencyBalanceItem.setBalance(Double.valueOf(balance));
                                                currencyBalanceItem.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_FUTURE);
                                                currencyBalanceItem.setUnrealizedPNL(asset.getUnrealizedProfit());
                                                currencyBalanceItem.setAvailableMargin(asset.getAvailableBalance());
                                                currencyBalanceItem.setAvailable(asset.getAvailableBalance());
                                                currencyBalanceItem.setAvailableWithdraw(asset.getMaxWithdrawAmount());
                                                // Each item's instrument id is the pair label of USD
                                                // against the asset name with "(PERP)" added; asset
                                                // BTC gives getPairLabel("USD", "BTC(PERP)").
                                                currencyBalanceItem.setInstrumentId(OrdersRepository.this.getPairLabel("USD", asset.getAsset() + "(PERP)"));
                                                futuresBalanceResponse.setMarketType("FUT_COIN_M");
                                                balanceItems.add(currencyBalanceItem);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                futuresBalanceResponse.setBalances(balanceItems);
                                // The response-level pair label is always BTC(PERP) against USD,
                                // whichever assets were returned.
                                String pairLabel = OrdersRepository.this.getPairLabel("USD", "BTC(PERP)");
                                futuresBalanceResponse.setPairLabel(pairLabel);
                                // The total is copied from the raw response. The futures config
                                // and display preference are read fresh from settings on every
                                // emission.
                                futuresBalanceResponse.setTotalBalance(balanceResponse.getTotalMarginBalance());
                                futuresBalanceResponse.setFuturesConfig(AppSettings2.getInstance(OrdersRepository.this.context).getFuturesConfig("FUT_COIN_M"));
                                futuresBalanceResponse.setDisplayPreference(AppSettings2.getInstance(OrdersRepository.this.context).getDisplayPreference());
                            } else {
                                genericError = new GenericError();
                            }
                            subscriber.onNext(new Pair<>(futuresBalanceResponse, genericError));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCFuturesBalanceResponse balanceResponse) {
                            handleBalance(balanceResponse);
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public Observable fetchPositionRisk(int accountIndex, boolean alternateAccount, boolean hideEmptyPositions, String symbol, APICredentials apiCredentials) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
            }
        });
    }

    /**
     * Null listeners and listeners already registered (compared through contains) are ignored, so
     * the list holds each listener once.
     */
    public void addOrderDetailCallback(OrderDetailCallback orderDetailCallback) {
        if (orderDetailCallback != null && !this.orderDetailCallbacks.contains(orderDetailCallback)) {
            this.orderDetailCallbacks.add(orderDetailCallback);
        }
    }

    /**
     * Returns false when the cache is absent or has no entry for key; otherwise returns the stored
     * flag.
     */
    public boolean getCachedBoolean(String market, String key) {
        HashMap<String, Boolean> hashMap = this.booleanCache;
        return hashMap != null && hashMap.containsKey(key) && this.booleanCache.get(key).booleanValue();
    }

    /**
     * Picks the alternate or primary account index according to the current selection in settings
     * and hands it to fetchCoinMFuturesBalance. With the alternate account selected,
     * getAlternateAccountIndex supplies the index. Either way the result has the coin-margined
     * balance shape.
     */
    public Observable fetchFuturesBalance(boolean hideEmptyBalances, APICredentials apiCredentials) {
        boolean alternateAccount = AppSettings2.getInstance(this.context).isAlternateAccountSelected();
        AppSettings2 settings = AppSettings2.getInstance(this.context);
        return fetchCoinMFuturesBalance(alternateAccount ? settings.getAlternateAccountIndex() : settings.getSelectedAccount(), alternateAccount, hideEmptyBalances, apiCredentials);
    }

    /**
     * Uses the same account selection as fetchFuturesBalance, then calls fetchPositionRisk with
     * null for symbol.
     */
    public Observable fetchPositionRiskForAccount(boolean hideEmptyPositions, APICredentials apiCredentials) {
        boolean alternateAccount = AppSettings2.getInstance(this.context).isAlternateAccountSelected();
        return fetchPositionRisk(alternateAccount ? AppSettings2.getInstance(this.context).getAlternateAccountIndex() : AppSettings2.getInstance(this.context).getSelectedAccount(), alternateAccount, hideEmptyPositions, null, apiCredentials);
    }
}
