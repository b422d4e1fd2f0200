/*
 * Serves exchange data and account calls for the trading screens against the Binance REST API. It
 * filters and labels market lists for each account type (spot, margin, isolated margin, FUTURES
 * and FUT_COIN_M), and reads minimum and maximum quantities and ticker data from in-memory maps.
 * It also builds signed requests for the margin balance and for a check of the key's IP
 * restriction. Other code fills orderCache, exchangeInfoItems, futuresItems, coinMExchangeInfo and
 * marketSummaries, and this code only reads them, so lookups return empty lists, empty strings or
 * null tickers until those maps are filled. Network methods return cold Observables built with
 * Observable.create, so no request is sent until a caller subscribes, and most failures arrive as
 * a Pair whose second element is a GenericError rather than through onError. Order placement,
 * order loading, trades and history are handed to OrderPlacer, OrderLoader, TradesLoader and
 * OrderHistorySource, which receive this repository.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import okhttp3.WebSocket;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import settings.AppSettings2;
import app.orders2.OrderEnums;
import app.orders2.StringUtils;

public class OrdersRepository {

    private ArrayList openOrders;
    private Map asks;
    private Map balances;
    private TickerResponse lastTicker;
    /**
     * Ticker source for getTickerSummary, which tries the key from getSymbolLabel first and then
     * the plain upper-case base+quote key, so entries may be stored under either form.
     */
    private HashMap marketSummaries;
    private ArrayList sortedOpenOrders;
    private HashMap balanceMap2;
    private Subscription balanceSubscription;
    private Subscription balanceSubscription2;
    private Subscription futCoinMSubscription;
    private WebSocket webSocket;
    private ArrayList openOrders2;
    private HashMap cache;
    private boolean active;
    /**
     * Per-quote-asset lists of MarketItem for spot and margin, read by getMarketsByAsset; the key
     * is the quote asset exactly as passed, so the lookup is case-sensitive.
     */
    private ConcurrentHashMap orderCache;
    /**
     * Spot exchange info keyed by market symbol; getMarketsByAsset keeps only cached markets whose
     * symbol has an entry here, so a missing entry hides that market.
     */
    private ConcurrentHashMap exchangeInfoItems;
    /**
     * Futures exchange info whose keys may carry a contract suffix after an underscore;
     * getMarketsByAsset builds display names from these keys, not from the item symbols.
     */
    private ConcurrentHashMap futuresItems;
    /**
     * Coin-margined futures info; unlike futuresItems, getMarketsByAsset reads the contract symbol
     * from each value, so the keys are never used for labels.
     */
    private ConcurrentHashMap coinMExchangeInfo;
    private Map assetMap;
    private long timeOffset;
    private Map currencyInfo;
    private Map settings;
    private Context context = null;

    private boolean initialized = false;
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");

    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);

    private boolean loaded = false;
    private boolean orderBookStarted = false;
    private boolean balanceStarted = false;
    boolean futuresFlag = false;

    private BinanceApiService spotClient;
    private BinanceApiService futuresApi;
    private BinanceApiService futuresClient;

    /**
     * Sorts markets by display name with String.compareTo, which is case-sensitive, so "ETH" sorts
     * before "ETH(PERP)" because a shorter prefix comes first.
     */
    public class MarketItemComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return this.compareBySymbol((MarketItem) first, (MarketItem) second);
        }

        public int compareBySymbol(MarketItem first, MarketItem second) {
            // When either item or either display name is null, the first argument is reported as
            // smaller, whichever argument is null.
            if (first == null || first.getDisplayName() == null || second == null || second.getDisplayName() == null) {
                return -1;
            }

            return first.getDisplayName().compareTo(second.getDisplayName());
        }
    }

    /**
     * Sorts the "BASE-QUOTE" strings from getMarginIsolatedSymbols in plain lexicographic order; a
     * null on either side makes the first argument count as smaller.
     */
    public class StringComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return this.compareStrings((String) first, (String) second);
        }

        public int compareStrings(String first, String second) {
            if (first == null || second == null) {
                return -1;
            }

            return first.compareTo(second);
        }
    }

    /**
     * Emits true only when Binance rejects the key with 401 because of its IP restriction.
     */
    public Observable isApiKeyIpRestricted(final String apiKey, final String apiSecret) {
        // Work runs only on subscription: a signed referral query is built, and the HTTP outcome
        // decides the Boolean, so a caller must subscribe to run the check.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // The timestamp is the local clock plus the value from getTimeOffset, so the
                // request can track server time; recvWindow=30000 gives the server a 30 000 ms
                // tolerance.
                String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getTimeOffset(OrdersRepository.this));
                String query = String.format("brokerId=%1$s&recvWindow=30000&timestamp=%2$s",
                        AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getBrokerId(), timestamp);
                // The signature from signHmacSha256 covers exactly the query text built above and
                // is appended last, so adding or reordering parameters after signing would give a
                // signature that no longer matches.
                String url = "https://fapi.binance.com/fapi/v1/apiReferral/ifNewUser?" + query + "&signature="
                        + OrdersRepository.signHmacSha256(query, apiSecret);
                Observable observable = OrdersRepository.this.getApiService(true).getNewUserStatus(apiKey, url);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCBrokerNewUserResponse>() {
                        @Override
                        public void onNext(BNCBrokerNewUserResponse response) {
                            // Any parsed response means the key was accepted for this call, so it
                            // is reported as not IP-restricted.
                            subscriber.onNext(Boolean.FALSE);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable error) {
                            if (error instanceof HttpException) {
                                retrofit2.HttpException httpError = (HttpException) error;
                                // The restriction is checked only for a logged-in account and
                                // status 401; every other status falls through to FALSE.
                                if (AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isUserLoggedIn()
                                        && httpError.code() != 200 && httpError.code() == 401) {
                                    try {
                                        // The error body is parsed as JSON and its "msg" is
                                        // searched for the substring "request ip"; a body that
                                        // cannot be parsed or lacks "msg" is swallowed and ends as
                                        // FALSE.
                                        if (new JSONObject(httpError.response().errorBody().string()).getString("msg")
                                                .contains("request ip")) {
                                            subscriber.onNext(Boolean.TRUE);
                                            return;
                                        }
                                    } catch (Exception ignored) {}
                                }
                                // Reached for every HTTP failure that is not the IP case,
                                // including 401s with other messages.
                                subscriber.onNext(Boolean.FALSE);
                            }
                        }

                        @Override
                        public void onCompleted() {}
                    });
                } else {
                    // With no request Observable there is nothing to check, so FALSE is emitted
                    // and the stream completes.
                    subscriber.onNext(Boolean.FALSE);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Builds the market list for one quote asset: spot and margin come from orderCache filtered by
     * exchange info, while FUTURES and FUT_COIN_M are built fresh from their info maps and sorted
     * by display name.
     */
    public ArrayList getMarketsByAsset(final String quoteAsset, String accountType) {
        ArrayList result = new ArrayList();
        ArrayList items = new ArrayList();
        MarketItem marketItem;
        // A null or empty account type falls back to the type selected in AppSettings2, so the
        // filters below always have a value to compare against.
        if (accountType == null || accountType.isEmpty()) {
            accountType = AppSettings2.getInstance(context).getTradingMode();
        }

        boolean isMargin = false;
        if (accountType.equalsIgnoreCase("MARGIN") || accountType.equalsIgnoreCase("MARGIN_ISO")) {
            isMargin = true;
        }
        boolean isFutures = accountType.equalsIgnoreCase("FUTURES");
        boolean isCoinFutures = accountType.equalsIgnoreCase("FUT_COIN_M");
        // The cache path is used only for non-futures types whose quote asset is already cached; a
        // spot or margin request without a cache entry matches neither futures branch and returns
        // an empty list.
        if (this.orderCache != null && this.orderCache.containsKey(quoteAsset) && !isFutures && !isCoinFutures) {
            try {
                // The cached list is iterated directly; if it changes during the loop, the
                // ConcurrentModificationException is swallowed and the markets collected so far
                // are returned.
                items = (ArrayList) orderCache.get(quoteAsset);
                Iterator iterator = items.iterator();

                while (iterator.hasNext()) {
                    MarketItem market = (MarketItem) iterator.next();
                    if (this.exchangeInfoItems.containsKey(market.getSymbol())) {
                        if (isMargin) {
                            // For margin, the spot info found through findExchangeInfoItem is
                            // attached to the cached MarketItem itself, so the cached object
                            // changes for every later caller.
                            ExchangeInfoItem info = this.findExchangeInfoItem(market.getSymbol(), "EXCHANGE");
                            if (info != null) {
                                market.setExchangeInfo(info);
                                // MARGIN_ISO keeps markets that allow isolated margin, and MARGIN
                                // keeps those that allow cross margin; a market with no info is
                                // dropped.
                                if (accountType.equalsIgnoreCase("MARGIN_ISO")) {
                                    if (info.isIsolatedMarginAllowed()) {
                                        result.add(market);
                                    }
                                } else if (info.isMarginAllowed()) {
                                    result.add(market);
                                }
                            }
                        } else {
                            // Plain spot accounts keep every cached market that has an exchange
                            // info entry, without checking any margin flags.
                            result.add(market);
                        }
                    }
                }
            } catch (ConcurrentModificationException ignored) {
            }
        } else {
            ExchangeInfoItem info;
            Map.Entry entry;
            String key;
            if (isFutures) {
                // Each futures entry whose quote asset matches, ignoring case, becomes a new
                // MarketItem, so nothing from orderCache is reused here.
                Set entrySetFuturesItems = this.futuresItems.entrySet();
                Iterator iterFuturesItems = entrySetFuturesItems.iterator();

                while (iterFuturesItems.hasNext()) {
                    entry = (Map.Entry) iterFuturesItems.next();
                    info = (ExchangeInfoItem) entry.getValue();
                    if (info != null && info.getQuoteAsset().equalsIgnoreCase(quoteAsset)) {
                        marketItem = new MarketItem();
                        marketItem.setExchangeInfo(info);
                        key = (String) entry.getKey();
                        if (key != null) {
                            // Delivery contracts are keyed as SYMBOL_YYMMDD; show the last four digits
                            String[] split = key.split("_");
                            String suffix = "";
                            // Example: key "ETHUSD_PERP" splits into two parts, and the
                            // four-character suffix is kept whole, giving "ETH(PERP)"; key
                            // "BTCUSDT" has no underscore, so there is no suffix and the name is
                            // "BTC".
                            if (split.length == 2) {
                                suffix = split[1];
                                if (suffix != null && suffix.length() == 6) {
                                    suffix = suffix.substring(suffix.length() - 4);
                                }
                            }

                            if (!suffix.isEmpty()) {
                                suffix = "(" + suffix + ")";
                            }

                            marketItem.setDisplayName(info.getBaseAsset() + suffix);
                            marketItem.setQuoteAsset(quoteAsset);
                            result.add(marketItem);
                        }
                    }
                }
                // Sorted because ConcurrentHashMap iteration order is not stable.
                Collections.sort(result, new MarketItemComparator());
            } else if (isCoinFutures) {
                // Coin-margined entries take their suffix from info.getSymbol() and also record
                // the contract symbol and the coin-margined flag, which the USDT futures branch
                // does not set.
                Set entrySetCoinMExchange = this.coinMExchangeInfo.entrySet();
                Iterator iterCoinMExchange = entrySetCoinMExchange.iterator();

                while (iterCoinMExchange.hasNext()) {
                    entry = (Map.Entry) iterCoinMExchange.next();
                    info = (ExchangeInfoItem) entry.getValue();
                    if (info != null && info.getQuoteAsset().equalsIgnoreCase(quoteAsset)) {
                        marketItem = new MarketItem();
                        marketItem.setExchangeInfo(info);
                        key = info.getSymbol();
                        if (key != null) {
                            // Example: symbol "ETHUSD_123456" has a six-character suffix, so only
                            // "3456" is kept and the name is "ETH(3456)"; a symbol with more than
                            // one underscore gets no suffix.
                            String[] split = key.split("_");
                            key = "";
                            if (split.length == 2) {
                                key = split[1];
                                if (key != null && key.length() == 6) {
                                    key = key.substring(key.length() - 4);
                                }
                            }

                            if (!key.isEmpty()) {
                                key = "(" + key + ")";
                            }

                            marketItem.setDisplayName(info.getBaseAsset() + key);
                            marketItem.setQuoteAsset(quoteAsset);
                            marketItem.setContractSymbol(info.getSymbol());
                            marketItem.setCoinMargined(true);
                            result.add(marketItem);
                        }
                    }
                }

                Collections.sort(result, new MarketItemComparator());
            }
        }

        return result;
    }

    /**
     * Returns a cold Observable whose OrderPlacer runs the placement with this repository, the
     * order map, quantity, price, symbols, test mode, type, time in force, attempt count and
     * reference only when subscribed.
     */
    public Observable placeOrder(String symbol, String market, double quantity, double price, boolean testMode, String orderType, String side, HashMap orderInfo, String timeInForce, String reference, String stopPrice, String clientOrderId, int attempts) {
        return Observable.create(new OrderPlacer(this, orderInfo, quantity, price, market, symbol, testMode, orderType, timeInForce, attempts, reference));
    }

    /**
     * Stops market updates first and balance updates second.
     */
    public void stopUpdates() {
        stopMarketUpdates();
        stopBalanceUpdates();
    }

    /**
     * True only when spot exchange info has been loaded; futures maps are not checked here.
     */
    public boolean hasExchangeInfo() {
        if (this.exchangeInfoItems == null) {
            return false;
        } else {
            return !this.exchangeInfoItems.isEmpty();
        }
    }

    /**
     * Lists isolated-margin pairs that include the asset on either side; any account type other
     * than MARGIN_ISO returns an empty list.
     */
    public ArrayList getMarginIsolatedSymbols(String asset, String accountType) {
        ArrayList result = new ArrayList();
        if (accountType.equalsIgnoreCase("MARGIN_ISO")) {
            Set entries = this.exchangeInfoItems.entrySet();
            Iterator iterator = entries.iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                // A pair matches when the asset equals its base or its quote, ignoring case, so
                // "USDT" returns every isolated pair quoted in it and every pair based on it.
                if (item != null && item.isIsolatedMarginAllowed() && (item.getQuoteAsset().equalsIgnoreCase(asset) || item.getBaseAsset().equalsIgnoreCase(asset))) {
                    // Example: base "BTC" and quote "USDT" give "BTC-USDT"; the contains check
                    // stops a pair from appearing twice when several info entries share the same
                    // assets.
                    String symbol = item.getBaseAsset() + "-" + item.getQuoteAsset();
                    if (!result.contains(symbol)) {
                        result.add(symbol);
                    }
                }
            }
        }

        if (!result.isEmpty()) {
            Collections.sort(result, new StringComparator());
        }

        return result;
    }

    /**
     * Answers from marketSummaries alone with no network call, copying last, bid and ask into a
     * new TickerResponse.
     */
    public Observable getTickerSummary(final String baseAsset, final String quoteAsset, final String accountType) {
        return Observable.create(new Observable.OnSubscribe<Pair<TickerResponse, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<TickerResponse, GenericError>> subscriber) {
                MarketSummaryItem summary;
                if (OrdersRepository.getMarketSummaries(OrdersRepository.this) != null && baseAsset != null && quoteAsset != null) {
                    // Example: base "btc" with quote "usdt" tries the getSymbolLabel key first and
                    // then "BTCUSDT"; if neither is present the ticker is null.
                    String labelKey = OrdersRepository.this.getSymbolLabel(baseAsset, quoteAsset, accountType);
                    String plainKey = baseAsset.toUpperCase() + quoteAsset.toUpperCase();
                    if (OrdersRepository.getMarketSummaries(OrdersRepository.this).containsKey(labelKey)) {
                        summary = (MarketSummaryItem) OrdersRepository.getMarketSummaries(OrdersRepository.this).get(labelKey);
                    } else if (OrdersRepository.getMarketSummaries(OrdersRepository.this).containsKey(plainKey)) {
                        summary = (MarketSummaryItem) OrdersRepository.getMarketSummaries(OrdersRepository.this).get(plainKey);
                    } else {
                        summary = null;
                    }
                } else {
                    summary = null;
                }
                TickerResponse ticker;
                if (summary != null) {
                    ticker = new TickerResponse();
                    ticker.setLast(summary.getLast());
                    ticker.setBid(summary.getBid());
                    ticker.setAsk(summary.getAsk());
                    // Change is always set to 0.0 because the summary value is not copied here.
                    ticker.setChange(0.0);
                } else {
                    ticker = null;
                }
                // The error element is always null, so a missing market shows up only as a null
                // ticker, which callers must check.
                subscriber.onNext(new Pair<>(ticker, null));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Trades for one market are loaded by TradesLoader when a caller subscribes.
     */
    public Observable getOrders(String quoteAsset, String baseAsset, String accountType) {
        return Observable.create(new TradesLoader(this, accountType, quoteAsset, baseAsset));
    }

    /**
     * True only when both spot and futures info are loaded and non-empty; coin-margined info is
     * ignored.
     */
    public boolean hasMarketData() {
        if (this.exchangeInfoItems == null) {
            return false;
        } else if (this.exchangeInfoItems.isEmpty()) {
            return false;
        } else if (this.futuresItems == null) {
            return false;
        } else {
            return !this.futuresItems.isEmpty();
        }
    }

    /**
     * Picks the info map by account type; a null account type uses the spot path, and an empty
     * string is returned when the map is null or the symbol is not found.
     */
    public String getMinQuantity(String quoteAsset, String baseAsset, String accountType) {
        String qty = "";
        if ((accountType != null && accountType.equalsIgnoreCase("FUTURES"))) {
            if (this.futuresItems != null) {
                // Futures symbols come from buildFuturesSymbol and not from plain concatenation,
                // so they can differ from spot symbols.
                String symbol = this.buildFuturesSymbol(quoteAsset, baseAsset);
                ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "FUTURES");
                if (item != null) {
                    qty = item.getMinQuantity();
                }
            }

        } else if (accountType != null && accountType.equalsIgnoreCase("FUT_COIN_M")) {
            if (this.coinMExchangeInfo != null) {
                String symbol = this.buildFuturesSymbol(quoteAsset, baseAsset);
                ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "FUT_COIN_M");
                if (item != null) {
                    qty = item.getMinQuantity();
                }
            }
        } else if (this.exchangeInfoItems != null) {
            // Example: base "eth" and quote "btc" give "ETHBTC", which is looked up as an EXCHANGE
            // item.
            String symbol = baseAsset.toUpperCase() + quoteAsset.toUpperCase();
            ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null) {
                qty = item.getMinQuantity();
            }
        }
        return qty;
    }

    /**
     * With no credentials, the key and secret stored in AppSettings2 are used; both paths call
     * fetchOrder with refresh false and empty start and end times.
     */
    public Observable loadItemTrades(ExchangeInfoItem item, APICredentials credentials, String accountType) {
        String apiKey;
        String apiSecret;
        if (credentials != null) {
            apiKey = credentials.getApiKey();
            apiSecret = credentials.getApiSecret();
            return this.fetchOrder(item.getQuoteAsset(), item.getBaseAsset(), accountType, apiKey, apiSecret, false, "", "");
        } else {
            apiKey = AppSettings2.getInstance(this.context).getApiKey();
            apiSecret = AppSettings2.getInstance(this.context).getApiSecret();
            return this.fetchOrder(item.getQuoteAsset(), item.getBaseAsset(), accountType, apiKey, apiSecret, false, "", "");
        }
    }

    /**
     * Passes null credentials, so fetchMarginBalance reads the key pair for accountIndex from
     * settings.
     */
    public Observable getMarginBalance(int accountIndex, boolean useBrokerAccount, boolean hideZeroBalances, boolean forceRefresh, String origin) {
        return this.fetchMarginBalance(accountIndex, useBrokerAccount, hideZeroBalances, forceRefresh, origin, null);
    }

    /**
     * History is loaded by OrderHistorySource when a caller subscribes, with the refresh flag
     * handed on to it.
     */
    public Observable fetchOrderHistory(String quoteAsset, String baseAsset, String orderId, boolean refresh, String accountType) {
        return Observable.create(new OrderHistorySource(this, quoteAsset, baseAsset, orderId, refresh, accountType));
    }

    /**
     * Same account-type routing and empty-string default as getMinQuantity, but it reads the
     * maximum quantity.
     */
    public String getMaxQuantity(String quoteAsset, String baseAsset, String accountType) {
        String qty = "";
        if ((accountType != null && accountType.equalsIgnoreCase("FUTURES"))) {
            if (this.futuresItems != null) {
                String symbol = this.buildFuturesSymbol(quoteAsset, baseAsset);
                ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "FUTURES");
                if (item != null) {
                    qty = item.getMaxQuantity();
                }
            }

        } else if (accountType != null && accountType.equalsIgnoreCase("FUT_COIN_M")) {
            if (this.coinMExchangeInfo != null) {
                String symbol = this.buildFuturesSymbol(quoteAsset, baseAsset);
                ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "FUT_COIN_M");
                if (item != null) {
                    qty = item.getMaxQuantity();
                }
            }
        } else if (this.exchangeInfoItems != null) {
            String symbol = baseAsset.toUpperCase() + quoteAsset.toUpperCase();
            ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null) {
                qty = item.getMaxQuantity();
            }
        }


        return qty;
    }

    /**
     * Reads the cross-margin account, turns each asset into a CurrencyBalanceItem and emits a
     * single Pair; failures are emitted as a Pair with a GenericError instead of through onError.
     */
    public Observable fetchMarginBalance(final int accountIndex, final boolean useBrokerAccount, final boolean hideZeroBalances, final boolean forceRefresh, String origin, final APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<MarginBalanceResponse, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<MarginBalanceResponse, GenericError>> subscriber) {
                // Chooses the testnet host or the live host for the URL built below.
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                String apiKey;
                String apiSecret;
                BinanceApiService service;
                // Explicit credentials get their own service from createApiService; if none can be
                // made, an empty GenericError is emitted before any request.
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    apiSecret = credentials.getApiSecret();
                    service = OrdersRepository.this.createApiService(credentials);
                    if (service == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // Without credentials, accountIndex selects either a broker key pair or an
                    // account key pair, and the key and secret always come from the same kind of
                    // account.
                    if (useBrokerAccount) {
                        apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getBrokerApiKey(accountIndex);
                    } else {
                        apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountApiKey(accountIndex);
                    }
                    apiSecret = useBrokerAccount
                            ? AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getBrokerApiSecret(accountIndex)
                            : AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountApiSecret(accountIndex);
                    service = OrdersRepository.this.getApiService(true);
                }
                // A missing key stops the call with the code "ERROR_CODE_1002" before anything is
                // signed.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair<>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }
                // The time comes from the same clock-plus-offset formula as the IP check, so a
                // fresh offset after syncServerTime affects later calls.
                String query = String.format("recvWindow=30000&timestamp=%1$s",
                        String.valueOf(System.currentTimeMillis() + OrdersRepository.getTimeOffset(OrdersRepository.this)));
                String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                String url = new StringBuilder()
                        .append(testnet ? "https://testnet.binance.vision/sapi/v1/margin/account"
                        : "https://api.binance.com/sapi/v1/margin/account").append("?").append(query).append("&signature=")
                        .append(signature).toString();
                // Subscription is delayed by the milliseconds that getRequestDelay returns for
                // "requestMarginBalance".
                int delay = OrdersRepository.getRequestDelay(OrdersRepository.this, "requestMarginBalance", true);
                Observable observable = service.getMarginAccount(apiKey, url).delaySubscription(delay, TimeUnit.MILLISECONDS);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCMarginBalanceResponse>() {
                        @Override
                        public void onNext(BNCMarginBalanceResponse response) {
                            MarginBalanceResponse balance = null;
                            GenericError error;
                            if (response != null) {
                                balance = new MarginBalanceResponse();
                                ArrayList list = new ArrayList<>();
                                if (response.getUserAssets() != null) {
                                    for (BNCMarginBalanceResponse.CurrencyBalanceResponseObject asset : (ArrayList<BNCMarginBalanceResponse.CurrencyBalanceResponseObject>) response.getUserAssets()) {
                                        // Values are parsed with Double.valueOf; a null or
                                        // malformed field throws, and the catch skips that one
                                        // asset without failing the whole balance.
                                        try {
                                            // Example: free "1.5" and locked "0.5" give a balance
                                            // of 2.0 with 1.5 available.
                                            double total = Double.valueOf(asset.getFree()) + Double.valueOf(asset.getLocked());
                                            // With hideZeroBalances, any asset whose total is not
                                            // greater than zero is skipped, and a NaN total is
                                            // skipped too.
                                            if (!(total > 0.0) && hideZeroBalances) {
                                                continue;
                                            }
                                            CurrencyBalanceItem item = new CurrencyBalanceItem();
                                            item.setCurrencyName(CurrenciesRepository.getInstance(OrdersRepository.getContext(OrdersRepository.this))
                                                    .getCurrencyName(asset.getAsset()));
                                            item.setCurrency(asset.getAsset());
                                            item.setBalance(Double.valueOf(total));
                                            item.setAvailable(Double.valueOf(asset.getFree()));
                                            item.setBorrowed(Double.valueOf(asset.getBorrowed()));
                                            item.setInterest(Double.valueOf(asset.getInterest()));
                                            item.setNetAsset(Double.valueOf(asset.getNetAsset()));
                                            item.setItemType(CurrencyBalanceItem.BalanceItemType.BALANCE_MARGIN);
                                            list.add(item);
                                        } catch (Exception ignored) {}
                                    }
                                }
                                balance.setBalances(list);
                                // Account totals are copied from the BTC-valued response fields;
                                // unrealized profit and margin balance are set to zero.
                                balance.setTotalAsset(response.getTotalAssetOfBtc());
                                balance.setTotalLiability(response.getTotalLiabilityOfBtc());
                                balance.setTotalNetAsset(response.getTotalNetAssetOfBtc());
                                balance.setMarginLevel(response.getMarginLevel());
                                balance.setUnrealizedProfit(0.0);
                                balance.setMarginBalance(0.0);
                                balance.setAccountName(AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountName("MARGIN"));
                                balance.setBaseCurrency(AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getBaseCurrency());
                                // Total debt repeats the total liability value.
                                balance.setTotalDebt(response.getTotalLiabilityOfBtc());
                                balance.setAccountType("MARGIN");
                                error = null;
                            } else {
                                error = new GenericError();
                            }
                            // A null response gives a null balance with an empty GenericError.
                            subscriber.onNext(new Pair<>(balance, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Error bodies are read as JSON; if the body cannot be read, the
                            // GenericError keeps no message.
                            GenericError error = new GenericError();
                            try {
                                if (throwable instanceof HttpException) {
                                    retrofit2.HttpException httpError = (HttpException) throwable;
                                    JSONObject body = new JSONObject(httpError.response().errorBody().string());
                                    // A timestamp rejection starts syncServerTime and emits an
                                    // error with no message, so a later call uses the new offset.
                                    if (body.getString("msg").contains("Timestamp for this request is outside")) {
                                        OrdersRepository.this.syncServerTime();
                                    } else if (body.getString("msg").contains("Margin account does not exist")) {
                                        error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                                .getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error));
                                    } else {
                                        error.setMessage(body.getString("msg"));
                                    }
                                }
                            } catch (Exception ignored) {}
                            // Errors reach the caller through onNext as a Pair, so the outer
                            // stream completes normally.
                            subscriber.onNext(new Pair<>(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onCompleted() {}
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Emits true when the order is still active and has an unfilled remainder.
     */
    public Observable isOrderFilled(final String quoteAsset, final String baseAsset, final String orderId, final boolean refresh, final String accountType) {
        return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<Boolean, GenericError>> subscriber) {
                // Delegates to getOrderDetail and maps its Pair to a Boolean while passing its
                // error through unchanged.
                Observable observable = OrdersRepository.this.getOrderDetail(quoteAsset, baseAsset, orderId, refresh, accountType);
                if (observable != null) {
                    observable.subscribe(new Subscriber<Pair>() {
                        @Override
                        public void onNext(Pair pair) {
                            if (pair != null) {
                                Boolean filled = Boolean.FALSE;
                                Object first = pair.first;
                                if (first != null) {
                                    OrderDetailResponse response = (OrderDetailResponse) first;
                                    // Example: quantity 10 and executed 4 leave 6, so an active
                                    // order gives TRUE; executed 10 leaves 0 and gives FALSE.
                                    double remaining = response.getQuantity() - response.getExecutedQuantity();
                                    if (response.isActive() && remaining > 0.0) {
                                        filled = Boolean.TRUE;
                                    }
                                }
                                // The detail error is passed on even when a Boolean was computed,
                                // so callers should check both elements.
                                GenericError second = (GenericError) pair.second;
                                subscriber.onNext(new Pair<>(filled, second));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(null);
                                subscriber.onCompleted();
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Errors from the detail request go to the caller unchanged.
                            subscriber.onError(error);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onCompleted() {}
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public double getFee(ExchangeInfoItem item) {
        return 0.0D;
    }

    /**
     * Returns a cold Observable whose OrderLoader gets the assets, account type, key pair and
     * refresh flag.
     */
    public Observable fetchOrder(String quoteAsset, String baseAsset, String accountType, String apiKey, String apiSecret, boolean refresh, String startTime, String endTime) {
        return Observable.create(new OrderLoader(this, quoteAsset, baseAsset, refresh, accountType, apiKey, apiSecret));
    }

    /**
     * Chooses the broker or personal account index from settings; any given credentials override
     * the keys stored for that index.
     */
    public Observable fetchAccountBalance(boolean hideZeroBalances, boolean forceRefresh, APICredentials credentials) {
        boolean useBrokerAccount = AppSettings2.getInstance(this.context).isBrokerAccountSelected();
        AppSettings2 appSettings = AppSettings2.getInstance(this.context);
        return this.fetchMarginBalance(useBrokerAccount ? appSettings.getSelectedBrokerAccount() : appSettings.getSelectedAccount(), useBrokerAccount, hideZeroBalances, forceRefresh, null, credentials);
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
