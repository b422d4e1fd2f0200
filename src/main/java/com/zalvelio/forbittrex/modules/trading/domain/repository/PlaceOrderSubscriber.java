/*
 * Turns the non-futures balance response requested by AvailableAmountOnSubscribe into one
 * "Available Amount" partial for the downstream subscriber. A clean response gives the balance
 * amount. A missing or failed response gives an error_getting_account_balance message, and a
 * stream error gives an error with no message.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;

import rx.Subscriber;

class PlaceOrderSubscriber extends Subscriber
{
    final AvailableAmountOnSubscribe parent;
    final Subscriber subscriber;

    PlaceOrderSubscriber(AvailableAmountOnSubscribe parent, Subscriber subscriber)
    {
        this.parent = parent;
        this.subscriber = subscriber;
    }

    @Override
    public void onNext(Object o)
    {
        handleAmount((Pair) o);
    }

    @Override
    public void onCompleted()
    {
        subscriber.onCompleted();
    }

    @Override
    public void onError(Throwable e)
    {
        // The GenericError here has no message, so the downstream sees only that the lookup
        // failed.
        GenericError generic = new GenericError();
        BrokerTradePartialResult partial = new BrokerTradePartialResult();
        partial.setName("Available Amount");
        partial.setError(generic);
        subscriber.onNext(partial);
        subscriber.onCompleted();
    }

    public void handleAmount(Pair pair)
    {
        BrokerTradePartialResult partial = new BrokerTradePartialResult();
        partial.setName("Available Amount");
        // A usable response needs a non-null pair and balance and no error; the first element is
        // cast to CurrencyBalanceResponse.
        if (pair != null && pair.first != null && pair.second == null) {
            double amount = ((CurrencyBalanceResponse)pair.first).getAmount();
            partial.setAmount(amount);
        }
        else {
            GenericError generic = new GenericError();
            generic.setMessage(BrokerRepository.getContext(parent.broker).getString(R.string.error_getting_account_balance));
            partial.setError(generic);
        }
        subscriber.onNext(partial);
        subscriber.onCompleted();
    }
}
