package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import rx.Observable;
import rx.Subscriber;

import managers.SessionManager;

/**
 * COIN-M counterpart of FuturesTickerSubscriber. The delivery API answers with a list rather than
 * a single object.
 */
class DeliveryTickerSubscriber extends Subscriber {

    /**
     * Constructor
     *
     * @param tickerOnSubscribe Función de subscripción de ticker
     * @param subscriber        Objeto subscriptor
     * @param testnet           Si se usa la red de pruebas
     * @param deliverySymbol    Símbolo del par en futuros COIN-M
     * @param resolvedMarketType Tipo de mercado resuelto
     */
    DeliveryTickerSubscriber(TickerOnSubscribe tickerOnSubscribe, Subscriber subscriber, boolean testnet, String deliverySymbol, String resolvedMarketType) {
        this.tickerOnSubscribe = tickerOnSubscribe;
        this.subscriber = subscriber;
        this.testnet = testnet;
        this.deliverySymbol = deliverySymbol;
        this.resolvedMarketType = resolvedMarketType;
    }

    final TickerOnSubscribe tickerOnSubscribe;
    final Subscriber subscriber;
    final boolean testnet;
    final String resolvedMarketType;
    final String deliverySymbol;

    private static final Set<Subscriber> RETRIED_SUBSCRIBERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));

    public void handleResponse(ArrayList result) {
        TickerResponse tickerResponse = null;
        GenericError error = null;
        // A null or empty list yields a GenericError, and only the first element is read.
        if (result instanceof ArrayList && result.size() > 0) {
            BNCTickerResponse first = (BNCTickerResponse) result.get(0);
            tickerResponse = new TickerResponse();
            // Only last is set here. Ask and bid come from DeliveryBookTickerSubscriber on this
            // same object.
            tickerResponse.setLast(first.getLastPrice());
            String bookTickerUrl = String.format(testnet ?
                            "https://testnet.binancefuture.com/dapi/v1/ticker/bookTicker?symbol=%1$s" :
                            "https://dapi.binance.com/dapi/v1/ticker/bookTicker?symbol=%1$s",
                    deliverySymbol);
            // getTickerList is used because the book ticker also comes back as a list.
            Observable o = tickerOnSubscribe.repository.getApiService().getTickerList(bookTickerUrl);
            o.subscribe(new DeliveryBookTickerSubscriber(DeliveryTickerSubscriber.this, tickerResponse));
            return;
        } else {
            error = new GenericError();
        }
        subscriber.onNext(new Pair<TickerResponse, GenericError>(tickerResponse, error));
        subscriber.onCompleted();
        OrdersRepository.setMarketType(tickerOnSubscribe.repository, null);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // A handshake failure clears the session, refreshes orders and repeats the fetch for the
        // same subscriber once.
        if (e instanceof SSLHandshakeException && RETRIED_SUBSCRIBERS.add(subscriber)) {
            SessionManager.getInstance(OrdersRepository.getContext(tickerOnSubscribe.repository)).clearSession();
            OrdersRepository.refreshOrders(tickerOnSubscribe.repository);
            tickerOnSubscribe.fetchTicker(subscriber);
        } else {
            // Any other error, or a repeated handshake failure, gives a null ticker with a GenericError and resets the market type.
            RETRIED_SUBSCRIBERS.remove(subscriber);
            subscriber.onNext(new Pair<TickerResponse, GenericError>(null, new GenericError()));
            subscriber.onCompleted();
            OrdersRepository.setMarketType(tickerOnSubscribe.repository, null);
        }
    }

    @Override
    public void onNext(Object o) {
        handleResponse((ArrayList) o);
    }

}
