package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import rx.Subscriber;

import app.orders2.StringUtils;
import app.orders2.PriceCache;
import managers.SessionManager;

/**
 * Handles the spot 24h ticker response. Every outcome except the one handshake retry emits one pair to
 * the downstream subscriber and completes it.
 */
class BinanceTickerSubscriber extends Subscriber {

    /**
     * Constructor
     *
     * @param tickerOnSubscribe Función de subscripción de ticker
     * @param subscriber        Objeto subscriptor
     * @param resolvedMarketType Tipo de mercado resuelto
     */
    BinanceTickerSubscriber(TickerOnSubscribe tickerOnSubscribe, Subscriber subscriber, String resolvedMarketType) {
        this.tickerOnSubscribe = tickerOnSubscribe;
        this.subscriber = subscriber;
        this.resolvedMarketType = resolvedMarketType;
    }

    final TickerOnSubscribe tickerOnSubscribe;
    final Subscriber subscriber;
    final String resolvedMarketType;

    private static final Set<Subscriber> RETRIED_SUBSCRIBERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));

    public void handleResponse(BNCTickerResponse response) {
        TickerResponse tickerResponse = null;
        GenericError error = null;
        if (response != null) {
            // The price cache uses the requested marketType, while the ticker cache below uses
            // resolvedMarketType.
            PriceCache.Companion.setRate(response.getSymbol(), StringUtils.getDoubleValue(response.getLastPrice()), tickerOnSubscribe.marketType);
            tickerResponse = new TickerResponse();
            tickerResponse.setAsk(response.getAskPrice());
            tickerResponse.setBid(response.getBidPrice());
            tickerResponse.setLast(response.getLastPrice());
            if (OrdersRepository.getTickerTimes(tickerOnSubscribe.repository) != null && OrdersRepository.getTickerCache(tickerOnSubscribe.repository) != null) {
                // Key is quote + base + resolved type, e.g. "BTC", "ETH", "SPOT" gives
                // "BTCETHSPOT". It must match the key TickerOnSubscribe reads.
                String cacheKey = tickerOnSubscribe.quoteCurrency + tickerOnSubscribe.baseCurrency + resolvedMarketType;
                // Stored in seconds to match the 5-second freshness check in TickerOnSubscribe.
                long currentTime = System.currentTimeMillis() / 1000;
                OrdersRepository.getTickerTimes(tickerOnSubscribe.repository).put(cacheKey, currentTime);
                OrdersRepository.getTickerCache(tickerOnSubscribe.repository).put(cacheKey, tickerResponse);
            }
        } else {
            error = new GenericError();
        }
        subscriber.onNext(new Pair<>(tickerResponse, error));
        subscriber.onCompleted();
        // Reset after every outcome, whether it succeeded or failed.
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
            // Any other error, or a repeated handshake failure, gives a null ticker with a GenericError.
            RETRIED_SUBSCRIBERS.remove(subscriber);
            subscriber.onNext(new Pair<TickerResponse, GenericError>(null, new GenericError()));
            subscriber.onCompleted();
            OrdersRepository.setMarketType(tickerOnSubscribe.repository, null);
        }
    }

    @Override
    public void onNext(Object o) {
        handleResponse((BNCTickerResponse) o);
    }

}
