/*
 * Cancels every open order one at a time, after CancelAllOrdersDelayedOnSubscribe has fetched the
 * orders. One cancel request is built per order, and each request starts 200 ms after the one
 * before it. CancelResponsesZipper joins the results into one list, and CancelAllResultSubscriber
 * turns that list into the single value the downstream subscriber receives. An empty order list
 * gives an empty CancelAllOrdersResponse. A null pair, a null list or an upstream error gives null
 * and then onCompleted. The repository and the account credentials for each cancel call are read
 * back from onSubscribe.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

class CancelAllDelayedOpenOrdersSubscriber extends Subscriber<Pair<ArrayList<OpenOrderResponse>, ? extends GenericError>> {

    final CancelAllOrdersDelayedOnSubscribe onSubscribe;
    final Subscriber<? super CancelAllOrdersResponse> downstream;

    CancelAllDelayedOpenOrdersSubscriber(CancelAllOrdersDelayedOnSubscribe onSubscribe, Subscriber<? super CancelAllOrdersResponse> downstream) {
        this.onSubscribe = onSubscribe;
        this.downstream = downstream;
    }

    /**
     * Nothing happens here, because the downstream is completed by onOpenOrders, by onError or by
     * CancelAllResultSubscriber.
     */
    public void onCompleted() {
    }

    @SuppressWarnings("unchecked")
    public void onOpenOrders(Pair<ArrayList<OpenOrderResponse>, ? extends GenericError> responses) {
        if (responses != null && responses.first != null) {
            ArrayList<OpenOrderResponse> orders = responses.first;
            // This case is answered directly, so no zip is ever built over zero sources.
            if (orders.isEmpty()) {
                downstream.onNext(new CancelAllOrdersResponse());
                downstream.onCompleted();
                return;
            }

            // The result subscriber is given this container so it can release the zip subscription
            // after an error.
            final CompositeSubscription subscription = new CompositeSubscription();
            List<Observable<?>> observables = new ArrayList<>();

            int counter = 0;
            // One request per order, staggered 200 ms apart
            for (OpenOrderResponse order : orders) {
                String currency = order.getTradingMarket();
                String exchange = order.getExchange();

                Observable<CancelOrderResponse> observable = onSubscribe.repository.cancelOrder(currency, exchange,
                        order.getOrderUuid(), order.isBuy(), onSubscribe.accountId, onSubscribe.accountKey, onSubscribe.accountSecret,
                        "", "");
                // The delay grows with the position in the list. For example, the third order
                // (counter 2) is subscribed 400 ms after the zip starts. Requests that have
                // already started can still overlap.
                observable = observable.delaySubscription(counter * 200, TimeUnit.MILLISECONDS);
                observables.add(observable);
                counter++;
            }

            // The zip emits only after every cancel request has emitted. An error from any one of
            // them goes to CancelAllResultSubscriber.onError instead.
            final Observable<ArrayList<CancelOrderResponse>> observable = Observable.zip(observables, new CancelResponsesZipper(this));
            // The network work runs on the io scheduler. The result is delivered on the Android
            // main thread, so downstream callbacks run there.
            subscription.add(
                    observable.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new CancelAllResultSubscriber(this, subscription))
            );
        } else {
            downstream.onNext(null);
            downstream.onCompleted();
        }
    }

    /**
     * An upstream error is turned into a null result. The downstream therefore sees onNext and
     * onCompleted, never onError, from this path.
     */
    public void onError(Throwable e) {
        downstream.onNext(null);
        downstream.onCompleted();
    }

    @Override
    public void onNext(Pair<ArrayList<OpenOrderResponse>, ? extends GenericError> data) {
        onOpenOrders(data);
    }

}
