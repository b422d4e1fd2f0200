/*
 * Starts the exchange-info chain when its Observable is subscribed. call hands the subscriber to
 * fetchExchangeInfo, which picks the testnet or live spot endpoint from app settings and
 * subscribes a SpotExchangeInfoSubscriber to the repository's request.
 * SpotExchangeInfoSubscriber.onError calls fetchExchangeInfo again for its single retry.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import settings.AppSettings2;

import rx.Observable;
import rx.Subscriber;

class ExchangeInfoOnSubscribe implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final boolean useCache;

    ExchangeInfoOnSubscribe(OrdersRepository repository, boolean useCache) {
        this.repository = repository;
        this.useCache = useCache;
    }

    public void fetchExchangeInfo(Subscriber subscriber) {
        boolean isTestnetOn = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();
        String spotUrl = isTestnetOn ? "https://testnet.binance.vision/api/v1/exchangeInfo" : "https://api.binance.com/api/v1/exchangeInfo";

        Observable observable = OrdersRepository.fetchDepth(repository, spotUrl, useCache);
        // A null observable means no request was made; the subscriber then gets one null value and
        // completion instead of an error.
        if (observable != null) {
            observable.subscribe(new SpotExchangeInfoSubscriber(this, subscriber, isTestnetOn));
            return;
        }

        subscriber.onNext(null);
        subscriber.onCompleted();
    }

    @Override
    public void call(Object o) {
        fetchExchangeInfo((Subscriber) o);
    }
}
