/*
 * Sends a leverage change for one symbol each time the observable it backs is subscribed. call
 * runs requestLeverage, which asks OrdersRepository.setLeverage and hands the reply, the
 * downstream subscriber and a log label to LeverageResultSubscriber. The request runs on the io
 * scheduler and is observed on the Android main thread. The leverage sent is the leverageText
 * string; the int leverage field is not passed to setLeverage.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class LeverageOnSubscribe implements Observable.OnSubscribe<MarginTypePartialResult> {
    BrokerRepository broker;
    String symbol;
    String baseAsset;
    String quoteAsset;
    String apiKey;
    String apiSecret;
    String passphrase;
    String marginMode;
    String positionSide;
    String leverageText;
    int leverage;

    LeverageOnSubscribe(BrokerRepository broker, String symbol, String baseAsset,
                        String quoteAsset, String apiKey,
                        String apiSecret, String passphrase, String marginMode, String positionSide,
                        String leverageText, int leverage) {
        this.broker = broker;
        this.symbol = symbol;
        this.baseAsset = baseAsset;
        this.quoteAsset = quoteAsset;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.passphrase = passphrase;
        this.marginMode = marginMode;
        this.positionSide = positionSide;
        this.leverageText = leverageText;
        this.leverage = leverage;
    }

    public void requestLeverage(Subscriber<? super MarginTypePartialResult> subscriber) {
        // Label for the result; for example, symbol BTCUSDT gives "Leverage: BTCUSDT".
        String logMessage = "Leverage: " + symbol;

        OrdersRepository ordersRepo = OrdersRepository
                .getInstance(broker.getContext());
        // setLeverage gets the base and quote assets as well as the whole symbol, along with the
        // margin mode, passphrase and position side.
        Observable<GenericError> leverageRequest =
                ordersRepo.setLeverage(leverageText, baseAsset, quoteAsset, symbol, marginMode, apiKey, apiSecret,
                        passphrase, positionSide);

        leverageRequest
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LeverageResultSubscriber(this, subscriber, logMessage));
    }

    @Override
    public void call(Subscriber<? super MarginTypePartialResult> subscriber) {
        requestLeverage(subscriber);
    }
}
