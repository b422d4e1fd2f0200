/*
 * Starts an order replace. On subscription it calls fetchOrderHistory2 for the open order.
 * ReplaceOrderSubscriber then receives the resulting CancelOrderResponse and places the new order,
 * using the quantity, prices and futures settings held here. The downstream always gets exactly
 * one GenericError value (null for success) followed by onCompleted. A null openOrder, or a null
 * observable from the repository, emits an empty GenericError without making any request.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import rx.Observable;
import rx.Subscriber;

class ReplaceOrderOnSubscribe implements Observable.OnSubscribe<GenericError> {

    final String apiKey;
    /**
     * A value of zero or less, or NaN, means the value is kept from the open order.
     * ReplaceOrderSubscriber falls back to the order's own fields.
     */
    final double quantity, limit, stopPrice, stopOcoPrice;
    final int leverage;
    /**
     * These four values and leverage are passed unchanged to the place-order call.
     */
    final String marginType, positionSide, workingType, timeInForce;

    final OpenOrderResponse openOrder;
    final OrdersRepository repository;

    ReplaceOrderOnSubscribe(OrdersRepository repository, OpenOrderResponse order, String apiKey, double quantity, double limit,
                            double stopPrice, double stopOcoPrice, String marginType, String positionSide,
                            String workingType, String timeInForce, int leverage) {
        this.repository = repository;
        this.openOrder = order;
        this.apiKey = apiKey;
        this.quantity = quantity;
        this.limit = limit;
        this.stopPrice = stopPrice;
        this.stopOcoPrice = stopOcoPrice;
        this.marginType = marginType;
        this.positionSide = positionSide;
        this.workingType = workingType;
        this.timeInForce = timeInForce;
        this.leverage = leverage;
    }

    @Override
    public void call(Subscriber<? super GenericError> sub) {
        replaceOrder(sub);
    }

    public void replaceOrder(Subscriber<? super GenericError> sub) {
        if (openOrder != null) {
            // The market and exchange are read once and handed to the subscriber, so the new order
            // goes to the same market.
            String tradingMarket = openOrder.getTradingMarket(),
                    exchange = openOrder.getExchange();

            Observable<CancelOrderResponse> observable = repository.fetchOrderHistory2(
                    tradingMarket, exchange, openOrder.getOrderUuid(), openOrder.isBuy(), apiKey);
            if (observable != null)
                observable.subscribe(new ReplaceOrderSubscriber(this, sub, tradingMarket, exchange));
            else {
                // An empty GenericError means failure without a message, whereas success is
                // reported later as null.
                sub.onNext(new GenericError());
                sub.onCompleted();
            }
        } else {
            sub.onNext(new GenericError());
            sub.onCompleted();
        }
    }

}
