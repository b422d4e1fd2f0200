/*
 * Answers questions about tradable symbols and fetches isolated-margin balances. Symbol keys are
 * built from the market and currency strings, or by buildFuturesSymbol for futures, and looked up
 * in one of three cached exchange-info maps chosen by the trading mode string.
 * fetchMarginIsoBalance signs a timestamped query and sends it to the isolated-margin account
 * endpoint. It maps the raw reply into a MarginBalanceResponse and emits it to the subscriber as a
 * Pair of (response, error); HTTP failures come back the same way instead of through onError.
 * verifyAssetInBalance builds on that fetch to confirm a pair once per API key, and records each
 * confirmation in AppSettings2 so later calls need no request.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import app.orders2.OrderEnums;
import app.orders2.StringUtils;
import settings.AppSettings2;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginIsoBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * One shared repository: the static instance field and the cached maps hold state that every
 * method reads, so the maps must be filled before the lookup methods are called.
 */
public class OrdersRepository {

    private static OrdersRepository instance;
    private Context context = null;
    private WebSocket webSocket;
    /**
     * Spot exchange info keyed by market plus currency in upper case, for example "BTCETH";
     * isSymbolAvailable and getPrecision look up spot, margin and isolated-margin symbols here.
     */
    private ConcurrentHashMap exchangeInfoItems;
    /**
     * USD-margined futures exchange info, keyed by whatever buildFuturesSymbol returns for a
     * currency and market.
     */
    private ConcurrentHashMap futuresItems;
    /**
     * Coin-margined futures exchange info, keyed the same way as futuresItems but consulted only
     * for the FUT_COIN_M mode.
     */
    private ConcurrentHashMap coinMExchangeInfo;
    private boolean initialized = false;
    private long timeOffset;
    private Map asks, balances;
    private boolean loaded = false;
    private ArrayList openOrders2;
    private ArrayList pendingItems;
    /**
     * After subscribeOrderBook runs, this holds exactly one callback, the most recent one.
     */
    private ArrayList listeners;
    private boolean orderBookStarted = false;
    private boolean balanceStarted = false;
    boolean connected = false;
    double askPrice = 0f;
    double askTotal = 0f;
    double lastPrice = 0f;
    private Map settings;
    private Map assetMap;
    private HashMap cache;
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private HashMap balanceMap2;
    private HashMap marketSummaries;
    private TickerResponse lastTicker;
    boolean authenticated = false;

    /**
     * Number formatter tied to the locale in OrderEnums.NumberLocale rather than the device
     * default, so formatted amounts keep the same separators on every device.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    private Subscription balanceSubscription, balanceSubscription2, balanceSubscription3, futCoinMSubscription;

    private String cachedApiKey = null;
    private BinanceApiService spotClient;
    private BinanceApiService futuresClient;
    private BinanceApiService futuresApi;
    private boolean listening = false;

    // ============================================================
    // Symbol availability
    // ============================================================

    public boolean isSymbolAvailable(String currency, String market, String tradingMode) {
        // A null argument of any kind answers false before any map is touched.
        if (currency == null || market == null || tradingMode == null) return false;
        // Spot-style key: market first, then currency, both upper-cased. For example, currency
        // "eth" and market "btc" give "BTCETH".
        String symbol = market.toUpperCase() + currency.toUpperCase();
        if (tradingMode.equalsIgnoreCase("EXCHANGE")) {
            if (!exchangeInfoItems.containsKey(symbol)) return false;
        } else if (tradingMode.equalsIgnoreCase("MARGIN")) {
            if (!exchangeInfoItems.containsKey(symbol)) return false;
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item == null || !item.isMarginTradingAllowed()) return false;
        } else if (tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            if (!exchangeInfoItems.containsKey(symbol)) return false;
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item == null || !item.isIsoMarginTradingAllowed()) return false;
        } else if (tradingMode.equalsIgnoreCase("FUTURES")) {
            // Futures symbols are not built by concatenation here; buildFuturesSymbol forms the
            // key for the futures map.
            String futSymbol = buildFuturesSymbol(currency, market);
            if (!futuresItems.containsKey(futSymbol)) return false;
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            String futSymbol = buildFuturesSymbol(currency, market);
            if (!coinMExchangeInfo.containsKey(futSymbol)) return false;
        } else {
            // A mode string outside the five known ones is never treated as tradable.
            return false;
        }
        return true;
    }

    // ============================================================
    // Price filters & precision
    // ============================================================

    public int getPrecision(String currency, String market, double price, String tradingMode) {
        // Stays 0 when the matching map is null or holds no item for the symbol, so callers get
        // whole-number pricing rather than an exception.
        int precision = 0;
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            if (futuresItems != null) {
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(currency, market), "FUTURES");
                if (item != null) precision = item.getAllowedPriceDecimals();
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            if (coinMExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(currency, market), "FUT_COIN_M");
                if (item != null) precision = item.getAllowedPriceDecimals();
            }
        } else {
            if (exchangeInfoItems != null) {
                ExchangeInfoItem item = findExchangeInfoItem(market.toUpperCase() + currency.toUpperCase(), "EXCHANGE");
                if (item != null) precision = item.getAllowedPriceDecimals();
            }
        }
        return precision;
    }

    public double getMinimumPrice(String currency, String market, String tradingMode) {
        return 0f;
    }

    // ============================================================
    // Open orders fetch
    // ============================================================

    public Observable fetchOpenOrders(String apiKey, String apiSecret, String currency, String market, String tradingMode, boolean preferred, String id, String userAccountId) {
        // Wraps the CancelAllOrdersOnSubscribe action in a cold Observable, so nothing runs until
        // a caller subscribes. Of the arguments, only the key, secret, preferred flag, currency,
        // market and mode are handed on.
        return Observable.create(new CancelAllOrdersOnSubscribe(this, apiKey, apiSecret, preferred, currency, market, tradingMode));
    }

    /**
     * The listener gets a book, or an error, through one method, so implementations must check
     * which of the two is present.
     */
    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse response, GenericError error);
    }

    /**
     * Uses the stored settings credentials, since it passes null as APICredentials to
     * fetchMarginIsoBalance.
     */
    public Observable getMarginIsoBalance(int selectedWallet, boolean margin, boolean fiat) {
        return fetchMarginIsoBalance(selectedWallet, margin, fiat, null);
    }

    public void setFetchingEnabled(boolean enabled) {
    }

    /**
     * Emits exactly one Boolean and then completes. True means the pair is usable, false means it
     * was not found or no API key is stored. The wallet and key are read from AppSettings2 on each
     * subscription, so a switch between margin and normal mode takes effect on the next subscribe.
     */
    public Observable verifyAssetInBalance(String currency, String market) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                boolean margin = AppSettings2.getInstance(context).isMarginMode();
                int selectedWallet;
                if (margin) selectedWallet = AppSettings2.getInstance(context).getMarginSelectedAccount();
                else selectedWallet = AppSettings2.getInstance(context).getSelectedAccount();
                String apiKey;
                if (margin) apiKey = AppSettings2.getInstance(context).getMarginApiKey(selectedWallet);
                else apiKey = AppSettings2.getInstance(context).getAccountApiKey(selectedWallet);
                // The key is matched against balance items built as item currency plus trading
                // market. For example, market "BTC" and currency "ETH" give "BTCETH", which
                // matches an item whose currency is BTC and whose trading market is ETH.
                String symbol = market.toUpperCase() + currency.toUpperCase();
                if (apiKey != null) {
                    // Symbols already confirmed for this API key need no balance request
                    if (!AppSettings2.getInstance(context).hasVerifiedSymbol(apiKey, symbol)) {
                        // The balance request runs on the io scheduler and its results arrive on
                        // the main thread, so the outer subscriber is signalled from the main
                        // thread in this branch.
                        getMarginIsoBalance(selectedWallet, margin, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed balance request counts as verified (true), so a network
                                // or server error does not block the user; nothing is saved to
                                // AppSettings2 in this case.
                                subscriber.onNext(true);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object o) {
                                Pair response = (Pair) o;
                                if (response != null) {
                                    GenericBalanceResponse balanceResponse = (GenericBalanceResponse) response.first;
                                    if (balanceResponse != null) {
                                        ArrayList balances = balanceResponse.getBalances();
                                        if (balances != null) {
                                            for (Object item : balances) {
                                                CurrencyBalanceItem itemHere = (CurrencyBalanceItem) item;
                                                String balanceSymbol = itemHere.getCurrency().toUpperCase() + itemHere.getTradingMarket().toUpperCase();
                                                if (symbol.equalsIgnoreCase(balanceSymbol)) {
                                                    // The match is stored against this API key before
                                                    // true is emitted, so the next call for the same key
                                                    // and symbol takes the early true branch without a
                                                    // request.
                                                    AppSettings2.getInstance(context).addVerifiedSymbol(apiKey, symbol);
                                                    subscriber.onNext(true);
                                                    subscriber.onCompleted();
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Also reached when the Pair or its balance list is null, for
                                // example when fetchMarginIsoBalance reports an error through the
                                // Pair.
                                subscriber.onNext(false);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                } else {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public void subscribeOrderBook(String currency, String market, String tradingMode, OrderBookCallback callback) {
        // Nothing happens while listeners is null. Otherwise the old callbacks are dropped, so the
        // size check right after the add is always 1 and fetchOrderBook2 starts a fetch on every
        // call.
        if (listeners != null) {
            listeners.clear();
            listeners.add(callback);
            if (listeners.size() == 1) {
                fetchOrderBook2(currency, market, tradingMode);
            }
        }
    }

    public Observable fetchOrderHistory2(String currency, String market, String status, boolean margin, String limit) {
        // Delegates to cancelOrder with the start and end filter values stored in AppSettings2,
        // read at call time, and passes null for the last two arguments.
        return cancelOrder(currency, market, status, margin, limit,
                AppSettings2.getInstance(context).getOrdersFilterStart(),
                AppSettings2.getInstance(context).getOrdersFilterEnd(), null, null);
    }

    public Observable fetchMarginIsoBalance(int selectedWallet, boolean margin, boolean fiat, APICredentials credentials) {
        // Deferred: settings, signing and the request all run when the Observable is subscribed,
        // on the subscriber's thread, not when it is created.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                boolean margin = AppSettings2.getInstance(context).isMarginMode();
                int selectedWallet;
                if (margin) selectedWallet = AppSettings2.getInstance(context).getMarginSelectedAccount();
                else selectedWallet = AppSettings2.getInstance(context).getSelectedAccount();
                boolean testNet = AppSettings2.getInstance(context).isTestnetEnabled();

                String apiKey;
                String apiSecret = null;
                BinanceApiService apiService = null;
                // Explicit credentials take priority over the saved ones and get their own service
                // from createApiService. When no service can be built, the subscriber receives
                // Pair(null, error) and the method returns before any request.
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    apiSecret = credentials.getApiSecret();
                    apiService = createApiService(credentials);
                    if (apiService == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    if (margin)
                        apiKey = AppSettings2.getInstance(context).getMarginApiKey(selectedWallet);
                    else
                        apiKey = AppSettings2.getInstance(context).getAccountApiKey(selectedWallet);
                    if (margin)
                        apiSecret = AppSettings2.getInstance(context).getMarginApiSecret(selectedWallet);
                    else
                        apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(selectedWallet);
                    // Without explicit credentials, the key and secret come from the margin or
                    // normal account slot in AppSettings2, and the shared service comes from
                    // getApi(true).
                    apiService = getApi(true);
                }

                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                }

                // The timestamp is the local clock plus the value from getLastUpdateTime. The
                // recvWindow of 30000 ms bounds how far the server will accept that timestamp
                // being off.
                String params = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this)));
                // The signature covers exactly this params string, so the query below must append
                // the same text in the same order, with the signature added last.
                String sign = signHmacSha256(params, apiSecret);
                String url;
                // The testnet flag from settings picks between the test and live base URLs; the
                // path and query are the same for both.
                url = testNet ? "https://testnet.binance.vision/sapi/v1/":"https://api.binance.com/sapi/v1/";
                url += "margin/isolated/account" + "?" + params + "&signature=" + sign;
                // The value from getOrderCount is used as a delay in milliseconds before the
                // request is subscribed, so consecutive requests are staggered.
                int orderCount = getOrderCount(OrdersRepository.this, "requestMarginIsoBalance", true);
                Observable apiOutput = apiService.getMarginIsoBalance(apiKey, url).delaySubscription(orderCount, TimeUnit.MILLISECONDS);

                if (apiOutput != null) {
                    apiOutput.subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            try {
                                if (e instanceof HttpException) {
                                    HttpException httpError = (HttpException) e;
                                    int errorCode = httpError.code();
                                    // HTTP 500 maps to a fixed localised message; any other status
                                    // is explained by the "msg" field of the JSON error body.
                                    if (errorCode == 500)
                                        error.setMessage(context.getString(R.string.wallet_not_available_error));
                                    else {
                                        JSONObject jsonObject = new JSONObject(((HttpException) e).response().errorBody().string());
                                        // A timestamp rejection triggers syncServerTime and leaves
                                        // the error without a message, so the caller gets an empty
                                        // error and may retry once time is resynchronised.
                                        if (jsonObject.getString("msg").contains("Timestamp for this request is outside"))
                                            syncServerTime();
                                        else if (jsonObject.getString("msg").contains("Margin account does not exist"))
                                            error.setMessage(context.getString(R.string.margin_account_not_exist_message_error));
                                        else
                                            error.setMessage(jsonObject.getString("msg"));
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            subscriber.onNext(new Pair(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(Object response) {
                            // A null response gives Pair(null, new GenericError()); otherwise the
                            // error half stays null.
                            MarginBalanceResponse balanceResponse = null;
                            GenericError error = null;
                            if (response != null) {
                                BNCMarginIsoBalanceResponse balanceResponseRaw = (BNCMarginIsoBalanceResponse) response;
                                balanceResponse = new MarginBalanceResponse();
                                ArrayList balances = new ArrayList();
                                if (balanceResponseRaw.getAssets() != null) {
                                    // Each raw entry describes one isolated pair with a base asset
                                    // and a quote asset, and becomes one CurrencyBalanceItem
                                    // carrying both sides.
                                    for (Object item : balanceResponseRaw.getAssets()) {
                                        BNCMarginIsoBalanceResponse.CurrencyBalanceIsoResponseObject itemRaw = (BNCMarginIsoBalanceResponse.CurrencyBalanceIsoResponseObject) item;
                                        try {
                                            CurrencyBalanceItem balanceItem = new CurrencyBalanceItem();
                                            BNCMarginIsoBalanceResponse.BalanceIsoAssetObject baseAsset = itemRaw.getBaseAsset();
                                            // Defaults apply when an asset object is absent: an
                                            // empty name and zero amounts for that side, yet the
                                            // pair is still added.
                                            String currency = "";
                                            double currencyBalance = 0f;
                                            double currencyAvailable = 0f;
                                            double currencyBorrowed = 0f;
                                            double equityValue = 0f;
                                            double interest = 0f;
                                            // Pairs with unreadable asset values are skipped
                                            if (baseAsset != null) {
                                                try {
                                                    currency = baseAsset.getAsset();
                                                    // The amounts arrive as text and are parsed with
                                                    // Double.valueOf. A null or non-numeric value
                                                    // throws, and the continue below drops the whole
                                                    // pair, so the list can be shorter than the raw
                                                    // asset list.
                                                    currencyBalance = (Double.valueOf(baseAsset.getTotalAsset()));
                                                    currencyAvailable = (Double.valueOf(baseAsset.getFree()));
                                                    currencyBorrowed = (Double.valueOf(baseAsset.getBorrowed()));
                                                    equityValue = (Double.valueOf(baseAsset.getNetAsset()));
                                                    interest = (Double.valueOf(baseAsset.getInterest()));
                                                } catch (Exception ex) {
                                                    continue;
                                                }
                                            }

                                            double tradingMarketBalance = 0f;
                                            double tradingMarketAvailable = 0f;
                                            double trMarketBorrowed = 0f;
                                            double trMarketEquityValue = 0f;

                                            String tradingMarket = "";
                                            double trInterest = 0f;

                                            // The quote side follows the same rule as the base
                                            // side: it is read only when present, and a parse
                                            // failure skips the pair.
                                            BNCMarginIsoBalanceResponse.BalanceIsoAssetObject quoteAsset = itemRaw.getQuoteAsset();

                                            if (quoteAsset != null) {
                                                try {
                                                    tradingMarket = quoteAsset.getAsset();

                                                    tradingMarketBalance = (Double.valueOf(quoteAsset.getTotalAsset()));
                                                    tradingMarketAvailable = (Double.valueOf(quoteAsset.getFree()));
                                                    trMarketBorrowed = (Double.valueOf(quoteAsset.getBorrowed()));
                                                    trMarketEquityValue = (Double.valueOf(quoteAsset.getNetAsset()));
                                                    trInterest = (Double.valueOf(quoteAsset.getInterest()));
                                                } catch (Exception ex) {
                                                    continue;
                                                }
                                            }
                                            try {
                                                balanceItem.setBalance(currencyBalance);
                                                balanceItem.setAvailable(currencyAvailable);
                                                balanceItem.setBorrowed(currencyBorrowed);
                                                balanceItem.setEquityValue(equityValue);
                                                balanceItem.setInterest(interest);
                                                balanceItem.setTradingMarketBalance(tradingMarketBalance);
                                                balanceItem.setTradingMarketAvailable(tradingMarketAvailable);
                                                balanceItem.setTrMarketBorrowed(trMarketBorrowed);
                                                balanceItem.setTrMarketEquityValue(trMarketEquityValue);
                                                balanceItem.setTrInterest(trInterest);


                                                // Long names are looked up by asset code in
                                                // CurrenciesRepository; an empty code from a missing
                                                // asset object is looked up as is.
                                                balanceItem.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyLongName(currency));
                                                balanceItem.setCurrency(currency);
                                                balanceItem.setWithTradingMarket(true);
                                                balanceItem.setTradingMarket(tradingMarket);
                                                balanceItem.setTradingMarketLong(CurrenciesRepository.getInstance(context).getCurrencyLongName(tradingMarket));
                                                // Margin level is parsed last, so if it is
                                                // unreadable the exception is swallowed and this
                                                // pair is left out after all its other fields were
                                                // set.
                                                balanceItem.setMarginLevel(Double.valueOf(itemRaw.getMarginLevel()));
                                                balances.add(balanceItem);
                                            } catch (Exception ex) {
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                                // Totals are copied from the raw reply without conversion, and
                                // TotalValue reuses totalAssetOfBtc. The two fiat totals are fixed
                                // at 0 here rather than computed.
                                balanceResponse.setTotalAssetOfBtc(balanceResponseRaw.getTotalAssetOfBtc());
                                balanceResponse.setTotalLiabilityOfBtc(balanceResponseRaw.getTotalLiabilityOfBtc());
                                balanceResponse.setTotalNetAssetOfBtc(balanceResponseRaw.getTotalNetAssetOfBtc());
                                balanceResponse.setTotalLiabilityOfBtcFiat(0f);
                                balanceResponse.setTotalNetAssetOfBtcFiat(0f);
                                balanceResponse.setBalances(balances);
                                // The wallet total currency is read for the "MARGIN" key even
                                // though the response is tagged as MARGIN_ISO.
                                balanceResponse.setWalletTotalCurrency(AppSettings2.getInstance(context).getWalletTotalCurrency("MARGIN"));
                                balanceResponse.setFiatSymbol(AppSettings2.getInstance(context).getFiatSymbol());
                                balanceResponse.setTotalValue(balanceResponseRaw.getTotalAssetOfBtc());
                                balanceResponse.setTradingMode("MARGIN_ISO");
                            } else {
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair(balanceResponse, error));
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

    public void setNetworkEnabled(boolean b) {
    }

    /**
     * FUTURES and FUT_COIN_M each check their own map. MARGIN, MARGIN_ISO, null and any other mode
     * all check the spot map, so those branches give the same answer as the final return.
     */
    public boolean hasCachedData(String tradingMode) {
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            return futuresItems != null && !futuresItems.isEmpty();
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            return coinMExchangeInfo != null && !coinMExchangeInfo.isEmpty();
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
            return exchangeInfoItems != null && !exchangeInfoItems.isEmpty();
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            return exchangeInfoItems != null && !exchangeInfoItems.isEmpty();
        }
        return exchangeInfoItems != null && !exchangeInfoItems.isEmpty();
    }
}
