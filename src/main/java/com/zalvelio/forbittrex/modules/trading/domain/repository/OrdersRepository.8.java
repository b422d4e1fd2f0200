/*
 * Wraps the exchange's signed REST calls for trading accounts. It validates API keys, fetches the
 * account's user id, loads broker user info for a stored account and reads income history, and it
 * also looks up exchange market items. Every signed request follows one path: build a query with
 * recvWindow and a timestamp equal to the local clock plus getLastUpdateTime, sign it with
 * HMAC-SHA256 using the secret, append the signature to the full URL, then call an ApiService with
 * the key and URL after a delay of getOrderCount milliseconds. Results reach callers as RxJava 1
 * Observables that emit one value, often a Pair of result and GenericError, or through a
 * BrokerInfoCallback. Testnet mode, trading mode and stored keys come from AppSettings2, and
 * broker data is read back from BrokerInfoStore.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCIncomeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TransactionHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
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

import settings.AppSettings2;
import store.BrokerInfoStore;
import app.orders2.StringUtils;

public class OrdersRepository {
    private Map balanceMap;
    private Timer refreshTimer;
    private Timer updatePricesTimer;
    private ArrayList pendingItems;
    private Subscription tickerSubscription;
    private WebSocket webSocket;
    private ArrayList openOrders;
    private HashMap cache;
    private ConcurrentHashMap futuresItems;
    private ConcurrentHashMap spotItems;
    /**
     * Maps a normalized symbol to the spot symbol that findItemForBroker looks up when a default
     * non-futures item is requested.
     */
    private Map settings;
    /**
     * Maps a normalized symbol to the futures symbol that findItemForBroker looks up when a
     * default FUTURES item is requested.
     */
    private Map positionsMap;
    private boolean initialized = false;
    /**
     * Produces second-precision timestamps with a literal T and no zone. SimpleDateFormat keeps
     * mutable state, so these shared instances must not be used from several threads at once.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MMdd");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    private ApiService spotClient;
    private ApiService futuresClient;
    private ApiService futuresApi;

    /**
     * Receives the result of loadBrokerInfo. It gets null when the stored key or secret is not 64
     * characters or when either broker request fails. Otherwise it gets the BrokerInfoItem stored
     * for the account's API key, which can itself be null.
     */
    public interface BrokerInfoCallback {
        void onBrokerInfo(BrokerInfoItem item);
    }

    /**
     * Emits a Pair of (Boolean valid, GenericError). Length problems produce (false, error)
     * without any network call. Network failures arrive through onError instead. Only a parsed
     * response can make the pair true.
     */
    public Observable checkCredentials(final String apiKey, final String apiSecret, final String broker) {
        return Observable.create(new Observable.OnSubscribe()  {
            @Override
            public void call(Object o) {
                final Subscriber subscriber = (Subscriber) o;
                // The key is checked first. A null key, or one whose length differs from
                // getApiKeyLength(), is rejected here before the secret is examined, so the key
                // error wins even when both are wrong.
                if (apiKey == null || apiKey.length() != getApiKeyLength()) {
                    GenericError error = new GenericError();
                    error.setMessage(getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_key_length_error));
                    subscriber.onNext(new Pair(false, error));
                    subscriber.onCompleted();
                } else if (apiSecret != null && apiSecret.length() == getApiKeyLength()) {
                    if (AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled()) {
                        // On the testnet the keys are checked by requesting the account of the current trading mode
                        String assetType = AppSettings2.getInstance(getContext(OrdersRepository.this)).getTradingMode();
                        // Only EXCHANGE, MARGIN and FUTURES are matched, ignoring case. Each mode
                        // queries its own account endpoint, and each endpoint's response is parsed
                        // as a different response type.
                        if (assetType.equalsIgnoreCase("EXCHANGE")) {
                            // The timestamp is the local clock plus getLastUpdateTime. With a
                            // clock of 1000 and an offset of 250, the query becomes
                            // recvWindow=30000&timestamp=1250. The recvWindow parameter lets the
                            // server accept the request up to 30000 ms after that timestamp.
                            String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(( System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                            // The signature covers exactly this query text. Any new parameter must
                            // go into transactionCheckQuery before signing; text added to the URL
                            // after signing would not be covered.
                            String transactionCheckSignature = signHmacSha256(transactionCheckQuery, apiSecret);
                            String transactionCheckUrl = "https://testnet.binance.vision/api/v3/account?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                            // The value returned by getOrderCount becomes the delay, in
                            // milliseconds, before the request is subscribed. The same delay step
                            // is repeated for every signed call below.
                            int orderCount = getOrderCount(OrdersRepository.this, "checkCurrentCredentials", true);
                            Observable obBalance = getApi(true).getBalance(apiKey, transactionCheckUrl);
                            // The request and the delivery to the outer subscriber both run on the
                            // io scheduler. Callers that update UI must switch to the main thread
                            // themselves.
                            obBalance.delaySubscription(orderCount, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                                @Override
                                public void onCompleted() {
                                }
                                @Override
                                public void onError(Throwable throwable) {
                                    // HTTP and network failures are forwarded as errors rather
                                    // than as a (false, error) pair. Subscribers must therefore
                                    // handle onError to learn that a key was rejected.
                                    subscriber.onError(throwable);
                                    subscriber.onCompleted();
                                }
                                public void onNext(Object value) {
                                    BNCBalanceResponse response = (BNCBalanceResponse) value;
                                    // On the testnet, any non-null parsed account counts as valid;
                                    // no permission or expiry checks are made.
                                    boolean valid = response != null ? true : false;
                                    subscriber.onNext(new Pair(valid, null));
                                    subscriber.onCompleted();
                                }
                            });
                        } else if (assetType.equalsIgnoreCase("MARGIN")) {
                            String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                            String transactionCheckSignature = signHmacSha256(transactionCheckQuery, apiSecret);
                            String transactionCheckUrl = "https://testnet.binance.vision/sapi/v1/margin/account?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                            int orderCount = getOrderCount(OrdersRepository.this, "checkCurrentCredentials", true);
                            Observable obBalance2 = getApi(true).getMarginBalance(apiKey, transactionCheckUrl);
                            obBalance2.delaySubscription(orderCount, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                                @Override
                                public void onCompleted() {
                                }
                                @Override
                                public void onError(Throwable throwable) {
                                    subscriber.onError(throwable);
                                    subscriber.onCompleted();
                                }
                                public void onNext(Object value) {
                                    // The margin endpoint is judged the same way: a non-null
                                    // parsed margin account means the key pair works.
                                    BNCMarginBalanceResponse response = (BNCMarginBalanceResponse) value;
                                    boolean valid = response != null ? true : false;
                                    subscriber.onNext(new Pair(valid, null));
                                    subscriber.onCompleted();
                                }
                            });
                        } else if (assetType.equalsIgnoreCase("FUTURES")) {
                            String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                            String transactionCheckSignature = signHmacSha256(transactionCheckQuery, apiSecret);
                            String transactionCheckUrl = "https://testnet.binancefuture.com/fapi/v2/account?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                            int orderCount = getOrderCount(OrdersRepository.this, "checkCurrentCredentials", true);
                            Observable obBalance3 = getApi(true).getFuturesBalance(apiKey, transactionCheckUrl);
                            obBalance3.delaySubscription(orderCount, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                                @Override
                                public void onCompleted() {
                                }
                                @Override
                                public void onError(Throwable throwable) {
                                    subscriber.onError(throwable);
                                    subscriber.onCompleted();
                                }
                                public void onNext(Object value) {
                                    // The futures account is judged the same way: a non-null
                                    // parsed futures balance is enough.
                                    BNCFuturesBalanceResponse response5 = (BNCFuturesBalanceResponse) value;
                                    boolean valid = response5 != null ? true : false;
                                    subscriber.onNext(new Pair(valid, null));
                                    subscriber.onCompleted();
                                }
                            });
                        }
                    } else {
                        // On the live network the key's restrictions are queried instead of an
                        // account. This allows the reading permission and the expiry time to be
                        // checked explicitly.
                        String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                        String transactionCheckSignature = signHmacSha256(transactionCheckQuery, apiSecret);
                        String transactionCheckUrl = "https://api.binance.com/sapi/v1/account/apiRestrictions?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                        int orderCount5 = getOrderCount(OrdersRepository.this, "checkCurrentCredentials", true);
                        Observable obPermissions = getApi(true).getApiPermissions(apiKey, transactionCheckUrl);
                        obPermissions.delaySubscription(orderCount5, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }
                            @Override
                            public void onError(Throwable throwable) {
                                subscriber.onError(throwable);
                                subscriber.onCompleted();
                            }
                            public void onNext(Object value) {
                                BNCAPIPermissionsResponse response = (BNCAPIPermissionsResponse) value;
                                GenericError error = null;
                                boolean valid = false;
                                String message = "";
                                if (response != null) {
                                    // Missing read access is reported first. Expiry is only
                                    // checked for keys that can read.
                                    if (!response.isEnableReading()) {
                                        message = getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_keys_read_permission_error);
                                    } else if (response.getExpirationTime() > 0 && response.getExpirationTime() < System.currentTimeMillis()) {
                                        message = getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_keys_expired_error);
                                    } else {
                                        valid = true;
                                    }
                                }
                                // A null response leaves valid false and the message empty, so it
                                // yields (false, null) with no error object.
                                if (message != null && !message.isEmpty()) {
                                    error = new GenericError();
                                    error.setMessage(message);
                                }
                                subscriber.onNext(new Pair(valid, error));
                                subscriber.onCompleted();
                            }
                        });
                    }
                } else {
                    // Reached for a null secret or one whose length differs from
                    // getApiKeyLength(), once the key itself has passed its length check.
                    GenericError error2 = new GenericError();
                    error2.setMessage(getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_secret_length_error));
                    subscriber.onNext(new Pair(false, error2));
                    subscriber.onCompleted();
                }
            }
        });
    }


    /**
     * Starts as null. The broker-info, exchange-info and default-symbol methods read this field
     * directly, while the Observable-based methods obtain their context through getContext.
     */
    private Context context = null;
    /**
     * Always asks loadBrokerInfo to save the fetched broker users.
     */
    public void requestBrokerInfo(int index, BrokerInfoCallback callback) {
        loadBrokerInfo(index, callback, true);
    }

    /**
     * Emits exactly one KTUserUUIDItem and never an error. An empty item is emitted for null
     * credentials, testnet mode, a null service from createApiService, or a failed request.
     */
    public Observable requestUserUUID(final APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object o) {
                final Subscriber subscriber = (Subscriber) o;
                if (credentials == null) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                } else if (AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled()) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                } else {
                    String apiKeyValue = credentials.getApiKey();
                    String secretValue = credentials.getApiSecret();
                    ApiService apiService = createApiService(credentials);
                    if (apiService == null) {
                        subscriber.onNext(new KTUserUUIDItem());
                        subscriber.onCompleted();
                    } else {
                        String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                        String transactionCheckSignature = signHmacSha256(transactionCheckQuery, secretValue);
                        String transactionCheckUrl = "https://api.binance.com/api/v3/account?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                        int orderCount = getOrderCount(OrdersRepository.this, "requestGetUUID", true);
                        Observable obBalance = apiService.getAccountInfo(apiKeyValue, transactionCheckUrl);
                        // No subscribeOn is set here. delaySubscription uses RxJava's computation
                        // scheduler by default, so the request is started from that scheduler.
                        obBalance.delaySubscription(orderCount, TimeUnit.MILLISECONDS).subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }
                            @Override
                            public void onError(Throwable throwable) {
                                // The empty item is emitted first; the error text is then logged
                                // under the account id.
                                subscriber.onNext(new KTUserUUIDItem());
                                subscriber.onCompleted();
                                AppSettings2.getInstance().saveUuidLog(credentials.getAccountId(), "Throwable error: " + throwable.getLocalizedMessage());
                            }
                            public void onNext(Object value) {
                                BNCBalanceResponse response = (BNCBalanceResponse) value;
                                KTUserUUIDItem uuidItem = new KTUserUUIDItem();
                                if (response != null) {
                                    uuidItem.setUuid(response.getUid());
                                }
                                // The item's apiKey is set to the account id, not to the raw key.
                                // That id is the value passed to needsUuidUpdate and stored by
                                // saveUserUuid.
                                uuidItem.setApiKey(credentials.getAccountId());
                                // A non-empty response message is logged for the account even when
                                // a uid was also returned.
                                if (response != null && StringUtils.isNotEmpty(response.getMsg())) {
                                    AppSettings2.getInstance().saveUuidLog(credentials.getAccountId(), response.getMsg());
                                }
                                // The uuid is persisted only when the item reports itself complete
                                // and preferences report that this account needs an update. In
                                // every case the item is still emitted to the subscriber.
                                if (uuidItem.isComplete() && AppSettings2.getInstance().needsUuidUpdate(uuidItem.getApiKey())) {
                                    AppSettings2.getInstance().saveUserUuid(uuidItem);
                                }
                                subscriber.onNext(uuidItem);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            }
        });
    }


    public void resetState() {
    }

    /**
     * Looks up the futures symbol built from asset and baseAsset on the given exchange; a null
     * argument skips this lookup. If nothing matches and fallback is allowed, the exchange's
     * default item is returned, which may be for another symbol. The favorite flag is written onto
     * the returned object itself.
     */
    public ExchangeInfoItem getExchangeInfoItem(String asset, String baseAsset, String exchange, boolean adjustFavoriteFlag, boolean fallbackToDefaultExchangeType) {
        ExchangeInfoItem matchingItem = null;
        if (asset != null && baseAsset != null && exchange != null) {
            matchingItem = getExchangeInfo(buildFuturesSymbol(asset, baseAsset), exchange);
        }

        if (matchingItem == null && fallbackToDefaultExchangeType) {
            matchingItem = getDefaultExchangeInfo(exchange);
        }
        if (adjustFavoriteFlag && matchingItem != null) {
            matchingItem.setFavorite(BrokerInfoStore.with(context).isFavorite(matchingItem, exchange));
        }
        return matchingItem;
    }

    /**
     * The default symbol and quote are read from preferences when this method is called, not when
     * the Observable is subscribed.
     */
    public Observable subscribeDefaultSymbols() {
        return emptyObservable(AppSettings2.getInstance(context).getDefaultSymbol(), AppSettings2.getInstance(context).getDefaultQuote());
    }

    /**
     * Fetches spot and futures broker users for the stored account at index. It can save them,
     * then reports through callback on the main thread.
     */
    public void loadBrokerInfo(int index, final BrokerInfoCallback callback, final boolean saveUsers) {
        // In testnet mode it returns at once, and the callback is never invoked.
        if (AppSettings2.getInstance(context).isTestnetEnabled()) {
            return;
        }
        List requests = new ArrayList();
        final String brokerApiKey = AppSettings2.getInstance(context).getAccountApiKey(index);
        String brokerApiSecret = AppSettings2.getInstance(context).getAccountApiSecret(index);
        // Both the key and the secret must be exactly 64 characters. Otherwise the callback
        // receives null and no request is made.
        if (brokerApiKey == null || brokerApiKey.length() != 64) {
            if (callback != null) {
                callback.onBrokerInfo(null);
            }
            return;
        }
        if (brokerApiSecret == null || brokerApiSecret.length() != 64) {
            if (callback != null) {
                callback.onBrokerInfo(null);
            }
            return;
        }
        // The spot request is added first, so the zipped results arrive in spot-then-futures
        // order.
        requests.add(requestSpotBrokerUser(brokerApiKey, brokerApiSecret, index));
        requests.add(requestFuturesBrokerUser(brokerApiKey, brokerApiSecret, index));
        // zip waits for both requests. If either one fails, the whole zip fails and onError hands
        // null to the callback.
        Observable.zip(requests, new FuncN() {
            @Override
            public ArrayList call(Object... results) {
                ArrayList responses = new ArrayList();
                for (Object result : results) {
                    responses.add((BNCBrokerNewUserResponse) result);
                }
                return responses;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }
            @Override
            public void onError(Throwable throwable) {
                BrokerInfoCallback brokerCallback = callback;
                if (brokerCallback != null) {
                    brokerCallback.onBrokerInfo(null);
                }
            }
            public void onNext(Object value) {
                ArrayList responses = (ArrayList) value;
                ArrayList validResponses = new ArrayList();
                if (responses != null) {
                    // Null responses are dropped. A single valid response is enough to trigger
                    // saving.
                    for (BNCBrokerNewUserResponse response : (ArrayList<BNCBrokerNewUserResponse>) responses) {
                        if (response != null) {
                            validResponses.add(response);
                        }
                    }
                }
                // Users are saved first, then accounts and then balances are refreshed, in that
                // order. With saveUsers false, nothing is written and only the lookup below runs.
                if (!validResponses.isEmpty() && saveUsers) {
                    saveBrokerUsers(OrdersRepository.this, validResponses);
                    OrdersRepository.this.updateBrokerAccounts();
                    OrdersRepository.this.updateBrokerBalances();
                }
                if (callback != null) {
                    // The item passed to the callback is read from BrokerInfoStore by API key
                    // after the save step, not built from the raw responses.
                    BrokerInfoItem brokerInfo = BrokerInfoStore.from(getContext(OrdersRepository.this)).getBrokerInfo(brokerApiKey);
                    callback.onBrokerInfo(brokerInfo);
                }
            }
        });
    }

    public Observable emptyObservable(final String first, final String second) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object o) {
                Subscriber subscriber = (Subscriber) o;

            }
        });
    }

    /**
     * Passing an empty broker means the UP/DOWN token filter in findItemForBroker never applies.
     */
    public ExchangeInfoItem findExchangeItem(String type, String symbol, boolean showDefault) {
        return findItemForBroker(type, symbol, showDefault, "");
    }

    /**
     * Going by the code, type carries the symbol text and symbol carries the market kind. FUTURES
     * selects the futures lookup, and any other value selects EXCHANGE.
     */
    public ExchangeInfoItem findItemForBroker(String type, String symbol, boolean showDefault, String broker) {
        boolean isValid = true;
        // Example: a non-empty broker other than BNC, with type normalizing to something ending in
        // DOWNUSDT, yields null without any lookup.
        if (broker != null && !broker.isEmpty() && !broker.equalsIgnoreCase("BNC") && type != null) {
            String normalized = StringUtils.normalizeSymbol(type);
            // Leveraged UP/DOWN tokens are not offered outside the main broker
            if (normalized.toUpperCase().endsWith("UPUSDT") || normalized.toUpperCase().endsWith("DOWNUSDT")) {
                isValid = false;
            }
        }

        ExchangeInfoItem result = null;
        if ( isValid ) {
            if( type != null) {
                String key = StringUtils.normalizeSymbol(type);
                if( symbol.equalsIgnoreCase("FUTURES") ) {
                    // With showDefault, the normalized symbol is mapped through positionsMap for
                    // futures or settings for spot to get the symbol to look up. Without
                    // showDefault, type is used exactly as given.
                    result = findExchangeInfoItem(showDefault ? (String)positionsMap.get(key) : type, "FUTURES");
                } else {
                    result = findExchangeInfoItem(showDefault ? (String)settings.get(key) : type, "EXCHANGE");
                }
                // If the first lookup finds nothing and showDefault is set, getExchangeInfo is
                // tried with the raw type and the market kind.
                if (result == null && showDefault) {
                    result = getExchangeInfo(type, symbol);
                }
            }
        }
        return result;
    }

    /**
     * Uses the selected account index, so like requestBrokerInfo it saves the fetched users.
     */
    public void requestDefaultBrokerInfo(BrokerInfoCallback callback) {
        requestBrokerInfo(AppSettings2.getInstance(context).getSelectedAccount(), callback);
    }

    /**
     * Only builds the Observable; KlinesOnSubscribe does the work on subscription. Its constructor
     * takes intervalMinutes before types, unlike this signature's order.
     */
    public Observable fetchOrders(final String types, final String symbol, final String series, final String intervalMinutes, final String start) {
        return Observable.create(new KlinesOnSubscribe(this, intervalMinutes, types, symbol, series, start));
    }

    /**
     * An empty string is passed as the second argument to getMarketsByAsset.
     */
    public ArrayList getItemsFor(String symbol) {
        return getMarketsByAsset(symbol, "");
    }

    /**
     * Uses the current key and secret from preferences and passes null, null and -1 for
     * placeOrder's trailing arguments.
     */
    public Observable placeOrderDefault(final String symbol, final String side, final double quantity, final double price, final boolean postOnly, final String orderType, final String timeInForce, final HashMap customId) {
        return placeOrder(symbol, side, quantity, price, postOnly, orderType, timeInForce, customId, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null, -1);
    }

    /**
     * Emits one Pair of (list of TransactionHistoryResponse, GenericError). After an HTTP failure
     * the list is null, and the error carries a message when one could be derived.
     */
    public Observable fetchIncomeHistory(final String assetType, final String userIdentifier) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object o) {
                final Subscriber subscriber = (Subscriber) o;
                // The key and secret are read at subscription time, so each new subscription uses
                // whichever account is current then.
                String apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiKey();
                String apiSecret = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiSecret();
                String type = "";
                // A null or empty assetType falls back to the current trading mode.
                if (assetType != null && !assetType.isEmpty()) {
                    type = assetType;
                } else {
                    type = AppSettings2.getInstance(getContext(OrdersRepository.this)).getTradingMode();
                }
                boolean isTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();
                // limit=1000 asks for up to 1000 records, and only this single page is requested.
                String incomeQuery = String.format("limit=1000&recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                String incomeSignature = signHmacSha256(incomeQuery, apiSecret);
                String incomeUrl = "";
                // FUTURES uses the fapi path and FUT_COIN_M the dapi path; the testnet flag picks
                // the host for each.
                if (type.equalsIgnoreCase("FUTURES")) {
                    incomeUrl = (isTestnet ? "https://testnet.binancefuture.com/fapi/v1/income" : "https://fapi.binance.com/fapi/v1/income") + "?" + incomeQuery + "&signature=" + incomeSignature;
                } else if (type.equalsIgnoreCase("FUT_COIN_M")) {
                    incomeUrl = (isTestnet ? "https://testnet.binancefuture.com/dapi/v1/income" : "https://dapi.binance.com/dapi/v1/income") + "?" + incomeQuery + "&signature=" + incomeSignature;
                }
                Observable incomeObservable = getApi(true).getIncome(apiKey, incomeUrl);
                if (incomeObservable != null) {
                    incomeObservable.subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }
                        @Override
                        public void onError(Throwable throwable) {
                            // Failures are delivered as a normal value rather than through
                            // onError, so subscribers read the error from the pair.
                            GenericError error = new GenericError();
                            try {
                                if (throwable instanceof HttpException) {
                                    HttpException httpException = (HttpException) throwable;
                                    // The error body is parsed as JSON with a msg field. If the
                                    // throwable is not an HttpException, or parsing fails, the
                                    // error is emitted with no message.
                                    JSONObject jsonObject = new JSONObject(httpException.response().errorBody().string());
                                    // A rejected timestamp triggers syncServerTime, and no message
                                    // is set for this case.
                                    if (jsonObject.getString("msg").contains("Timestamp for this request is outside")) {
                                        OrdersRepository.this.syncServerTime();
                                    } else if (jsonObject.getString("msg").contains("Invalid API")) {
                                        // For an Invalid API reply, isDirty chooses between the
                                        // IP-list message and the futures-account-missing message.
                                        if (isDirty(OrdersRepository.this)) {
                                            error.setMessage(getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_key_ip_list_error));
                                        } else {
                                            error.setMessage(getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.futures_account_not_exist_message_error));
                                        }
                                    } else {
                                        error.setMessage(jsonObject.getString("msg"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                            subscriber.onNext(new Pair(null, error));
                            subscriber.onCompleted();
                        }
                        public void onNext(Object value) {
                            ArrayList<BNCIncomeResponse> incomes = (ArrayList) value;
                            GenericError error = null;
                            ArrayList result = new ArrayList();
                            if (incomes != null) {
                                for (BNCIncomeResponse income : incomes) {
                                    // Each record is copied field by field. A record that throws
                                    // while being read is skipped, and the rest are kept.
                                    try {
                                        TransactionHistoryResponse historyItem = new TransactionHistoryResponse();
                                        historyItem.setTime(income.getTime());
                                        historyItem.setType(income.getIncomeType());
                                        historyItem.setAmount(income.getIncome());
                                        historyItem.setAsset(income.getAsset());
                                        historyItem.setSymbol(income.getSymbol());
                                        historyItem.setTransactionId(income.getTranId());
                                        result.add(historyItem);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                // A null list produces an error with no message, alongside an
                                // empty result list.
                                error = new GenericError();
                            }
                            // The list is emitted in the reverse of the order the server sent it.
                            Collections.reverse(result);
                            subscriber.onNext(new Pair(result, error));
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
}
