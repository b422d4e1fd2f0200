/*
 * Second step of a USD-M futures ticker. FuturesTickerSubscriber builds a TickerResponse with the
 * last price and requests the book ticker. This subscriber fills ask and bid from that
 * single-object reply, caches the ticker and finishes the downstream subscriber that
 * FuturesTickerSubscriber owns. Each outcome emits one pair, completes the downstream and sets the
 * repository's market type back to null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import rx.Subscriber;

class FuturesBookTickerSubscriber extends Subscriber {

    /**
     * Constructor
     *
     * @param futuresTickerSubscriber Objeto subscriptor
     * @param tickerResponse      Objeto de respuesta de ticker
     */
    FuturesBookTickerSubscriber(FuturesTickerSubscriber futuresTickerSubscriber, TickerResponse tickerResponse) {

        this.futuresTickerSubscriber = futuresTickerSubscriber;
        this.tickerResponse = tickerResponse;
    }

    final FuturesTickerSubscriber futuresTickerSubscriber;
    /**
     * This is the same object the parent created, so changing it here is what merges the two
     * replies into one ticker.
     */
    final TickerResponse tickerResponse;

    public void handleResponse(BNCTickerResponse result) {
        GenericError error = null;
        // A null reply skips the cache and emits the ticker with only its last price set, paired
        // with a GenericError.
        if (result != null) {
            tickerResponse.setAsk(result.getAskPrice());
            tickerResponse.setBid(result.getBidPrice());
            if (OrdersRepository.getTickerTimes(futuresTickerSubscriber.tickerOnSubscribe.repository) != null && OrdersRepository.getTickerCache(futuresTickerSubscriber.tickerOnSubscribe.repository) != null) {
                // The key is quote, base and resolved market type joined together, the layout
                // TickerOnSubscribe uses for its lookups.
                String cacheKey = futuresTickerSubscriber.tickerOnSubscribe.quoteCurrency + futuresTickerSubscriber.tickerOnSubscribe.baseCurrency + futuresTickerSubscriber.resolvedMarketType;
                // The time is in seconds, so TickerOnSubscribe treats the entry as fresh for under
                // five seconds: stored at 1000, a read at 1004 is still a hit.
                long currentTime = System.currentTimeMillis() / 1000;
                OrdersRepository.getTickerTimes(futuresTickerSubscriber.tickerOnSubscribe.repository).put(cacheKey, currentTime);
                OrdersRepository.getTickerCache(futuresTickerSubscriber.tickerOnSubscribe.repository).put(cacheKey, tickerResponse);
            }
        } else {
            error = new GenericError();
        }
        futuresTickerSubscriber.subscriber.onNext(new Pair<TickerResponse, GenericError>(tickerResponse, error));
        futuresTickerSubscriber.subscriber.onCompleted();
        OrdersRepository.setMarketType(futuresTickerSubscriber.tickerOnSubscribe.repository, null);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Errors are not retried here; the downstream gets a null ticker with a GenericError even
        // though the last price was already known.
        futuresTickerSubscriber.subscriber.onNext(new Pair<TickerResponse, GenericError>(null, new GenericError()));
        futuresTickerSubscriber.subscriber.onCompleted();
        OrdersRepository.setMarketType(futuresTickerSubscriber.tickerOnSubscribe.repository, null);
    }

    @Override
    public void onNext(Object o) {
        handleResponse((BNCTickerResponse) o);
    }

}
