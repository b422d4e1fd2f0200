/*
 * Extracts one asset's balance from a cross-margin account response for the subscriber given by
 * CurrencyBalanceOnSubscribe. onNext looks up the owner's base asset among the user assets, caches
 * the balance and its fetch time under cacheKey, and emits a Pair of balance and error followed by
 * onCompleted. Both callbacks first remove cacheKey from the repository's pending updates. onError
 * resyncs server time on a timestamp rejection and then forwards the throwable unchanged.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

class MarginBalanceCallback extends Subscriber {
    final CurrencyBalanceOnSubscribe owner;
    final String cacheKey;
    final Subscriber subscriber;

    MarginBalanceCallback(CurrencyBalanceOnSubscribe owner, String cacheKey, Subscriber subscriber){
        this.owner = owner;
        this.cacheKey = cacheKey;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {}

    @Override
    public void onError(Throwable e) {
        // Any failure while reading or parsing the error body is swallowed, so the original error
        // is always forwarded.
        try {
            if (e instanceof HttpException) {
                HttpException error1 = (HttpException) e;
                JSONObject json = new JSONObject(error1.response().errorBody().string());

                if (json.getString("msg").contains("Timestamp for this request is outside")) {
                    owner.repository.syncServerTime();
                }
            }
        } catch (Exception err) { }

        OrdersRepository.getPendingUpdates(owner.repository).remove(cacheKey);
        subscriber.onError(e);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object obj) {
        BNCMarginBalanceResponse bnCRes = (BNCMarginBalanceResponse) obj;
        CurrencyBalanceResponse currencyBalance = null;
        GenericError error = null;

        if (bnCRes != null) {
            // A null response or null asset list gives a GenericError; a list lacking the base
            // asset gives Pair(null, null).
            if (bnCRes.getUserAssets() != null) {
                for (BNCMarginBalanceResponse.CurrencyBalanceResponseObject obj2 : bnCRes.getUserAssets()) {

                    if (obj2.getAsset().equalsIgnoreCase(owner.baseAsset)) {

                        try {
                            // Free 1.5 and locked 0.5 give available 1.5 and balance 2.0.
                            double balance1 = Double.valueOf(obj2.getFree());
                            double inOrdersBalance1 = Double.valueOf(obj2.getLocked());
                            double availableBalance1 = balance1 + inOrdersBalance1;

                            currencyBalance = new CurrencyBalanceResponse();
                            currencyBalance.setCurrency(obj2.getAsset());
                            currencyBalance.setAvailable(balance1);
                            currencyBalance.setBalance(availableBalance1);
                        } catch (Exception e) { }

                        // The fetch time is stored in whole seconds beside the balance, both under
                        // cacheKey, and only when both maps exist.
                        if (OrdersRepository.getSymbolRules(owner.repository) != null &&
                                OrdersRepository.getSymbolFilters(owner.repository) != null) {
                            long t = System.currentTimeMillis() / 1000;
                            OrdersRepository.getSymbolRules(owner.repository).put(cacheKey, t);
                            OrdersRepository.getSymbolFilters(owner.repository).put(cacheKey, currencyBalance);
                        }

                        break;
                    }
                }

            } else {
                error = new GenericError();
            }
        } else {
            error = new GenericError();
        }

        OrdersRepository.getPendingUpdates(owner.repository).remove(cacheKey);
        subscriber.onNext(new Pair(currencyBalance, error));
        subscriber.onCompleted();
    }
}
