/*
 * Zip function for the per-order cancel-all flow. It collects one emitted value per cancel request
 * into a list of CancelOrderResponse.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;

import java.util.ArrayList;

import rx.functions.FuncN;

class CancelResponsesZipper implements FuncN<ArrayList<CancelOrderResponse>> {

    final CancelAllDelayedOpenOrdersSubscriber openOrdersSubscriber;

    CancelResponsesZipper(CancelAllDelayedOpenOrdersSubscriber openOrdersSubscriber) {
        this.openOrdersSubscriber = openOrdersSubscriber;
    }

    @Override
    public ArrayList<CancelOrderResponse> call(Object... args) {
        final ArrayList<CancelOrderResponse> results = new ArrayList<>();
        // zip passes values in the order the source observables were given, so entry i belongs to
        // the i-th open order.
        for (Object arg : args)
            results.add((CancelOrderResponse) arg);
        return results;
    }
}
