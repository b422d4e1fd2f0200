/*
 * Produces order-history results for one order. When subscribed, it requests the order's details
 * with the stored account credentials and passes them through OrderHistoryMapper, which emits the
 * mapped pair. No scheduler is set here, so the threading comes from the observable that
 * getOrdersWithAccount returns or from the caller.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

import rx.Observable;
import rx.Subscriber;

class OrderHistorySource implements Observable.OnSubscribe<Pair<Object, Object>> {
    /**
     * Also written as the market of the history item, and reused by the mapper's follow-up
     * request.
     */
    final String symbol;
    final String apiKey;
    final String secret;
    final boolean futures;
    final String orderId;
    final OrdersRepository repository;

    OrderHistorySource(
            OrdersRepository repository,
            String apiKey,
            String secret,
            String symbol,
            boolean futures,
            String orderId) {
        this.repository = repository;
        this.apiKey = apiKey;
        this.secret = secret;
        this.symbol = symbol;
        this.futures = futures;
        this.orderId = orderId;
    }

    @Override
    public void call(Subscriber<? super Pair<Object, Object>> subscriber) {
        subscribeOrderHistory(subscriber);
    }

    public void subscribeOrderHistory(final Subscriber<? super Pair<Object, Object>> subscriber) {
        Observable<Pair<OrderDetailResponse, GenericError>> orderHistoryCall = repository.getOrdersWithAccount(
                apiKey, secret, symbol, futures, orderId);
        if (orderHistoryCall != null) {
            orderHistoryCall.subscribe(new OrderHistoryMapper(this, subscriber));
        } else {
            // A null observable signals onError with a null throwable, so receivers must not
            // assume the error is non-null.
            subscriber.onError(null);
            subscriber.onCompleted();
        }
    }

}
