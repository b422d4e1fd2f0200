/*
 * Delivers the final result of a buy-order 400 error whose message was sent for translation,
 * emitting Pair(null, GenericError) to the BuyOrderSubscriber's downstream subscriber and then
 * completing it. The untranslated message held in DEFAULT_MESSAGE is used when translation fails
 * or yields null or empty text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class ErrorMessageSubscriber extends Subscriber<String> {
    final BuyOrderSubscriber buyOrderSubscriber;
    final String DEFAULT_MESSAGE;

    ErrorMessageSubscriber(BuyOrderSubscriber buyOrderSubscriber, String defaultMessage) {
        this.buyOrderSubscriber = buyOrderSubscriber;
        this.DEFAULT_MESSAGE = defaultMessage;
    }

    /**
     * Left empty because onNext and onError each complete the downstream subscriber themselves.
     */
    @Override
    public void onCompleted() {
    }

    @Override
    public void onNext(String translatedMessage) {
        handleErrorMessage(translatedMessage);
    }

    @Override
    public void onError(Throwable e) {
        GenericError error = new GenericError();
        error.setMessage(DEFAULT_MESSAGE);
        buyOrderSubscriber.subscriber.onNext(new Pair(null, error));
        buyOrderSubscriber.subscriber.onCompleted();
    }

    public void handleErrorMessage(String translatedMessage) {
        if (translatedMessage == null || translatedMessage.isEmpty()) {
            translatedMessage = DEFAULT_MESSAGE;
        }
        GenericError error = new GenericError();
        error.setMessage(translatedMessage);
        buyOrderSubscriber.subscriber.onNext(new Pair(null, error));
        buyOrderSubscriber.subscriber.onCompleted();
    }
}
