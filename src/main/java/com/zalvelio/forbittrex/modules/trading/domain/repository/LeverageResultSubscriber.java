package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

/**
 * Turns the leverage answer (null on success, else a GenericError) into one MarginTypePartialResult
 * named after the request, then completes the downstream subscriber.
 */
class LeverageResultSubscriber extends Subscriber<GenericError> {
    LeverageOnSubscribe leverage;
    Subscriber<? super MarginTypePartialResult> subscriber;
    String logMessage;

    LeverageResultSubscriber(LeverageOnSubscribe leverage, Subscriber<? super MarginTypePartialResult> subscriber,
                             String logMessage) {
        this.leverage = leverage;
        this.subscriber = subscriber;
        this.logMessage = logMessage;
    }

    public void handleLeverageResponse(GenericError error) {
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
        handleLeverageResponse(new GenericError());
    }

    @Override
    public void onNext(GenericError error) {
        handleLeverageResponse(error);
    }
}
