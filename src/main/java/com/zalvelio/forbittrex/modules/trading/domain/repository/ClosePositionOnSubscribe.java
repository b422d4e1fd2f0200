/*
 * Starts a close-position call each time it is subscribed to. It registers itself in the broker's
 * closes under retryCount, runs OrdersRepository.closePositionAsync on the io scheduler, delivers
 * on the Android main thread, and passes the results to a ClosePositionSubscriber that wraps the
 * downstream subscriber together with a localized label.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class ClosePositionOnSubscribe implements Observable.OnSubscribe
{
    final BrokerRepository broker;
    final ClosePositionRequest request;
    final String orderFilter;
    final String accountId;
    final String apiKeyValue;
    final String apiSecretValue;
    final int retryCount;

    ClosePositionOnSubscribe(BrokerRepository broker, ClosePositionRequest request, String orderFilter, String accountId,
                             String apiKeyValue, String apiSecretValue, int retryCount)
    {
        this.broker = broker;
        this.request = request;
        this.orderFilter = orderFilter;
        this.accountId = accountId;
        this.apiKeyValue = apiKeyValue;
        this.apiSecretValue = apiSecretValue;
        this.retryCount = retryCount;
    }

    @Override
    public void call(Object o)
    {
        // Rx passes the downstream subscriber as an untyped argument here.
        closePosition((Subscriber) o);
    }

    public void closePosition(Subscriber subscriber)
    {
        // The label is read from resources on the subscribing thread, before the work moves to the
        // io scheduler.
        String label = BrokerRepository.getContext(broker).getString(R.string.close_position);
        broker.closes.put(retryCount, this);
        OrdersRepository.getInstance(BrokerRepository.getContext(broker)).closePositionAsync(request, orderFilter, accountId, apiKeyValue, apiSecretValue, retryCount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ClosePositionSubscriber(this, label, subscriber));
    }
}
