/*
 * Cancels open orders by sending one OrdersRepository.fetchOrderData request for each distinct
 * symbol, not one per order, after CancelAllOrdersOnSubscribe has fetched the orders. Requests
 * start one second apart. CancelOrdersCollector zips their results, and CancelOrdersCallback
 * delivers them together with the composite subscription. An empty list gives an empty
 * CancelAllOrdersResponse. A null pair, a null list or an upstream error gives null and then
 * onCompleted.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

class CancelAllOpenOrdersSubscriber extends Subscriber<Pair<ArrayList<OpenOrderResponse>, ? extends GenericError>> {

    final CancelAllOrdersOnSubscribe onSubscribe;
    final Subscriber<? super CancelAllOrdersResponse> downstream;

    CancelAllOpenOrdersSubscriber(CancelAllOrdersOnSubscribe onSubscribe, Subscriber<? super CancelAllOrdersResponse> downstream) {
        this.onSubscribe = onSubscribe;
        this.downstream = downstream;
    }

    public void onCompleted() {
    }

    @SuppressWarnings("unchecked")
    public void onOpenOrders(Pair<ArrayList<OpenOrderResponse>, ? extends GenericError> responses) {
        if (responses != null && responses.first != null) {
            ArrayList<OpenOrderResponse> orders = responses.first;
            if (orders.isEmpty()) {
                downstream.onNext(new CancelAllOrdersResponse());
                downstream.onCompleted();
                return;
            }

            final CompositeSubscription subscription = new CompositeSubscription();
            List<Observable<?>> observables = new ArrayList<>();
            // Symbols that already have a request. The contains check is a linear scan of this
            // list.
            ArrayList<String> tradingMarkets = new ArrayList<>();

            int counter = 0;
            // One request per distinct symbol, staggered one second apart
            for (OpenOrderResponse order : orders) {
                String tradingMarket = order.getSymbol();
                // Orders on symbols A, A, B give two requests: A at 0 ms and B at 1000 ms. The
                // market and exchange come from the first order seen for each symbol.
                if (!tradingMarkets.contains(tradingMarket)) {
                    tradingMarkets.add(tradingMarket);
                    String currency = order.getTradingMarket();
                    String exchange = order.getExchange();

                    Observable<?> observable = OrdersRepository.fetchOrderData(onSubscribe.repository,
                            currency, exchange, onSubscribe.accountId, onSubscribe.accountKey, onSubscribe.accountSecret);
                    // counter goes up only for new symbols, so the one-second spacing has no gaps
                    // left by skipped duplicates.
                    observable = observable.delaySubscription(counter * 1000, TimeUnit.MILLISECONDS);
                    observables.add(observable);
                    counter++;
                }
            }

            // The zip emits once, after the request for every distinct symbol has emitted.
            final Observable<ArrayList<CancelAllOrdersResponse>> observable = Observable.zip(observables, new CancelOrdersCollector(this));
            subscription.add(
                    observable.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new CancelOrdersCallback(this, subscription))
            );
        } else {
            downstream.onNext(null);
            downstream.onCompleted();
        }
    }

    /**
     * An upstream error is reported as a null result and completion, not as onError.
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
