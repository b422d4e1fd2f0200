/*
 * Reacts to a GenericError for a key by requesting a new listen key for that key. The request runs
 * on the io scheduler, and its result arrives on the Android main thread at PairResultSubscriber;
 * errors are only recorded to Crashlytics.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

class ErrorRetrySubscriber extends rx.Subscriber {
    final String key;
    final OrdersRepository repository;

    ErrorRetrySubscriber(OrdersRepository repository, String key) {
        this.repository = repository;
        this.key = key;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override
    public void onNext(Object /* GenericError */ error) {
        retryOnError((GenericError) error);
    }

    public void retryOnError(GenericError error) {
        // A null error does nothing.
        if (error != null) {
            try {
                rx.Observable observable = repository.requestListenKey(key);
                observable.subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new PairResultSubscriber(this));
            } catch (Exception e) {
                // If starting the request throws, the key is set to false in getTickerCacheLoaded.
                OrdersRepository.getTickerCacheLoaded(repository).put(key, false);
            }
        }
    }
}
