/*
 * Converts a futures balance response into one "Available Amount" partial. In dual-side mode it
 * scales the amount by the parent's amountMultiplier and emits it. Otherwise it starts an
 * OrdersRepository.getOrdersForAccount query and hands the response pair and the unsent partial to
 * AvailableAmountSubscriber. A missing or failed response becomes an error_getting_account_balance
 * partial.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;

import settings.AppSettings2;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Takes the futures balance lookup for an AvailableAmountOnSubscribe and turns it into one "Available
 * Amount" partial for the downstream subscriber.
 */
class FuturesAvailableAmountSubscriber extends Subscriber
{
    final AvailableAmountOnSubscribe parent;
    final Subscriber subscriber;

    FuturesAvailableAmountSubscriber(AvailableAmountOnSubscribe parent, Subscriber subscriber)
    {
        this.parent = parent;
        this.subscriber = subscriber;
    }

    @Override
    public void onNext(Object o)
    {
        handleAvailableAmount((Pair<CurrencyBalanceResponse, GenericError>) o);
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onError(Throwable e)
    {
        // The error emitted on a stream failure has no message set, unlike the response-failure
        // branch below.
        GenericError generic = new GenericError();
        BrokerTradePartialResult partial = new BrokerTradePartialResult();
        partial.setName("Available Amount");
        partial.setError(generic);
        subscriber.onNext(partial);
        subscriber.onCompleted();
    }

    public void handleAvailableAmount(Pair<CurrencyBalanceResponse, GenericError> pair)
    {
        final BrokerTradePartialResult partial = new BrokerTradePartialResult();
        partial.setName("Available Amount");
        // A usable response needs a non-null pair and balance and no error.
        if (pair != null && pair.first != null && pair.second == null) {
            double amount = pair.first.getAmount();
            if (AppSettings2.getInstance(BrokerRepository.getContext(parent.broker)).isDualSide()) {
                // updateAccountState runs before the multiplier is read, on the dual-side path
                // only.
                AppSettings2.getInstance(BrokerRepository.getContext(parent.broker)).updateAccountState();
                // Double.valueOf throws on a non-numeric multiplier. A factor of 0 or below leaves
                // the amount as is; for example, 50 with "2" becomes 100, and 50 with "0" stays
                // 50.
                double factor = Double.valueOf(parent.amountMultiplier).doubleValue();
                if (factor > 0) {
                    amount = amount * factor;
                }
                partial.setAmount(amount);
            }
            else {
                // The leverage is read with the same account's key pair as the balance.
                OrdersRepository.getInstance(BrokerRepository.getContext(parent.broker)).getOrdersForAccount(parent.baseAsset, parent.quoteAsset, parent.apiKey, parent.apiSecret, null, null)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new AvailableAmountSubscriber(this, pair, partial));
                // Returning skips the emit and complete below, so this method sends nothing
                // downstream on this path.
                return;
            }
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
