/*
 * Turns the futures account response for a FUTURES balance request into a CurrencyBalanceResponse
 * for the parent's baseAsset, caching it under the parent's key with the current second. Success
 * and failure both remove the key from the pending set before the parent's subscriber receives
 * anything, so the next request for that key is not held back by the 500 ms retry.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;

class FuturesCurrencyBalanceCallback extends rx.Subscriber {
    final String cacheKey;
    final CurrencyBalanceOnSubscribe parent;
    final rx.Subscriber subscriber;

    FuturesCurrencyBalanceCallback(CurrencyBalanceOnSubscribe parent, String key, rx.Subscriber subscriber) {
        this.parent = parent;
        this.cacheKey = key;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        try {
            if (throwable instanceof retrofit2.adapter.rxjava.HttpException) {
                retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) throwable;
                // A timestamp-window message in the error body triggers syncServerTime; failures
                // reading the body are swallowed so the error is still forwarded.
                if (new org.json.JSONObject(httpException.response().errorBody().string()).getString("msg").contains("Timestamp for this request is outside")) {
                    parent.repository.syncServerTime();
                }
            }
        } catch (Exception ignored) {}
        OrdersRepository.getPendingUpdates(parent.repository).remove(cacheKey);
        subscriber.onError(throwable);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object /* BNCFuturesBalanceResponse */ response) {
        handleBalance((BNCFuturesBalanceResponse) response);
    }

    public void handleBalance(BNCFuturesBalanceResponse response) {
        GenericError error = null;
        CurrencyBalanceResponse balanceResponse = null;
        if (response != null) {
            if (response.getAssets() != null) {
                for (BNCFuturesBalanceResponse.AssetResponseObject obj : response.getAssets()) {
                    // The match is on baseAsset, ignoring case, and stops at the first hit, so
                    // baseAsset "usdt" matches an entry "USDT"; no match gives Pair(null, null).
                    if (obj.getAsset().equalsIgnoreCase(parent.baseAsset)) {
                        try {
                            double walletBalance = Double.valueOf(obj.getWalletBalance());
                            double marginBalance = Double.valueOf(obj.getMarginBalance());
                            balanceResponse = new CurrencyBalanceResponse();
                            balanceResponse.setCurrency(obj.getAsset());
                            balanceResponse.setMarginBalance(marginBalance);
                            balanceResponse.setWalletBalance(walletBalance);
                        } catch (Exception ignored) {}
                        if (OrdersRepository.getSymbolRules(parent.repository) != null && OrdersRepository.getSymbolFilters(parent.repository) != null) {
                            long now = System.currentTimeMillis() / 1000L;
                            OrdersRepository.getSymbolRules(parent.repository).put(cacheKey, now);
                            OrdersRepository.getSymbolFilters(parent.repository).put(cacheKey, balanceResponse);
                        }
                        break;
                    }
                }
            }
        } else {
            // A null response is the only case that produces a GenericError; an empty or missing
            // asset list does not.
            error = new GenericError();
        }
        OrdersRepository.getPendingUpdates(parent.repository).remove(cacheKey);
        // The Pair holds the balance first and the error second, the same shape as a cached hit in
        // CurrencyBalanceOnSubscribe.
        androidx.core.util.Pair data = new androidx.core.util.Pair(balanceResponse, error);
        subscriber.onNext(data);
        subscriber.onCompleted();
    }
}
