/*
 * Receives the listen-key result requested by ErrorRetrySubscriber. When its first value is
 * present, it stores that value in getSymbolNames under the retry key and passes it to
 * applyPairResult; the second value is ignored and errors are only recorded to Crashlytics.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

class PairResultSubscriber extends rx.Subscriber {
    final ErrorRetrySubscriber parent;

    PairResultSubscriber(ErrorRetrySubscriber parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override
    public void onNext(Object /* androidx.core.util.Pair<String,String> */ result) {
        cacheFirstValue((androidx.core.util.Pair<String, String>) result);
    }

    public void cacheFirstValue(androidx.core.util.Pair<String, String> result) {
        // A null result or a null first value is dropped without any call.
        if (result != null && result.first != null) {
            String value = result.first;
            OrdersRepository.getSymbolNames(parent.repository).put(parent.key, value);
            OrdersRepository.applyPairResult(parent.repository, value, parent.key, null);
        }
    }
}
