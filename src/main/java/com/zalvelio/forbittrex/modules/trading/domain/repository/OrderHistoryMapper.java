/*
 * Turns one order-detail result into an order-history pair for the subscriber of
 * OrderHistorySource. A canceled order, or an empty first element, gives a null history item with
 * the error from the source pair. An order with nothing filled that isn't rejected goes to
 * OrderHistorySubscriber with a second request, and this mapper emits nothing itself for it.
 * Otherwise the built item goes out with the source error. A null pair or a request error reaches
 * the downstream as onError.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class OrderHistoryMapper extends Subscriber<Pair<OrderDetailResponse, GenericError>> {
    /**
     * Receives the history pair; both elements are typed Object, so receivers must cast them.
     */
    final Subscriber<? super Pair<Object, Object>> subscriber;
    private final OrderHistorySource source;

    OrderHistoryMapper(
            OrderHistorySource source,
            Subscriber<? super Pair<Object, Object>> subscriber) {
        this.source = source;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        subscriber.onError(e);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Pair<OrderDetailResponse, GenericError> response) {
        OrderHistoryResponse orderHistoryResponse = null;
        GenericError genericError = null;

        if (response != null) {
            if (response.first != null) {
                OrderDetailResponse itemModel = response.first;
                if (!itemModel.isCanceled()) {
                    orderHistoryResponse = new OrderHistoryResponse();
                    orderHistoryResponse.setMarket(source.symbol);
                    orderHistoryResponse.setOrderId(itemModel.getOrderId());
                    orderHistoryResponse.setStatus(itemModel.getStatus());
                    // Example: a filled quantity of 0.5 is copied as the executed quantity, while
                    // 0 on a rejected order emits the item without one.
                    double orderQtyFilled = itemModel.getFilledQuantity();

                    // nothing executed yet: look the order up again before reporting it
                    if (orderQtyFilled == 0 && !itemModel.isCanceled() && !itemModel.isRejected()) {
                        source.repository.placeOrder(source.apiKey, source.secret, source.symbol)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new OrderHistorySubscriber(this, orderHistoryResponse));
                        return;
                    } else if (orderQtyFilled > 0) {
                        orderHistoryResponse.setExecutedQuantity(orderQtyFilled);
                    }
                }
            }
            // The error passes through unchanged from the source pair, even when the item is null.
            genericError = response.second;

        } else {
            subscriber.onError(null);
            subscriber.onCompleted();
            return;
        }

        subscriber.onNext(new Pair<>(orderHistoryResponse, genericError));
        subscriber.onCompleted();
    }
}
