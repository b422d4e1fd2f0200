/*
 * Requests up to 50 recent public trades for one currency pair and passes the result to
 * TradesSubscriber. The market type comes from the constructor or, when that is null or empty,
 * from the app's trading mode. It selects the futures, coin-margined or spot endpoint, and the
 * testnet setting picks the host. TradesSubscriber may call fetchTrades again with the same
 * downstream subscriber to retry after a handshake failure.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import settings.AppSettings2;

import rx.Observable;
import rx.Subscriber;

class TradesLoader implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final String requestedMarketType;
    final String quoteCurrency;
    final String baseCurrency;

    TradesLoader(OrdersRepository repository, String requestedMarketType, String quoteCurrency, String baseCurrency) {
        this.repository = repository;
        this.requestedMarketType = requestedMarketType;
        this.quoteCurrency = quoteCurrency;
        this.baseCurrency = baseCurrency;
    }

    @Override public void call(Object subscriber) { fetchTrades((Subscriber) subscriber); }

    public void fetchTrades(Subscriber s){
        String marketType = (requestedMarketType == null || requestedMarketType.isEmpty()) ? AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode() : requestedMarketType;
        boolean isTestnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();

        String url;
        // Both futures types format the symbol with buildFuturesSymbol(quote, base). Spot joins
        // base and quote upper-cased, so "eth" and "btc" give the symbol ETHBTC.
        if(marketType.equalsIgnoreCase("FUTURES")){
            String urlText = isTestnet ? "https://testnet.binancefuture.com/fapi/v1/trades?symbol=%1$s&limit=50" : "https://fapi.binance.com/fapi/v1/trades?symbol=%1$s&limit=50";
            url = String.format(urlText, repository.buildFuturesSymbol(quoteCurrency, baseCurrency));
        }
        else if(marketType.equalsIgnoreCase("FUT_COIN_M")){
            String urlText = isTestnet ? "https://testnet.binancefuture.com/dapi/v1/trades?symbol=%1$s&limit=50" : "https://dapi.binance.com/dapi/v1/trades?symbol=%1$s&limit=50";
            url = String.format(urlText, repository.buildFuturesSymbol(quoteCurrency, baseCurrency));
        }
        else{
            String urlText = isTestnet ? "https://testnet.binance.vision/api/v1/trades?symbol=%1$s%2$s&limit=50" : "https://api.binance.com/api/v1/trades?symbol=%1$s%2$s&limit=50";
            url = String.format(urlText, baseCurrency.toUpperCase(), quoteCurrency.toUpperCase());
        }

        // A missing observable ends the stream with onError(null) and onCompleted, and no retry is
        // attempted.
        Observable content = repository.getApiService().getLastTrades(url);
        if (content != null) {
            content.subscribe(new TradesSubscriber(this, s));
        }
        else {
            s.onError(null);
            s.onCompleted();
        }
    }
}
