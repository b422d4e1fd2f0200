/*
 * Runs as the first concatMap step of the master trade chain that MasterTradeOnSubscribe builds.
 * It stores the received BrokerTradeMasterConfig on the shared trade result and, when the config
 * has no error, continues with broker.executeMasterConfig. An error config sets the result to
 * ERROR with the config's message, emits it and unsubscribes the shared CompositeSubscription. A
 * null config only unsubscribes. Both stop cases return an empty Observable, so SubAccountSellFunc
 * receives nothing.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeMasterConfig;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import app.orders2.OrderEnums;

class MasterConfigFunc implements Func1
{
    final MasterTradeOnSubscribe parent;
    final BrokerTradeResult tradeResult;
    final Subscriber subscriber;
    final CompositeSubscription subscription;

    MasterConfigFunc(MasterTradeOnSubscribe parent, BrokerTradeResult tradeResult, Subscriber subscriber, CompositeSubscription subscription)
    {
        this.parent = parent;
        this.tradeResult = tradeResult;
        this.subscriber = subscriber;
        this.subscription = subscription;
    }

    @Override
    public Object call(Object o)
    {
        return toMasterConfig((BrokerTradeMasterConfig) o);
    }

    public Observable toMasterConfig(BrokerTradeMasterConfig config)
    {
        if (config != null) {
            // Stored before the error check, so an emitted ERROR result still carries the config
            // that caused it.
            tradeResult.setMasterConfig(config);
            // Check the result
            if (!config.isError()) {
                return parent.broker.executeMasterConfig(config);
            }
            tradeResult.setStatus(OrderEnums.OrderStatus.ERROR);
            GenericError generic = new GenericError();
            generic.setMessage(config.getErrorMessage());
            tradeResult.setError(generic);
            subscriber.onNext(tradeResult);
            // Unsubscribing stops the whole chain; no onCompleted is sent downstream from this
            // path.
            subscription.unsubscribe();
        }
        else {
            subscription.unsubscribe();
        }
        return Observable.empty();
    }
}
