/*
 * Final stage of the per-order cancel-all flow. It receives the zipped list of CancelOrderResponse
 * values and completes the downstream of the owning CancelAllDelayedOpenOrdersSubscriber. Success
 * gives an empty CancelAllOrdersResponse. A null list, or any response that carries a
 * GenericError, gives null. A stream error gives a response with a GenericError attached.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.HttpException;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

class CancelAllResultSubscriber extends Subscriber<ArrayList<CancelOrderResponse>> {

    final CancelAllDelayedOpenOrdersSubscriber openOrdersSubscriber;
    final CompositeSubscription subscription;

    CancelAllResultSubscriber(CancelAllDelayedOpenOrdersSubscriber openOrdersSubscriber,
                              CompositeSubscription subscription) {
        this.openOrdersSubscriber = openOrdersSubscriber;
        this.subscription = subscription;
    }

    /**
     * Nothing happens here. Both onNext and onError already complete the downstream.
     */
    public void onCompleted() {
    }

    @SuppressWarnings("unchecked")
    public void onCancelResponses(ArrayList<CancelOrderResponse> responses) {
        if (responses != null) {
            // The first response that carries an error ends the check. For example, if the second
            // of three responses has an error, null is emitted and the third is never examined.
            for (CancelOrderResponse response : responses) {
                GenericError error = response.getGenericError();
                if (error != null) {
                    openOrdersSubscriber.downstream.onNext(null);
                    openOrdersSubscriber.downstream.onCompleted();
                    return;
                }
            }

            CancelAllOrdersResponse result = new CancelAllOrdersResponse();
            openOrdersSubscriber.downstream.onNext(result);
            openOrdersSubscriber.downstream.onCompleted();
        } else {
            openOrdersSubscriber.downstream.onNext(null);
            openOrdersSubscriber.downstream.onCompleted();
        }
    }

    public void onError(Throwable e) {
        CancelAllOrdersResponse result = new CancelAllOrdersResponse();
        GenericError error = new GenericError();
        // A message is extracted only for this HttpException type with status 400. Every other
        // error keeps an empty GenericError.
        if (e instanceof retrofit2.adapter.rxjava.HttpException) {
            HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;
            if(httpException.code() == 400) {
                // The error body is parsed as JSON and its "msg" field is used. A missing body, a
                // body that is not JSON or an absent field leaves the message unset, but the error
                // is still attached.
                try {
                    error.setMessage((new JSONObject(httpException.response().errorBody().string())).getString("msg"));
                } catch (Exception ignore) {
                }
            }
        }

        result.setGenericError(error);
        openOrdersSubscriber.downstream.onNext(result);
        openOrdersSubscriber.downstream.onCompleted();
        // The composite's zip subscription is released after the result has been delivered.
        subscription.unsubscribe();
    }

    @Override
    public void onNext(ArrayList<CancelOrderResponse> data) {
        onCancelResponses(data);
    }

}
