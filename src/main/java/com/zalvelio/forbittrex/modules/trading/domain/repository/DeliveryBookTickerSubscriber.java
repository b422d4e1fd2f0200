/*
 * Completes a COIN-M futures ticker. DeliveryTickerSubscriber has already put the last price into
 * a TickerResponse and requested the book ticker. This subscriber adds ask and bid from that list
 * reply, caches the result and finishes the downstream subscriber that DeliveryTickerSubscriber
 * holds. Each path through handleResponse or onError emits one pair, completes the downstream and
 * sets the repository's market type back to null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import java.util.ArrayList;

import rx.Subscriber;

class DeliveryBookTickerSubscriber extends Subscriber {

    /**
     * Constructor
     *
     * @param deliveryTickerSubscriber Objeto subscriptor
     * @param tickerResponse      Objeto de respuesta de ticker
     */
    DeliveryBookTickerSubscriber(DeliveryTickerSubscriber deliveryTickerSubscriber, TickerResponse tickerResponse) {

        this.deliveryTickerSubscriber = deliveryTickerSubscriber;
        this.tickerResponse = tickerResponse;
    }

    final DeliveryTickerSubscriber deliveryTickerSubscriber;
    /**
     * This is the same object the parent created, already holding the last price; ask and bid are
     * written into it here.
     */
    final TickerResponse tickerResponse;

    public void handleResponse(ArrayList result) {
        GenericError error = null;
        // Only the first element is read. A null or empty list skips the cache and emits the
        // partly filled ticker, with only its last price, together with a GenericError.
        if (result instanceof ArrayList && result.size() > 0) {
            BNCTickerResponse first = (BNCTickerResponse) result.get(0);
            tickerResponse.setAsk(first.getAskPrice());
            tickerResponse.setBid(first.getBidPrice());
            if (OrdersRepository.getTickerTimes(deliveryTickerSubscriber.tickerOnSubscribe.repository) != null && OrdersRepository.getTickerCache(deliveryTickerSubscriber.tickerOnSubscribe.repository) != null) {
                // The key has the layout TickerOnSubscribe reads: quote "USDT", base "BTC" and
                // type "FUT_COIN_M" give "USDTBTCFUT_COIN_M".
                String cacheKey = deliveryTickerSubscriber.tickerOnSubscribe.quoteCurrency + deliveryTickerSubscriber.tickerOnSubscribe.baseCurrency + deliveryTickerSubscriber.resolvedMarketType;
                // The time is stored in whole seconds, matching the five-second freshness check in
                // TickerOnSubscribe.
                long currentTime = System.currentTimeMillis() / 1000;
                OrdersRepository.getTickerTimes(deliveryTickerSubscriber.tickerOnSubscribe.repository).put(cacheKey, currentTime);
                OrdersRepository.getTickerCache(deliveryTickerSubscriber.tickerOnSubscribe.repository).put(cacheKey, tickerResponse);
            }
        } else {
            error = new GenericError();
        }
        deliveryTickerSubscriber.subscriber.onNext(new Pair<TickerResponse, GenericError>(tickerResponse, error));
        deliveryTickerSubscriber.subscriber.onCompleted();
        OrdersRepository.setMarketType(deliveryTickerSubscriber.tickerOnSubscribe.repository, null);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // No retry happens at this stage; any error drops the last price already fetched and emits
        // a null ticker with a GenericError.
        deliveryTickerSubscriber.subscriber.onNext(new Pair<TickerResponse, GenericError>(null, new GenericError()));
        deliveryTickerSubscriber.subscriber.onCompleted();
        OrdersRepository.setMarketType(deliveryTickerSubscriber.tickerOnSubscribe.repository, null);
    }

    @Override
    public void onNext(Object o) {
        handleResponse((ArrayList) o);
    }

}
