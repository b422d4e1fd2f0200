/*
 * Finishes a translated sell-order error: the translated text, or the original message when the
 * translation is null, empty or fails, goes to the SellOrderSubscriber's downstream subscriber as
 * Pair(null, GenericError), followed by onCompleted.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

class TranslatedErrorSubscriber extends rx.Subscriber {
    final SellOrderSubscriber sellOrderSubscriber;
    final String fallbackMessage;
    TranslatedErrorSubscriber(SellOrderSubscriber sellOrderSubscriber, String fallbackMessage) {
        this.sellOrderSubscriber = sellOrderSubscriber;
        this.fallbackMessage = fallbackMessage;
    }

    /**
     * Sends nothing; onNext and onError each complete the downstream subscriber.
     */
    @Override
    public void onCompleted() {

    }

    /**
     * A failed translation falls back to the untranslated message.
     */
    @Override
    public void onError(Throwable e) {
        GenericError errorPostRequest = new GenericError();
        errorPostRequest.setMessage(this.fallbackMessage);

        this.sellOrderSubscriber.subscriber.onNext(new Pair(null, errorPostRequest));
        this.sellOrderSubscriber.subscriber.onCompleted();
    }

    public void showTranslatedError(String translatedMessages) {
        String message = this.fallbackMessage;
        if (translatedMessages != null && !translatedMessages.isEmpty()) {
            message = translatedMessages;
        }

        GenericError errorPostRequest = new GenericError();
        errorPostRequest.setMessage(message);

        this.sellOrderSubscriber.subscriber.onNext(new Pair(null, errorPostRequest));
        this.sellOrderSubscriber.subscriber.onCompleted();
    }

    @Override
    public void onNext(Object translatedMessages) {
        showTranslatedError((String) translatedMessages);
    }
}
