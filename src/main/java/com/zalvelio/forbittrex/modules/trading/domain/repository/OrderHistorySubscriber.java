/*
 * Takes a Pair of (fiat value, error) for one order-history response, stores the value as that
 * response's fiat value and sends the response with the error to the mapper's subscriber. Errors
 * from the source, and a null pair, still produce onNext with the response and a new GenericError.
 * In every path downstream gets one Pair and one onCompleted, and on the error path the response
 * is left unchanged.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;

import rx.Subscriber;

class OrderHistorySubscriber extends Subscriber {
    final OrderHistoryMapper mapper;
    final OrderHistoryResponse response;

    OrderHistorySubscriber(OrderHistoryMapper mapper, OrderHistoryResponse response) {
        this.mapper = mapper;
        this.response = response;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();
        mapper.subscriber.onNext(new Pair<Object, Object>(response, error));
        mapper.subscriber.onCompleted();
    }

    @Override
    public void onNext(Object value) {
        applyPairResult((Pair) value);
    }

    public void applyPairResult(Pair result) {
        Double value;
        GenericError genericError;

        if(result==null){
            value = null;
            genericError = new GenericError();
        }
        else {
            // The first element is cast to Double and the second to GenericError; a null second
            // element passes on as a null error.
            value = (Double) result.first;
            genericError = (GenericError) result.second;
        }

        double fiatValue;
        // A null value, including the null-pair case, gives a fiat value of 0.
        if (value != null) {
            fiatValue = value;
        } else {
            fiatValue = 0;
        }

        response.setFiatValue(fiatValue);
        mapper.subscriber.onNext(new Pair<Object, Object>(response, genericError));
        mapper.subscriber.onCompleted();
    }
}
