package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

/**
 * Last step of the buy chain, as SellOrderStatusSubscriber is of the sell chain: the order's trade
 * price becomes the result's price (0 without one), then the result is emitted.
 */
class BuyOrderStatusSubscriber extends Subscriber<Pair<String, GenericError>> {
    BuyOrderDetailSubscriber detail;

    BuyOrderStatusSubscriber(BuyOrderDetailSubscriber buyOrderDetailSubscriber) {
        this.detail = buyOrderDetailSubscriber;
    }

    public void handleBuyOrderStatus(Pair<String, GenericError> priceResponse) {
        double price = 0;
        if (priceResponse != null && priceResponse.first != null) {
            // getOrderTradeValue sends the order's trades' average price as a Double.
            price = Double.parseDouble(String.valueOf(priceResponse.first));
        }
        detail.resultSubscriber.partialResult.setPrice(price);
        emit();
    }

    private void emit() {
        detail.resultSubscriber.partialResult.setName(detail.resultSubscriber.logMessage);
        detail.resultSubscriber.partialResult.setError(null);

        detail.resultSubscriber.subscriber.onNext(detail.resultSubscriber.partialResult);
        detail.resultSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {

    }

    /**
     * A failed price request still emits a null error and keeps the price set from the order
     * details.
     */
    @Override
    public void onError(Throwable throwable) {
        emit();
    }

    @Override
    public void onNext(Pair<String, GenericError> priceResponse) {
        handleBuyOrderStatus(priceResponse);
    }
}
