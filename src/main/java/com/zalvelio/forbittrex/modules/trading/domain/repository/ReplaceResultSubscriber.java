/*
 * Final step of an order replace. It turns the place-order result into the single value the
 * downstream receives: null on success, or a GenericError with the localized replace-failure
 * message.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Subscriber;

class ReplaceResultSubscriber extends Subscriber<Pair<?, ?>> {

    final ReplaceOrderSubscriber replaceOrderSubscriber;

    ReplaceResultSubscriber(ReplaceOrderSubscriber replaceOrderSubscriber) {
        this.replaceOrderSubscriber = replaceOrderSubscriber;
    }

    /**
     * Nothing happens here. onNext and onError both complete the downstream.
     */
    public void onCompleted() {
    }

    public void onReplaceResponse(Pair<?, ?> replaceResponse) {
        GenericError error = null;
        // A pair counts as success only when first is non-null and second is null. For example,
        // (order, null) emits null, while (order, err) or (null, null) emits the error.
        if (replaceResponse == null || replaceResponse.first == null || replaceResponse.second != null) {
            error = new GenericError();
            error.setMessage(OrdersRepository.getContext(replaceOrderSubscriber.onSubscribe.repository).getString(R.string.order_could_not_replace_canceled_error));
        }

        replaceOrderSubscriber.downstream.onNext(error);
        replaceOrderSubscriber.downstream.onCompleted();
    }

    /**
     * A stream error gives the same message as a failed response, and the downstream still sees
     * onNext and then onCompleted.
     */
    public void onError(Throwable e) {
        GenericError error = new GenericError();
        error.setMessage(OrdersRepository.getContext(replaceOrderSubscriber.onSubscribe.repository).getString(R.string.order_could_not_replace_canceled_error));
        replaceOrderSubscriber.downstream.onNext(error);
        replaceOrderSubscriber.downstream.onCompleted();
    }

    @Override
    public void onNext(Pair<?, ?> data) {
        onReplaceResponse(data);
    }

}
