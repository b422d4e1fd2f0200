/*
 * Starts the per-symbol cancel-all flow. Each subscription fetches open orders with
 * getOpenOrders2, using apiKey, apiSecret and includeAll. The orders go to
 * CancelAllOpenOrdersSubscriber, which reads repository, accountId, accountKey and accountSecret
 * back from this object for its per-symbol requests. All state is final, so repeated subscriptions
 * repeat the whole flow.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

class CancelAllOrdersOnSubscribe implements Observable.OnSubscribe<CancelAllOrdersResponse> {

    /**
     * apiKey and apiSecret are used only to fetch the order list. The account fields are used by
     * the subscriber's per-symbol requests.
     */
    final String apiKey, apiSecret, accountId, accountKey, accountSecret;
    final boolean includeAll;
    final OrdersRepository repository;

    CancelAllOrdersOnSubscribe(OrdersRepository repository, String apiKey, String apiSecret, boolean includeAll,
                               String accountId, String accountKey, String accountSecret) {
        this.repository = repository;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.includeAll = includeAll;
        this.accountId = accountId;
        this.accountKey = accountKey;
        this.accountSecret = accountSecret;
    }

    @Override
    public void call(Subscriber<? super CancelAllOrdersResponse> sub) {
        // call delegates to cancelAllOrders, so the flow can also be run directly for a given
        // subscriber.
        cancelAllOrders(sub);
    }

    /**
     * Open orders are fetched again on every subscription. If getOpenOrders2 returns null, no
     * request is made and the subscriber gets a null result, then onCompleted.
     */
    public void cancelAllOrders(Subscriber<? super CancelAllOrdersResponse> sub) {
        Observable<Pair<ArrayList<OpenOrderResponse>, ? extends GenericError>> observable = repository.getOpenOrders2(apiKey, apiSecret, includeAll);
        if (observable != null) {
            // The subscriber is handed this instance so it can reach the repository and
            // credentials.
            observable.subscribe(new CancelAllOpenOrdersSubscriber(this, sub));
        } else {
            sub.onNext(null);
            sub.onCompleted();
        }
    }

}
