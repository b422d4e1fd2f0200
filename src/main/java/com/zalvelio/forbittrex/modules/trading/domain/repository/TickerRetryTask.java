package com.zalvelio.forbittrex.modules.trading.domain.repository;

import rx.Subscriber;

/**
 * Objeto interno de reintento de consulta de ticker.
 */
class TickerRetryTask implements Runnable {

    /**
     * Constructor
     *
     * @param tickerOnSubscribe Función de subscripción de ticker
     * @param subscriber        Objeto subscriptor
     */
    TickerRetryTask(TickerOnSubscribe tickerOnSubscribe, Subscriber subscriber) {
        this.tickerOnSubscribe = tickerOnSubscribe;
        this.subscriber = subscriber;
    }


    final TickerOnSubscribe tickerOnSubscribe;
    final Subscriber subscriber;

    @Override
    public void run() {
        // Runs the whole fetch again, so the pending-request check and the cache checks are
        // repeated, not skipped.
        tickerOnSubscribe.fetchTicker(subscriber);
    }
}
