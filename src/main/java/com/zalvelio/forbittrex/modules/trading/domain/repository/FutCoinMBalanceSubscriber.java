/*
 * Turns the signed futures account response for a FUT_COIN_M balance request into a
 * CurrencyBalanceResponse for the settle currency, held in market. handleBalance stores it under
 * the parent's cache key with the current second, clears the key from the pending set and emits
 * Pair(balance, error). onError does the same clearing before passing the error on.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;

class FutCoinMBalanceSubscriber extends rx.Subscriber {
    final String cacheKey;
    final CurrencyBalanceOnSubscribe parent;
    final rx.Subscriber subscriber;
    final String market;

    FutCoinMBalanceSubscriber(CurrencyBalanceOnSubscribe parent, String key, rx.Subscriber subscriber, String market) {
        this.parent = parent;
        this.cacheKey = key;
        this.subscriber = subscriber;
        this.market = market;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable throwable) {
        try {
            if (throwable instanceof retrofit2.adapter.rxjava.HttpException) {
                retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) throwable;
                // When the error body's msg reports a request timestamp outside the allowed
                // window, the repository's syncServerTime is called; a body that cannot be parsed
                // or lacks msg is ignored.
                if (new org.json.JSONObject(httpException.response().errorBody().string()).getString("msg").contains("Timestamp for this request is outside")) {
                    parent.repository.syncServerTime();
                }
            }
        } catch (Exception ignored) {}
        // The pending mark is cleared before the error is forwarded, so the next call sends a
        // fresh request instead of waiting 500 ms.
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
                    // Only the first asset whose name equals market, ignoring case, is used; with
                    // no match the Pair carries a null balance and a null error.
                    if (obj.getAsset().equalsIgnoreCase(market)) {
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
            // Only a null response yields a GenericError.
            error = new GenericError();
        }
        OrdersRepository.getPendingUpdates(parent.repository).remove(cacheKey);
        androidx.core.util.Pair data = new androidx.core.util.Pair(balanceResponse, error);
        subscriber.onNext(data);
        subscriber.onCompleted();
    }
}
