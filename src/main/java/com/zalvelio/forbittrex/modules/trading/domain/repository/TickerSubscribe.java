/*
 * Starts a 24-hour ticker request for one market and picks the response handler by market type.
 * When subscribed, call passes the subscriber to fetchTicker, which resolves the market type,
 * chooses the testnet or live host, builds the symbol and URL, and subscribes the matching
 * callback to the API observable. Each callback reads this object's repository and asset fields,
 * and delivers its result to the same subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import settings.AppSettings2;

import rx.Observable;
import rx.Subscriber;

class TickerSubscribe implements Observable.OnSubscribe {
    final OrdersRepository repository;
    /**
     * May be null or empty, in which case fetchTicker uses the trading mode from the app settings.
     */
    final String marketType;
    final String baseAsset;
    final String quoteAsset;

    TickerSubscribe(OrdersRepository repo, String market, String base, String quote) {
        this.repository = repo;
        this.marketType = market;
        this.baseAsset = base;
        this.quoteAsset = quote;
    }

    @Override
    public void call(Object obj) { fetchTicker((Subscriber) obj); }

    public void fetchTicker(final Subscriber subscriber) {
        // Fall back to the market type stored in the settings when none was given
        final String marketTypeToUse = (this.marketType == null || this.marketType.isEmpty())
                ? AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode()
                : this.marketType;
        // Testnet mode switches each branch to its testnet host; the path and query are the same.
        boolean testnetMode = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();

        // USD-margined futures: the symbol is built from upper-cased assets, and the single-object
        // endpoint is used.
        if (marketTypeToUse != null && marketTypeToUse.equalsIgnoreCase("FUTURES")) {
            final String symbol = repository.buildFuturesSymbol(baseAsset.toUpperCase(), quoteAsset.toUpperCase());
            String urlCall = String.format(testnetMode
                    ? "https://testnet.binancefuture.com/fapi/v1/ticker/24hr?symbol=%1$s"
                    : "https://fapi.binance.com/fapi/v1/ticker/24hr?symbol=%1$s", symbol);

            Observable ticker24 = repository.getApiService().getTicker(urlCall);
            // If the API service returns no observable, the subscriber gets onError(null) and then
            // onCompleted; the other branches do the same.
            if (ticker24 != null) {
                ticker24.subscribe(new TickerSubscriber(this, subscriber, symbol));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
            }

        } else if (marketTypeToUse != null && marketTypeToUse.equalsIgnoreCase("FUT_COIN_M")) {
            // Coin-margined futures: the assets are passed without upper-casing, and the list
            // endpoint feeds FuturesTickerCallback.
            final String symbol = repository.buildFuturesSymbol(baseAsset, quoteAsset);
            String urlCall = String.format(testnetMode
                    ? "https://testnet.binancefuture.com/dapi/v1/ticker/24hr?symbol=%1$s"
                    : "https://dapi.binance.com/dapi/v1/ticker/24hr?symbol=%1$s", symbol);

            Observable ticker24 = repository.getApiService().getTickerList(urlCall);
            if (ticker24 != null) {
                ticker24.subscribe(new FuturesTickerCallback(this, subscriber, symbol));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
            }

        } else {
            // Spot symbol is the quote asset followed by the base asset, both upper-cased;
            // quoteAsset "eth" and baseAsset "btc" give ETHBTC.
            String urlCall = String.format(testnetMode
                    ? "https://testnet.binance.vision/api/v1/ticker/24hr?symbol=%1$s%2$s"
                    : "https://api.binance.com/api/v1/ticker/24hr?symbol=%1$s%2$s",
                    quoteAsset.toUpperCase(), baseAsset.toUpperCase());

            Observable ticker24 = repository.getApiService().getTicker(urlCall);
            if (ticker24 != null) {
                ticker24.subscribe(new SpotTickerCallback(this, subscriber));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
            }
        }
    }
}
