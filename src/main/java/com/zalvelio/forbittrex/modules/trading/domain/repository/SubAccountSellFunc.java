/*
 * Runs as the second concatMap step of the master trade chain. From the prepared sub-accounts it
 * builds the per-account result list, marks the shared result EXECUTING and returns the sell
 * stream from BrokerRepository.sellOnSubAccounts, whose items MasterTradeResultSubscriber
 * consumes. The list starts with the master at index 0, followed by one entry per sub-account of
 * the master id in the order getSubAccountsFor returns them. Every entry is a BROKER_SELL.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerPrepareSubAccountsResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeAccountResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import settings.AppSettings2;
import app.orders2.OrderEnums;

class SubAccountSellFunc implements Func1
{
    final MasterTradeOnSubscribe parent;
    final BrokerTradeResult tradeResult;
    final Subscriber subscriber;
    final CompositeSubscription subscription;

    SubAccountSellFunc(MasterTradeOnSubscribe parent, BrokerTradeResult tradeResult, Subscriber subscriber, CompositeSubscription subscription)
    {
        this.parent = parent;
        this.tradeResult = tradeResult;
        this.subscriber = subscriber;
        this.subscription = subscription;
    }

    @Override
    public Object call(Object o)
    {
        return toSellOrders((BrokerPrepareSubAccountsResult) o);
    }

    public Observable toSellOrders(BrokerPrepareSubAccountsResult preResult)
    {
        if (preResult != null && !preResult.hasError()) {
            // Generate the execution accounts
            final ArrayList<BrokerTradeAccountResult> masterResults = new ArrayList<>();
            // Index 0 is the entry that MasterTradeResultSubscriber treats as the master.
            final BrokerTradeAccountResult master = new BrokerTradeAccountResult(0);
            master.setSide(OrderEnums.OrderSide.BROKER_SELL);
            final String masterSubAccountId = AppSettings2.getInstance(BrokerRepository.getContext(parent.broker)).getSubAccountId(0);
            master.setSubAccountId(masterSubAccountId);
            masterResults.add(master);
            // The master id both selects the sub-accounts here and is passed to sellOnSubAccounts.
            final String masterId = preResult.getAccount().getAccountId();
            final ArrayList<BrokerInfoAccountItem> subAccounts = AppSettings2.getInstance(BrokerRepository.getContext(parent.broker)).getSubAccountsFor(masterId);
            // Each entry takes the item's own index, and the sub-account id is looked up by that
            // same index. For example, items with indexes 2 and 4 give a list with indexes 0, 2
            // and 4.
            for (final BrokerInfoAccountItem item : subAccounts) {
                BrokerTradeAccountResult sub = new BrokerTradeAccountResult(item.getIndex());
                sub.setSide(OrderEnums.OrderSide.BROKER_SELL);
                final String subAccountId = AppSettings2.getInstance(BrokerRepository.getContext(parent.broker)).getSubAccountId(item.getIndex());
                master.setSubAccountId(masterSubAccountId);
                sub.setSubAccountId(subAccountId);
                masterResults.add(sub);
            }
            // The list is set before EXECUTING is emitted, so the downstream sees every account.
            // The same list object is passed to sellOnSubAccounts together with tradeResult.
            tradeResult.setAccountResults(masterResults);
            tradeResult.setStatus(OrderEnums.OrderStatus.EXECUTING);
            subscriber.onNext(tradeResult);
            return BrokerRepository.sellOnSubAccounts(parent.broker, OrderEnums.OrderSide.BROKER_SELL, parent.marketType, parent.baseAsset, masterId, parent.amount,
                    parent.factor, parent.reversed, parent.extraValue, parent.quoteAsset, parent.params, null, false, null, masterResults, tradeResult);
        }
        // A prepare error sets ERROR with its error and unsubscribes the chain without completing
        // the downstream. A null input only returns an empty Observable.
        if (preResult != null && preResult.hasError()) {
            tradeResult.setStatus(OrderEnums.OrderStatus.ERROR);
            tradeResult.setError(preResult.getError());
            subscriber.onNext(tradeResult);
            subscription.unsubscribe();
        }
        return Observable.empty();
    }
}
