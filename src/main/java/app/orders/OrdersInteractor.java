/*
 * Connects screens to the order, account and broker repositories. Each public method does one of
 * two things: it answers at once from a repository or settings lookup, or it starts an RxJava
 * request. Requests run on subscribeScheduler, deliver on observeScheduler and are held in a
 * CompositeSubscription until dispose clears it. Replies usually come as a Pair of result and
 * GenericError, which is unpacked into a typed callback where a null error means no error was
 * reported. Many requests carry a retry flag and reissue themselves once when the error message
 * contains "nonce". With broker mode on, buys, sells and cancels of broker order ids go through
 * BrokerRepository instead, bracketed by beginBrokerTrade and endBrokerTrade, while exchange buys
 * and sells leave their market, order id and trading mode in fields that later history and fill
 * checks read back.
 */
package app.orders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.PositionModeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.repository.AccountRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.BrokerRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OpenOrdersRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import app.orders.callback.AccountInfoCallback;
import app.orders.callback.ArrayListCallback;
import app.orders.callback.BalanceCallback;
import app.orders.callback.BooleanCallback;
import app.orders.callback.BooleanErrorCallback;
import app.orders.callback.BooleanResultCallback;
import app.orders.callback.BooleanStatusCallback;
import app.orders.callback.BooleanValueCallback;
import app.orders.callback.BrokerInfoCallback;
import app.orders.callback.BrokerInfoResultCallback;
import app.orders.callback.BuyOrderCallback;
import app.orders.callback.CancelAllCallback;
import app.orders.callback.DoubleCallback2;
import app.orders.callback.ErrorCallback;
import app.orders.callback.GenericErrorCallback;
import app.orders.callback.HistoryListCallback;
import app.orders.callback.KeyValidationCallback;
import app.orders.callback.LeverageCallback2;
import app.orders.callback.ListCallback;
import app.orders.callback.ListOnlyCallback;
import app.orders.callback.MapCallback;
import app.orders.callback.MarketSummaryCallback;
import app.orders.callback.OrderDeleteCallback;
import app.orders.callback.OrderDetailCallback;
import app.orders.callback.ToggleCallback;
import app.orders.callback.PositionModeCallback;
import app.orders.callback.SellOrderCallback;
import app.orders.callback.TickerCallback;
import app.orders.callback.TradeCallback;
import app.orders.callback.TradesListCallback;
import app.orders.callback.VoidErrorCallback;

import app.orders2.AccountConstants;
import app.orders2.Logger;
import app.orders2.StringUtils;

import analytics.AnalyticsTracker;

import app.base.BasePresenter;

import settings.AccountSettings;
import settings.AppSettings2;
import managers.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * The scheduler fields used by every asynchronous request come from BasePresenter through the
 * constructor. Nothing else is injected: each call looks up OrdersRepository, AccountRepository,
 * BrokerRepository, AppSettings2 or AccountSettings through getInstance(context). State shared
 * between calls therefore lives in those instances and in the five last-order string fields below.
 */
public class OrdersInteractor extends BasePresenter {
    /**
     * Holds every live request so that dispose can stop them together; it is null after dispose.
     * Some loaders recreate it when they find it null, and others skip their request in that case.
     */
    private CompositeSubscription subscriptions;
    /**
     * Passed unchanged to every getInstance lookup; the constructor only primes the repository
     * when it is non-null.
     */
    private Context context;
    /**
     * Bound to the main thread's looper at construction, whatever thread builds this object, and
     * dropped again in dispose.
     */
    private Handler mainHandler;
    // market (apiKey / fallbackApiKey) and order id (apiSecret / fallbackApiSecret) of the last placed buy / sell order
    private String apiKey = "";
    private String apiSecret = "";
    /**
     * The v1 flag of loadOrderHistoryDetailed and loadOrderStateInternal chooses between the buy
     * pair (apiKey, apiSecret) and this sell pair. All four fields start as empty strings, so a
     * check made before any order succeeded sends empty strings to the repository.
     */
    private String fallbackApiKey = "";
    private String fallbackApiSecret = "";
    /**
     * Trading mode read from settings at the moment the last exchange buy or sell succeeded. Both
     * order types overwrite it, so it always belongs to whichever order finished last, even when
     * the v1 flag of a later check picks the other pair.
     */
    private String subAccount = "";

    /**
     * Calling OrdersRepository.getInstance here only makes sure the repository instance exists
     * before the first request; the returned value is not kept. The scheduler pair passed to super
     * decides where every request below runs and where its callback is delivered.
     */
    public OrdersInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler, Context context) {
        super(subscribeScheduler, observeScheduler);
        mainHandler = new Handler(Looper.getMainLooper());
        subscriptions = new CompositeSubscription();
        this.context = context;
        if(context != null) {
            OrdersRepository.getInstance(context);
        }
    }

    /**
     * clear unsubscribes every held request, including chained inner ones such as the fill lookup
     * in loadOrderDetailWithFills, so none of their callbacks fire afterwards. Setting the field
     * to null makes the null-checking loaders either build a new composite or skip their request.
     */
    public void dispose() {
        if(subscriptions != null) {
            subscriptions.clear();
            subscriptions = null;
        }
        mainHandler = null;
    }

    /**
     * Delegates to the repository's release; the subscriptions and last-order fields of this
     * object are left as they are.
     */
    public void resetRepositoryState() {
        OrdersRepository.getInstance(context).release();
    }

    /**
     * A true answer from the repository's checkCredentials makes modifyOrder, submitOrder,
     * placeBuyOrderInternal, placeSellOrder and loadOrderHistoryDetailed stop before sending
     * anything. Only modifyOrder and submitOrder still report an error to their callback in that
     * case.
     */
    private boolean isRepositoryBusy() {
        return OrdersRepository.getInstance(context).checkCredentials();
    }

    /**
     * Supplies -1 for both scale arguments and turns retry on. The meaning of -1 is left to the
     * repository's createOrder.
     */
    public void modifyOrderDefault(OpenOrderResponse orderData, double price, double volume, double stopPrice, double tif, double timeInForceOpt, String symbol, VoidErrorCallback callback) {
        modifyOrder(orderData, price, volume, stopPrice, tif, timeInForceOpt, -1, -1, symbol, true, callback);
    }

    /**
     * The repository gate is checked first: when it is up, the callback receives a new
     * GenericError at once and no request starts. Otherwise createOrder's emitted value is taken
     * as the outcome itself and handed to the callback after the usual single nonce retry.
     */
    public void modifyOrder(final OpenOrderResponse orderData, double price, double volume, double stopPrice, double tif, double timeInForceOpt, double priceScale, double volumeScale, String symbol, final boolean retry, final VoidErrorCallback callback) {
        if(isRepositoryBusy()) {
            if(callback != null) {
                callback.onResult(new GenericError());
            }
            return;
        }
        subscriptions.add(OrdersRepository.getInstance(context).createOrder(orderData, price, volume, stopPrice, tif, timeInForceOpt, priceScale, volumeScale, symbol)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    // Any stream error is reduced to a blank GenericError; the Throwable itself is
                    // never passed to the caller, here or in the other requests of this class.
                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        // The emission is cast straight to GenericError. A null emission therefore
                        // reaches the callback as a null error, which callers read as success.
                        GenericError errorData = (GenericError) response;
                        // Nonce retry, the same in every retrying method here. A message such as
                        // "Invalid NONCE" lowercases to "invalid nonce", contains "nonce", and the
                        // identical request is sent again with retry false. If that second attempt
                        // fails the same way, retry is now false and the error goes to the
                        // callback, so one call makes at most two requests.
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            modifyOrder(orderData, price, volume, stopPrice, tif, timeInForceOpt, priceScale, volumeScale, symbol, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(errorData);
                        }
                    }
                }));
    }

    /**
     * Picks the id to send. With broker mode on and a broker order it uses the client order id; in
     * every other case it uses the order uuid, for example broker mode on but isBrokerOrder false.
     * The current trading mode fills the subaccount slot. A null response gives an immediate error
     * and sends nothing.
     */
    public void cancelOrderForResponse(String order, String market, OpenOrderResponse orderResponse, boolean v1, TradeCallback callback) {
        if(orderResponse != null) {
            placeOrderWithSubaccount(order, market, AppSettings2.getInstance(context).isBrokerEnabled() && orderResponse.isBrokerOrder() ? orderResponse.getClientOrderId() : orderResponse.getOrderUuid(), v1, AppSettings2.getInstance(context).getTradingMode(), callback);
        }
        else if(callback != null) {
            callback.onError(new GenericError());
        }
    }

    /**
     * Uses the caller's symbol as the id and the current trading mode, then follows the same route
     * as cancelOrderForResponse.
     */
    public void cancelOrderDefault(String order, String market, String symbol, boolean v1, TradeCallback callback) {
        placeOrderWithSubaccount(order, market, symbol, v1, AppSettings2.getInstance(context).getTradingMode(), callback);
    }
    /**
     * The subaccount argument travels on as placeFuturesOrder's tradingType, with retry turned on.
     */
    public void placeOrderWithSubaccount(String order, String market, String symbol, boolean v1, String subaccount, TradeCallback callback) {
        placeFuturesOrder(order, market, symbol, v1, subaccount, true, callback);
    }

    /**
     * Reads the API key, secret, passphrase and sub-account id from settings at call time and
     * passes them to submitOrder. The tradingType string is forwarded unchanged.
     */
    public void placeFuturesOrder(String order, String market, String symbol, boolean v1, final String tradingType, final boolean retry, TradeCallback callback) {
        String tempSecretKey = (tradingType != null && tradingType.equalsIgnoreCase("FUTURES")) ? AppSettings2.getInstance(context).getApiKey() : AppSettings2.getInstance(context).getApiKey();
        String tempSecretKey2 = (tradingType != null && tradingType.equalsIgnoreCase("FUTURES")) ? AppSettings2.getInstance(context).getApiSecret() : AppSettings2.getInstance(context).getApiSecret();

        submitOrder(order, market, symbol, v1, tradingType, retry, tempSecretKey, tempSecretKey2, AppSettings2.getInstance(context).getApiPassphrase(), AppSettings2.getInstance(context).getSubAccountId(), callback);
    }

    /**
     * Parsing is done by the repository for the named exchange; nothing is cached in this object.
     */
    public APICredentials getApiCredentials(String exchange) {
        return OrdersRepository.getInstance(context).parseCredentials(exchange);
    }

    /**
     * Sends a cancel request, either BrokerRepository.cancelOrder or OrdersRepository.cancelOrder.
     * On the broker path the outcome arrives through onTradeResult. On the exchange path it
     * arrives through onError, whose argument is null when the response carries no error.
     */
    public void submitOrder(final String order, final String market, final String tradeSymbol, final boolean v1, final String tradingType, final boolean retry, final String apiKey, final String apiSecret, final String accountInfo, final String subaccountId, final TradeCallback callback) {
        if(isRepositoryBusy()) {
            if(callback != null) {
                callback.onError(new GenericError());
            }
            return;
        }

        // The broker path needs both broker mode and a tradeSymbol that StringUtils classifies as
        // a broker order id. Any other symbol goes to the exchange route below, even with broker
        // mode on.
        if(AppSettings2.getInstance(context).isBrokerEnabled() && StringUtils.isBrokerOrderId(tradeSymbol)) {
            // beginBrokerTrade runs before subscribing. endBrokerTrade runs on a stream error, on
            // a null result, or once a result is completed or failed. A result that is neither
            // leaves the trade open and is still handed to the callback, so onTradeResult can be
            // called more than once for one cancel.
            OrdersRepository.getInstance(context).beginBrokerTrade();
            subscriptions.add(BrokerRepository.getInstance(context).cancelOrder(order, market, tradeSymbol, v1, tradingType)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            if(callback != null) {
                                callback.onTradeResult(null);
                            }
                            OrdersRepository.getInstance(context).endBrokerTrade();
                        }

                        @Override
                        public void onNext(Object response) {
                            BrokerTradeResult result = (BrokerTradeResult) response;
                            if(callback != null) {
                                callback.onTradeResult(result);
                            }
                            if(result == null) {
                                OrdersRepository.getInstance(context).endBrokerTrade();
                            }
                            else if(result.isCompleted() || result.isFailed()) {
                                OrdersRepository.getInstance(context).endBrokerTrade();
                            }
                        }
                    }));
            // This return keeps the broker cancel from also being sent through OrdersRepository.
            return;
        }

        // The credentials travel as arguments, so a nonce retry resends exactly the key, secret,
        // passphrase and sub-account id of the first attempt, even if settings changed in between.
        subscriptions.add(OrdersRepository.getInstance(context).cancelOrder(order, market, tradeSymbol, v1, tradingType, apiKey, apiSecret, accountInfo, subaccountId)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                GenericError errorData = new GenericError();
                if(callback != null) {
                    callback.onError(errorData);
                }
            }

            @Override
            public void onNext(Object response) {
                // A null response becomes a new GenericError. Otherwise the response's own error
                // decides both the retry and what the callback receives, and it is null when no
                // error came back.
                CancelOrderResponse value = (CancelOrderResponse) response;
                GenericError errorData = null;
                if(value == null) {
                    errorData = new GenericError();
                }
                else {
                    errorData = value.getGenericError();
                }
                if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                    submitOrder(order, market, tradeSymbol, v1, tradingType, false, apiKey, apiSecret, accountInfo, subaccountId, callback);
                    return;
                }
                if(callback != null) {
                    callback.onError(errorData);
                }
            }
        }));
    }

    /**
     * Cancels through AccountRepository with no credentials, repository gate or nonce retry. Only
     * the presence of a response matters: a non-null one is reported as onError(null) and a null
     * one as a new GenericError, and none of the response's fields are read.
     */
    public void cancelAccountOrder(String order, final TradeCallback callback) {
        subscriptions.add(AccountRepository.getInstance(context).cancelOrder(order)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onError(errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        CancelOrderResponse value = (CancelOrderResponse) response;
                        GenericError errorData = value == null ? new GenericError() : null;
                        if(callback != null) {
                            callback.onError(errorData);
                        }
                    }
                }));
    }

    /**
     * Stores one APIKeyStatus for each entry of AccountConstants.allAccountTypes, all with the
     * selected key index and the flag false. With three account types, for example, three statuses
     * are written, in array order.
     */
    public void resetStatusForAllMarkets() {
        for(final String tradingType : AccountConstants.allAccountTypes) {
            notifyStatus(AppSettings2.getInstance(context).getSelectedKeyIndex(), tradingType, false);
        }
    }

    /**
     * Fetches open orders from AccountRepository, which takes no market or mode, and may tag them
     * with notification state before replying. The Pair's first item is the list and its second
     * item the error; a null Pair becomes a new error with a null list. There is no nonce retry
     * here.
     */
    public void loadActiveOrders(final TradesListCallback callback) {
        // Recreating the composite after dispose lets this request still be held, and later
        // cleared, instead of being dropped.
        if(subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if(subscriptions == null) {
            return;
        }
        subscriptions.add(AccountRepository.getInstance(context).getOpenOrders()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        GenericError errorData = null;
                        ArrayList resultList = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else {
                            resultList = (ArrayList) result.first;
                            errorData = (GenericError) result.second;
                        }
                        // Tagging happens only with a null error and all three switches on:
                        // fetching, order notifications and the open-order check. When account
                        // settings are enabled, the account-level notification switch replaces the
                        // app-level one, so app on with account off means no tagging.
                        if(errorData == null) {
                            boolean fetchingEnabled = AppSettings2.getInstance(context).isFetchingEnabled();
                            boolean autoTradeEnabled = AppSettings2.getInstance(context).isOrderNotificationsEnabled();
                            if(AppSettings2.getInstance(context).isAccountSettingsEnabled()) {
                                autoTradeEnabled = AccountSettings.getInstance(context).isOrderNotificationsEnabled();
                            }
                            boolean openOrderCheckEnabled = AppSettings2.getInstance(context).isOpenOrderCheckEnabled();
                            if(fetchingEnabled && autoTradeEnabled && openOrderCheckEnabled) {
                                final ArrayList finalResultList = resultList;
                                // The reply now waits for getNotifiedOrders. That callback's own
                                // error argument is ignored, and the caller always receives a null
                                // error on this path.
                                OpenOrdersRepository.getInstance(context).getNotifiedOrders(new OpenOrdersRepository.OpenOrdersCallback() {
                                    @Override
                                    public void onOpenOrders(ArrayList openOrdersList, GenericError errorData) {
                                        if(callback != null) {
                                            // Each order is first cleared and then marked when any
                                            // stored string contains its uuid. For example, a
                                            // stored entry "x-42-y" marks an order whose uuid is
                                            // "42". An empty or null notified list skips the loop
                                            // and leaves every flag as the repository set it.
                                            if(openOrdersList != null && !openOrdersList.isEmpty() && finalResultList != null) {
                                                for (OpenOrderResponse response : (ArrayList<OpenOrderResponse>) finalResultList) {
                                                    response.setNotifEnabled(false);
                                                    for (String uuid : (ArrayList<String>) openOrdersList) {
                                                        if (uuid.contains(response.getOrderUuid())) {
                                                            response.setNotifEnabled(true);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            callback.onResult(finalResultList, null);
                                        }
                                    }
                                });
                                // This return stops the direct reply below, because the callback
                                // fires from getNotifiedOrders instead.
                                return;
                            }
                        }
                        if(callback != null) {
                            callback.onResult(resultList, errorData);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadOpenOrders(String market, String tradingType, boolean v1, TradesListCallback callback) {
        loadOpenOrdersInternal(market, tradingType, v1, true, callback);
    }

    /**
     * Same Pair unpacking and notification tagging as loadActiveOrders, but the orders come from
     * getOpenOrders2 per market, trading type and v1 flag. The nonce retry is checked before
     * tagging, so a retried call only tags the second result.
     */
    public void loadOpenOrdersInternal(final String market, final String tradingType, final boolean v1, final boolean retry, final TradesListCallback callback) {
        if(subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if(subscriptions == null) {
            return;
        }
        subscriptions.add(OrdersRepository.getInstance(context).getOpenOrders2(market, tradingType, v1)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        GenericError errorData = null;
                        ArrayList resultList = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else {
                            resultList = (ArrayList) result.first;
                            errorData = (GenericError) result.second;
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadOpenOrdersInternal(market, tradingType, v1, false, callback);
                            return;
                        }
                        if(errorData == null) {
                            boolean fetchingEnabled = AppSettings2.getInstance(context).isFetchingEnabled();
                            boolean autoTradeEnabled = AppSettings2.getInstance(context).isOrderNotificationsEnabled();
                            if(AppSettings2.getInstance(context).isAccountSettingsEnabled()) {
                                autoTradeEnabled = AccountSettings.getInstance(context).isOrderNotificationsEnabled();
                            }
                            boolean openOrderCheckEnabled = AppSettings2.getInstance(context).isOpenOrderCheckEnabled();
                            if(fetchingEnabled && autoTradeEnabled && openOrderCheckEnabled) {
                                final ArrayList finalResultList = resultList;
                                OpenOrdersRepository.getInstance(context).getNotifiedOrders(new OpenOrdersRepository.OpenOrdersCallback() {
                                    @Override
                                    public void onOpenOrders(ArrayList openOrdersList, GenericError errorData) {
                                        if(callback != null) {
                                            if(openOrdersList != null && !openOrdersList.isEmpty() && finalResultList != null) {
                                                for (OpenOrderResponse response : (ArrayList<OpenOrderResponse>) finalResultList) {
                                                    response.setNotifEnabled(false);
                                                    for (String uuid : (ArrayList<String>) openOrdersList) {
                                                        if (uuid.contains(response.getOrderUuid())) {
                                                            response.setNotifEnabled(true);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            callback.onResult(finalResultList, null);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                        if(callback != null) {
                            callback.onResult(resultList, errorData);
                        }
                    }
                }));
    }

    /**
     * Reads AccountRepository.getOrderHistory, which takes no arguments. There is no nonce retry
     * or tagging: the Pair's list and error go straight to the callback, and a null Pair becomes a
     * new error.
     */
    public void loadAccountHistory(String market, String tradingType, final HistoryListCallback callback) {
        if(subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if(subscriptions == null) {
            return;
        }
        subscriptions.add(AccountRepository.getInstance(context).getOrderHistory()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        ArrayList value = null;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else {
                            value = (ArrayList) result.first;
                            errorData = (GenericError) result.second;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadOrderHistory(String from, final boolean v1, final BalanceCallback callback) {
        loadOrderHistoryDetailed(from, v1, true, callback);
    }

    /**
     * Checks the last placed exchange order. v1 true reads the buy pair (market in apiKey, order
     * id in apiSecret), false reads the sell pair, and both use the stored trading mode. With the
     * repository gate up, or after dispose, it returns without sending anything.
     */
    public void loadOrderHistoryDetailed(final String from, final boolean v1, final boolean retry, final BalanceCallback callback) {
        if(isRepositoryBusy()) {
            return;
        }
        final String tempSecretKey = v1 ? apiKey : fallbackApiKey;
        final String tempSecretKey2 = v1 ? apiSecret : fallbackApiSecret;
        final String tempSecretKey3 = subAccount;
        if(subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context).fetchOrderHistory(from, tempSecretKey, tempSecretKey2, v1, tempSecretKey3)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            GenericError errorData = new GenericError();
                            if(callback != null) {
                                // On a stream error the callback gets valuesPresent false, zero
                                // price and quantity, not filled, an empty status and a new error.
                                callback.onResult(false, 0, 0, false, "", new GenericError());
                            }
                        }

                        @Override
                        public void onNext(Object response) {
                            Pair result = (Pair) response;
                            GenericError errorData2 = null;
                            boolean valuesPresent = false;
                            double value1 = 0;
                            double value2 = 0;
                            String value3 = "";
                            boolean value4 = false;
                            // Values are read only when both the Pair and its first item exist. A
                            // Pair with a null first item still passes on its error slot, with
                            // valuesPresent false and the zero defaults.
                            if(result != null && result.first != null) {
                                OrderHistoryResponse orderHistoryResponse = (OrderHistoryResponse) result.first;
                                valuesPresent = true;
                                value1 = orderHistoryResponse.getPrice();
                                value2 = orderHistoryResponse.getQuantity();
                                value4 = orderHistoryResponse.isFilled();
                                value3 = orderHistoryResponse.getStatus();
                            }
                            if(result != null) {
                                errorData2 = (GenericError) result.second;
                            }
                            else {
                                errorData2 = new GenericError();
                            }

                            if(retry && errorData2 != null && errorData2.getMessage() != null && errorData2.getMessage().toLowerCase().contains("nonce")) {
                                loadOrderHistoryDetailed(from, v1, false, callback);
                                return;
                            }

                            if(callback != null) {
                                // The argument order differs from the local names: value4, the
                                // filled flag, goes before value3, the status. This matches the
                                // false-then-empty-string order of the error path.
                                callback.onResult(valuesPresent, value1, value2, value4, value3, errorData2);
                            }
                        }
                    }));
        }
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadOrderState(String from, boolean v1, ToggleCallback callback) {
        loadOrderStateInternal(from, v1, true, callback);
    }

    /**
     * Asks the repository whether the last placed order is filled. It makes the same v1 choice of
     * buy or sell pair as loadOrderHistoryDetailed, but skips the repository gate and the null
     * check on the composite. A null first item in the Pair counts as not filled.
     */
    public void loadOrderStateInternal(final String from, final boolean v1, final boolean retry, final ToggleCallback callback) {
        final String lastMarket = v1 ? apiKey : fallbackApiKey;
        final String lastOrderId = v1 ? apiSecret : fallbackApiSecret;
        final String lastTradingType = subAccount;
        subscriptions.add(OrdersRepository.getInstance(context).isOrderFilled(from, lastMarket, lastOrderId, v1, lastTradingType)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(false, new GenericError());
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        boolean value = false;
                        GenericError errorData = null;
                        if(result != null) {
                            value = result.first != null ? ((Boolean) result.first).booleanValue() : false;
                            errorData = (GenericError) result.second;
                        }
                        else {
                            errorData = new GenericError();
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadOrderStateInternal(from, v1, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Delegates to loadOpenOrdersByType with retry on and hidden false.
     */
    public void loadOrderHistoryFiltered(String order, final boolean v1, final ListCallback callback) {
        loadOpenOrdersByType(order, v1, true, false, callback);
    }

    /**
     * Only refreshes orders; the periodic tasks and polling that resumeRepositoryUpdates starts
     * stay as they are.
     */
    public void startRepositoryUpdates() {
        OrdersRepository.getInstance(context).refreshOrders();
    }

    /**
     * Stops the repository in three steps: pause updates, cancel timers, then stop the refresh
     * timer. resumeRepositoryUpdates is the counterpart.
     */
    public void pauseRepositoryUpdates() {
        OrdersRepository.getInstance(context).pauseUpdates();
        OrdersRepository.getInstance(context).cancelTimers();
        OrdersRepository.getInstance(context).stopRefreshTimer();
    }

    /**
     * Refreshes once first, then starts the periodic tasks and the polling.
     */
    public void resumeRepositoryUpdates() {
        OrdersRepository.getInstance(context).refreshOrders();
        OrdersRepository.getInstance(context).startPeriodicTasks();
        OrdersRepository.getInstance(context).startPolling();
    }

    /**
     * Clears the repository's order state; the last-order fields of this object are kept.
     */
    public void clearRepositoryCache() {
        OrdersRepository.getInstance(context).clearOrderState();
    }

    /**
     * Calls the repository's stopUpdates, and only when sync is enabled in settings; with sync off
     * it does nothing.
     */
    public void refreshAccountDataAsync() {
        if(AppSettings2.getInstance(context).isSyncEnabled()) {
            OrdersRepository.getInstance(context).stopUpdates();
        }
    }

    /**
     * The error slot takes precedence. When the Pair holds an error, the list is dropped even if
     * present, and the list is used only when the error slot is null.
     */
    public void loadOpenOrdersByType(final String nameFilter, final boolean v1, final boolean retry, final boolean hidden, final ListCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).fetchOrdersByExchange(nameFilter, v1, hidden)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        ArrayList value = null;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else if(result.second != null) {
                            errorData = (GenericError) result.second;
                        }
                        else if(result.first != null) {
                            value = (ArrayList) result.first;
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadOpenOrdersByType(nameFilter, v1, false, hidden, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void checkHedgeEnabled(String order, BooleanStatusCallback callback) {
        checkMarginEnabled(order, true, callback);
    }

    /**
     * The flag is true only when the first item is true and the error slot is null, so a true
     * first item next to an error gives false. The network flag is set before the retry check and
     * is therefore written twice on a retried call. A true result also marks margin as validated
     * in settings, which this method never resets.
     */
    public void checkMarginEnabled(String order, final boolean retry, final BooleanStatusCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).fetchAllOrders(order)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A stream error turns the repository's network flag off before the
                        // callback is told.
                        GenericError errorData = new GenericError();
                        OrdersRepository.getInstance(context).setNetworkEnabled(false);

                        if(callback != null) {
                            callback.onResult(false, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        boolean value1 = false;
                        GenericError errorData = null;
                        if(result != null) {
                            value1 = result.first == null ? false : ((boolean) result.first && result.second == null);
                            errorData = (GenericError) result.second;
                        }
                        OrdersRepository.getInstance(context).setNetworkEnabled(value1);
                        if(value1) {
                            AppSettings2.getInstance(context).setMarginValidated(true);
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            checkMarginEnabled(order, false, callback);
                            return;
                        }

                        if(callback != null) {
                            callback.onResult(value1, errorData);
                        }
                    }
                }));
    }

    /**
     * Deletes the order through AccountRepository, with no repository gate or nonce retry.
     */
    public void cancelPendingOrder(String order, OrderDeleteCallback callback) {
        subscriptions.add(AccountRepository.getInstance(context).deletePendingOrder(order)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        GenericError errorData = (GenericError) response;
                        if(errorData == null) {
                            errorData = new GenericError();
                        }
                        else {
                            errorData = null;
                        }
                        if(callback != null) {
                            callback.onResult(errorData);
                        }
                    }
                }));
    }

    /**
     * Forwards both strings to the repository's createIsolatedMargin and passes the emitted
     * GenericError to the callback unchanged; there is no nonce retry.
     */
    public void clearOrderHistory(String email, String message, ErrorCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).createIsolatedMargin(email, message)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        if(callback != null) {
                            callback.onResult((GenericError) response);
                        }
                    }
                }));
    }

    /**
     * Passes the emitted PositionModeResponse straight through. A stream error is reported as
     * null, with no error object.
     */
    public void loadPositionMode(String market, final PositionModeCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).loadOrdersForCurrentAccount(market)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(callback != null) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        if(callback != null) {
                            callback.onResult((PositionModeResponse) response);
                        }
                    }
                }));
    }

    /**
     * Builds an APIKeyStatus from the key index, market code and flag and stores it in settings.
     * validateApiKey calls this with true for a validated setup with one account type;
     * resetStatusForAllMarkets calls it with false for each type.
     */
    public void notifyStatus(int ok, String marketCode, boolean queued) {
        APIKeyStatus response = new APIKeyStatus(ok, marketCode, queued);
        AppSettings2.getInstance(context).setApiKeyStatus(response);
    }

    /**
     * Synchronous lookup in the repository. loadMarketSummariesWithInfo runs the same lookup to
     * fill the names and currencies of summaries.
     */
    public ArrayList getMarketItems(String currencyCode) {
        return OrdersRepository.getInstance(context).getItemsFor(currencyCode);
    }

    /**
     * Null leverage value; loadMarketSummariesForPair then turns retry on.
     */
    public void loadMarketSummaries(String currencyCode, ListCallback callback) {
        loadMarketSummariesForPair(currencyCode, null, callback);
    }

    public void loadMarketSummariesForPair(String currencyCode, String leverageValue, ListCallback callback) {
        loadMarketSummariesWithInfo(currencyCode, leverageValue, true, callback);
    }

    /**
     * Fetches summaries for currencyCode. Only when the error slot is null are they enriched in
     * place: currency fields from the matching market item, then a display name and a price
     * decimal count. The enriched list is the same object the callback receives.
     */
    public void loadMarketSummariesWithInfo(final String currencyCode, final String leverageValue, final boolean retry, final ListCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).getMarketSummaries(currencyCode, leverageValue)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        ArrayList value = null;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else if(result.second != null) {
                            errorData = (GenericError) result.second;
                        }
                        else {
                            if(result.first != null) {
                                value = (ArrayList) result.first;
                                ArrayList marketItems = OrdersRepository.getInstance(context).getItemsFor(currencyCode);
                                if(value != null && marketItems != null) {
                                    // Matching is by market name, ignoring case, and stops at the
                                    // first match. A summary without a match keeps the currency it
                                    // arrived with, and the naming step below uses that currency.
                                    // The nested loops compare every summary with every market
                                    // item.
                                    for (MarketSummaryItem marketSummaryItem : (ArrayList<MarketSummaryItem>) value) {
                                        for (MarketItem marketItem : (ArrayList<MarketItem>) marketItems) {
                                            if (marketSummaryItem.getMarketName().equalsIgnoreCase(marketItem.getMarketName())) {
                                                marketSummaryItem.setCurrencyLong(marketItem.getMarketCurrencyLong());
                                                marketSummaryItem.setCurrency(marketItem.getMarketCurrency());
                                                break;
                                            }
                                        }
                                    }
                                    // Display name rule: take the currency, normalize it through
                                    // StringUtils when AccountConstants.emptyAccountTypes is
                                    // non-empty, remove currencyCode when the name ends with it,
                                    // then turn XBT into BTC. For example, currency "XBTUSD" with
                                    // currencyCode "USD" and no normalization becomes "XBT", then
                                    // "BTC". A null currency leaves the name unset.
                                    for (MarketSummaryItem marketSummaryItem : (ArrayList<MarketSummaryItem>) value) {
                                        String marketName = marketSummaryItem.getCurrency();
                                        if(marketName != null) {
                                            if(AccountConstants.emptyAccountTypes.length > 0) {
                                                marketName = StringUtils.normalizeSymbol(marketName);
                                            }
                                            if(marketName.endsWith(currencyCode)) {
                                                marketName = marketName.replace(currencyCode, "");
                                            }
                                            marketSummaryItem.setName(marketName.replace("XBT", "BTC"));
                                        }
                                        String tradingMarket = marketSummaryItem.getTradingMarket();
                                        // The decimal count is asked for each summary, from its
                                        // trading market, currency, last price and the leverage
                                        // value passed in. It is set even when the currency is
                                        // null.
                                        marketSummaryItem.setPriceMaxDecimals(OrdersRepository.getInstance(context).getPrecision(tradingMarket, marketSummaryItem.getCurrency(), marketSummaryItem.getLast(), leverageValue));
                                    }

                                }
                            }
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadMarketSummariesWithInfo(currencyCode, leverageValue, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Synchronous lookup by currency code and symbol; getMarketItemsByQuote makes the identical
     * repository call.
     */
    public ArrayList getMarketItemsByPair(String currencyCode, String tradeSymbol) {
        return OrdersRepository.getInstance(context).getMarketsByAsset(currencyCode, tradeSymbol);
    }

    public ArrayList getMarketItemsByQuote(String currencyCode, String tradeSymbol) {
        return OrdersRepository.getInstance(context).getMarketsByAsset(currencyCode, tradeSymbol);
    }

    /**
     * Uses an empty trading type.
     */
    public void loadTicker(String asset, String currencyCode, boolean hidden, TickerCallback callback) {
        loadTickerInternal(asset, currencyCode, hidden, "", callback);
    }

    /**
     * Skipped entirely after dispose. There is no nonce retry: the Pair's ticker and error go to
     * the callback together, so one reply can carry both.
     */
    public void loadTickerInternal(String asset, String currencyCode, boolean hidden, String tradingType, TickerCallback callback) {
        if(subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context).fetchOrders(asset, currencyCode, hidden, tradingType)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError errorData = new GenericError();
                            if(callback != null) {
                                callback.onResult(null, errorData);
                            }
                        }

                        @Override
                        public void onNext(Object response) {
                            Pair result = (Pair) response;
                            TickerResponse value = null;
                            GenericError errorData = null;
                            if(result == null) {
                                errorData = new GenericError();
                            }
                            else {
                                errorData = (GenericError) result.second;
                                value = (TickerResponse) result.first;
                            }
                            if(callback != null) {
                                callback.onResult(value, errorData);
                            }
                        }
                    }));
        }
    }

    /**
     * Same handling as loadTickerInternal, but the data comes from getTickerSummary with the
     * trading type given explicitly.
     */
    public void loadTickerForMarket(String asset, String currencyCode, String tradingType, TickerCallback callback) {
        if(subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context).getTickerSummary(asset, currencyCode, tradingType)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError errorData = new GenericError();
                            if(callback != null) {
                                callback.onResult(null, errorData);
                            }
                        }

                        @Override
                        public void onNext(Object response) {
                            Pair result = (Pair) response;
                            TickerResponse value = null;
                            GenericError errorData = null;
                            if(result == null) {
                                errorData = new GenericError();
                            }
                            else {
                                errorData = (GenericError) result.second;
                                value = (TickerResponse) result.first;
                            }
                            if(callback != null) {
                                callback.onResult(value, errorData);
                            }
                        }
                    }));
        }
    }

    /**
     * Passes no params map and turns retry on.
     */
    public void placeBuyOrderDefault(String tokenSymbol, String pair, double unitPrice, double amount, boolean v1, String tradePrice, String timeInForce, BuyOrderCallback callback) {
        placeBuyOrderWithMap(tokenSymbol, pair, unitPrice, amount, v1, tradePrice, timeInForce, null, callback);
    }

    public void placeBuyOrderWithMap(String order, String market, double type, double volume, boolean v1, String orderType, String symbol, HashMap params, BuyOrderCallback callback) {
        placeBuyOrderInternal(order, market, type, volume, v1, orderType, symbol, params, true, callback);
    }

    /**
     * With the repository gate up it returns without a request or a callback. With broker mode on,
     * every buy goes through BrokerRepository; unlike submitOrder, there is no test on the symbol.
     */
    public void placeBuyOrderInternal(final String order, final String market, final double type, final double volume, final boolean v1, final String orderType, final String symbol, final HashMap params, final boolean retry, final BuyOrderCallback callback) {
        if(isRepositoryBusy()) {
            return;
        }

        if(AppSettings2.getInstance(context).isBrokerEnabled()) {
            // Same begin and end bracketing as the broker cancel in submitOrder: the trade stays
            // open until an error, a null result, or a completed or failed result.
            OrdersRepository.getInstance(context).beginBrokerTrade();
            subscriptions.add(BrokerRepository.getInstance(context).placeBuyOrder(order, market, type, volume, v1, orderType, symbol, params)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            if(callback != null) {
                                callback.onTradeResult(null);
                            }
                            OrdersRepository.getInstance(context).endBrokerTrade();
                        }

                        @Override
                        public void onNext(Object response) {
                            BrokerTradeResult result = (BrokerTradeResult) response;
                            if(callback != null) {
                                callback.onTradeResult(result);
                            }
                            if(result == null) {
                                OrdersRepository.getInstance(context).endBrokerTrade();
                            }
                            else if(result.isCompleted() || result.isFailed()) {
                                OrdersRepository.getInstance(context).endBrokerTrade();
                            }
                        }
                    }));
            return;
        }

        subscriptions.add(OrdersRepository.getInstance(context).placeBuyOrder(order, market, type, volume, v1, orderType, symbol, params)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onBought(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        // A buy counts as placed only when the Pair has a null error and a
                        // non-null response. Only then are the order id, the market argument and
                        // the current trading mode stored for later history and fill checks. A
                        // failed buy leaves the previous order's fields in place.
                        Pair result = (Pair) response;
                        BuyOrderResponse value = null;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else if(result.second != null) {
                            errorData = (GenericError) result.second;
                        }
                        else {
                            if(result.first != null) {
                                apiSecret = ((BuyOrderResponse) result.first).getOrderId();
                                apiKey = market;
                                subAccount = AppSettings2.getInstance(context).getTradingMode();
                                value = (BuyOrderResponse) result.first;
                            }
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            placeBuyOrderInternal(order, market, type, volume, v1, orderType, symbol, params, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onBought(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Turns retry on.
     */
    public void placeSellOrderDefault(String asset, String orderType, double amountType, double leverage, boolean v1, String limitType, String status, HashMap params, SellOrderCallback callback) {
        placeSellOrder(asset, orderType, amountType, leverage, v1, limitType, status, params, true, callback);
    }

    /**
     * Same repository gate and broker routing as placeBuyOrderInternal, with sells going through
     * the broker's placeSellOrder.
     */
    public void placeSellOrder(final String asset, final String orderType, final double amountType, final double leverage, final boolean v1, final String limitType, final String status, final HashMap params, final boolean retry, final SellOrderCallback callback) {
        if(isRepositoryBusy()) {
            return;
        }

        if(AppSettings2.getInstance(context).isBrokerEnabled()) {
            OrdersRepository.getInstance(context).beginBrokerTrade();
            subscriptions.add(BrokerRepository.getInstance(context).placeSellOrder(asset, orderType, amountType, leverage, v1, limitType, status, params)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            if(callback != null) {
                                callback.onTradeResult(null);
                            }
                            OrdersRepository.getInstance(context).endBrokerTrade();
                        }

                        @Override
                        public void onNext(Object response) {
                            BrokerTradeResult result = (BrokerTradeResult) response;
                            if(callback != null) {
                                callback.onTradeResult(result);
                            }
                            if(result == null) {
                                OrdersRepository.getInstance(context).endBrokerTrade();
                            }
                            else if(result.isCompleted() || result.isFailed()) {
                                OrdersRepository.getInstance(context).endBrokerTrade();
                            }
                        }
                    }));

            return;
        }

        subscriptions.add(OrdersRepository.getInstance(context).placeSellOrder(asset, orderType, amountType, leverage, v1, limitType, status, params)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onSold(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        SellOrderResponse value = null;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else if(result.second != null) {
                            errorData = (GenericError) result.second;
                        }
                        else {
                            if(result.first != null) {
                                // A placed sell stores its order id, the orderType argument and
                                // the trading mode in the sell pair that v1 false reads back; the
                                // buy pair is untouched.
                                fallbackApiSecret = ((SellOrderResponse) result.first).getOrderId();
                                fallbackApiKey = orderType;
                                subAccount = AppSettings2.getInstance(context).getTradingMode();
                                value = (SellOrderResponse) result.first;
                            }
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            placeSellOrder(asset, orderType, amountType, leverage, v1, limitType, status, params, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onSold(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadAccountInfo(AccountInfoCallback callback) {
        loadAccountInfoInternal(true, callback);
    }

    /**
     * Validates the account and updates shared state before replying: the repository's active
     * flag, an analytics refresh and the settings account state. On a stream error, active is set
     * false and the account state updated, without the analytics refresh.
     */
    public void loadAccountInfoInternal(final boolean retry, final AccountInfoCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).getAccountInfo()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        OrdersRepository.getInstance(context).setActive(false);
                        AppSettings2.getInstance(context).updateAccountState();

                        if(callback != null) {
                            callback.onResult(false, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        boolean value1 = false;
                        GenericError errorData = null;
                        // A null Pair leaves the flag false and the error null, so the callback
                        // then gets false with no error.
                        if(result == null) {
                        }
                        else {
                            value1 = result.first == null ? false : ((boolean) result.first && result.second == null);
                            errorData = (GenericError) result.second;
                        }
                        OrdersRepository.getInstance(context).setActive(value1);
                        AnalyticsTracker.getInstance(context).refresh();
                        AppSettings2.getInstance(context).updateAccountState();
                        // When the account is active and both backup and fetching are on, the
                        // current key, secret and passphrase are read from settings and saved
                        // again through saveCredentials with all four flags false.
                        if(value1 && AppSettings2.getInstance().isBackupEnabled() && AppSettings2.getInstance().isFetchingEnabled()) {
                            APICredentials credentials = new APICredentials();
                            credentials.setApiKey(AppSettings2.getInstance(context).getApiKey());
                            credentials.setApiSecret(AppSettings2.getInstance(context).getApiSecret());
                            credentials.setApiPassphrase(AppSettings2.getInstance(context).getApiPassphrase());
                            AppSettings2.getInstance(context).saveCredentials(credentials, false, false, false, false);
                        }
                        // This check comes after the side effects above, so a retried call repeats
                        // them.
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadAccountInfoInternal(false, callback);
                            return;
                        }

                        if(callback != null) {
                            callback.onResult(value1, errorData);
                        }
                    }
                }));
    }

    /**
     * Forwards username, password and order to filterMarkets and reports only a list. It gives
     * null on a stream error, a null Pair or a null first item, and the Pair's error slot is not
     * read.
     */
    public void loadSymbolTrades(String username, String password, String order, ListOnlyCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).filterMarkets(username, password, order)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        ArrayList value = null;
                        if(result == null || result.first == null) {
                        }
                        else {
                            value = (ArrayList) result.first;
                            if(callback != null) {
                                callback.onResult(value);
                            }
                            return;
                        }

                        if(callback != null) {
                            callback.onResult(null);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadOrderDetail(String orderId, String currencyCode, String status, boolean v1, String tradeSymbol, OrderDetailCallback callback) {
        loadOrderDetailWithFills(orderId, currencyCode, status, v1, tradeSymbol, true, callback);
    }

    /**
     * Loads one order's detail. While the order is neither filled nor canceled, it chains a second
     * request for the average price before replying. After dispose it does nothing.
     */
    public void loadOrderDetailWithFills(String asset1, final String asset2, String asset3, boolean v4, String asset4, final boolean retry, final OrderDetailCallback callback) {
        if (subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context).getOrdersWithAccount(asset1, asset2, asset3, v4, asset4)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError errorData = new GenericError();
                            if (callback != null) {
                                callback.onResult(null, errorData);
                            }
                        }

                        @Override
                        public void onNext(Object response) {
                            Pair result = (Pair) response;
                            OrderDetailResponse value = null;
                            GenericError errorData = null;
                            if (result == null) {
                                errorData = new GenericError();
                            } else {
                                value = (OrderDetailResponse) result.first;
                                errorData = (GenericError) result.second;
                            }
                            if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                                loadOrderDetailWithFills(asset1, asset2, asset3, v4, asset4, false, callback);
                                return;
                            }
                            else if(value != null) {
                                // Partially filled means some but not all of the quantity is
                                // filled. A fill of 0.4 out of 1.0 is partial; 0 or 1.0 out of 1.0
                                // is not.
                                if(value.getFilledQuantity() > 0 && value.getFilledQuantity() < value.getQuantity()) {
                                    value.setPartiallyFilled(true);
                                }
                                else {
                                    value.setPartiallyFilled(false);
                                }
                            }
                            // For an open order, placeOrder is called with the first two arguments
                            // and the order id, and its Double becomes the average price, 0 when
                            // absent. The first request's error is dropped on this path, and the
                            // callback gets the second request's error.
                            if(value != null && !value.isFilled() && !value.isCanceled()) {
                                final OrderDetailResponse finalValue = value;
                                // The inner request goes into the same composite, so dispose stops
                                // it as well.
                                subscriptions.add(OrdersRepository.getInstance(context).placeOrder(asset1, asset2, value.getOrderId())
                                        .subscribeOn(subscribeScheduler)
                                        .observeOn(observeScheduler)
                                        .subscribe(new Subscriber() {
                                            @Override
                                            public void onCompleted() {}

                                            @Override
                                            public void onError(Throwable e) {
                                                if (callback != null) {
                                                    callback.onResult(null, new GenericError());
                                                }
                                            }

                                            @Override
                                            public void onNext(Object response) {
                                                Pair result = (Pair) response;
                                                GenericError errorData2 = null;
                                                Double fillValue = null;
                                                if(result == null) {
                                                    errorData2 = new GenericError();
                                                }
                                                else {
                                                    fillValue = (Double) result.first;
                                                    errorData2 = (GenericError) result.second;
                                                }
                                                double fillAmount = fillValue != null ? fillValue.doubleValue() : 0;
                                                finalValue.setAvgPrice(fillAmount);
                                                if (callback != null) {
                                                    callback.onResult(finalValue, errorData2);
                                                }
                                            }
                                        }));
                            }
                            else {
                                // A filled, canceled or missing detail is reported right away,
                                // together with the first request's error.
                                if (callback != null) {
                                    callback.onResult(value, errorData);
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Entry point with retry turned on; the data comes from the repository's fetchHistory.
     */
    public void loadOrderBook(String market, String tradingType, boolean v1, HistoryListCallback callback) {
        loadTradeHistory(market, tradingType, v1, true, callback);
    }

    /**
     * Recreates the composite after dispose. The Pair's list and error go to the callback after
     * the single nonce retry.
     */
    public void loadTradeHistory(final String market, final String tradingType, final boolean v1, final boolean retry, final HistoryListCallback callback) {
        if(subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if(subscriptions == null) {
            return;
        }
        subscriptions.add(OrdersRepository.getInstance(context).fetchHistory(market, tradingType, v1)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        ArrayList value = null;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else {
                            value = (ArrayList) result.first;
                            errorData = (GenericError) result.second;
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadTradeHistory(market, tradingType, v1, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadOrderList(String market, String tradingType, ArrayListCallback callback) {
        loadOrderListInternal(market, tradingType, true, callback);
    }

    /**
     * Skipped after dispose. Otherwise it reads fetchIncomeHistory per market and trading type,
     * with the usual Pair unpacking and one nonce retry.
     */
    public void loadOrderListInternal(final String market, final String tradingType, final boolean retry, final ArrayListCallback callback) {
        if(subscriptions != null) {
            subscriptions.add(OrdersRepository.getInstance(context).fetchIncomeHistory(market, tradingType)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            GenericError errorData = new GenericError();
                            if(callback != null) {
                                callback.onResult(null, errorData);
                            }
                        }

                        @Override
                        public void onNext(Object response) {
                            Pair result = (Pair) response;
                            ArrayList value = null;
                            GenericError errorData = null;
                            if(result == null) {
                                errorData = new GenericError();
                            }
                            else {
                                value = (ArrayList) result.first;
                                errorData = (GenericError) result.second;
                            }
                            if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                                loadOrderListInternal(market, tradingType, false, callback);
                                return;
                            }
                            if(callback != null) {
                                callback.onResult(value, errorData);
                            }
                        }
                    }));
        }
    }

    /**
     * Recreates the composite after dispose and reads getOrders. There is no nonce retry: the
     * Pair's list and error go straight through.
     */
    public void loadListForMarket(String market, String currencyCode, String tradingType, final ListCallback callback) {
        if(subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if(subscriptions == null) {
            return;
        }
        subscriptions.add(OrdersRepository.getInstance(context).getOrders(market, currencyCode, tradingType)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        ArrayList value = null;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else {
                            value = (ArrayList) result.first;
                            errorData = (GenericError) result.second;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Reports the repository's getMaxBorrowable as a double. A null value becomes 0.0 and the
     * error slot is passed alongside, so 0.0 alone does not mean failure. There is no retry.
     */
    public void loadMarketValue(String market, String currencyCode, final DoubleCallback2 callback) {
        subscriptions.add(OrdersRepository.getInstance(context).getMaxBorrowable(market, currencyCode)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(0.0, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        double value = 0.0;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else {
                            Double first = (Double) result.first;
                            if(first != null) {
                                value = first;
                            }
                            errorData = (GenericError) result.second;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Uses an empty trading type.
     */
    public void loadBalance(String currency, String market, DoubleCallback2 callback) {
        loadBalanceForType(currency, market, "", callback);
    }

    /**
     * Turns retry on.
     */
    public void loadBalanceForType(String currency, String market, String tradingType, DoubleCallback2 callback) {
        loadBalanceInternal(currency, market, tradingType, true, callback);
    }

    /**
     * The balance is read after the retry check. A missing response gives 0.0 together with
     * whatever error came with it, so callers should look at the error before trusting a zero.
     */
    public void loadBalanceInternal(final String currency, final String market, final String tradingType, final boolean retry, final DoubleCallback2 callback) {
        subscriptions.add(OrdersRepository.getInstance(context).fetchOrders(currency, market, tradingType)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(0.0, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        CurrencyBalanceResponse value = null;
                        GenericError errorData = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else {
                            value = (CurrencyBalanceResponse) result.first;
                            errorData = (GenericError) result.second;
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadBalanceInternal(currency, market, tradingType, false, callback);
                            return;
                        }
                        double balance = value != null ? value.getBalance() : 0.0;
                        if(callback != null) {
                            callback.onResult(balance, errorData);
                        }
                    }
                }));
    }

    /**
     * Answers from the repository's hasApiKeys; hasOpenPositions returns the same value.
     */
    public boolean isAccountActive() {
        return OrdersRepository.getInstance(context).hasApiKeys();
    }

    /**
     * Passes the emitted Boolean on unchanged, and a stream error gives false. No error object
     * reaches this callback.
     */
    public void checkOrderStatus(String order, final String tradeSymbol, final BooleanValueCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).verifyAssetInBalance(order, tradeSymbol)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                GenericError errorData = new GenericError();
                if(callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onNext(Object response) {
                if(callback != null) {
                    callback.onResult((Boolean) response);
                }
            }
        }));
    }

    /**
     * Returns the repository's isNotCoinMarket for the three strings, unchanged.
     */
    public boolean checkMarketAvailable(String order, String orderType, String message) {
        return OrdersRepository.getInstance(context).isNotCoinMarket(order, orderType, message);
    }

    /**
     * Returns the repository's pair label for the two strings.
     */
    public String getLastTradeId(String order, String message) {
        return OrdersRepository.getInstance(context).getPairLabel(order, message);
    }

    /**
     * Returns the repository's symbol label for asset, currency code and trading type;
     * getOrderStatusCode makes the same call.
     */
    public String getMarketName(String asset, String currencyCode, String tradingType, boolean v1) {
        return OrdersRepository.getInstance(context).getSymbolLabel(asset, currencyCode, tradingType);
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadMarketSummary(String asset, String currencyCode, String leverageValue, MarketSummaryCallback callback) {
        loadMarketItemDetail(asset, currencyCode, leverageValue, true, callback);
    }

    /**
     * Each emission of streamTicker reaches the callback. The error slot takes precedence over the
     * summary, and a summary is passed on only when no error came with it.
     */
    public void loadMarketItemDetail(final String marketName, final String market2, final String marketSymbol, final boolean retry, final MarketSummaryCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).streamTicker(marketName, market2, marketSymbol)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        GenericError errorData = null;
                        MarketSummaryItem value = null;
                        if(result == null) {
                            errorData = new GenericError();
                        }
                        else if(result.second != null) {
                            errorData = (GenericError) result.second;
                        }
                        else {
                            if(result.first != null) {
                                value = (MarketSummaryItem) result.first;
                            }
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadMarketItemDetail(marketName, market2, marketSymbol, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * Sends repayMarginBalance for the amount and passes the emitted GenericError on unchanged,
     * with no gate or retry.
     */
    public void updateLeverage(double amount, String marketId, String marketName, LeverageCallback2 callback) {
        subscriptions.add(OrdersRepository.getInstance(context).repayMarginBalance(amount, marketId, marketName)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        GenericError value = (GenericError) response;
                        if(callback != null) {
                            callback.onResult(value);
                        }
                    }
                }));
    }

    /**
     * Sends transferFunds with the amount, asset, currency and address; the emitted GenericError
     * goes to the callback unchanged.
     */
    public void updateStopPrice(double amount, String asset, String currency, String address, ErrorCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).transferFunds(amount, asset, currency, address)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        GenericError value = (GenericError) response;
                        if(callback != null) {
                            callback.onResult(value);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadMarginState(BooleanCallback callback) {
        loadHedgeModeFlag(true, callback);
    }

    /**
     * Subscribes the default symbols and stores whether that worked as the repository's fetching
     * flag; a stream error turns the flag off. The flag is true only for a true first item with a
     * null error, and it is set before the retry check.
     */
    public void loadHedgeModeFlag(final boolean retry, final BooleanCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).subscribeDefaultSymbols()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        OrdersRepository.getInstance(context).setFetchingEnabled(false);

                        if(callback != null) {
                            callback.onResult(false, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        boolean value1 = false;
                        GenericError errorData = null;
                        if(result != null) {
                            value1 = result.first == null ? false : ((boolean) result.first && result.second == null);
                            errorData = (GenericError) result.second;
                        }
                        OrdersRepository.getInstance(context).setFetchingEnabled(value1);

                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadHedgeModeFlag(false, callback);
                            return;
                        }

                        if(callback != null) {
                            callback.onResult(value1, errorData);
                        }
                    }
                }));
    }

    public boolean isExchangeEnabled() {
        return AppSettings2.getInstance(context).isExchangeEnabled();
    }

    public ArrayList getMarginIsolatedSymbols(String exchange, String type, boolean flag) {
        return OrdersRepository.getInstance(context).getMarginIsolatedSymbols(exchange, type);
    }

    /**
     * Requests prices only while the repository holds no markets by quote asset yet. This is the
     * only method that reports the Throwable to Crashlytics.
     */
    public void loadMarketsIfNeeded(MapCallback callback) {
        if(!OrdersRepository.getInstance(context).isCacheLoaded()) {
            Logger.log("PERFORM-TIME", "OrdersInteractor checkMarkets not Loaded");
            subscriptions.add(OrdersRepository.getInstance(context).getAllPrices()
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    GenericError errorData = new GenericError();
                    Logger.log("PERFORM-TIME", "OrdersInteractor checkMarkets error");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if(callback != null) {
                        callback.onResult(null, errorData);
                    }
                }

                @Override
                public void onNext(Object response) {
                    // A null Pair is also written to the Crashlytics log as a message, apart from
                    // the exception recording in onError.
                    Pair result = (Pair) response;
                    Map value = null;
                    GenericError errorData = null;
                    if(result == null) {
                        errorData = new GenericError();
                        FirebaseCrashlytics.getInstance().log("OrdersInteractor checkMarkets onNext error");
                    }
                    else {
                        value = (Map) result.first;
                        errorData = (GenericError) result.second;
                    }

                    if(callback != null) {
                        callback.onResult(value, errorData);
                    }
                }
            }));
        }
        else {
            Logger.log("PERFORM-TIME", "OrdersInteractor checkMarkets loaded");

            // Null for both values tells the caller that nothing had to be loaded and that nothing
            // failed.
            if(callback != null) {
                callback.onResult(null, null);
            }
        }
    }

    /**
     * Loads exchange info only while the repository lacks it, through loadExchangeInfo(false). The
     * Pair's map and error go to the callback, and a null Pair becomes a new error.
     */
    public void loadMarketMap(MapCallback callback) {
        if(!OrdersRepository.getInstance(context).hasExchangeInfo()) {
            subscriptions.add(OrdersRepository.getInstance(context).loadExchangeInfo(false).subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler).subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(final Throwable e) {
                    GenericError errorData = new GenericError();
                    if(callback != null) callback.onResult(null, errorData);
                }

                @Override
                public void onNext(final Object response) {
                    final Pair result = (Pair) response;
                    Map value = null;
                    GenericError errorData = null;
                    if(result == null) {
                        errorData = new GenericError();
                    }
                    else {
                        value = (Map) result.first;
                        errorData = (GenericError) result.second;
                    }
                    if(callback != null) callback.onResult(value, errorData);
                }
            }));
        }
        // The exchange info is there already: the markets it holds are known.
        else if(callback != null) callback.onResult(null, null);
    }

    /**
     * Reads the key, secret, passphrase and sub-account id from settings at call time and starts
     * the cancel-all with retry turned on.
     */
    public void cancelAllOrders(String asset, String currencyCode, String message, final CancelAllCallback callback) {
        String tempSecretKey = (message != null && message.equalsIgnoreCase("FUTURES")) ? AppSettings2.getInstance(context).getApiKey() : AppSettings2.getInstance(context).getApiKey();
        String tempSecretKey2 = (message != null && message.equalsIgnoreCase("FUTURES")) ? AppSettings2.getInstance(context).getApiSecret() : AppSettings2.getInstance(context).getApiSecret();

        cancelAllOrdersInternal(asset, currencyCode, message, true, tempSecretKey, tempSecretKey2, AppSettings2.getInstance(context).getApiPassphrase(), AppSettings2.getInstance(context).getSubAccountId(), callback);
    }

    public void cancelAllOrdersInternal(final String asset, final String currencyCode, final String message, final boolean retry, final String primarySecretKey, final String primarySecretKey2, final String key3, final String key4, final CancelAllCallback callback) {
        if(AppSettings2.getInstance(context).isBrokerEnabled()) {}
        else {
            // Cancels through fetchOpenOrders with the given credentials and the fixed flag true.
            // A null response becomes a new error; otherwise the response's own error decides the
            // retry and the reply.
            subscriptions.add(OrdersRepository.getInstance(context).fetchOpenOrders(asset, currencyCode, message, primarySecretKey, primarySecretKey2, true, key3, key4)
                    .subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError errorData = new GenericError();
                            if(callback != null) {
                                callback.onResult(errorData);
                            }
                        }

                        @Override
                        public void onNext(Object response) {
                            CancelAllOrdersResponse value = (CancelAllOrdersResponse) response;
                            GenericError errorData = null;
                            if(value == null) {
                                errorData = new GenericError();
                            }
                            else {
                                errorData = value.getGenericError();
                            }
                            if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                                cancelAllOrdersInternal(asset, currencyCode, message, false, primarySecretKey, primarySecretKey2, key3, key4, callback);
                                return;
                            }
                            if(callback != null) {
                                callback.onResult(errorData);
                            }
                        }
                    }));
        }
    }

    /**
     * Refreshes orders only when sync is enabled in settings.
     */
    public void syncAccountData() {
        if(AppSettings2.getInstance(context).isSyncEnabled()) {
            OrdersRepository.getInstance(context).refreshOrders();
        }
    }

    /**
     * Returns the repository's price precision for the order and strategy at the given amount.
     */
    public int getMinimumOrderSize(String order, String strategyId, double minOrderAmount) {
        return OrdersRepository.getInstance(context).getPricePrecision(order, strategyId, minOrderAmount);
    }

    public String getOrderStatusCode(String asset, String currencyCode, String strategyId) {
        return OrdersRepository.getInstance(context).getSymbolLabel(asset, currencyCode, strategyId);
    }

    public ExchangeInfoItem getExchangeInfo(String asset, String currencyCode) {
        return OrdersRepository.getInstance(context).getExchangeInfo(asset, currencyCode);
    }

    public ExchangeInfoItem getExchangeInfoWithFlags(String asset, String currencyCode, String strategyId) {
        return OrdersRepository.getInstance(context).getExchangeInfoItem(asset, currencyCode, strategyId, true, true);
    }

    /**
     * Only asks the repository to update its last prices.
     */
    public void resetOrderState() {
        OrdersRepository.getInstance(context).updateLastPrices();
    }

    /**
     * Passes the current trading mode explicitly to computeTradeCount.
     */
    public int getTradeCount(String order, String strategyId, double minOrderAmount) {
        return computeTradeCount(order, strategyId, minOrderAmount, AppSettings2.getInstance(context).getTradingMode());
    }

    /**
     * A null or empty message falls back to the stored trading mode. For example,
     * computeTradeCount(a, s, 0.5, "") asks for the precision under the stored mode.
     */
    public int computeTradeCount(String asset, String strategyId, double lot, String message) {
        String tempSecretKey = (message == null || message.isEmpty()) ? AppSettings2.getInstance(context).getTradingMode() : message;
        return OrdersRepository.getInstance(context).getPrecision(asset, strategyId, lot, tempSecretKey);
    }

    public ArrayList getOpenOrdersList(String order) {
        return OrdersRepository.getInstance(context).getCurrenciesForMarket(order);
    }

    public ArrayList getSymbolList(String order) {
        return OrdersRepository.getInstance(context).getMarkets(order);
    }

    /**
     * Parses the repository's minimum price string into a double. Any exception, such as a null or
     * "abc" value, leaves 0, while "0.001" gives 0.001. An empty or null strategyId means the
     * current trading mode.
     */
    public double getBalanceAmount(String asset, String currencyCode, String strategyId) {
        String tempSecretKey = (strategyId == null || strategyId.isEmpty()) ? AppSettings2.getInstance(context).getTradingMode() : strategyId;
        double value = 0;
        try {
            value = Double.valueOf(OrdersRepository.getInstance(context).getMinimumPrice(asset, currencyCode, tempSecretKey));
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * Forwards its second argument as getAskPrice's currency code with an empty strategy, so the
     * current trading mode applies.
     */
    public double getBidPrice(String order, String strategyId) {
        return getAskPrice(order, strategyId, "");
    }

    /**
     * Same parse-or-zero rule and trading-mode fallback as getBalanceAmount, applied to the
     * repository's maximum quantity string.
     */
    public double getAskPrice(String asset, String currencyCode, String strategyId) {
        String tempSecretKey = (strategyId == null || strategyId.isEmpty()) ? AppSettings2.getInstance(context).getTradingMode() : strategyId;
        double value = 0;
        try {
            value = Double.valueOf(OrdersRepository.getInstance(context).getMaxQuantity(asset, currencyCode, tempSecretKey));
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * Forwards to getBalanceAmount with an empty strategy, so the current trading mode applies.
     */
    public double getVolume(String order, String status) {
        return getBalanceAmount(order, status, "");
    }

    /**
     * Passes the current trading mode to getMarketPriceValue.
     */
    public double getMarketPrice(String order, String status) {
        return getMarketPriceValue(order, status, AppSettings2.getInstance(context).getTradingMode());
    }

    /**
     * Same parse-or-zero rule as getBalanceAmount, applied to the repository's minimum quantity
     * string.
     */
    public double getMarketPriceValue(String asset, String currencyCode, String strategyId) {
        String tempSecretKey = (strategyId == null || strategyId.isEmpty()) ? AppSettings2.getInstance(context).getTradingMode() : strategyId;
        double value = 0;
        try {
            value = Double.valueOf(OrdersRepository.getInstance(context).getMinQuantity(asset, currencyCode, tempSecretKey));
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * Same parse-or-zero rule again, applied to getMinQuantity2 with the trading-mode fallback.
     */
    public double getQuantityAmount(String status, String marketCurrency, String strategyId) {
        String tempSecretKey = (strategyId == null || strategyId.isEmpty()) ? AppSettings2.getInstance(context).getTradingMode() : strategyId;
        double value = 0;
        try {
            value = Double.valueOf(OrdersRepository.getInstance(context).getMinQuantity2(status, marketCurrency, tempSecretKey));
        }
        catch (Exception e) {}
        return value;
    }

    /**
     * Passes strategyId unchanged, with no trading-mode fallback, to get the repository's contract
     * multiplier.
     */
    public double getMaxLeverage(String asset, String currencyCode, String strategyId) {
        return OrdersRepository.getInstance(context).getContractMultiplier(asset, currencyCode, strategyId);
    }

    /**
     * Returns the repository's getCoinMFuturesPrice for the amount, both currency strings and the
     * message.
     */
    public double convertCurrency(double amount, String marketCurrency, String marketCurrencyLong, String message) {
        return OrdersRepository.getInstance(context).getCoinMFuturesPrice(amount, marketCurrency, marketCurrencyLong, message);
    }

    /**
     * Calls convertCurrency with the current trading mode.
     */
    public double computeFeeAmount(double amount, String marketCurrency, String marketCurrencyLong) {
        return convertCurrency(amount, marketCurrency, marketCurrencyLong, AppSettings2.getInstance(context).getTradingMode());
    }

    /**
     * Same empty-message fallback to the trading mode as computeTradeCount, used for the
     * repository's getItemValue.
     */
    public int computeOrderUnits(String asset, String currencyCode, double balance, String message) {
        String tempSecretKey = (message == null || message.isEmpty()) ? AppSettings2.getInstance(context).getTradingMode() : message;
        return OrdersRepository.getInstance(context).getItemValue(asset, currencyCode, balance, tempSecretKey);
    }

    /**
     * An empty message makes computeOrderUnits use the current trading mode.
     */
    public int computeQuantity(String asset, String currencyCode, double balance) {
        return computeOrderUnits(asset, currencyCode, balance, "");
    }

    /**
     * Passes strategyId unchanged; isOrderAllowed makes the same check with the current trading
     * mode.
     */
    public boolean isOrderAllowedWithRange(String order, String status, String strategyId) {
        return OrdersRepository.getInstance(context).isSymbolAvailable(order, status, strategyId);
    }

    public boolean isAutoTradeEnabled() {
        return AppSettings2.getInstance(context).isAutoTradeEnabled();
    }

    public boolean hasOpenPositions() {
        return OrdersRepository.getInstance(context).hasApiKeys();
    }

    /**
     * Answers from the repository's isLoading flag.
     */
    public boolean hasPendingOrders() {
        return OrdersRepository.getInstance(context).isLoading();
    }

    /**
     * True when either the key or the secret is null or empty. Only settings are read, not the
     * repository.
     */
    public boolean hasMissingApiKeys() {
        String key = AppSettings2.getInstance(context).getApiKey();
        String secret = AppSettings2.getInstance(context).getApiSecret();
        return key == null || key.isEmpty() || secret == null || secret.isEmpty();
    }

    public boolean isDataLoaded() {
        return OrdersRepository.getInstance(context).hasMarketData();
    }

    public boolean isMarketDataLoaded(String market) {
        return OrdersRepository.getInstance(context).hasCachedData(market);
    }

    public ArrayList getTradeSummaries(String order, String strategyId, String leverage) {
        return OrdersRepository.getInstance(context).getOrderTypesFor(order, strategyId, leverage);
    }

    public void registerOrderListener(OrdersRepository.OrderDetailCallback listener) {
        OrdersRepository.getInstance(context).addOrderDetailCallback(listener);
    }

    public void registerTickerListener(OrdersRepository.OrderBookCallback listener) {
        OrdersRepository.getInstance(context).removeOrderBookCallback(listener);
    }

    /**
     * Subscribes the listener to the order book under the current trading mode.
     */
    public void addPriceListener(String market, String currencyCode, OrdersRepository.OrderBookCallback listener) {
        addPriceListenerForType(market, currencyCode, AppSettings2.getInstance(context).getTradingMode(), listener);
    }

    /**
     * Subscribes directly, outside the composite, so dispose does not stop this listener.
     */
    public void addPriceListenerForType(String market, String currencyCode, String tradingType, OrdersRepository.OrderBookCallback listener) {
        OrdersRepository.getInstance(context).subscribeOrderBook(market, currencyCode, tradingType, listener);
    }

    /**
     * Sends borrowAsset for the amount and passes the emitted GenericError on unchanged.
     */
    public void setMarginMode(double amount, String marketId, String marketName, GenericErrorCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).borrowAsset(amount, marketId, marketName)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        GenericError value = (GenericError) response;
                        if(callback != null) {
                            callback.onResult(value);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadMarginModeInfo(BooleanErrorCallback callback) {
        loadMarginModeInternal(true, callback);
    }

    /**
     * Checks using the stored credentials. A reply sets the repository's fetching flag, true only
     * for a true first item with a null error, while a stream error turns its network flag off.
     */
    public void loadMarginModeInternal(final boolean retry, final BooleanErrorCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).fetchWithStoredCredentials()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        OrdersRepository.getInstance(context).setNetworkEnabled(false);

                        if(callback != null) {
                            callback.onResult(false, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        boolean value1 = false;
                        GenericError errorData = null;
                        if(result != null) {
                            value1 = result.first == null ? false : ((boolean) result.first && result.second == null);
                            errorData = (GenericError) result.second;
                        }
                        OrdersRepository.getInstance(context).setFetchingEnabled(value1);

                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadMarginModeInternal(false, callback);
                            return;
                        }

                        if(callback != null) {
                            callback.onResult(value1, errorData);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void loadBrokerInfo(String market, String currency, String tradingType, int accountIndex, BrokerInfoCallback callback) {
        loadBrokerInfoInternal(market, currency, tradingType, accountIndex, true, callback);
    }

    /**
     * Every outcome stores a BrokerInfoAccountItem for accountIndex in settings before replying.
     * Success stores balance, equity, failed flag, currency and leverage. A stream error, a null
     * Pair or a Pair without an item stores only the failed flag, set true.
     */
    public void loadBrokerInfoInternal(final String market, final String currency, final String tradingType, final int accountIndex, final boolean retry, final BrokerInfoCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).getOrderHistory(market, currency, tradingType, accountIndex)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                        item.setAccountIndex(accountIndex);
                        item.setFailed(true);
                        AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                        GenericError errorData = new GenericError();
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        BrokerInfoItem value = null;
                        GenericError errorData = null;
                        if(result != null) {
                            value = (BrokerInfoItem) result.first;
                            errorData = (GenericError) result.second;
                            if(value != null) {
                                BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                                item.setAccountIndex(accountIndex);
                                item.setBalance(value.getBalance());
                                item.setEquity(value.getEquity());
                                item.setFailed(value.isFailed());
                                item.setCurrency(value.getCurrency());
                                item.setLeverage(value.getLeverage());
                                AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                            }
                            else {
                                // An empty reply that carries no error still gets a new
                                // GenericError, so the caller sees a failure that matches the
                                // stored failed item.
                                if(errorData == null) {
                                    errorData = new GenericError();
                                }
                                BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                                item.setAccountIndex(accountIndex);
                                item.setFailed(true);
                                AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                            }
                        }
                        else {
                            errorData = new GenericError();
                            BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                            item.setAccountIndex(accountIndex);
                            item.setFailed(true);
                            AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadBrokerInfoInternal(market, currency, tradingType, accountIndex, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    public void loadBrokerAccountInfo(String tradingType, int accountIndex, BrokerInfoCallback callback) {
        loadBrokerAccountInfoInternal(tradingType, accountIndex, true, callback);
    }

    /**
     * Reads the broker key and secret for accountIndex from settings and passes them in the first
     * two slots of getOrderHistory. Unlike loadBrokerInfoInternal, currency and leverage are not
     * stored. A Pair with no item stores nothing and passes its error slot, possibly null, to the
     * callback.
     */
    public void loadBrokerAccountInfoInternal(final String tradingType, final int accountIndex, final boolean retry, final BrokerInfoCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).getOrderHistory(AppSettings2.getInstance(context).getBrokerApiKey(accountIndex), AppSettings2.getInstance(context).getBrokerApiSecret(accountIndex), tradingType, accountIndex)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                        item.setAccountIndex(accountIndex);
                        item.setFailed(true);
                        AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        BrokerInfoItem value = null;
                        GenericError errorData = null;
                        if(result != null) {
                            value = (BrokerInfoItem) result.first;
                            errorData = (GenericError) result.second;
                            if(value != null) {
                                BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                                item.setAccountIndex(accountIndex);
                                item.setBalance(value.getBalance());
                                item.setEquity(value.getEquity());
                                item.setFailed(value.isFailed());
                                AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                            }
                        }
                        else {
                            errorData = new GenericError();
                            BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                            item.setAccountIndex(accountIndex);
                            item.setFailed(true);
                            AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadBrokerAccountInfoInternal(tradingType, accountIndex, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    public void loadBrokerAccountDetails(String tradingType, int accountIndex, BrokerInfoResultCallback callback) {
        loadBrokerAccountDetailsInternal(tradingType, accountIndex, true, callback);
    }

    /**
     * Same flow as loadBrokerAccountInfoInternal, reported through a BrokerInfoResultCallback.
     */
    public void loadBrokerAccountDetailsInternal(final String tradingType, final int accountIndex, final boolean retry, final BrokerInfoResultCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).getOrderHistory(AppSettings2.getInstance(context).getBrokerApiKey(accountIndex), AppSettings2.getInstance(context).getBrokerApiSecret(accountIndex), tradingType, accountIndex)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                        item.setAccountIndex(accountIndex);
                        item.setFailed(true);
                        AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                        if(callback != null) {
                            callback.onResult(null, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        BrokerInfoItem value = null;
                        GenericError errorData = null;
                        if(result != null) {
                            value = (BrokerInfoItem) result.first;
                            errorData = (GenericError) result.second;
                            if(value != null) {
                                BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                                item.setAccountIndex(accountIndex);
                                item.setBalance(value.getBalance());
                                item.setEquity(value.getEquity());
                                item.setFailed(value.isFailed());
                                AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                            }
                        }
                        else {
                            errorData = new GenericError();
                            BrokerInfoAccountItem item = new BrokerInfoAccountItem();
                            item.setAccountIndex(accountIndex);
                            item.setFailed(true);
                            AppSettings2.getInstance(context).saveBrokerAccountInfo(item);
                        }
                        if(retry && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            loadBrokerAccountDetailsInternal(tradingType, accountIndex, false, callback);
                            return;
                        }
                        if(callback != null) {
                            callback.onResult(value, errorData);
                        }
                    }
                }));
    }

    /**
     * True only when the repository's cached flag for the pair is true and sync is enabled;
     * isSymbolEnabled calls it with a null asset.
     */
    public boolean isMarketOpen(String asset, String currencyCode) {
        return OrdersRepository.getInstance(context).getCachedBoolean(asset, currencyCode) && AppSettings2.getInstance(context).isSyncEnabled();
    }

    /**
     * Checks availability under the current trading mode.
     */
    public boolean isOrderAllowed(String asset, String currencyCode) {
        String tempSecretKey2 = AppSettings2.getInstance(context).getTradingMode();

        return OrdersRepository.getInstance(context).isSymbolAvailable(asset, currencyCode, tempSecretKey2);
    }

    /**
     * Wraps the repository's ticker push so that every ticker reaches the callback with a null
     * error. Nothing is added to the composite, so dispose does not stop it.
     */
    public void subscribeTicker(String market, String strategyId, String currencyCode, final TickerCallback callback) {
        OrdersRepository.getInstance(context).subscribeTicker(market, strategyId, currencyCode, new OrdersRepository.TickerCallback() {
            @Override
            public void onTicker(TickerResponse result) {
                GenericError errorData = null;

                if(callback != null) {
                    callback.onResult(result, errorData);
                }
            }
        });
    }

    public boolean isSymbolAvailable(String asset) {
        return OrdersRepository.getInstance(context).isTradableSymbol(asset);
    }

    public boolean isSymbolEnabled(String status) {
        return isMarketOpen(null, status);
    }

    public boolean isDemoAccount() {
        return AppSettings2.getInstance(context).isDemoAccount();
    }

    /**
     * A selected key index of 0 makes loadOrdersFrom check every slot.
     */
    private void loadAllOrders() {
        int index = AppSettings2.getInstance(context).getSelectedKeyIndex();
        loadOrdersFrom(index);
    }

    // index 0 checks every stored key slot (1..100), otherwise only the given slot
    private void loadOrdersFrom(final int index) {
        // Builds one chain. Each slot with both key and secret set gets one checkApiKeyStatus per
        // account type, each delayed 500 ms and concatenated. For example, slots 1 and 3 with two
        // account types give four checks, each starting only after the one before has emitted and
        // completed.
        Observable runnable = null;
        int start = index;
        int end = index;

        if(index == 0) {
            start = 1;
            end = 100;
        }

        for(int i = start; i <= end; i++) {
            final String apiKey = AppSettings2.getInstance(context).getAccountApiKey(i);
            final String apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(i);
            final String subaccount = AppSettings2.getInstance(context).getApiPassphraseAt(i);

            // Slots missing the key or the secret are skipped; the passphrase may be empty.
            if(apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
                continue;
            }

            for(final String tradingType : AccountConstants.allAccountTypes) {
                Observable runnable2 = OrdersRepository.getInstance(context)
                        .checkApiKeyStatus(i, tradingType, apiKey, apiSecret, subaccount)
                        .delay(500, TimeUnit.MILLISECONDS);

                if(runnable == null) {
                    runnable = runnable2;
                }
                else {
                    runnable = runnable.concatWith(runnable2);
                }
            }
        }
        // A screen disposed in the meantime (subscriptions null) gets no checks.
        if(runnable != null && subscriptions != null) {
            // Each emitted APIKeyStatus is stored as it arrives. onError does nothing, and with
            // concatenation the first failing check ends the chain, so the checks after it do not
            // run.
            subscriptions.add(runnable.subscribeOn(subscribeScheduler).observeOn(observeScheduler).subscribe(new Observer() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(Object response) {
                    final APIKeyStatus status = (APIKeyStatus) response;
                    AppSettings2.getInstance(context).setApiKeyStatus(status);
                }
            }));
        }
    }

    /**
     * Entry point with retry turned on.
     */
    public void checkApiKey(String apikey, KeyValidationCallback callback) {
        validateApiKey(apikey, true, callback);
    }

    /**
     * Logs in with the given string. A reply sets the repository's fetching flag and, on success,
     * marks the login as validated in settings; a stream error clears the flag. apiResponse plays
     * the role of the retry flag.
     */
    public void validateKeysAsync(final String testnet, final boolean apiResponse, final BooleanResultCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).loginWithCredentials(testnet)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        OrdersRepository.getInstance(context).setFetchingEnabled(false);

                        if(callback != null) {
                            callback.onResult(false, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        boolean value1 = false;
                        GenericError errorData = null;
                        if(result != null) {
                            value1 = result.first == null ? false : ((boolean) result.first && result.second == null);
                            errorData = (GenericError) result.second;
                        }
                        OrdersRepository.getInstance(context).setFetchingEnabled(value1);
                        if(value1) {
                            AppSettings2.getInstance(context).setLoginValidated(true);
                        }

                        if(apiResponse && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            validateKeysAsync(testnet, false, callback);
                            return;
                        }

                        if(callback != null) {
                            callback.onResult(value1, errorData);
                        }
                    }
                }));
    }

    /**
     * Entry point with retry turned on.
     */
    public void verifyApiCredentials(String apikey, BooleanResultCallback callback) {
        validateKeysAsync(apikey, true, callback);
    }

    /**
     * Checks the keys through checkApiKeys. The result sets the repository's active flag and
     * drives the status bookkeeping before the retry check, so a retried call repeats those side
     * effects. apiResponse plays the role of the retry flag.
     */
    public void validateApiKey(String mockTicker, final boolean apiResponse, final KeyValidationCallback callback) {
        subscriptions.add(OrdersRepository.getInstance(context).checkApiKeys(mockTicker)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        GenericError errorData = new GenericError();
                        OrdersRepository.getInstance(context).setActive(false);

                        if(callback != null) {
                            callback.onResult(false, errorData);
                        }
                    }

                    @Override
                    public void onNext(Object response) {
                        Pair result = (Pair) response;
                        boolean value1 = false;
                        GenericError errorData = null;
                        if(result != null) {
                            value1 = result.first == null ? false : ((boolean) result.first && result.second == null);
                            errorData = (GenericError) result.second;
                        }
                        OrdersRepository.getInstance(context).setActive(value1);

                        // On success the session is marked validated. With auto-trade on, more
                        // than one account type schedules loadAllOrders 500 ms later, while a
                        // single type only stores a queued status for the selected index under
                        // "EXCHANGE".
                        if(value1) {
                            SessionManager.getInstance(context).setApiKeysValidated(true);
                            if (isAutoTradeEnabled()) {
                                if(AccountConstants.allAccountTypes.length > 1) {
                                    // Handler() binds to the looper of the thread running this
                                    // callback, the one observeScheduler delivers on, so that
                                    // thread must have a looper.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadAllOrders();
                                        }
                                    }, 500);
                                }
                                else {
                                    int apiKeysLength = AppSettings2.getInstance(context).getSelectedKeyIndex();
                                    notifyStatus(apiKeysLength, "EXCHANGE", true);
                                }
                            }
                        }
                        else {
                            // A failed check with auto-trade on writes a false status for every
                            // account type.
                            if(isAutoTradeEnabled()) {
                                resetStatusForAllMarkets();
                            }
                        }
                        if(apiResponse && errorData != null && errorData.getMessage() != null && errorData.getMessage().toLowerCase().contains("nonce")) {
                            validateApiKey(mockTicker, false, callback);
                            return;
                        }

                        if(callback != null) {
                            callback.onResult(value1, errorData);
                        }
                    }
                }));
    }
}
