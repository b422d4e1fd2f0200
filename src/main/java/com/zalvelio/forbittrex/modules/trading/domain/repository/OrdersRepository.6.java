/*
 * Keeps trading state for the app and builds signed REST requests for spot, margin, USD-margined
 * futures and coin-margined futures. Most public methods return cold Rx Observables made with
 * Observable.create, so nothing is sent until something subscribes. At that point each one reads
 * the market type, testnet flag and credentials from AppSettings2. Each query carries a timestamp
 * shifted by the repository's time offset, is signed with the API secret and is appended to a base
 * URL chosen by market type and testnet. Most failures are emitted as a GenericError value
 * followed by onCompleted rather than sent through onError. The per-market exchange-info maps feed
 * the contract multiplier lookup.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderTradeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateMarginTypeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.InfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import j$.util.concurrent.ConcurrentHashMap;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

import settings.AppSettings2;

public class OrdersRepository {
    private ArrayList ordersList;
    private TickerResponse ticker;
    private ArrayList positionsList;
    private HashMap balancesMap;
    private String selectedSymbol;
    private ArrayList marketsList;
    /**
     * Tickers keyed concurrently, next to the three exchange-info maps below, one per market type;
     * getContractMultiplier only reads the map that matches the requested market type.
     */
    private ConcurrentHashMap tickersMap;
    /**
     * While this map is null, spot lookups in getContractMultiplier skip the search and return
     * 1.0.
     */
    private ConcurrentHashMap spotExchangeInfo;
    private ConcurrentHashMap futuresExchangeInfo;
    private ConcurrentHashMap coinMExchangeInfo;
    private Map pricesMap;
    /**
     * Starts null and is the context passed to every AppSettings2.getInstance call in this class,
     * directly or through getContext.
     */
    private Context context = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private ApiService apiService;
    private ApiService proxyApiService;
    private ApiService directApiService;

    /**
     * Returns the contract multiplier for a pair, or 1.0 when the market type's map is null or
     * holds no matching item. FUTURES and FUT_COIN_M take their symbol from getFuturesSymbol. Any
     * other market type, including null, is treated as spot. For example, marketType "spot", coin
     * "btc" and market "usdt" looks up "BTCUSDT" under "EXCHANGE".
     */
    public double getContractMultiplier(String market, String coin, String marketType) {
        double multiplier = 1.0;
        // The null check comes first so that a null marketType falls through to the spot branch
        // instead of throwing.
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            if (futuresExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(getFuturesSymbol(market, coin), "FUTURES");
                if (item != null) {
                    multiplier = item.getMultiplier();
                }
            }
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
            // Same as the FUTURES branch, but searches the coin-margined map under the
            // "FUT_COIN_M" key.
            if (coinMExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(getFuturesSymbol(market, coin), "FUT_COIN_M");
                if (item != null) {
                    multiplier = item.getMultiplier();
                }
            }
        } else if (spotExchangeInfo != null) {
            // Spot symbols are written as coin followed by market, e.g. BTCUSDT
            ExchangeInfoItem item = findExchangeInfoItem(coin.toUpperCase() + market.toUpperCase(), "EXCHANGE");
            if (item != null) {
                multiplier = item.getMultiplier();
            }
        }
        return multiplier;
    }

    /**
     * For every saved account that has credentials, queues createBrokerUser and then
     * createBrokerApiKey. The zip below therefore receives results in pairs, in account order.
     * Accounts without credentials are skipped, and when no account has any, nothing is
     * subscribed.
     */
    public void registerBrokerUsers() {
        ArrayList accounts = AppSettings2.getInstance(context).getAccounts();
        if (accounts != null) {
            List requests = new ArrayList<>();
            for (InfoAccountItem item : (ArrayList<InfoAccountItem>) accounts) {
                APICredentials credentials = AppSettings2.getInstance(context).getCredentials(item.getId());
                if (credentials != null) {
                    requests.add(createBrokerUser(credentials));
                    requests.add(createBrokerApiKey(credentials));
                }
            }
            if (!requests.isEmpty()) {
                // Rx zip waits until every queued request has emitted once, then passes all
                // results to call in the order they were queued. If any request fails, the whole
                // zip ends in onError.
                Observable.zip(requests, new FuncN() {
                    @Override
                    public ArrayList call(Object... results) {
                        ArrayList responses = new ArrayList<>();
                        for (Object result : results) {
                            responses.add((BNCBrokerNewUserResponse) result);
                        }
                        return responses;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                    public void onResults(ArrayList responses) {
                        // Null responses are dropped before saving. If every response was null, an
                        // empty list is still passed to saveBrokerUsers.
                        ArrayList validResponses = new ArrayList<>();
                        if (responses != null) {
                            for (BNCBrokerNewUserResponse response : (ArrayList<BNCBrokerNewUserResponse>) responses) {
                                if (response != null) {
                                    validResponses.add(response);
                                }
                            }
                        }
                        OrdersRepository.saveBrokerUsers(OrdersRepository.this, validResponses);
                    }

                    @Override
                    public void onNext(Object value) {
                        onResults((ArrayList) value);
                    }

                    @Override
                    public void onCompleted() {}

                    // An error from any request ends here with nothing logged, and saveBrokerUsers
                    // is not called.
                    @Override
                    public void onError(Throwable throwable) {}
                });
            }
        }
    }

    /**
     * Emits one Pair of (price, error) for an order, taking the price from the account's trade
     * list for the symbol and matching orderId. EXCHANGE uses the spot trades path, and MARGIN and
     * MARGIN_ISO use the margin trades path. FUTURES and FUT_COIN_M use their futures hosts. Any
     * other market type builds an empty URL. A null or empty coin returns (null, GenericError)
     * without making a request.
     */
    public Observable getOrderTradeValue(String market, String coin, String orderId, String apiKey, String apiSecret, String side, String type) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handle(Subscriber subscriber) {
                String coinName = coin;
                if (coinName != null && !coinName.isEmpty()) {
                    String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                    boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                    // Local epoch milliseconds plus getTimeOffset. For example, 1700000000000 with
                    // an offset of -250 is sent as "1699999999750", together with
                    // recvWindow=30000.
                    String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getTimeOffset(OrdersRepository.this));
                    // Coin then market, both upper-cased: coin "eth" and market "btc" give
                    // "ETHBTC". Neither value may be null here.
                    String symbol = coin.toUpperCase() + market.toUpperCase();
                    String query = String.format("symbol=%1$s&recvWindow=30000&timestamp=%2$s", symbol, timestamp);
                    // The isolated flag is added before signing, so the signature covers it.
                    if (marketType.equalsIgnoreCase("MARGIN_ISO")) {
                        query = query + "&isIsolated=true&symbol=" + symbol;
                    }
                    // Signing has to happen after the query is final, because the signature is
                    // appended as the last parameter and covers exactly this string.
                    String signature = OrdersRepository.sign(query, apiSecret);
                    // Nested choice: EXCHANGE is tested first. Any type that is neither MARGIN nor
                    // MARGIN_ISO is then tried as FUTURES or FUT_COIN_M. The last branch serves
                    // both margin types.
                    String url = marketType.equalsIgnoreCase("EXCHANGE")
                            ? new StringBuilder()
                            .append(testnet ? "https://testnet.binance.vision/api/v3/myTrades"
                            : "https://api.binance.com/api/v3/myTrades").append("?").append(query).append("&signature=")
                            .append(signature).toString()
                            : !marketType.equalsIgnoreCase("MARGIN") && !marketType.equalsIgnoreCase("MARGIN_ISO")
                            ? marketType.equalsIgnoreCase("FUTURES")
                            ? new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/fapi/v1/userTrades"
                            : "https://fapi.binance.com/fapi/v1/allOrders").append("?").append(query).append("&signature=")
                            .append(signature).toString()
                            : marketType.equalsIgnoreCase("FUT_COIN_M")
                            ? new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/dapi/v1/userTrades"
                            : "https://dapi.binance.com/dapi/v1/allOrders").append("?").append(query).append("&signature=")
                            .append(signature).toString() : ""
                            : new StringBuilder()
                            .append(testnet ? "https://testnet.binance.vision/sapi/v1/margin/myTrades"
                            : "https://api.binance.com/sapi/v1/margin/myTrades").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    // The API key travels as a separate argument, not in the URL. A null
                    // observable from the service is reported through onError instead of as an
                    // emitted Pair.
                    Observable observable = OrdersRepository.this.getApiService(true).getOrderTrades(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onTrades(ArrayList trades) {
                                Double value = null;
                                GenericError error;
                                // Any non-null list counts as success, even an empty one or one
                                // with no matching trade. In that case the Pair is (null, null).
                                if (trades != null) {
                                    value = null;
                                    // The last trade that belongs to the order wins
                                    for (BNCOrderTradeResponse response : (ArrayList<BNCOrderTradeResponse>) trades) {
                                        // Order ids are compared as strings, ignoring case. For
                                        // example, trades for orders "7", "9" and "9" at prices
                                        // 10.5, 10.55 and 10.6, with orderId "9", yield 10.6.
                                        if (response.getOrderId().equalsIgnoreCase(orderId)) {
                                            value = Double.valueOf(response.getPrice());
                                        }
                                    }
                                    error = null;
                                } else {
                                    error = new GenericError();
                                }
                                subscriber.onNext(new Pair<>(value, error));
                                subscriber.onCompleted();
                            }

                            // Turns failures into coded errors. A missing proxy becomes
                            // ERROR_CODE_5000. HTTP 429 and 418 get the too-many-requests text
                            // with the status in parentheses, and 503 gets the unavailable text.
                            // Any other HTTP status becomes ERROR_CODE_0000. Other throwables keep
                            // the plain GenericError.
                            @Override
                            public void onError(Throwable throwable) {
                                GenericError error = new GenericError();
                                if (throwable instanceof NoProxyAvailableException) {
                                    error = new GenericError("ERROR_CODE_5000");
                                    error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                            .getString(com.zalvelio.forbittrex.R.string.servers_not_available_error_text));
                                } else if (throwable instanceof HttpException) {
                                    retrofit2.HttpException httpException = (HttpException) throwable;
                                    // A 200 status keeps the plain GenericError created above.
                                    if (httpException.code() != 200) {
                                        if (httpException.code() == 429) {
                                            error = new GenericError("ERROR_CODE_0429");
                                            error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                                    .getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text)
                                                    + "(429)");
                                        } else if (httpException.code() == 418) {
                                            error = new GenericError("ERROR_CODE_0418");
                                            error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                                    .getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text)
                                                    + "(418)");
                                        } else if (httpException.code() == 503) {
                                            error = new GenericError("ERROR_CODE_0503");
                                            error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                                    .getString(com.zalvelio.forbittrex.R.string.unavailable_api_requests_error_text));
                                        } else {
                                            error = new GenericError("ERROR_CODE_0000");
                                        }
                                    }
                                }
                                // Failures are emitted as (null, error) and then completed, so
                                // callers check the second value instead of handling onError.
                                subscriber.onNext(new Pair<>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onTrades((ArrayList) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                    return;
                }
                // Reached only when coin is null or empty.
                subscriber.onNext(new Pair<>(null, new GenericError()));
                subscriber.onCompleted();
            }

            @Override
            public void call(Object value) {
                // OnSubscribe entry point: it forwards to handle, so the request is built on
                // whichever thread subscribes.
                handle((Subscriber) value);
            }
        });
    }

    /**
     * For FUTURES and FUT_COIN_M, sets the symbol's margin type and emits null on success or a
     * GenericError on failure. The two branches differ only in host and path. For any other market
     * type the subscriber receives neither a value nor onCompleted.
     */
    public Observable updateMarginType(String marginType, String market, String coin, String apiKey, String apiSecret, String positionSide) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handle(Subscriber subscriber) {
                String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                boolean isFutures = marketType.equalsIgnoreCase("FUTURES");
                // Default value, sent when the request is "CROSS" in any case. "ISOLATED" maps to
                // ISOLATED, and any other value, or null, sends an empty marginType.
                String binanceMarginType = "CROSSED";
                if (isFutures) {
                    String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getTimeOffset(OrdersRepository.this));
                    String symbol = OrdersRepository.this.getFuturesSymbol(market, coin);
                    String requestedType = marginType;
                    if (requestedType != null) {
                        if (requestedType.equalsIgnoreCase("ISOLATED")) {
                            binanceMarginType = "ISOLATED";
                        } else if (!marginType.equalsIgnoreCase("CROSS")) {
                            binanceMarginType = "";
                        }
                    } else {
                        binanceMarginType = "";
                    }
                    // The parameter order is symbol, marginType, recvWindow, timestamp, and the
                    // signature is computed over exactly this string.
                    String query = String.format("symbol=%1$s&marginType=%2$s&recvWindow=30000&timestamp=%3$s", symbol, binanceMarginType, timestamp);
                    String signature = OrdersRepository.sign(query, apiSecret);
                    String url = new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/fapi/v1/marginType"
                            : "https://fapi.binance.com/fapi/v1/marginType").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    Observable observable = OrdersRepository.this.getApiService(true).updateMarginType(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onMarginTypeResponse(BNCUpdateMarginTypeResponse response) {
                                // A null body counts as failure, and any non-null response counts
                                // as success.
                                GenericError error = response == null ? new GenericError() : null;
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        // Reads the error body as JSON with a msg field. If
                                        // reading or parsing throws, the exception is dropped and
                                        // a plain GenericError is emitted.
                                        JSONObject object = new JSONObject(httpException.response().errorBody().string());
                                        // The margin type is already the requested one
                                        if (object.getString("msg").contains("No need to change")) {
                                            // Emits null exactly as on success, so asking for the
                                            // margin type already in place is not reported as an
                                            // error.
                                            subscriber.onNext(null);
                                            subscriber.onCompleted();
                                            return;
                                        }
                                        error.setMessage(object.getString("msg"));
                                    }
                                } catch (Exception ignored) {}
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onMarginTypeResponse((BNCUpdateMarginTypeResponse) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    // Same margin-type mapping and query as the FUTURES branch; only the
                    // coin-margined host and path differ.
                    String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getTimeOffset(OrdersRepository.this));
                    String symbol = OrdersRepository.this.getFuturesSymbol(market, coin);
                    String requestedType = marginType;
                    if (requestedType != null) {
                        if (requestedType.equalsIgnoreCase("ISOLATED")) {
                            binanceMarginType = "ISOLATED";
                        } else if (!marginType.equalsIgnoreCase("CROSS")) {
                            binanceMarginType = "";
                        }
                    } else {
                        binanceMarginType = "";
                    }
                    String query = String.format("symbol=%1$s&marginType=%2$s&recvWindow=30000&timestamp=%3$s", symbol, binanceMarginType, timestamp);
                    String signature = OrdersRepository.sign(query, apiSecret);
                    String url = new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/dapi/v1/marginType"
                            : "https://dapi.binance.com/dapi/v1/marginType").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    Observable observable = OrdersRepository.this.getApiService(true).updateMarginType(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onMarginTypeResponse(BNCUpdateMarginTypeResponse response) {
                                // As in the FUTURES branch, any non-null body is success and a
                                // null body is failure.
                                GenericError error = response == null ? new GenericError() : null;
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        JSONObject object = new JSONObject(httpException.response().errorBody().string());
                                        // The margin type is already the requested one
                                        if (object.getString("msg").contains("No need to change")) {
                                            subscriber.onNext(null);
                                            subscriber.onCompleted();
                                            return;
                                        }
                                        error.setMessage(object.getString("msg"));
                                    }
                                } catch (Exception ignored) {}
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onMarginTypeResponse((BNCUpdateMarginTypeResponse) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                }
            }

            @Override
            public void call(Object value) {
                handle((Subscriber) value);
            }
        });
    }

    /**
     * The stored key and secret are read when this method is called, not when the returned
     * Observable is subscribed.
     */
    public Observable validateCurrentCredentials() {
        return validateCredentials(AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret());
    }

    /**
     * Returns 0.0 until a ticker has been stored, so a zero result can also mean that no ticker
     * exists yet.
     */
    public double getLastTickerValue() {
        TickerResponse response = ticker;
        return response != null ? response.getLastPrice() : 0.0;
    }

    /**
     * Always passes secondary as false.
     */
    public Observable fetchExchangeInfo(String marketType, boolean refresh) {
        return requestExchangeInfo(marketType, refresh, false);
    }

    /**
     * Fetches spot, FUTURES and FUT_COIN_M exchange info together, with refresh on, and emits a
     * single null once all three have emitted. An error in any of them produces the same null
     * emission, so the subscriber only learns that loading ended, not whether it succeeded.
     */
    public Observable fetchAllExchangeInfo() {
        return Observable.create(new Observable.OnSubscribe() {
            // zip needs a combiner, and the per-market results are discarded here.
            private static Void ignoreResults(Object[] results) {
                return null;
            }

            public void subscribeAll(Subscriber subscriber) {
                List requests = new ArrayList<>();
                requests.add(OrdersRepository.this.fetchExchangeInfo("EXCHANGE", true));
                requests.add(OrdersRepository.this.fetchExchangeInfo("FUTURES", true));
                requests.add(OrdersRepository.this.fetchExchangeInfo("FUT_COIN_M", true));
                // In Rx, zip completes without emitting if any source completes without a value.
                // In that case onDone is never reached, and the outer subscriber gets nothing,
                // because onCompleted below is empty.
                Observable.zip(requests, results -> ignoreResults(results)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(new Subscriber() {
                    public void onDone(Void result) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNext(Object value) {
                        onDone((Void) value);
                    }

                    @Override
                    public void onCompleted() {}
                });
            }

            @Override
            public void call(Object value) {
                subscribeAll((Subscriber) value);
            }
        });
    }

    /**
     * Switches the position mode between one-way and hedge for the current futures market type,
     * using the stored credentials, and emits null or a GenericError. ONE_SIDED sends
     * dualSidePosition=false and HEDGE sends true. Any other value, or null, sends an empty value.
     * Only FUTURES and FUT_COIN_M send a request; for other types nothing is emitted.
     */
    public Observable updatePositionMode(String positionMode) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handle(Subscriber subscriber) {
                String apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiKey();
                String apiSecret = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiSecret();
                String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                // The same offset-adjusted timestamp used by the other signed requests, computed
                // once before the market-type branch.
                String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getTimeOffset(OrdersRepository.this));
                String requestedMode = positionMode;
                String dualSidePosition;
                if (requestedMode != null) {
                    if (requestedMode.equalsIgnoreCase("ONE_SIDED")) {
                        dualSidePosition = "false";
                    } else if (positionMode.equalsIgnoreCase("HEDGE")) {
                        dualSidePosition = "true";
                    } else {
                        dualSidePosition = "";
                    }
                } else {
                    dualSidePosition = "";
                }
                if (marketType.equalsIgnoreCase("FUTURES")) {
                    String query = String.format("dualSidePosition=%1$s&recvWindow=30000&timestamp=%2$s", dualSidePosition, timestamp);
                    String signature = OrdersRepository.sign(query, apiSecret);
                    String url = new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/fapi/v1/positionSide/dual"
                            : "https://fapi.binance.com/fapi/v1/positionSide/dual").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    Observable observable = OrdersRepository.this.getApiService(true).updatePositionMode(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onPositionModeResponse(BNCAPIResponseBaseObject object) {
                                GenericError error = object == null ? new GenericError() : null;
                                // The local hedge flag follows the requested mode even when the
                                // body is null. Any mode other than HEDGE, in any case, stores
                                // false.
                                if (positionMode.equalsIgnoreCase("HEDGE")) {
                                    OrdersRepository.setFuturesHedgeMode(OrdersRepository.this, true);
                                } else {
                                    OrdersRepository.setFuturesHedgeMode(OrdersRepository.this, false);
                                }
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // On failure the hedge flag is left unchanged. Unlike
                                // updateMarginType, no server message is treated as success, and
                                // the message is copied only when the body parses as JSON.
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        error.setMessage(new JSONObject(httpException.response().errorBody().string()).getString("msg"));
                                    }
                                } catch (Exception ignored) {}
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onPositionModeResponse((BNCAPIResponseBaseObject) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    String query = String.format("dualSidePosition=%1$s&recvWindow=30000&timestamp=%2$s", dualSidePosition, timestamp);
                    String signature = OrdersRepository.sign(query, apiSecret);
                    String url = new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/dapi/v1/positionSide/dual"
                            : "https://dapi.binance.com/dapi/v1/positionSide/dual").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    Observable observable = OrdersRepository.this.getApiService(true).updatePositionMode(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onPositionModeResponse(BNCAPIResponseBaseObject object) {
                                GenericError error = object == null ? new GenericError() : null;
                                // Same as the FUTURES branch, but records the coin-margined hedge
                                // flag instead.
                                if (positionMode.equalsIgnoreCase("HEDGE")) {
                                    OrdersRepository.setCoinMHedgeMode(OrdersRepository.this, true);
                                } else {
                                    OrdersRepository.setCoinMHedgeMode(OrdersRepository.this, false);
                                }
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Same error handling as the FUTURES branch.
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        error.setMessage(new JSONObject(httpException.response().errorBody().string()).getString("msg"));
                                    }
                                } catch (Exception ignored) {}
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onPositionModeResponse((BNCAPIResponseBaseObject) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                }
            }

            @Override
            public void call(Object value) {
                handle((Subscriber) value);
            }
        });
    }

    /**
     * The work is done in CredentialsValidationOnSubscribe, which receives this repository and
     * both keys; nothing runs until subscription.
     */
    public Observable validateCredentials(String apiKey, String apiSecret) {
        return Observable.create(new CredentialsValidationOnSubscribe(this, apiKey, apiSecret));
    }

    public Observable requestExchangeInfo(String marketType, boolean refresh, boolean secondary) {
        // Each subscription runs ExchangeInfoOnSubscribe again with this repository, refresh and
        // marketType.
        return Observable.create(new ExchangeInfoOnSubscribe(this, refresh, marketType));
    }

    public Observable loadOrdersForCurrentAccount(String symbol) {
        // The stored key and secret are read at call time and passed on to loadOrdersForAccount.
        return loadOrdersForAccount(symbol, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret());
    }

    public Observable submitOrder(double amount, double price, double stopPrice, String market, String coin, String side, String type) {
        // Never emits
        return Observable.create(new Observable.OnSubscribe() {
            // None of onNext, onCompleted or onError is ever called, so operators that wait for
            // completion, such as zip or toList, never finish on this Observable.
            public void handle(Subscriber subscriber) {}

            @Override
            public void call(Object value) {
                handle((Subscriber) value);
            }
        });
    }

    public ExchangeInfoItem getExchangeInfo(String market, String coin) {
        // The same lookup as getExchangeInfoItem, with its flag fixed to false.
        return getExchangeInfoItem(market, coin, false);
    }

    public Observable observeMarketPair(String market, String coin) {
        // Never emits
        return Observable.create(new Observable.OnSubscribe() {
            // As with submitOrder, the subscriber never completes, so anything that waits for the
            // end of this stream waits indefinitely.
            public void handle(Subscriber subscriber) {}

            @Override
            public void call(Object value) {
                handle((Subscriber) value);
            }
        });
    }
}
