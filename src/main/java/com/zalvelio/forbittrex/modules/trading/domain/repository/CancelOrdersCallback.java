/*
 * Receives the combined list of cancel results and forwards a single outcome to the subscriber
 * held in cancelAllOpenOrdersSubscriber.downstream, always followed by onCompleted. On a stream
 * error it emits a response carrying a GenericError and then unsubscribes the composite
 * subscription. The success path leaves the composite subscription alone.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.HttpException;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * Relays the combined cancel results to the subscriber held by
 * cancelAllOpenOrdersSubscriber.downstream.
 */
class CancelOrdersCallback extends Subscriber<ArrayList<CancelAllOrdersResponse>> {

    final CancelAllOpenOrdersSubscriber cancelAllOpenOrdersSubscriber;
    final CompositeSubscription compositeSubscription;

    CancelOrdersCallback(CancelAllOpenOrdersSubscriber cancelAllOpenOrdersSubscriberArg, CompositeSubscription compositeSubscriptionArg) {
        this.cancelAllOpenOrdersSubscriber = cancelAllOpenOrdersSubscriberArg;
        this.compositeSubscription = compositeSubscriptionArg;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        CancelAllOrdersResponse cancelAllOrdersResponse = new CancelAllOrdersResponse();

        GenericError genericError = new GenericError();
        // Only a 400 response has its body parsed for "msg". Other HTTP codes and non-HTTP errors
        // produce a GenericError with no message.
        if (e instanceof retrofit2.adapter.rxjava.HttpException) {
            HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;
            String dataError;
            if (httpException.code() == 400) {
                try {
                    JSONObject errorJson = new JSONObject(httpException.response().errorBody().string());
                    dataError = errorJson.getString("msg");
                    genericError.setMessage(dataError);
                } catch (Exception ex) {
                }
            }
        }
        // Every error response carries a GenericError, even when its message could not be read.
        cancelAllOrdersResponse.setGenericError(genericError);
        cancelAllOpenOrdersSubscriber.downstream.onNext(cancelAllOrdersResponse);
        cancelAllOpenOrdersSubscriber.downstream.onCompleted();
        // This runs only after downstream has already been completed, and only on the error path.
        compositeSubscription.unsubscribe();
    }

    @Override
    public void onNext(ArrayList<CancelAllOrdersResponse> allOrdersResponses) {
        handleCancelResponses(allOrdersResponses);
    }

    /**
     * A null list, or one holding a failed cancel, emits null. Otherwise an empty
     * CancelAllOrdersResponse is emitted, followed by onCompleted.
     */
    public void handleCancelResponses(ArrayList<CancelAllOrdersResponse> allOrdersResponses) {
        if (allOrdersResponses != null) {
            // The first entry with a non-null GenericError ends the method. For example, with
            // three responses where the second failed, null is emitted once and the third is never
            // checked.
            for (CancelAllOrdersResponse canl : allOrdersResponses) {
                if (canl.getGenericError() != null) {
                    cancelAllOpenOrdersSubscriber.downstream.onNext(null);
                    cancelAllOpenOrdersSubscriber.downstream.onCompleted();
                    return;
                }
            }

            // An empty list also reaches this point, so zero cancel results are reported the same
            // way as all cancels succeeding.
            CancelAllOrdersResponse cor = new CancelAllOrdersResponse();
            cancelAllOpenOrdersSubscriber.downstream.onNext(cor);
            cancelAllOpenOrdersSubscriber.downstream.onCompleted();
        } else {
            cancelAllOpenOrdersSubscriber.downstream.onNext(null);
            cancelAllOpenOrdersSubscriber.downstream.onCompleted();
        }
    }


}
