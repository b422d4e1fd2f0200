package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Sets the margin type for one symbol per subscription. MarginTypeResultSubscriber reports the
 * outcome as a MarginTypePartialResult.
 */
class MarginTypeOnSubscribe implements Observable.OnSubscribe<MarginTypePartialResult> {
    BrokerRepository broker;
    String marginType;
    String symbol;
    String apiKey;
    String apiSecret;
    String passphrase;
    String positionSide;
    int leverage;

    MarginTypeOnSubscribe(BrokerRepository broker, String marginType,
                          String symbol, String apiKey, String apiSecret,
                          String passphrase, String positionSide, int leverage) {
        this.broker = broker;
        this.marginType = marginType;
        this.symbol = symbol;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.passphrase = passphrase;
        this.positionSide = positionSide;
        this.leverage = leverage;
    }

    /**
     * The symbol is whole: buildFuturesSymbol puts it before an empty market (and turns a "(PERP)"
     * suffix into "_PERP"). The int leverage field is not sent by setMarginType. The name is
     * "MarginType: " plus the requested type. The request runs on the io scheduler and is
     * observed on the Android main thread.
     */
    public void requestMarginType(Subscriber<? super MarginTypePartialResult> subscriber) {
        String logMessage = "MarginType: " + marginType;

        OrdersRepository ordersRepo = OrdersRepository
                .getInstance(broker.getContext());
        Observable<GenericError> marginTypeRequest =
                ordersRepo.setMarginType(marginType, "", symbol, apiKey, apiSecret, positionSide);

        marginTypeRequest
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MarginTypeResultSubscriber(this, subscriber, logMessage));
    }

    /**
     * Each subscription sends the margin type request again.
     */
    @Override
    public void call(Subscriber<? super MarginTypePartialResult> subscriber) {
        requestMarginType(subscriber);
    }
}
