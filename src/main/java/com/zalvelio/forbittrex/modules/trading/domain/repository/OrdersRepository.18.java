/*
 * Builds reactive requests against the exchange's futures-account and broker-referral endpoints,
 * and answers lookups on cached exchange metadata for each market type. getFuturesBalance and
 * checkBrokerNewUser each sign a timestamped query with HMAC-SHA256 and send it through an
 * ApiService. They map the response or HTTP error into values for the subscriber, usually one
 * onNext followed by onCompleted rather than onError. The lookup methods read the shared
 * per-market maps (spot, futures, coin-M) and the enabled flags, and fall back to defaults when a
 * symbol is missing. Several public methods only forward to registerBrokerUser or a
 * FetchOrdersOnSubscribe, so their work happens when the returned Observable is subscribed.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import settings.AppSettings2;
import app.orders2.OrderEnums;
import app.orders2.StringUtils;

public class OrdersRepository {

    private ArrayList cachedList;
    private Map primaryMap;
    private Map secondaryMap;
    private HashMap stateMap;
    /**
     * Returned by isMarketEnabled for the FUTURES market type.
     */
    private boolean futuresEnabled;
    /**
     * Returned by isMarketEnabled for the FUT_COIN_M market type.
     */
    private boolean closed;
    private ArrayList pendingList;
    private HashMap extraMap;
    private Subscription updateSubscription;
    private Subscription refreshSubscription;
    private Subscription timerSubscription;
    private WebSocket webSocket;
    private ArrayList itemList;
    private HashMap lookupCache;
    private ConcurrentHashMap symbolMap;
    /**
     * Spot metadata keyed by symbol string; getDefaultExchangeInfo also uses it for MARGIN and
     * MARGIN_ISO, and getItemValue consults it only when non-null.
     */
    private ConcurrentHashMap exchangeInfoItems;
    /**
     * Futures metadata keyed by symbol; getItemValue skips the lookup while this is null.
     */
    private ConcurrentHashMap futuresItems;
    /**
     * Coin-M futures metadata keyed by symbol; getItemValue skips the lookup while this is null.
     */
    private ConcurrentHashMap coinMExchangeInfo;
    private Map assetMap;
    private Map marketMap;
    private long timeOffset;
    private Map settingsMap;
    private Context context = null;
    private boolean initialized = false;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat dateFormatMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * Number formatter bound to the app's default number locale.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    private boolean started = false;
    private boolean updating = false;
    private boolean connected = false;
    private ApiService apiService;

    /**
     * Emits exactly one Pair: either the mapped balance response with a null error, or a null
     * response with an error. Failures arrive through onNext, not onError, except when the API
     * call yields no Observable. When is_default is true, only assets with a positive balance are
     * kept. The request is built and sent at subscribe time, once per subscriber.
     */
    public Observable getFuturesBalance(final int market_id, final boolean isCoinM, final boolean is_default, final String asset, APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<FuturesBalanceResponse, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<FuturesBalanceResponse, GenericError>> subscriber) {

                // The testnet flag only chooses which endpoint host the signed query is sent to.
                boolean useTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();

                String apiKey = "";
                String secretKey = "";
                ApiService apiService;

                //utilizam credentials daca nu-s nule
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    secretKey = credentials.getApiSecret();
                    apiService = createApiService(credentials);
                    // A null service means no client could be built from the given credentials, so
                    // an empty GenericError is emitted and no request is made.
                    if (apiService == null) {
                        //eroare keys parse sau build apiService
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                //nu exsista credentials
                    if (isCoinM) {
                        // Without explicit credentials the key pair is read from settings for
                        // market_id, from the coin-M slots when isCoinM is set, and the shared API
                        // instance is used.
                        apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getCoinMApiKey(market_id);
                    } else {
                        apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getAccountApiKey(market_id);
                    }

                    if (isCoinM) {
                        secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getCoinMSecretKey(market_id);
                    } else {
                        secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getAccountApiSecret(market_id);
                    }
                    apiService = getApi(true);
                }

                // Checked after both branches, so an empty key from either credentials or settings
                // stops here with this error code and no request.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null,  new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                // The local clock plus the offset from getLastUpdateTime stands in for server
                // time; the server rejects timestamps outside recvWindow, which onError handles.
                long nowTime = System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this);
                // Window in milliseconds: the request is accepted only within 30 seconds of its
                // timestamp.
                String recvWindows = "30000";

                // For a time of T ms this gives recvWindow=30000&timestamp=T. The signature covers
                // exactly this string, so the URL must carry the same parameters in the same
                // order, with the signature appended last.
                String rawQueryString = String.format("recvWindow=%1$s&timestamp=%2$s",
                        recvWindows,
                        String.valueOf(nowTime));

                String signature = signHmacSha256(rawQueryString, secretKey);
                String queryString = useTestnet ? "https://testnet.binancefuture.com/fapi/v2/account" : "https://fapi.binance.com/fapi/v2/account";
                queryString += "?" + rawQueryString + "&signature=" + signature;
                // getOrderCount gives the number of milliseconds to defer subscribing for this
                // request tag; the call below waits that long before sending.
                int delay = getOrderCount(OrdersRepository.this, "requestFuturesBalance", true);
                Observable observable = apiService.getFuturesBalance(apiKey, queryString).delaySubscription(delay, TimeUnit.MILLISECONDS);

                if(observable!=null){

                    observable.subscribe(new Subscriber<BNCFuturesBalanceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Starts without a message. Only HTTP errors whose body parses as JSON
                            // with a msg field set one, and any parse failure is swallowed so this
                            // empty error is still emitted.
                            GenericError error = new GenericError();
                            try {
                                if (e instanceof retrofit2.adapter.rxjava.HttpException){
                                    retrofit2.adapter.rxjava.HttpException exception = (retrofit2.adapter.rxjava.HttpException)e;
                                    JSONObject jObjError = new JSONObject(exception.response().errorBody().string());

                                    // A clock-skew rejection calls syncServerTime to refresh the
                                    // offset; this request still ends with an empty error, so the
                                    // caller has to request again.
                                    if(jObjError.getString("msg").contains("Timestamp for this request is outside")){
                                        syncServerTime();
                                    } else if(jObjError.getString("msg").contains("Invalid API")){
                                        // isDirty decides which message is shown: the API key
                                        // IP-list message or the futures-account-missing message.
                                        if(isDirty(OrdersRepository.this)){
                                            error.setMessage(getContext(OrdersRepository.this).getString(R.string.api_key_ip_list_error));
                                        } else {
                                            error.setMessage(getContext(OrdersRepository.this).getString(R.string.futures_account_not_exist_message_error));
                                        }
                                    } else {
                                        error.setMessage(jObjError.getString("msg"));
                                    }
                                }
                            } catch (Exception ee) {
                            }
                            subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(final BNCFuturesBalanceResponse responseObject) {
                            // A null body leaves the response null and sets an empty error, so
                            // subscribers always get one of the two.
                            FuturesBalanceResponse response = null;
                            GenericError error = null;

                            if(responseObject != null) {
                                response = new FuturesBalanceResponse();
                                ArrayList<CurrencyBalanceItem> balanceItemList = new ArrayList<>();
                                if(responseObject.getAssets() != null){

                                    List<BNCFuturesBalanceResponse.AssetResponseObject> rList = responseObject.getAssets();
                                    for (BNCFuturesBalanceResponse.AssetResponseObject el : rList) {

                                        // An exception while mapping one asset drops only that
                                        // asset; the rest of the list is still built.
                                        try {

                                            double amount = el.getWalletBalance();

                                            // With is_default false every asset is kept, zero
                                            // balances included; with true only amounts above 0
                                            // pass.
                                            if (amount > 0 || !is_default) {
                                                CurrencyBalanceItem item = new CurrencyBalanceItem();
                                                item.setCurrencyLong(CurrenciesRepository.getInstance(getContext(OrdersRepository.this)).getCurrencyLongName(el.getAsset()));
                                                item.setCurrency(el.getAsset());

                                                // When the wallet balance is positive and unrealized
                                                // profit is nonzero, the shown balance is their sum:
                                                // wallet 100 and unrealized -5 give 95. Otherwise
                                                // the wallet balance is used unchanged.
                                                if (el.getWalletBalance() > 0 && el.getUnrealizedProfit() != 0) {
                                                    item.setBalance(el.getWalletBalance() + el.getUnrealizedProfit());
                                                } else {
                                                    item.setBalance(amount);
                                                }

                                                item.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_FUTURE);
                                                balanceItemList.add(item);
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }
                                }
                                response.setBalances(balanceItemList);
                                response.setTotalWalletBalance(responseObject.getTotalWalletBalance());
                                response.setTotalUnrealizedProfit(responseObject.getTotalUnrealizedProfit());
                                response.setTotalInitialMargin(responseObject.getTotalInitialMargin());
                                response.setTotalMaintMargin(responseObject.getTotalMaintMargin());
                                response.setTotalMarginBalance(responseObject.getTotalMarginBalance());
                                response.setTotalPositionInitialMargin(responseObject.getTotalPositionInitialMargin());
                                // Total balance takes the margin balance, not the wallet balance.
                                response.setTotalBalance(responseObject.getTotalMarginBalance());
                                response.setAccountName(AppSettings2.getInstance(getContext(OrdersRepository.this)).getAccountName("FUTURES"));
                                response.setAccountLabel(AppSettings2.getInstance(getContext(OrdersRepository.this)).getAccountLabel());
                                response.setTradingMode("FUTURES");
                            } else {
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(response, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // The only path in this method that signals onError, and it passes a null
                    // throwable.
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    //broker handle
    public Observable checkBrokerNewUser(final String api_key, final String secret_key, final int broker_id, final APICredentials credentials) {
        // Asks the referral endpoint whether the key belongs to a new user and whether the rebate
        // works. It stores the outcome under the key's last 7 characters and emits the response.
        // It emits null for an empty key, a request error or a null body.
        return Observable.create(new Observable.OnSubscribe<BNCBrokerNewUserResponse>() {
            @Override
            public void call(Subscriber<? super BNCBrokerNewUserResponse> subscriber) {

                // An empty key emits null at once without touching settings or the network.
                if (StringUtils.isNullOrEmpty(api_key)) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                boolean useTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();

                long nowTime = System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this);
                // The agent code from settings is part of the signed string, so it must match what
                // is sent.
                String agentCode = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiAgentCode();
                String rawString = String.format("apiAgentCode=%1$s&recvWindow=%2$s&timestamp=%3$s",
                        agentCode,
                        "30000",
                        String.valueOf(nowTime));

                String signature = signHmacSha256(rawString, secret_key);

                // Explicit credentials get their own service; otherwise the shared API instance is
                // used, as in getFuturesBalance.
                ApiService apiService = credentials != null ? createApiService(credentials) : getApi(true);

                String queryString = useTestnet ? "https://testnet.binance.vision/sapi/v1/apiReferral/ifNewUser" : "https://api.binance.com/sapi/v1/apiReferral/ifNewUser";
                queryString += "?" + rawString + "&signature=" + signature;

                Observable observable = apiService.getBrokerNewUser(api_key, queryString);
                if(observable!=null){
                    observable.subscribe(new Subscriber<BNCBrokerNewUserResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure, stored broker info for this key is cleared. The length
                            // check ensures a 7-character suffix exists: a 64-character key yields
                            // the characters at indexes 57 to 63.
                            if (StringUtils.isNotEmpty(api_key) && api_key.length() > 7) {
                                String last_7 = api_key.substring(api_key.length() - 7);
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).clearBrokerInfo(last_7, "EXCHANGE");
                            }
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(final BNCBrokerNewUserResponse responseObject) {
                            if (responseObject != null) {
                                // the last 7 characters of the API key identify the key
                                String last_7 = api_key.substring(api_key.length() - 7);
                                responseObject.setApiId(last_7);
                                responseObject.setTradingMode("spot");
                                responseObject.setAccountIndex(broker_id);

                                // The full key is recorded as a spot broker key before the
                                // eligibility result is saved.
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).saveBrokerApiKey(api_key, "spot");

                                BrokerInfoItem brokerInfo = new BrokerInfoItem();
                                brokerInfo.setApiKeySuffix(last_7);
                                brokerInfo.setBrokerId(broker_id);
                                brokerInfo.setRebateWorking(responseObject.isRebateWorking());
                                brokerInfo.setNewUser(responseObject.isNewUser());
                                // Eligibility needs both flags: a new user whose rebate is not
                                // working is stored as ineligible.
                                brokerInfo.setEligible(responseObject.isNewUser() && responseObject.isRebateWorking());

                                // The same result is written twice: to BrokerRepository under
                                // spot, and to settings under the suffix with the EXCHANGE mode.
                                BrokerRepository.getInstance(getContext(OrdersRepository.this)).save(brokerInfo, "spot");
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).saveBrokerInfo(brokerInfo, last_7, "EXCHANGE");
                            } else if (StringUtils.isNotEmpty(api_key) && api_key.length() > 7) {
                                String last_7 = api_key.substring(api_key.length() - 7);
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).clearBrokerInfo(last_7, "EXCHANGE");
                            }
                            // The response is emitted even when null, so subscribers must handle a
                            // null value.
                            subscriber.onNext(responseObject);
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
     * Returns the decimals of the matching symbol's exchange info, or 0 when that market's map is
     * unset or the symbol is unknown. Spot symbols are pair_asset then base_asset, uppercased:
     * base usdt and pair btc give BTCUSDT. Futures and coin-M names come from buildFuturesSymbol.
     */
    public int getItemValue(String base_asset, String pair_asset, double price, String marketType) {

        String ft = "FUTURES";
        String ft_coin_m = "FUT_COIN_M";
        int value = 0;

        // A null or unrecognized market type falls through to the spot branch.
        if (marketType != null && marketType.equalsIgnoreCase(ft)) {
            if (futuresItems != null) {
                String symbol = buildFuturesSymbol(base_asset, pair_asset);
                ExchangeInfoItem item = findExchangeInfoItem(symbol, ft);
                if (item != null) {
                    value = item.getDecimals();
                }
            }
        } else if (marketType != null && marketType.equalsIgnoreCase(ft_coin_m)) {
            if (coinMExchangeInfo != null) {
                String pair_name = buildFuturesSymbol(base_asset, pair_asset);
                ExchangeInfoItem item = findExchangeInfoItem(pair_name, ft_coin_m);
                if (item != null) {
                    value = item.getDecimals();
                }
            }
        } else {
            if (exchangeInfoItems != null) {
                String symbol = pair_asset.toUpperCase() + base_asset.toUpperCase();
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
                if (item != null) {
                    value = item.getDecimals();
                }
            }
        }

        return value;
    }

    /**
     * Only FUTURES and FUT_COIN_M read a flag; null or any other market type returns false, and
     * user_name does not affect the result.
     */
    public boolean isMarketEnabled(String user_name, String marketType) {
        boolean enabled = false;

        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            enabled = futuresEnabled;
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
            enabled = closed;
        }
        return enabled;
    }


    /**
     * Reads the coin-M selection and the matching selected account id from the context field's
     * settings. skip_zero is passed as is_default, so true drops non-positive balances.
     */
    public Observable getDefaultFuturesBalance(boolean skip_zero, APICredentials credentials) {
        boolean is_coin_m = AppSettings2.getInstance(context).isCoinMSelected();
        int market_id = is_coin_m ? AppSettings2.getInstance(context).getSelectedCoinMAccount() : AppSettings2.getInstance(context).getSelectedAccount();
        return getFuturesBalance(market_id, is_coin_m, skip_zero, null, credentials);
    }

    /**
     * Coin-M markets get a fixed perpetual label; all others return user_name unchanged.
     * marketType must be non-null here.
     */
    public String getPairLabel(String user_name, String marketType) {
        boolean is_coin_m = marketType.equalsIgnoreCase("FUT_COIN_M");
        return is_coin_m ? "BTC(PERP)" : user_name;
    }

    /**
     * True for a null market type or any type other than FUT_COIN_M, compared without regard to
     * case.
     */
    public boolean isNotCoinMarket(String user_name, String pair, String marketType) {
        return marketType == null || !marketType.equalsIgnoreCase("FUT_COIN_M");
    }


    /**
     * Without credentials, registerBrokerUser receives an empty key and secret and account number
     * 0.
     */
    public Observable getAccountInfo(final APICredentials credentials) {
        if (credentials != null) {
            return registerBrokerUser(credentials.getApiKey(), credentials.getApiSecret(), credentials.getAccountNumber(), credentials);
        } else {
            return registerBrokerUser("", "", 0, null);
        }
    }

    /**
     * Nothing runs until subscription; the on-subscribe object gets this repository so it can
     * reach its shared state.
     */
    public Observable fetchOrders(String user_name, String marketType, boolean skip_zero, String symbol) {
        return Observable.create(new FetchOrdersOnSubscribe(this, symbol, marketType, user_name, skip_zero));
    }

    /**
     * Returns the cached BTCUSDC item from the market's map when present, else a new item carrying
     * only symbol BTCUSDC and the trading mode. MARGIN and MARGIN_ISO share the spot map. Unknown
     * market types get an item with only the trading mode set.
     */
    public ExchangeInfoItem getDefaultExchangeInfo(String marketType) {
        ExchangeInfoItem defaultItem = new ExchangeInfoItem();
        // A null market type is treated as spot before the trading mode is stored.
        if (marketType == null) {
            marketType = "EXCHANGE";
        }
        defaultItem.setTradingMode(marketType);

        if (marketType.equalsIgnoreCase("EXCHANGE")) {

            if (exchangeInfoItems.containsKey("BTCUSDC")) {
                // A found item replaces the default, so its trading mode comes from the cached
                // item rather than from marketType.
                defaultItem = findExchangeInfoItem("BTCUSDC", "EXCHANGE");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }

        } else if (marketType.equalsIgnoreCase("MARGIN")) {

            if (exchangeInfoItems.containsKey("BTCUSDC")) {
                defaultItem = findExchangeInfoItem("BTCUSDC", "EXCHANGE");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }
        } else if (marketType.equalsIgnoreCase("MARGIN_ISO")) {

            if (exchangeInfoItems.containsKey("BTCUSDC")) {
                defaultItem = findExchangeInfoItem("BTCUSDC", "EXCHANGE");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }

        } else if (marketType.equalsIgnoreCase("FUTURES")) {

            if (futuresItems.containsKey("BTCUSDC")) {
                defaultItem = findExchangeInfoItem("BTCUSDC", "FUTURES");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {

            if (coinMExchangeInfo.containsKey("BTCUSDC")) {
                defaultItem = findExchangeInfoItem("BTCUSDC", "FUT_COIN_M");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }
        }

        return defaultItem;
    }

    /**
     * Accepts the seven intervals from 1m to 4h listed here. The == operator compares String
     * references, so only an instance identical to one of these literals, such as an interned
     * constant, returns true; an equal string built at runtime returns false.
     */
    public boolean isValidInterval(String interval) {

        if (interval == "1m" || interval == "5m" || interval == "15m" ||
                interval == "30m" || interval == "1h" || interval == "2h" ||
                interval == "4h"){
            return true;
         }
        else {
          if(interval == "1m" || interval == "5m" || interval == "15m" ||
                  interval == "30m" || interval == "1h" || interval == "2h" ||
                  interval == "4h"){
              return true;
          } else {
              return false;
          }

        }
    }

    /**
     * Forwards to registerBrokerUser with no credentials, passing type as its account-number
     * argument.
     */
    public Observable getAccountSnapshot(String t, String p, int type) {
        return registerBrokerUser(t, p, type, null);
    }
}
