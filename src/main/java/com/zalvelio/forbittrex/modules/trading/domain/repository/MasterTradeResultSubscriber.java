/*
 * Acts as the final subscriber of the master trade chain, re-emitting the shared BrokerTradeResult
 * for every non-null BrokerTradeAccountResult it receives. The run closes when the master reports
 * it is last on its own, or when the last listed account reports last or final. Closing emits,
 * completes the downstream and unsubscribes the shared CompositeSubscription; the normal close
 * also asks the broker to refresh accounts when the result needs it. Upstream completion finishes
 * the result and an upstream error marks it ERROR; both then emit and complete.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeAccountResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;

import java.util.ArrayList;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

import app.orders2.OrderEnums;

class MasterTradeResultSubscriber extends Subscriber
{
    final MasterTradeOnSubscribe parent;
    final BrokerTradeResult tradeResult;
    final Subscriber subscriber;
    final CompositeSubscription subscription;

    MasterTradeResultSubscriber(MasterTradeOnSubscribe parent, BrokerTradeResult tradeResult, Subscriber subscriber, CompositeSubscription subscription)
    {
        this.parent = parent;
        this.tradeResult = tradeResult;
        this.subscriber = subscriber;
        this.subscription = subscription;
    }

    @Override
    public void onNext(Object o)
    {
        final BrokerTradeAccountResult result = (BrokerTradeAccountResult) o;
        handleAccountResult(result);
    }

    @Override
    public void onCompleted()
    {
        tradeResult.finish();
        subscriber.onNext(tradeResult);
        subscriber.onCompleted();
    }

    @Override
    public void onError(Throwable e)
    {
        tradeResult.setStatus(OrderEnums.OrderStatus.ERROR);
        subscriber.onNext(tradeResult);
        subscriber.onCompleted();
    }

    public void handleAccountResult(BrokerTradeAccountResult result)
    {
        if (result != null) {
            int accountIndex = result.getIndex();
            // Check if this is the master finished
            if (result.isLast() && accountIndex == 0) {
                // Sub-accounts were not executed: reset them and set the error
                final ArrayList<BrokerTradeAccountResult> results = tradeResult.getAccountResults();
                if (results != null) {
                    for (final BrokerTradeAccountResult res : results) {
                        if (res.getIndex() > 0) {
                            res.reset();
                            res.setErrorMessage(BrokerRepository.getContext(parent.broker).getString(R.string.error_broker_master_trade));
                        }
                    }
                }
                subscriber.onNext(tradeResult);
                subscriber.onCompleted();
                subscription.unsubscribe();
                return;
            }
            // Only the entry at the end of the list can close the run, and only with a last or
            // final flag. For example, with indexes 0, 3 and 5, a final result for 5 closes the
            // run, while one for 3 only re-emits.
            final boolean last = (tradeResult.getAccountResults() != null && !tradeResult.getAccountResults().isEmpty()) &&
                    (accountIndex == tradeResult.getAccountResults().get(tradeResult.getAccountResults().size() - 1).getIndex() &&
                            (result.isLast() || result.isFinal()));
            if (last) {
                // complete is used when every account is done; finish is used otherwise.
                if (tradeResult.isAllDone()) {
                    tradeResult.complete();
                }
                else {
                    tradeResult.finish();
                }
            }
            // Intermediate results are emitted without completing; null results are dropped
            // without an emission.
            subscriber.onNext(tradeResult);
            if (last) {
                subscriber.onCompleted();
                subscription.unsubscribe();
                // Check if refresh needed
                if (tradeResult.needsRefresh()) {
                    parent.broker.refreshAccounts();
                }
            }
        }
    }
}
