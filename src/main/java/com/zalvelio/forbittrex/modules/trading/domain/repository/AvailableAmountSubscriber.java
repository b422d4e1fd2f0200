/*
 * Turns a leverage lookup into the available-amount step of a futures trade. Each leverage
 * response or failure becomes one BrokerTradePartialResult sent to the subscriber held by parent,
 * followed by completion. The balance and the partial result to fill are fixed at construction, so
 * the balance must be known before this subscriber is created. With a leverage item, the balance
 * scaled by leverage goes into the shared partial result; otherwise a fresh result named
 * "Available Amount" carries the error.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;

import rx.Subscriber;

class AvailableAmountSubscriber extends Subscriber<Pair<LeverageItem, GenericError>> {
    FuturesAvailableAmountSubscriber parent;
    Pair<CurrencyBalanceResponse, GenericError> balance;
    BrokerTradePartialResult partialResult;

    AvailableAmountSubscriber(FuturesAvailableAmountSubscriber parent, Pair<CurrencyBalanceResponse, GenericError> balance,
                              BrokerTradePartialResult partialResult) {
        this.parent = parent;
        this.balance = balance;
        this.partialResult = partialResult;
    }

    public void handleAvailableAmount(Pair<LeverageItem, GenericError> leverageResponse) {
        GenericError error = null;
        LeverageItem leverageItem = null;
        if (leverageResponse != null) {
            error = leverageResponse.second;
            leverageItem = leverageResponse.first;
        }

        // A null pair and a pair without an item both land here. The fresh result carries the
        // pair's error, which is null when the whole pair was null, and the shared partialResult
        // is left untouched.
        if (leverageItem == null) {
            BrokerTradePartialResult partialResult = new BrokerTradePartialResult();
            partialResult.setName("Available Amount");
            partialResult.setError(error);

            parent.subscriber.onNext(partialResult);
            parent.subscriber.onCompleted();

            return;
        }

        // Scale the balance by the leverage when one is set
        double amount = balance.first.getAmount();
        double leverage = leverageItem.getLeverage();
        // Example: a balance of 200 with leverage 10 gives 2000, while a leverage of 0 or below
        // keeps 200.
        if (leverage > 0)
            amount = amount * leverage;

        partialResult.setAmount(amount);

        parent.subscriber.onNext(partialResult);
        parent.subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        // A thrown failure becomes a blank GenericError instead of being forwarded through
        // onError, so downstream still gets a result and completion.
        GenericError error = new GenericError();
        BrokerTradePartialResult partialResult = new BrokerTradePartialResult();
        partialResult.setName("Available Amount");
        partialResult.setError(error);

        parent.subscriber.onNext(partialResult);
        parent.subscriber.onCompleted();
    }

    @Override
    public void onNext(Pair<LeverageItem, GenericError> leverageResponse) {
        handleAvailableAmount(leverageResponse);
    }
}
