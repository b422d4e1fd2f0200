/*
 * Combining function that gathers the results of several cancel requests into one ArrayList,
 * keeping the order in which the arguments arrive, for CancelOrdersCallback to inspect.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;

import java.util.ArrayList;

import rx.functions.FuncN;

class CancelOrdersCollector implements FuncN<ArrayList<CancelAllOrdersResponse>> {

    final CancelAllOpenOrdersSubscriber cancelAllOpenOrdersSubscriber;

    CancelOrdersCollector(CancelAllOpenOrdersSubscriber cancelAllOpenOrdersSubscriberArg) {
        this.cancelAllOpenOrdersSubscriber = cancelAllOpenOrdersSubscriberArg;
    }

    @Override
    public ArrayList<CancelAllOrdersResponse> call(Object... args) {
        ArrayList<CancelAllOrdersResponse> responses = new ArrayList<>();
        for (Object object : args) {
            // Each argument must be a CancelAllOrdersResponse. Any other type throws
            // ClassCastException, which ends the combination.
            CancelAllOrdersResponse response = (CancelAllOrdersResponse) object;
            responses.add(response);
        }
        return responses;
    }

}
