/*
 * Decides the outcome of a failed close-position attempt from the open positions list that
 * ClosePositionSubscriber fetches. It releases OrdersRepository first on every path. It then looks
 * for the request's symbol: no match renames the partial close_position_ok, and a match renames it
 * error_closing_broker_position_still_open. A failed list fetch sets
 * error_broker_position_not_info. Each handled path emits the partial through the outer subscriber
 * and completes it.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import java.util.ArrayList;

import rx.Subscriber;

class PositionCheckSubscriber extends Subscriber
{
    final ClosePositionSubscriber parent;
    /**
     * Partial built by ClosePositionSubscriber, possibly already carrying an error. The branches
     * below rename it but keep that error.
     */
    final BrokerTradePartialResult tradeResult;

    PositionCheckSubscriber(ClosePositionSubscriber parent, BrokerTradePartialResult tradeResult)
    {
        this.parent = parent;
        this.tradeResult = tradeResult;
    }

    @Override
    public void onNext(Object o)
    {
        Pair<ArrayList<OpenPositionResponse>, GenericError> result = (Pair<ArrayList<OpenPositionResponse>, GenericError>) o;
        checkPosition(result);
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable e)
    {
        // On a stream error the partial is emitted unchanged, with the label and any error from
        // ClosePositionSubscriber.
        OrdersRepository.getInstance(BrokerRepository.getContext(parent.parent.broker)).release();
        parent.subscriber.onNext(tradeResult);
        parent.subscriber.onCompleted();
    }

    public void checkPosition(Pair<ArrayList<OpenPositionResponse>, GenericError> result)
    {
        OrdersRepository.getInstance(BrokerRepository.getContext(parent.parent.broker)).release();
        if (result != null && result.first != null && result.second == null) {
            OpenPositionResponse position = null;
            ArrayList<OpenPositionResponse> positions = result.first;
            // Takes the first position whose symbol matches the request ignoring case, so
            // "btcusdt" matches "BTCUSDT". Each position's symbol must be non-null.
            for (OpenPositionResponse pos : positions) {
                if (!pos.getSymbol().equalsIgnoreCase(parent.parent.request.getSymbol())) continue;
                position = pos;
                break;
            }
            // No open position for the symbol is reported as a successful close.
            if (position == null) {
                String message = BrokerRepository.getContext(parent.parent.broker).getString(R.string.close_position_ok);
                tradeResult.setName(message);
                parent.subscriber.onNext(tradeResult);
                parent.subscriber.onCompleted();
            }
            else {
                String message = BrokerRepository.getContext(parent.parent.broker).getString(R.string.error_closing_broker_position_still_open);
                tradeResult.setName(message);
                parent.subscriber.onNext(tradeResult);
                parent.subscriber.onCompleted();
            }
        }
        else {
            GenericError generic = new GenericError();
            generic.setMessage(BrokerRepository.getContext(parent.parent.broker).getString(R.string.error_broker_position_not_info));
            tradeResult.setError(generic);
            parent.subscriber.onNext(tradeResult);
            parent.subscriber.onCompleted();
        }
    }
}
