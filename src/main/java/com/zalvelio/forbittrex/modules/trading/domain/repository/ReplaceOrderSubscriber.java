/*
 * Second step of an order replace. When the request from ReplaceOrderOnSubscribe emits, this class
 * builds the replacement order from the values in onSubscribe. Any value not above zero falls back
 * to the open order, or, for OCO orders, to the related leg. It then submits the order and lets
 * ReplaceResultSubscriber report the outcome. Stop prices and the post-only, reduce-only and close
 * flags travel in the extra map. Every failure path here emits a non-null GenericError and
 * completes.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;

class ReplaceOrderSubscriber extends Subscriber<CancelOrderResponse> {

    final String tradingMarket, exchange;
    final ReplaceOrderOnSubscribe onSubscribe;
    final Subscriber<? super GenericError> downstream;

    ReplaceOrderSubscriber(ReplaceOrderOnSubscribe onSubscribe, Subscriber<? super GenericError> downstream, String tradingMarket, String exchange) {
        this.onSubscribe = onSubscribe;
        this.downstream = downstream;
        this.tradingMarket = tradingMarket;
        this.exchange = exchange;
    }

    /**
     * Nothing happens here. If the request completes without emitting, the downstream receives no
     * value.
     */
    public void onCompleted() {
    }

    public void onCancelResponse(CancelOrderResponse cancelResponse) {
        // With a null response no new order is placed, and an empty GenericError is emitted.
        if (cancelResponse == null) {
            GenericError error = new GenericError();
            downstream.onNext(error);
            downstream.onCompleted();
        } else {
            String tradingOrderType = onSubscribe.openOrder.getType();
            // For OCO orders, "OCO" replaces the order's own type as the order type sent to the
            // repository.
            if (onSubscribe.openOrder.isOcoOrder())
                tradingOrderType = "OCO";

            // The open order's getLeverage value is passed as the margin-mode argument of the
            // place-order call.
            String tradingMarginMode = onSubscribe.openOrder.getLeverage();

            double newQty = onSubscribe.quantity;
            // The test !(x > 0) also catches NaN. For example, a quantity of 0 with 1.5 remaining
            // gives 1.5.
            if (!(newQty > 0))
                newQty = onSubscribe.openOrder.getQuantityRemaining();

            double newPrice = onSubscribe.limit;
            if (!(newPrice > 0))
                newPrice = onSubscribe.openOrder.getLimit();

            double newStopPrice = onSubscribe.stopPrice;
            if (!(newStopPrice > 0))
                newStopPrice = onSubscribe.openOrder.getStopPrice();

            double newStopOcoPrice = onSubscribe.stopOcoPrice;
            // For OCO orders, missing prices are taken from the related leg
            if (onSubscribe.openOrder.isOcoOrder()) {
                OpenOrderResponse relatedOrder = onSubscribe.openOrder.getRelatedOrder();
                if (relatedOrder != null && onSubscribe.openOrder.isStopOrder()) {
                    newPrice = onSubscribe.limit;
                    if (!(newPrice > 0))
                        newPrice = relatedOrder.getLimit();

                    newStopOcoPrice = onSubscribe.stopOcoPrice;
                    if (!(newStopOcoPrice > 0)) {
                        newStopOcoPrice = onSubscribe.openOrder.getLimit();
                    }
                } else if (relatedOrder != null) {
                    newStopOcoPrice = onSubscribe.stopOcoPrice;
                    if (!(newStopOcoPrice > 0)) {
                        newStopOcoPrice = relatedOrder.getLimit();
                    }

                    newStopPrice = onSubscribe.stopPrice;
                    if (!(newStopPrice > 0)) {
                        newStopPrice = relatedOrder.getStopPrice();
                    }
                }
            }

            HashMap<String, String> extra = new HashMap<>();
            // Only positive stop values are sent. Each is set to scale 10 with HALF_DOWN rounding
            // and then formatted with the repository's decimalFormat.
            if (newStopPrice > 0)
                extra.put("STOP_PRICE", onSubscribe.repository.decimalFormat.format((new BigDecimal(newStopPrice)).setScale(10, RoundingMode.HALF_DOWN)));

            if (newStopOcoPrice > 0)
                extra.put("STOP_OCO_PRICE", onSubscribe.repository.decimalFormat.format((new BigDecimal(newStopOcoPrice)).setScale(10, RoundingMode.HALF_DOWN)));

            // A GTX time in force, in any letter case, is sent as the POST_ONLY flag.
            if (onSubscribe.openOrder.getTimeInForce() != null && onSubscribe.openOrder.getTimeInForce().equalsIgnoreCase("GTX"))
                extra.put("POST_ONLY", "true");

            if (onSubscribe.openOrder.isReduceOnly())
                extra.put("REDUCE_ONLY", "true");

            if (onSubscribe.openOrder.isClosePosition())
                extra.put("CLOSE", "true");

            Observable<? extends Pair<?, ?>> observable;
            // Buy orders go through placeOrder and sell orders through createOrderObservable, with
            // identical arguments.
            if (onSubscribe.openOrder.isBuy()) {
                observable = onSubscribe.repository.placeOrder(tradingMarket, exchange, newQty, newPrice,
                        false, tradingOrderType, tradingMarginMode, extra,
                        onSubscribe.marginType, onSubscribe.positionSide, onSubscribe.workingType, onSubscribe.timeInForce, onSubscribe.leverage);
            } else {
                observable = onSubscribe.repository.createOrderObservable(tradingMarket, exchange, newQty, newPrice,
                        false, tradingOrderType, tradingMarginMode, extra,
                        onSubscribe.marginType, onSubscribe.positionSide, onSubscribe.workingType, onSubscribe.timeInForce, onSubscribe.leverage);
            }

            // A null observable means the order could not be submitted. A GenericError with the
            // localized replace-failure message is emitted instead.
            if (observable != null) {
                observable.subscribe(new ReplaceResultSubscriber(this));
            } else {
                GenericError error = new GenericError();
                error.setMessage(OrdersRepository.getContext(onSubscribe.repository).getString(R.string.order_could_not_replace_canceled_error));
                downstream.onNext(error);
                downstream.onCompleted();
            }
        }
    }

    /**
     * An error from the first request is reported as an empty GenericError and completion, never
     * as onError.
     */
    public void onError(Throwable e) {
        GenericError error = new GenericError();
        downstream.onNext(error);
        downstream.onCompleted();
    }

    @Override
    public void onNext(CancelOrderResponse data) {
        onCancelResponse(data);
    }

}
