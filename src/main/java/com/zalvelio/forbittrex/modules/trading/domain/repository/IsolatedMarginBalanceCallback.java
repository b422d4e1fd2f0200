/*
 * Extracts one asset's balance from an isolated-margin account response for the subscriber given
 * by CurrencyBalanceOnSubscribe. onNext finds the isolated pair formed by the owner's base and
 * quote assets, caches the chosen side's balance and its fetch time under cacheKey, then emits a
 * Pair of balance and error followed by onCompleted. Both onNext and onError remove cacheKey from
 * the repository's pending updates before notifying the subscriber. onError also asks the
 * repository to resync server time when the server rejects the request timestamp, then forwards
 * the throwable itself.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginIsoBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

class IsolatedMarginBalanceCallback extends Subscriber {
    final CurrencyBalanceOnSubscribe owner;
    /**
     * Key shared by the repository's pending updates and its two cache maps.
     */
    final String cacheKey;
    final Subscriber subscriber;

    IsolatedMarginBalanceCallback(CurrencyBalanceOnSubscribe owner, String cacheKey, Subscriber subscriber){
        this.owner = owner;
        this.cacheKey = cacheKey;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {}

    @Override
    public void onError(Throwable e) {
        // Any failure while reading the error body, such as a missing body or no "msg" field, is
        // swallowed so the error is still forwarded below.
        try {
            if (e instanceof HttpException) {
                HttpException error1 = (HttpException) e;
                JSONObject json = new JSONObject(error1.response().errorBody().string());

                if (json.getString("msg").contains("Timestamp for this request is outside")) {
                    owner.repository.syncServerTime();
                }
            }
        } catch (Exception err) { }

        // Unlike the success path, a failure is passed on through onError, followed by
        // onCompleted.
        OrdersRepository.getPendingUpdates(owner.repository).remove(cacheKey);
        subscriber.onError(e);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object obj) {
        BNCMarginIsoBalanceResponse bnCRes = (BNCMarginIsoBalanceResponse) obj;
        CurrencyBalanceResponse currencyBalance = null;
        GenericError error = null;

        // A null response yields a GenericError; a response with no assets, or with no matching
        // pair, yields Pair(null, null).
        if (bnCRes != null) {
            if (bnCRes.getAssets() != null) {
                for (BNCMarginIsoBalanceResponse.CurrencyBalanceIsoResponseObject obj2 : bnCRes.getAssets()) {

                    BNCMarginIsoBalanceResponse.BalanceIsoAssetObject baseAsset = obj2.getBaseAsset();
                    BNCMarginIsoBalanceResponse.BalanceIsoAssetObject quoteAsset = obj2.getQuoteAsset();

                    // Only the isolated pair made of the requested asset and its counterpart
                    if (baseAsset != null && quoteAsset != null) {
                        // The pair matches in either orientation: with owner base BTC and quote
                        // USDT, a pair listed with base USDT and quote BTC still matches.
                        if ((baseAsset.getAsset().equalsIgnoreCase(owner.baseAsset)
                                && quoteAsset.getAsset().equalsIgnoreCase(owner.quoteAsset)) ||
                                (quoteAsset.getAsset().equalsIgnoreCase(owner.baseAsset)
                                        && baseAsset.getAsset().equalsIgnoreCase(owner.quoteAsset))) {

                            try {
                                BNCMarginIsoBalanceResponse.BalanceIsoAssetObject obj1 = null;

                                // Picks the side whose asset equals the owner's base asset; in the
                                // reversed example above that is the quote side.
                                if (owner.baseAsset.equalsIgnoreCase(baseAsset.getAsset())) {
                                    obj1 = baseAsset;
                                } else if (owner.baseAsset.equalsIgnoreCase(quoteAsset.getAsset())) {
                                    obj1 = quoteAsset;
                                }

                                if (obj1 != null) {
                                    try {
                                        currencyBalance = new CurrencyBalanceResponse();
                                        currencyBalance.setCurrency(obj1.getAsset());
                                        // Available is the free amount and balance the pair's
                                        // total asset; a parse failure leaves a partly filled
                                        // object, which is still cached and emitted.
                                        currencyBalance.setAvailable(Double.valueOf(obj1.getFree()));
                                        currencyBalance.setBalance(Double.valueOf(obj1.getTotalAsset()));
                                    } catch (Exception e) { }

                                    // Cache writes happen only when both repository maps exist;
                                    // the time is stored in whole seconds.
                                    if (OrdersRepository.getSymbolRules(owner.repository) != null &&
                                            OrdersRepository.getSymbolFilters(owner.repository) != null) {
                                        long t = System.currentTimeMillis() / 1000;
                                        OrdersRepository.getSymbolRules(owner.repository).put(cacheKey, t);
                                        OrdersRepository.getSymbolFilters(owner.repository).put(cacheKey, currencyBalance);
                                    }

                                    // Stops at the first matching pair; the break sits inside the
                                    // try but still ends the for loop.
                                    break;

                                } else {
                                    error = new GenericError();
                                }
                            } catch (Exception e) { }
                        }
                    }
                }
            }

        } else {
            error = new GenericError();
        }

        // Runs on every onNext path, including null responses, so cacheKey never stays pending
        // after a result.
        OrdersRepository.getPendingUpdates(owner.repository).remove(cacheKey);
        subscriber.onNext(new Pair(currencyBalance, error));
        subscriber.onCompleted();
    }
}
