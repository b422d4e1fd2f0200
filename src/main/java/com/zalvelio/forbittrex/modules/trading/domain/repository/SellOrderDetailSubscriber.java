/*
 * Second stage of a sell order. It copies the fetched order details into the partial result owned
 * by SellOrderResultSubscriber, then either finishes the downstream subscriber or starts a
 * trade-price lookup. Filled or canceled orders are emitted and completed at once. Open orders are
 * handed to SellOrderStatusSubscriber through a getOrderTradeValue request. Missing details and
 * failed requests emit the partial result as it stands, with the error cleared.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class SellOrderDetailSubscriber extends Subscriber<Pair<OrderDetailResponse, GenericError>> {
    SellOrderResultSubscriber resultSubscriber;

    SellOrderDetailSubscriber(SellOrderResultSubscriber resultSubscriber) {
        this.resultSubscriber = resultSubscriber;
    }

    public void handleSellOrderDetail(Pair<OrderDetailResponse, GenericError> detailsResponse) {
        OrderDetailResponse details = null;

        // Without details, the placement values from SellOrderOnSubscribe are reported unchanged
        // under the log message, with no error.
        if (detailsResponse == null || detailsResponse.first == null) {
            resultSubscriber.partialResult.setName(resultSubscriber.logMessage);
            resultSubscriber.partialResult.setError(null);

            resultSubscriber.subscriber.onNext(resultSubscriber.partialResult);
            resultSubscriber.subscriber.onCompleted();
        } else {
            details = detailsResponse.first;

            resultSubscriber.partialResult.setQuantity(details.getQuantity());

            // An average price of 0 is treated as missing, so the order price is used: avgPrice 0
            // with price 42.5 reports 42.5, and avgPrice 42.3 reports 42.3.
            double avgPrice = details.getAvgPrice();
            if (avgPrice == 0)
                avgPrice = details.getPrice();

            resultSubscriber.partialResult.setPrice(avgPrice);

            resultSubscriber.partialResult.setFilledQuantity(details.getFilledQuantity());
            resultSubscriber.partialResult.setCommission(details.getCommission());
            resultSubscriber.partialResult.setStatus(details.getStatus());

            // Only open orders are marked not filled; finished ones keep the filled flag they
            // already had.
            if (details.isFilled() || details.isCanceled()) {
                // Dont set pending
            } else
                resultSubscriber.partialResult.setFilled(false);

            if (details.isFilled() || details.isCanceled()) {
                resultSubscriber.partialResult.setName(resultSubscriber.logMessage);
                resultSubscriber.partialResult.setError(null);

                resultSubscriber.subscriber.onNext(resultSubscriber.partialResult);
                resultSubscriber.subscriber.onCompleted();
            } else {
                // Other orders wait for getOrderTradeValue. This method returns without emitting, and
                // SellOrderStatusSubscriber emits.
                OrdersRepository ordersRepo = OrdersRepository.getInstance(
                        resultSubscriber.sellOrder.broker.getContext());
                Observable<Pair<String, GenericError>> fetchTradePriceRequest = ordersRepo
                        .getOrderTradeValue(resultSubscriber.sellOrder.baseAsset, resultSubscriber.sellOrder.quoteAsset, details.getOrderId(),
                                resultSubscriber.sellOrder.apiKey, resultSubscriber.sellOrder.apiSecret, resultSubscriber.sellOrder.option3,
                                resultSubscriber.sellOrder.option4);

                // For open orders the price copied above is provisional: SellOrderStatusSubscriber
                // replaces it with the trade value, or with 0 when the reply has no value.
                fetchTradePriceRequest
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SellOrderStatusSubscriber(this));
                return;
            }
        }
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        // A failed detail request is reported without an error; downstream gets the partial result
        // as it stands, followed by completion.
        resultSubscriber.partialResult.setName(resultSubscriber.logMessage);
        resultSubscriber.partialResult.setError(null);

        resultSubscriber.subscriber.onNext(resultSubscriber.partialResult);
        resultSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onNext(Pair<OrderDetailResponse, GenericError> response) {
        handleSellOrderDetail(response);
    }
}
