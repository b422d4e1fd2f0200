/*
 * Places a sell order each time the observable it backs is subscribed. call builds a log label and
 * a seeded partial result, creates the order through OrdersRepository.createOrderObservable, and
 * passes the reply to SellOrderResultSubscriber. The later stages read these fields directly. They
 * use the assets, credentials and options for the order-detail and trade-price lookups, and price,
 * quantity, order type and availableAmount for error text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class SellOrderOnSubscribe implements Observable.OnSubscribe<BrokerTradePartialResult> {
    BrokerRepository broker;
    String baseAsset;
    String quoteAsset;
    double price;
    double quantity;
    String orderType;
    boolean isLong;
    String positionSide;
    HashMap params;
    String apiKey;
    String apiSecret;
    String option3;
    String option4;
    int accountIndex;
    /**
     * Added to error messages only when it is above -1.
     */
    double availableAmount;

    SellOrderOnSubscribe(BrokerRepository brokerRepository, String baseAsset,
                         String quoteAsset, double price, double quantity,
                         String orderType, boolean isLong, String positionSide,
                         HashMap params,
                         String apiKey, String apiSecret, String option3, String option4, int accountIndex, double availableAmount) {
        this.broker = brokerRepository;
        this.baseAsset = baseAsset;
        this.quoteAsset = quoteAsset;
        this.price = price;
        this.quantity = quantity;
        this.orderType = orderType;
        this.isLong = isLong;
        this.positionSide = positionSide;
        this.params = params;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.option3 = option3;
        this.option4 = option4;
        this.accountIndex = accountIndex;
        this.availableAmount = availableAmount;
    }

    public void placeSellOrder(Subscriber<? super BrokerTradePartialResult> subscriber) {
        // Example: ETH, USDT, price 2000 and quantity 1.5 give "SellOrder: ETH-USDT P: 2000.0 U:
        // 1.5".
        String logMessage = "SellOrder: " + baseAsset + "-" + quoteAsset
                + " P: " + price + " U: " + quantity;

        // Starts with the requested price, quantity and order type; these reach downstream when no
        // order details arrive, and the detail stage replaces them when details do arrive.
        BrokerTradePartialResult partialResult = new BrokerTradePartialResult();
        partialResult.setPrice(price);
        partialResult.setQuantity(quantity);
        partialResult.setOrderType(orderType);

        OrdersRepository ordersRepo = OrdersRepository.getInstance(broker.getContext());
        // Unlike the buy path, which calls placeOrder, the sell placement comes from
        // createOrderObservable with the same arguments.
        Observable<Pair<SellOrderResponse, GenericError>> orderPlacement = ordersRepo
                .createOrderObservable(baseAsset, quoteAsset, quantity, price,
                        isLong, orderType, positionSide, params, apiKey, apiSecret, option3, option4, accountIndex);

        // Runs on the io scheduler and replies on the Android main thread; emission is left to the
        // result subscriber and its follow-up stages.
        orderPlacement
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SellOrderResultSubscriber(this, partialResult, subscriber, logMessage));
    }

    @Override
    public void call(Subscriber<? super BrokerTradePartialResult> subscriber) {
        placeSellOrder(subscriber);
    }
}
