/*
 * Runs a master account trade and then the matching sells on its sub-accounts. It emits the same
 * BrokerTradeResult object repeatedly as its status changes. An ineligible master account produces
 * a single ERROR emission. Otherwise it emits PREPARING and chains broker.openMasterTrade through
 * MasterConfigFunc and SubAccountSellFunc into MasterTradeResultSubscriber. All three share the
 * tradeResult, the downstream subscriber and one CompositeSubscription, which each can unsubscribe
 * to end the run.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import settings.AppSettings2;
import app.orders2.OrderEnums;

class MasterTradeOnSubscribe implements Observable.OnSubscribe
{
    final BrokerRepository broker;
    final double amount;
    final double factor;
    final String marketType;
    final String baseAsset;
    final String quoteAsset;
    final String extraValue;
    final boolean reversed;
    /**
     * Passed unchanged to sellOnSubAccounts by SubAccountSellFunc.
     */
    final HashMap params;

    MasterTradeOnSubscribe(BrokerRepository broker,
                           double amount, double factor, String marketType, String baseAsset, String quoteAsset, String extraValue, boolean reversed, HashMap params)
    {
        this.broker = broker;
        this.amount = amount;
        this.factor = factor;
        this.marketType = marketType;
        this.baseAsset = baseAsset;
        this.quoteAsset = quoteAsset;
        this.extraValue = extraValue;
        this.reversed = reversed;
        this.params = params;
    }

    @Override
    public void call(Object o)
    {
        execute((Subscriber) o);
    }

    public void execute(Subscriber subscriber)
    {
        final String masterAccountId = AppSettings2.getInstance(BrokerRepository.getContext(broker)).getMasterAccountId();
        // Computed once and passed to openMasterTrade next to amount and factor; for example,
        // amount 100 and factor 0.5 give 50.
        final double masterFactor = amount * factor;
        // 0. Generate the result
        final BrokerTradeResult tradeResult = new BrokerTradeResult();
        // Check if master account is eligible
        if (!BrokerRepository.isEligible(broker, masterAccountId)) {
            tradeResult.setStatus(OrderEnums.OrderStatus.ERROR);
            GenericError generic = new GenericError();
            generic.setMessage(BrokerRepository.getContext(broker).getString(R.string.master_account_not_elegible_broker));
            tradeResult.setError(generic);
            subscriber.onNext(tradeResult);
            // The ineligible path emits ERROR but never calls onCompleted on the downstream
            // subscriber.
            return;
        }
        // Created before the chain so that each step can hold it. The chain's own Subscription is
        // added to it, so unsubscribing it from any step cancels the whole run.
        final CompositeSubscription subscription = new CompositeSubscription();
        tradeResult.setStatus(OrderEnums.OrderStatus.PREPARING);
        // PREPARING reaches the downstream before openMasterTrade is subscribed.
        subscriber.onNext(tradeResult);
        subscription.add(
            broker.openMasterTrade(marketType, baseAsset, amount, factor, masterFactor, quoteAsset, masterAccountId,
                reversed, extraValue
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .concatMap(new MasterConfigFunc(this, tradeResult, subscriber, subscription))
                .concatMap(new SubAccountSellFunc(this, tradeResult, subscriber, subscription))
                .subscribe(new MasterTradeResultSubscriber(this, tradeResult, subscriber, subscription))
        );
    }
}
