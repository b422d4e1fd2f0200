/*
 * Runs trading requests (account margin, order lists, trade history, cancellations, position
 * closes, leverage, margin type, position mode and order submission) through the OrdersRepository,
 * PositionRepository and BrokerRepository singletons, and reports each outcome to a callback from
 * the caller. Each asynchronous method recreates the shared CompositeSubscription if release
 * cleared it. It then builds an Observable from a repository, subscribes on subscribeScheduler,
 * observes on observeScheduler, and adds the subscription so release can cancel it. Subscribers
 * turn a stream error into a new GenericError and a null emission into a default value. Several
 * methods repeat a request once when the error message mentions a nonce. Both close-position
 * methods read AppSettings2.isBrokerEnabled to choose between the broker repository and the orders
 * repository.
 */
package app.orders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CloseAllPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.UserMargin;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.PositionRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.BrokerRepository;

import app.orders.callback.BotKeyResultCallback;
import app.orders.callback.CancelAllCallback;
import app.orders.callback.CancelCallback;
import app.orders.callback.CancelOrderCallback;
import app.orders.callback.ClosePositionCallback;
import app.orders.callback.FailureCallback;
import app.orders.callback.LeverageCallback;
import app.orders.callback.LeverageUpdateCallback;
import app.orders.callback.OrdersCallback;
import app.orders.callback.OrdersListCallback;
import app.orders.callback.PlaceOrderCallback;
import app.orders.callback.PositionModeCallback2;
import app.orders.callback.UserMarginCallback;

import java.util.ArrayList;

import settings.AppSettings2;
import app.base.BasePresenter;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * Trading presenter for order management operations.
 */
public class TradingPresenter extends BasePresenter {

    /**
     * May be null. Every repository and settings lookup below passes this context to getInstance,
     * so a null context reaches all of them unchecked.
     */
    private Context context;
    /**
     * Holds every pending request subscription. release clears it and sets it to null, and each
     * asynchronous method creates a fresh one when it finds null, so the presenter can still issue
     * requests after release.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Bound to the main thread's Looper at construction. release drops the reference.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The two schedulers go to BasePresenter. The chains below read them back as
     * subscribeScheduler, where repository work runs, and observeScheduler, where the callbacks
     * run.
     */
    public TradingPresenter(Scheduler useSubscriberScheduler, Scheduler useObserverScheduler, Context context) {
        super(useSubscriberScheduler, useObserverScheduler);
        this.context = context;

        // Calls OrdersRepository.getInstance once up front and discards the result. A null context
        // skips this step, but later calls still pass that null context on.
        if (context != null) {
            OrdersRepository.getInstance(context);
        }
    }

    /**
     * Acts only on PositionRepository, the same store that storePosition writes and
     * getOpenPosition reads. The subscriptions field and its pending requests are left untouched.
     */
    public void closeSubscriptions() {
        PositionRepository.getInstance(context).clear();
    }

    /**
     * Cancels pending requests and drops the handler. Callbacks of requests that were cleared here
     * do not fire, because their subscriptions are unsubscribed. Calling this twice is harmless,
     * since both fields are null-checked.
     */
    public void release() {
        if (subscriptions != null) {
            // CompositeSubscription.clear unsubscribes and removes every member but leaves the
            // composite usable. The field is still set to null afterwards, and the next
            // asynchronous call builds a new composite.
            subscriptions.clear();
            subscriptions = null;
        }
        if (handler != null) {
            handler = null;
        }
    }

    // ==================== ORDERS OPERATIONS ====================

    /**
     * Get orders for symbol.
     */
    public ArrayList getOrders(String symbol, String exchange) {
        // The stored API key is read again on every call, so a key changed in settings applies to
        // the next call.
        String apiKey = AppSettings2.getInstance(context).getApiKey();

        // Synchronous, so this runs on the caller's thread with none of the schedulers used below.
        // The list comes back raw and untyped, exactly as getLeverageOptions returns it for this
        // symbol, exchange and key.
        ArrayList data = OrdersRepository.getInstance(context).getLeverageOptions(symbol, exchange, apiKey);
        return data;
    }

    /**
     * Get open positions.
     */
    public OpenPositionResponse getOpenPosition() {
        // Synchronous read of the position held by PositionRepository. storePosition below writes
        // that store and closeSubscriptions clears it.
        return PositionRepository.getInstance(context).getOpenPosition();
    }

    /**
     * Fetch user margin asynchronously.
     */
    public void fetchUserMargin(final String symbol, final String asset, final UserMarginCallback callback) {
        // The public entry always starts with retry set to true, so at most one extra attempt
        // follows.
        fetchUserMargin(symbol, asset, callback, true);
    }

    /**
     * retry is true only on the first attempt. The nested call passes false, so a second nonce
     * error goes to the callback instead of looping.
     */
    private void fetchUserMargin(final String symbol, final String asset, final UserMarginCallback callback, final boolean retry) {
        // Recreates the composite after release. Past this point the field is non-null, and the
        // guard below always passes.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // The Observable is raw. The subscriber's type is what makes each emission a Pair of
            // UserMargin and GenericError.
            Observable userMarginObservable = OrdersRepository.getInstance(context).getUserMargin(symbol, asset);
            subscriptions.add(userMarginObservable
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<UserMargin, GenericError>>() {
                    @Override
                    public void onCompleted() {}

                    // The Throwable is dropped. The callback sees a null margin and a new
                    // GenericError whatever the cause, so it cannot tell a stream failure from an
                    // error payload except by that object's contents.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(null, error);
                    }

                    @Override
                    public void onNext(Pair<UserMargin, GenericError> pair) {
                        handleResult(pair);
                    }

                    // Splits the pair into margin and error. A null pair is reported as a null
                    // margin with a new GenericError.
                    private void handleResult(Pair<UserMargin, GenericError> pair) {
                        UserMargin userMargin = null;
                        GenericError error = null;
                        if (pair == null) {
                            error = new GenericError();
                        } else {
                            userMargin = pair.first;
                            error = pair.second;
                        }

                        // A nonce error is retried once with the same arguments
                        String message = (error == null || error.getMessage() == null ? "" : error.getMessage().toLowerCase());
                        // The lowercased copy makes the match ignore case. For example, "Invalid
                        // Nonce" becomes "invalid nonce" and matches, so with retry true the same
                        // symbol and asset are requested again. The explicit getMessage null check
                        // keeps a null message out of the retry even though message would then be
                        // empty.
                        if (retry && error != null && error.getMessage() != null && message.contains("nonce")) {
                            // The retry is a fresh subscription added to the same composite. The
                            // first attempt returns without calling the callback, so the caller
                            // gets exactly one result, the retry's.
                            fetchUserMargin(symbol, asset, callback, false);
                            return;
                        }

                        // Success and a non-nonce failure both end here. The margin may be null
                        // when the pair carried one, and the error may be null.
                        if (callback != null) callback.onResult(userMargin, error);
                    }
                }));
        }
    }

    /**
     * Cancel all orders asynchronously.
     */
    public void cancelAllOrders(final ExchangeInfoItem exchange, final APICredentials credentials,
            String category, final CancelAllCallback callback) {
        // Same lazy recreation as in fetchUserMargin. There is no nonce retry for this operation.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // The cancel-all request is whatever loadItemTrades emits for this exchange,
            // credentials and category. The subscriber treats each emission as a
            // CancelAllOrdersResponse.
            Observable loadItemTrades = OrdersRepository.getInstance(context)
                .loadItemTrades(exchange, credentials, category);
            subscriptions.add(loadItemTrades
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<CancelAllOrdersResponse>() {
                    @Override
                    public void onCompleted() {}

                    // Any stream failure becomes a new GenericError with no further detail.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(error);
                    }

                    @Override
                    public void onNext(CancelAllOrdersResponse response) {
                        handleResult(response);
                    }

                    // The callback receives only an error: a new GenericError when the response is
                    // null, otherwise the response's own getGenericError value, which may itself
                    // be null.
                    private void handleResult(CancelAllOrdersResponse response) {
                        GenericError error = null;
                        if (response == null) {
                            error = new GenericError();
                        } else {
                            error = response.getGenericError();
                        }
                        if (callback != null) callback.onResult(error);
                    }
                }));
        }
    }

    /**
     * Cancel order asynchronously.
     */
    public void cancelOrder(String symbol, String orderId, String exchange, final CancelOrderCallback callback) {
        // The market argument is always the empty string, and the cancel call below passes false
        // for the fixed boolean flag. Neither value comes from the caller.
        String market = "";
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        // There is no second null check here, unlike the other methods. The lines above guarantee
        // the field is non-null at this point.
        subscriptions.add(OrdersRepository.getInstance(context)
            .fetchOrderHistory2(symbol, orderId, exchange, false, market)
            .subscribeOn(subscribeScheduler)
            .observeOn(observeScheduler)
            .subscribe(new Subscriber<CancelOrderResponse>() {
                @Override
                public void onCompleted() {}

                // Reports a new GenericError for any Throwable from the cancel stream.
                @Override
                public void onError(Throwable e) {
                    GenericError error = new GenericError();
                    if (callback != null) callback.onResult(error);
                }

                @Override
                public void onNext(CancelOrderResponse response) {
                    handleResult(response);
                }

                // Mirrors cancelAllOrders: a null response becomes a new GenericError, and
                // otherwise the response's own error, possibly null, is passed on.
                private void handleResult(CancelOrderResponse response) {
                    GenericError error = null;
                    if (response == null) {
                        error = new GenericError();
                    } else {
                        error = response.getGenericError();
                    }
                    if (callback != null) callback.onResult(error);
                }
            }));
    }

    /**
     * Close all positions.
     */
    public void closeAllPositions(ArrayList orders, String symbol, final FailureCallback callback) {
        // The nonce and API secret are read once here and carried unchanged into
        // closeAllPositionsWithRetry, including into its single retry.
        String nonce = AppSettings2.getInstance(context).getNonce();
        String signature = AppSettings2.getInstance(context).getApiSecret();
        // Starts with retry set to true, so one repeat is allowed.
        closeAllPositionsWithRetry(orders, symbol, true, nonce, signature, callback);
    }

    /**
     * Public, so a caller can pass retry as false to skip the nonce retry altogether. The nonce
     * and signature values are only forwarded to the recursive call.
     */
    public void closeAllPositionsWithRetry(final ArrayList orders, final String symbol, final boolean retry,
            final String nonce, final String signature, final FailureCallback callback) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }

        // The close-all request is issued only when broker mode is off. With broker mode on, this
        // method subscribes to nothing and the callback is not called.
        if (!AppSettings2.getInstance(context).isBrokerEnabled()) {
            subscriptions.add(OrdersRepository.getInstance(context)
                .closeAllPositions(orders, symbol)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<CloseAllPositionsResponse>() {
                    @Override
                    public void onCompleted() {}

                    // Any stream failure reaches the callback as a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(error);
                    }

                    @Override
                    public void onNext(CloseAllPositionsResponse response) {
                        handleResult(response);
                    }

                    // A null response becomes a new GenericError. Otherwise the response's error
                    // is taken, which may be null.
                    private void handleResult(CloseAllPositionsResponse response) {
                        GenericError error = null;
                        if (response == null) {
                            error = new GenericError();
                        } else {
                            error = response.getGenericError();
                        }

                        // A nonce error is retried once
                        if (retry && error != null && error.getMessage() != null && error.getMessage().toLowerCase().contains("nonce")) {
                            // The retry passes false and the same orders, symbol, nonce and
                            // signature. A second nonce failure therefore falls through to the
                            // callback, and the first attempt's error is never reported.
                            closeAllPositionsWithRetry(orders, symbol, false, nonce, signature, callback);
                            return;
                        }

                        // Reached on success, on a non-nonce error, or after the retry has already
                        // been spent.
                        if (callback != null) callback.onResult(error);
                    }
                }));
        }
    }

    /**
     * Close position asynchronously.
     */
    public void closePosition(ClosePositionRequest request, final ClosePositionCallback callback) {
        // No nonce retry here. Each mode reports through a different callback method, so callers
        // must handle both onClosed and onTradeResult.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }

        // Setting read at call time. Off means OrdersRepository and onClosed, on means
        // BrokerRepository and onTradeResult.
        if (!AppSettings2.getInstance(context).isBrokerEnabled()) {
            subscriptions.add(OrdersRepository.getInstance(context)
                .closePosition(request)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<ClosePositionResponse, GenericError>>() {
                    @Override
                    public void onCompleted() {}

                    // Orders-repository failure: onClosed gets no response and a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onClosed(null, error);
                    }

                    @Override
                    public void onNext(Pair<ClosePositionResponse, GenericError> pair) {
                        handleResult(pair);
                    }

                    // A null pair gives a null response and a new GenericError. Otherwise both
                    // halves pass through as emitted, and either may be null.
                    private void handleResult(Pair<ClosePositionResponse, GenericError> pair) {
                        ClosePositionResponse response = null;
                        GenericError error = null;
                        if (pair == null) {
                            error = new GenericError();
                        } else {
                            response = pair.first;
                            error = pair.second;
                        }
                        if (callback != null) callback.onClosed(response, error);
                    }
                }));
        } else {
            // Broker mode - request trade result
            subscriptions.add(BrokerRepository.getInstance(context)
                .closePosition(request)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<BrokerTradeResult>() {
                    @Override
                    public void onCompleted() {}

                    // Broker failures carry no GenericError. The callback gets a null result and
                    // must treat null as failure.
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) callback.onTradeResult(null);
                    }

                    @Override
                    public void onNext(BrokerTradeResult result) {
                        handleResult(result);
                    }

                    // The broker result is forwarded as emitted, with no null substitution.
                    private void handleResult(BrokerTradeResult result) {
                        if (callback != null) callback.onTradeResult(result);
                    }
                }));
        }
    }

    /**
     * Close position partial.
     */
    public void closePositionPartial(OpenPositionResponse position, double percentage,
            String orderType, final ClosePositionCallback callback) {
        // Same lazy composite recreation. Unlike closePosition, broker mode is tested first here.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }

        // Both branches build the same request. The percentage sets the quantity closed, and the
        // branch only chooses the repository and the callback method.
        if (AppSettings2.getInstance(context).isBrokerEnabled()) {
            // Broker mode - request trade result
            ClosePositionRequest request = new ClosePositionRequest(position);
            // Scales the position's full quantity by a percentage. For example, quantity 2.0 and
            // percentage 25 give 2.0 * 25 / 100 = 0.5, and 100 keeps the full 2.0. The value is
            // not bounded here, so 150 would ask for 3.0.
            request.setQuantity(request.getQuantity() * percentage / 100);
            // The order type from the caller replaces whatever the request was built with from the
            // position.
            request.setOrderType(orderType);
            // Partial closes in broker mode report only through onTradeResult.
            subscriptions.add(BrokerRepository.getInstance(context)
                .closePosition(request)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<BrokerTradeResult>() {
                    @Override
                    public void onCompleted() {}

                    // As in closePosition, a broker failure is reported as a null trade result.
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) callback.onTradeResult(null);
                    }

                    @Override
                    public void onNext(BrokerTradeResult result) {
                        handleResult(result);
                    }

                    // Passes the emitted result through unchanged, null included.
                    private void handleResult(BrokerTradeResult result) {
                        if (callback != null) callback.onTradeResult(result);
                    }
                }));
        } else {
            ClosePositionRequest request = new ClosePositionRequest(position);
            // Same scaling as the broker branch: 4.0 at 50 percent gives 2.0.
            request.setQuantity(request.getQuantity() * percentage / 100);
            request.setOrderType(orderType);
            // Partial closes without broker mode report through onClosed.
            subscriptions.add(OrdersRepository.getInstance(context)
                .closePosition(request)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<ClosePositionResponse, GenericError>>() {
                    @Override
                    public void onCompleted() {}

                    // A stream failure gives onClosed a null response and a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onClosed(null, error);
                    }

                    @Override
                    public void onNext(Pair<ClosePositionResponse, GenericError> pair) {
                        handleResult(pair);
                    }

                    // The response and error are taken from the pair as emitted. A null pair
                    // yields a null response with a new GenericError.
                    private void handleResult(Pair<ClosePositionResponse, GenericError> pair) {
                        ClosePositionResponse response = null;
                        GenericError error = null;
                        if (pair == null) {
                            error = new GenericError();
                        } else {
                            response = pair.first;
                            error = pair.second;
                        }
                        if (callback != null) callback.onClosed(response, error);
                    }
                }));
        }
    }

    // ==================== LEVERAGE OPERATIONS ====================

    /**
     * Get leverage for symbol.
     */
    public void getLeverage(String symbol, String exchange, final LeverageCallback callback) {
        // Nothing is cached. Each call reads the stored mode again, so a mode change affects the
        // next leverage fetch.
        String apiKey = AppSettings2.getInstance(context).getTradingMode();
        fetchLeverage(symbol, exchange, apiKey, callback);
    }

    /**
     * Fetch leverage for symbol.
     */
    public void fetchLeverage(String symbol, String exchange, String apiKey, final LeverageCallback callback) {
        // Lazy recreation as elsewhere. This method has no nonce retry.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // The symbol, exchange and apiKey go to getOrdersForSymbol as its market type. getLeverage
            // supplies the stored trading mode, while this method takes it from the caller.
            Observable setLeverageWithCredentialsTcl = OrdersRepository.getInstance(context).getOrdersForSymbol(symbol, exchange, apiKey);
            // Each emission is treated as a Pair of LeverageItem and GenericError.
            subscriptions.add(setLeverageWithCredentialsTcl.subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<Pair<LeverageItem, GenericError>>() {
                    @Override
                    public void onCompleted() {
                    }

                    // Even on failure the callback gets a non-null, empty LeverageItem along with
                    // a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(new LeverageItem(), error);
                    }

                    @Override
                    public void onNext(Pair<LeverageItem, GenericError> pair) {
                        handleResult(pair);
                    }

                    // A null pair leaves error null and data replaced by an empty LeverageItem, so
                    // it reaches the callback as an empty item with no error. This differs from
                    // the other handlers, which turn a null emission into a new GenericError.
                    private void handleResult(Pair<LeverageItem, GenericError> pair) {
                        LeverageItem data = null;
                        GenericError error = null;
                        if (pair != null) {
                            error = pair.second;
                            data = pair.first;
                        }
                        // Guarantees a non-null item, so callers never see null data here, whether
                        // the pair or its first half was null.
                        if (data == null) {
                            data = new LeverageItem();
                        }
                        if (callback != null) callback.onResult(data, error);
                    }

                }));
        }
    }

    /**
     * Forwards b, credentials and s unchanged to getOrdersWithCredentials. There is no retry flag:
     * whether a retry is allowed depends on credentials or s being non-null.
     */
    public void fetchOrdersWithRetry(String symbol, String exchange, boolean b, APICredentials credentials, String s, OrdersCallback ordersCallback) {

        // Lazy recreation as elsewhere.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // The raw Observable is read as a Pair of an order list and GenericError.
            Observable setLeverageWithCredentialsTcl = OrdersRepository.getInstance(context).getOrdersWithCredentials(symbol, exchange, b, credentials, s);
            subscriptions.add(setLeverageWithCredentialsTcl.subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<ArrayList, GenericError>>() {
                                   @Override
                                   public void onCompleted() {

                                   }

                                   // Any failure gives a null list and a new GenericError.
                                   @Override
                                   public void onError(Throwable e) {
                                       GenericError error = new GenericError();
                                       if (ordersCallback != null) ordersCallback.onResult(null, error);
                                   }

                                   @Override
                                   public void onNext(Pair<ArrayList, GenericError> pair) {
                                       handleResult(pair);
                                   }

                                   // A null pair yields a null list and a new GenericError.
                                   // Otherwise both halves pass through.
                                   private void handleResult(Pair<ArrayList, GenericError> pair) {
                                       ArrayList orders = null;
                                       GenericError error = null;
                                       if (pair == null) {
                                           error = new GenericError();
                                       } else {
                                           orders = pair.first;
                                           error = pair.second;
                                       }
                                       // The message is lowercased for a case-insensitive match,
                                       // and a null error or null message becomes the empty
                                       // string.
                                       String message = (error == null ? "" : (error.getMessage() == null ? "" : error.getMessage().toLowerCase()));

                                       // On a nonce error, retry once without explicit credentials
                                       if ((credentials != null || s != null) && error != null && error.getMessage() != null && message.contains("nonce")) {
                                           // fetchOrdersSimple calls back in with null credentials
                                           // and null s, which makes the guard above false. For
                                           // example, a nonce error with credentials set triggers
                                           // one attempt without them, and a nonce error on that
                                           // attempt goes straight to the callback.
                                           fetchOrdersSimple(symbol, exchange, b, ordersCallback);
                                           return;
                                       }
                                       // Reached on success, on a non-nonce error, or when no
                                       // credentials were given. The list may be null.
                                       if (ordersCallback != null) ordersCallback.onResult(orders, error);
                                   }

                               }
                    ));
        }
    }

    /**
     * With both credentials and s null, this call never takes the nonce retry in
     * fetchOrdersWithRetry.
     */
    public void fetchOrdersSimple(String symbol, String exchange, boolean b, OrdersCallback ordersCallback) {
        fetchOrdersWithRetry(symbol, exchange, b, null, null, ordersCallback);
    }

    /**
     * The public entry always allows one nonce retry.
     */
    public void fetchTradeHistory(String symbol, String exchange, boolean b, OrdersListCallback ordersCallback) {
        fetchTradeHistory(symbol, exchange, b, ordersCallback, true);
    }

    /**
     * retry is true on the first call and false on the recursive one, which caps attempts at two.
     */
    private void fetchTradeHistory(String symbol, String exchange, boolean b, OrdersListCallback ordersCallback, final boolean retry) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // The account's trades of the pair, from fetchHistory. Each emission goes through
            // handleResult and may reach the callback.
            Observable setLeverageWithCredentialsTcl = OrdersRepository.getInstance(context).fetchHistory(symbol, exchange, b);
            // Emissions are treated as a Pair of a trade list and GenericError.
            subscriptions.add(setLeverageWithCredentialsTcl.subscribeOn(subscribeScheduler)
                    .observeOn(observeScheduler)
                    .subscribe(new Subscriber<Pair<ArrayList, GenericError>>() {
                                   @Override
                                   public void onCompleted() {

                                   }

                                   // Any failure gives a null list and a new GenericError.
                                   @Override
                                   public void onError(Throwable e) {
                                       GenericError error = new GenericError();
                                       if (ordersCallback != null) ordersCallback.onResult(null, error);
                                   }

                                   @Override
                                   public void onNext(Pair<ArrayList, GenericError> pair) {
                                       handleResult(pair);
                                   }

                                   // A null pair yields a null list and a new GenericError.
                                   // Otherwise the list and error are taken as emitted.
                                   private void handleResult(Pair<ArrayList, GenericError> pair) {
                                       ArrayList data = null;
                                       GenericError error = null;
                                       if (pair == null) {
                                           error = new GenericError();
                                       } else {
                                           data = pair.first;
                                           error = pair.second;
                                       }
                                       // A null error or null message becomes the empty string,
                                       // and anything else is lowercased. "Bad NONCE" becomes "bad
                                       // nonce", which matches.
                                       String message = (error == null ? "" : (error.getMessage() == null ? "" : error.getMessage().toLowerCase()));

                                       // A nonce error is retried once with the same arguments
                                       if (retry && error != null && error.getMessage() != null && message.contains("nonce")) {
                                           // Repeats with the same symbol, exchange and b but
                                           // retry false. The first attempt's result is discarded.
                                           fetchTradeHistory(symbol, exchange, b, ordersCallback, false);
                                           return;
                                       }
                                       // The callback fires once per chain: on success, on a
                                       // non-nonce error, or on the retry's result.
                                       if (ordersCallback != null) ordersCallback.onResult(data, error);
                                   }

                               }
                    ));
        }
    }
    /**
     * Update leverage asynchronously.
     */
    public void updateLeverage(double leverageValue, boolean retry, String symbol, boolean cross,
            final LeverageUpdateCallback callback) {
        // Lazy recreation as elsewhere. The retry parameter here is not acted on by the presenter;
        // it goes to the repository.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // All four arguments go unchanged to adjustPositionMargin. The stream emits a single
            // GenericError per result.
            subscriptions.add(OrdersRepository.getInstance(context)
                .adjustPositionMargin(leverageValue, retry, symbol, cross)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {}

                    // Any failure gives a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(error);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        handleResult(genericError);
                    }

                    // The emitted error is forwarded as is, and may be null.
                    private void handleResult(GenericError genericError) {
                        if (callback != null) callback.onResult(genericError);
                    }
                }));
        }
    }

    /**
     * Set leverage asynchronously.
     */
    public void setLeverage(String leverageValue, String baseAsset, String quoteAsset, String futuresType,
            String isCrossMode, final PlaceOrderCallback callback) {
        // The stored trading mode is read at call time and handed to setLeverageForMode in the
        // marginAsset position, the leverage request's operation type. isCrossMode from the caller is passed through as given.
        String tradingMode = AppSettings2.getInstance(context).getTradingMode();
        // The caller's callback goes straight through, so results arrive as in setLeverageForMode.
        setLeverageForMode(leverageValue, baseAsset, quoteAsset, futuresType, isCrossMode, tradingMode, callback);
    }

    /**
     * Set leverage asynchronously, with the operation type given.
     */
    public void setLeverageForMode(String leverageValue, String baseAsset, String quoteAsset, String futuresType,
            String isCrossMode, String marginAsset, final PlaceOrderCallback callback) {
        // Lazy recreation as elsewhere. There is no nonce retry for leverage changes.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // All six strings go to the repository unchanged. Each emission is a GenericError.
            subscriptions.add(OrdersRepository.getInstance(context)
                .setLeverageWithCredentials(leverageValue, baseAsset, quoteAsset, futuresType, isCrossMode, marginAsset)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {}

                    // Any stream failure gives a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(error);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        handleResult(genericError);
                    }

                    // Forwards the emitted error unchanged, null included.
                    private void handleResult(GenericError genericError) {
                        if (callback != null) callback.onResult(genericError);
                    }
                }));
        }
    }

    /**
     * Set margin type asynchronously.
     */
    public void setMarginType(String marginType, String market, String coin,
            final PositionModeCallback2 callback) {
        // Lazy recreation. The margin type, market and coin pass to the repository as given.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // Each emission is a GenericError for the margin-type change.
            subscriptions.add(OrdersRepository.getInstance(context)
                .setMarginType(marginType, market, coin)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {}

                    // Any failure gives a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(error);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        handleResult(genericError);
                    }

                    // The emitted error is forwarded unchanged.
                    private void handleResult(GenericError genericError) {
                        if (callback != null) callback.onResult(genericError);
                    }
                }));
        }
    }

    /**
     * Set position mode asynchronously.
     */
    public void setPositionMode(String positionMode, final BotKeyResultCallback callback) {
        // Lazy recreation. There is no retry for position-mode changes.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // The position mode string is passed as given. Each emission is a GenericError.
            subscriptions.add(OrdersRepository.getInstance(context)
                .setPositionMode(positionMode)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {}

                    // Any failure gives a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(error);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        handleResult(genericError);
                    }

                    // The emitted error is forwarded unchanged, null included.
                    private void handleResult(GenericError genericError) {
                        if (callback != null) callback.onResult(genericError);
                    }
                }));
        }
    }

    /**
     * Create order asynchronously.
     */
    public void createOrder(double amount, double side, double type, String exchange,
            String qty, String price, String note, final CancelCallback callback) {
        // amount, side and type arrive as doubles and, like exchange, qty, price and note, go to
        // submitOrder unchanged, with no validation here.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        if (subscriptions != null) {
            // Each emission is a GenericError for the submitted order.
            subscriptions.add(OrdersRepository.getInstance(context)
                .submitOrder(amount, side, type, exchange, qty, price, note)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber<GenericError>() {
                    @Override
                    public void onCompleted() {}

                    // Any failure gives a new GenericError.
                    @Override
                    public void onError(Throwable e) {
                        GenericError error = new GenericError();
                        if (callback != null) callback.onResult(error);
                    }

                    @Override
                    public void onNext(GenericError genericError) {
                        handleResult(genericError);
                    }

                    // The emitted error is forwarded unchanged. The callback fires once per
                    // emission.
                    private void handleResult(GenericError genericError) {
                        if (callback != null) callback.onResult(genericError);
                    }
                }));
        }
    }

    /**
     * Store position.
     */
    public void storePosition(OpenPositionResponse position) {
        // Synchronous write into PositionRepository, the same store that getOpenPosition reads and
        // closeSubscriptions clears.
        PositionRepository.getInstance(context).storePosition(position);
    }
}
