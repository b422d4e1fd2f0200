/*
 * Emits candlestick history for one symbol. fetchKlines resolves the account type, builds an
 * unsigned klines URL for the spot, FUTURES or FUT_COIN_M market and subscribes KlinesSubscriber,
 * which parses and emits the rows.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import settings.AppSettings2;

class KlinesOnSubscribe implements rx.Observable.OnSubscribe {
    final String accountType;
    final String baseAsset;
    final String interval;
    final String limit;
    final OrdersRepository repository;
    final String quoteAsset;

    KlinesOnSubscribe(OrdersRepository repository, String accountType, String quoteAsset, String baseAsset, String interval, String limit) {
        this.repository = repository;
        this.accountType = accountType;
        this.baseAsset = baseAsset;
        this.quoteAsset = quoteAsset;
        this.interval = interval;
        this.limit = limit;
    }

    @Override
    public void call(Object o) {
        fetchKlines((rx.Subscriber) o);
    }

    public void fetchKlines(final rx.Subscriber subscriber) {
        // When the repository's authenticated flag is set, the call returns without emitting or
        // completing.
        if (repository.authenticated) {
            return;
        }

        // Costruiamo gli URL per le candele
        String accountTypeLocal = accountType;
        // A blank accountType falls back to the settings' trading mode; any type other than
        // FUTURES and FUT_COIN_M, such as MARGIN, takes the spot URL.
        if (accountTypeLocal == null || accountTypeLocal.isEmpty()) {
            accountTypeLocal = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();
        }
        boolean useTestnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();

        // Futures URLs use buildFuturesSymbol, while the spot URL joins baseAsset and quoteAsset
        // upper-cased, so "btc" and "usdt" give BTCUSDT.
        String symbol = repository.buildFuturesSymbol(quoteAsset, baseAsset);
        String url;
        if (accountTypeLocal.equalsIgnoreCase("FUTURES")) {
            url = String.format(useTestnet ? "https://testnet.binancefuture.com/fapi/v1/klines?symbol=%1$s&interval=%2$s"
                    : "https://fapi.binance.com/fapi/v1/klines?symbol=%1$s&interval=%2$s", symbol, interval);
        } else if (accountTypeLocal.equalsIgnoreCase("FUT_COIN_M")) {
            url = String.format(useTestnet ? "https://testnet.binancefuture.com/dapi/v1/klines?symbol=%1$s&interval=%2$s"
                    : "https://dapi.binance.com/dapi/v1/klines?symbol=%1$s&interval=%2$s", symbol, interval);
        } else {
            url = String.format(useTestnet ? "https://testnet.binance.vision/api/v1/klines?symbol=%1$s%2$s&interval=%3$s"
                    : "https://api.binance.com/api/v1/klines?symbol=%1$s%2$s&interval=%3$s", baseAsset.toUpperCase(), quoteAsset.toUpperCase(), interval);
        }

        // A null or empty limit leaves the parameter off the URL.
        if (limit != null && !limit.isEmpty()) {
            url = url + "&limit=" + limit;
        }

        // A null observable ends with a null error and completion; otherwise the futures-style
        // symbol is passed on to tag each candle, even for spot requests.
        rx.Observable observable = repository.getApiService().getKlines(url);
        if (observable == null) {
            subscriber.onError(null);
            subscriber.onCompleted();
        } else {
            observable.subscribe(new KlinesSubscriber(this, subscriber, symbol));
        }
    }
}
