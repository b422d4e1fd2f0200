/*
 * Handles the response of a close-position request made by ClosePositionOnSubscribe and reports it
 * as one named BrokerTradePartialResult. A successful response is emitted at once under the
 * close_position_ok label. For an unsuccessful or missing response, the error is recorded on the
 * partial, and the open positions are read again after a 250 ms delay. PositionCheckSubscriber
 * then decides the final label from that list. A failed stream calls cancelOrder and reports the
 * exception text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;

import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class ClosePositionSubscriber extends Subscriber
{
    final ClosePositionOnSubscribe parent;
    final String label;
    /**
     * Downstream subscriber that receives the partial, either from here or from
     * PositionCheckSubscriber through this object.
     */
    final Subscriber subscriber;

    ClosePositionSubscriber(ClosePositionOnSubscribe parent, String label, Subscriber subscriber)
    {
        this.parent = parent;
        this.label = label;
        this.subscriber = subscriber;
    }

    @Override
    public void onNext(Object o)
    {
        Pair<ClosePositionResponse, GenericError> result = (Pair<ClosePositionResponse, GenericError>) o;
        handleClose(result);
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable e)
    {
        // Try to cancel the order
        GenericError generic = new GenericError();
        BrokerRepository.cancelOrder(parent.broker, parent.retryCount);
        String text = e.getMessage();
        String message = BrokerRepository.getContext(parent.broker).getString(R.string.error_canceling_broker_order);
        // The exception text is appended only when present. For example, the base string and
        // "timeout" become "<base>: timeout"; a null or empty message leaves the base string
        // alone.
        if (text != null && !text.isEmpty()) message += ": " + text;
        generic.setMessage(message);
        BrokerTradePartialResult partial = new BrokerTradePartialResult();
        partial.setName(label);
        partial.setError(generic);
        subscriber.onNext(partial);
        subscriber.onCompleted();
    }

    public void handleClose(Pair<ClosePositionResponse, GenericError> result)
    {
        BrokerTradePartialResult partial = new BrokerTradePartialResult();
        partial.setName(label);
        // No pair, no response or an attached error each count as a failure.
        if (result == null || result.first == null || result.second != null) {
            GenericError genericError = result != null && result.second != null ? result.second : new GenericError();
            // An error supplied by the broker keeps its own message; only a missing pair or a
            // missing error falls back to close_position_error_text.
            if (result == null || result.second == null) {
                genericError.setMessage(BrokerRepository.getContext(parent.broker).getString(R.string.close_position_error_text));
            }
            partial.setError(genericError);
        }
        // A successful response is reported even if an error was attached above. The name is
        // replaced but that error stays on the partial.
        if (result != null && result.first != null && result.first.isSuccess()) {
            partial.setName(BrokerRepository.getContext(parent.broker).getString(R.string.close_position_ok));
            subscriber.onNext(partial);
            subscriber.onCompleted();
            return;
        }
        // The failure path does not emit here. The partial, still named with the label and
        // carrying its error, is handed to PositionCheckSubscriber, which may rename it.
        OrdersRepository.getInstance(BrokerRepository.getContext(parent.broker)).getOrdersWithParams(
                    parent.request.getTradingMarket(),
                    parent.request.getExchange(),
                    false, false, parent.orderFilter, parent.accountId,
                    parent.apiKeyValue, parent.apiSecretValue, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .delaySubscription(250, TimeUnit.MILLISECONDS)
                .subscribe(new PositionCheckSubscriber(this, partial));
    }
}
