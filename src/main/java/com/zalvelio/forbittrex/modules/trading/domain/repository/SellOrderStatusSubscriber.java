/*
 * Last stage of a sell order whose details showed it still open. It takes the value returned by
 * getOrderTradeValue, writes it as the result price, and emits the shared partial result with no
 * error before completing the downstream subscriber. The partial result, log message and
 * downstream subscriber are all reached through the detail stage's resultSubscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class SellOrderStatusSubscriber extends Subscriber<Pair<String, GenericError>> {
    SellOrderDetailSubscriber detail;

    SellOrderStatusSubscriber(SellOrderDetailSubscriber sellOrderDetailSubscriber) {
        this.detail = sellOrderDetailSubscriber;
    }

    public void handleSellOrderStatus(Pair<String, GenericError> priceResponse) {
        double price = 0;
        // A null reply or a null value leaves the price at 0; otherwise the text is parsed, so
        // "0.0251" gives 0.0251.
        if (priceResponse == null || priceResponse.first == null) {
            // Err
        } else {
            // getOrderTradeValue sends the order's trades' average price as a Double.
            price = Double.parseDouble(String.valueOf(priceResponse.first));
        }

        // The order's trade price is reported; without one it becomes 0, replacing the price
        // taken from the order details.
        detail.resultSubscriber.partialResult.setPrice(price);

        detail.resultSubscriber.partialResult.setName(detail.resultSubscriber.logMessage);
        detail.resultSubscriber.partialResult.setError(null);

        detail.resultSubscriber.subscriber.onNext(detail.resultSubscriber.partialResult);
        detail.resultSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        // On failure the price taken from the order details stays, the error is cleared, and the
        // result is still emitted and completed.
        detail.resultSubscriber.partialResult.setName(detail.resultSubscriber.logMessage);
        detail.resultSubscriber.partialResult.setError(null);

        detail.resultSubscriber.subscriber.onNext(detail.resultSubscriber.partialResult);
        detail.resultSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onNext(Pair<String, GenericError> priceResponse) {
        handleSellOrderStatus(priceResponse);
    }
}
