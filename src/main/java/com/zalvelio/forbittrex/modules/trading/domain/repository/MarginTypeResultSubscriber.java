package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Observable;
import rx.Subscriber;

/**
 * Turns the answer of a margin type or leverage request (null on success, else a GenericError)
 * into one MarginTypePartialResult named after the request, then completes the downstream
 * subscriber.
 */
class MarginTypeResultSubscriber extends Subscriber<GenericError> {
    Subscriber<? super MarginTypePartialResult> subscriber;
    String logMessage;

    MarginTypeResultSubscriber(Observable.OnSubscribe<MarginTypePartialResult> request, Subscriber<? super MarginTypePartialResult> subscriber,
                               String logMessage) {
        this.subscriber = subscriber;
        this.logMessage = logMessage;
    }

    public void handleMarginTypeResponse(GenericError error) {
        MarginTypePartialResult partialResult = new MarginTypePartialResult();
        partialResult.setName(logMessage);
        partialResult.setError(error);

        subscriber.onNext(partialResult);
        subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {

    }

    /**
     * A thrown failure reaches downstream as a result with an empty GenericError, never as onError.
     */
    @Override
    public void onError(Throwable throwable) {
        handleMarginTypeResponse(new GenericError());
    }

    @Override
    public void onNext(GenericError error) {
        handleMarginTypeResponse(error);
    }
}
