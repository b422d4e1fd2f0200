/*
 * First step of a USD-M futures ticker. It receives the 24h ticker reply for the request made in
 * TickerOnSubscribe, records the last price and chains a book-ticker request;
 * FuturesBookTickerSubscriber merges that reply and emits the result. The downstream subscriber,
 * testnet flag, symbol and resolved market type are kept so the second step can reuse them and
 * build the same cache key. A TLS handshake failure on the first request clears the session and
 * repeats the whole fetch once per downstream subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import rx.Observable;
import rx.Subscriber;

import app.orders2.StringUtils;
import app.orders2.PriceCache;
import managers.SessionManager;

class FuturesTickerSubscriber extends Subscriber {

    /**
     * Constructor
     *
     * @param tickerOnSubscribe Función de subscripción de ticker
     * @param subscriber        Objeto subscriptor
     * @param testnet           Si se usa la red de pruebas
     * @param futuresSymbol     Símbolo del par en futuros
     * @param resolvedMarketType Tipo de mercado resuelto
     */
    FuturesTickerSubscriber(TickerOnSubscribe tickerOnSubscribe, Subscriber subscriber, boolean testnet, String futuresSymbol, String resolvedMarketType) {
        this.tickerOnSubscribe = tickerOnSubscribe;
        this.subscriber = subscriber;
        this.testnet = testnet;
        this.futuresSymbol = futuresSymbol;
        this.resolvedMarketType = resolvedMarketType;
    }

    /**
     * This symbol comes from the repository's buildFuturesSymbol and is reused so both requests
     * ask about the same contract.
     */
    final String futuresSymbol;
    final String resolvedMarketType;

    final TickerOnSubscribe tickerOnSubscribe;
    final Subscriber subscriber;
    final boolean testnet;

    /**
     * The set is shared by all instances and holds downstream subscribers that have already had
     * their one handshake retry; its weak keys let finished subscribers be garbage-collected.
     */
    private static final Set<Subscriber> RETRIED_SUBSCRIBERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));

    public void handleResponse(BNCTickerResponse response) {
        TickerResponse tickerResponse = null;
        GenericError error = null;
        if (response != null) {
            tickerResponse = new TickerResponse();
            tickerResponse.setLast(response.getLastPrice());

            // The rate is stored with the unresolved marketType from TickerOnSubscribe, which is
            // null or empty whenever the trading-mode setting was used instead.
            PriceCache.Companion.setRate(response.getSymbol(), StringUtils.getDoubleValue(response.getLastPrice()), tickerOnSubscribe.marketType);

            // The testnet flag picks the host, so the book ticker comes from the same network as
            // the 24h ticker.
            String futuresTickerUrl = String.format(testnet ?
                            "https://testnet.binancefuture.com/fapi/v1/ticker/bookTicker?symbol=%1$s" :
                            "https://fapi.binance.com/fapi/v1/ticker/bookTicker?symbol=%1$s",
                    futuresSymbol);
            Observable o = tickerOnSubscribe.repository.getApiService().getTicker(futuresTickerUrl);
            o.subscribe(new FuturesBookTickerSubscriber(FuturesTickerSubscriber.this, tickerResponse));
            // Returning here leaves emission, caching and the market-type reset to
            // FuturesBookTickerSubscriber.
            return;
        } else {
            error = new GenericError();
        }
        // This line is reached only on a null reply, so the pair is (null, GenericError).
        subscriber.onNext(new Pair<>(tickerResponse, error));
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
            // The fetch goes through fetchTicker again, so the margin and cache checks run before
            // a new request. Because add already succeeded, a second handshake failure for this
            // subscriber takes the else branch.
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
        handleResponse((BNCTickerResponse) o);
    }

}
