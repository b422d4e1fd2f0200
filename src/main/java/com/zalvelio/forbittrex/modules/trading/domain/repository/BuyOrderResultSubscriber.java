/*
 * Handles the reply to a buy order placement and decides whether the flow ends here. Errors and
 * empty replies are emitted at once to the downstream subscriber. A successful placement starts a
 * delayed order-detail request handled by BuyOrderDetailSubscriber. The fields are the state
 * shared along the chain: later stages read buyOrder for request data and fill partialResult, then
 * emit it to subscriber with logMessage as its name.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings2;

class BuyOrderResultSubscriber extends Subscriber<Pair<BuyOrderResponse, GenericError>> {
    BuyOrderOnSubscribe buyOrder;
    BrokerTradePartialResult partialResult;
    Subscriber<? super BrokerTradePartialResult> subscriber;
    String logMessage;

    BuyOrderResultSubscriber(BuyOrderOnSubscribe buyOrder, BrokerTradePartialResult partialResult,
                             Subscriber<? super BrokerTradePartialResult> subscriber, String logMessage) {
        this.buyOrder = buyOrder;
        this.partialResult = partialResult;
        this.subscriber = subscriber;
        this.logMessage = logMessage;
    }

    public void handleBuyOrderResponse(Pair<BuyOrderResponse, GenericError> response) {
        BuyOrderResponse buyOrderResponse = null;
        GenericError error = null;

        if (response == null) {
            error = new GenericError();
        } else {
            // The exchange error is kept, and the request is appended to its message. For example,
            // "Insufficient balance" becomes "Insufficient balance (Q: 0.5 - P: <price> - Av:
            // <amount>)". Price and amount are rounded to ten places half-down, then formatted by
            // the broker's decimalFormat.
            if (response.second != null) {
                error = response.second;
                String strPrice = buyOrder.broker.decimalFormat.format(new BigDecimal(buyOrder.price).setScale(10, RoundingMode.HALF_DOWN));
                // Market orders, compared ignoring case, show the R.string.market text in place of
                // a price.
                if (buyOrder.orderType.equalsIgnoreCase("MARKET"))
                    strPrice = buyOrder.broker.getContext().getString(R.string.market);

                String errorMessage = error.getMessage();
                String addMessage = " (Q: " + buyOrder.quantity
                        + " - P: " + strPrice;
                if (buyOrder.availableAmount > -1)
                    addMessage += " - Av: " + buyOrder.broker.decimalFormat.format(new BigDecimal(buyOrder.availableAmount).setScale(10, RoundingMode.HALF_DOWN));
                addMessage += ")";
                error.setMessage(errorMessage + addMessage);
            } else if (response.first == null) {
                error = null;
            } else {
                buyOrderResponse = response.first;
                String cId = buyOrderResponse.getClientOrderId();

                AppSettings2 settings = AppSettings2.getInstance(buyOrder.broker.getContext());
                String accountType = settings.getTradingMode();

                OrdersRepository ordersRepo = OrdersRepository
                        .getInstance(buyOrder.broker.getContext());
                // Looks the order up by its client order id under the trading mode stored in
                // AppSettings2; this placeOrder overload, called with true, returns order details
                // rather than placing an order.
                Observable<Pair<OrderDetailResponse, GenericError>> buyOrderDetailRequest =
                        ordersRepo.placeOrder(buyOrder.baseAsset, buyOrder.quoteAsset, cId, true, accountType,
                                buyOrder.apiKey, buyOrder.apiSecret, buyOrder.option3, buyOrder.option4);

                // The detail request is subscribed 250 ms late, and the return below skips
                // emission so that the later stages finish the downstream subscriber.
                buyOrderDetailRequest
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .delaySubscription(250, TimeUnit.MILLISECONDS)
                        .subscribe(new BuyOrderDetailSubscriber(this));
                return;
            }
        }

        partialResult.setName(logMessage);
        partialResult.setError(error);

        subscriber.onNext(partialResult);
        subscriber.onCompleted();
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable subscriberThrown) {
        // A thrown failure puts a blank GenericError on the seeded result; unlike
        // handleBuyOrderResponse, no name is set here.
        GenericError error = new GenericError();
        partialResult.setError(error);

        subscriber.onNext(partialResult);
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Pair<BuyOrderResponse, GenericError> response) {
        handleBuyOrderResponse(response);
    }
}
