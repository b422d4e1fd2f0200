/*
 * Loads 24-hour market summaries for one market type, either from the repository's depth cache or
 * from the matching ticker endpoint. "FUTURES" and "FUT_COIN_M" use their own endpoints with
 * FuturesSummaryTickerSubscriber and CoinMTickerSubscriber. Every other type, including null, uses
 * the spot endpoint with SpotTickerSubscriber. Those subscribers write the fresh list back into
 * the depth cache, so a later call with useCache true can skip the request. The testnet setting
 * chooses between the test and live hosts.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import java.util.ArrayList;

import settings.AppSettings2;

import rx.Observable;
import rx.Subscriber;

class TickerSummaryLoader implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final boolean useCache;
    final String marketType;

    TickerSummaryLoader(OrdersRepository repository, boolean useCache, String marketType) {
        this.repository = repository;
        this.useCache = useCache;
        this.marketType = marketType;
    }

    @Override public void call(Object subscriber) { fetchTickerSummaries((Subscriber) subscriber); }

    public void fetchTickerSummaries(final Subscriber s){
        // A cached list is returned without a request only when useCache is true. An empty or
        // null cached list still falls through to a network fetch.
        if(useCache && marketType!=null && OrdersRepository.getDepthCache(repository).containsKey(marketType)){
            ArrayList items = (ArrayList) OrdersRepository.getDepthCache(repository).get(marketType);
            if(items!=null && !items.isEmpty()){
                s.onNext(new Pair(items, null));
                s.onCompleted();
                return;
            }
        }
        boolean isTestnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            String urlText = isTestnet ? "https://testnet.binancefuture.com/fapi/v1/ticker/24hr" : "https://fapi.binance.com/fapi/v1/ticker/24hr";
            String url = String.format(urlText);

            Observable content = repository.getApiService().getTickers(url);
            // A null observable from the API service is reported as onError(null) then
            // onCompleted, and the other two branches do the same.
            if (content != null) {
                content.subscribe(new FuturesSummaryTickerSubscriber(this, s));
            }
            else {
                s.onError(null);
                s.onCompleted();
            }
        }
        else if(marketType!=null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
            String urlText = isTestnet ? "https://testnet.binancefuture.com/dapi/v1/ticker/24hr" : "https://dapi.binance.com/dapi/v1/ticker/24hr";
            String url = String.format(urlText);

            Observable content = repository.getApiService().getTickers(url);
            if (content != null) {
                content.subscribe(new CoinMTickerSubscriber(this, s));
            }
            else {
                s.onError(null);
                s.onCompleted();
            }
        }
        else{
            // The spot branch also serves margin types, and SpotTickerSubscriber filters them by
            // margin flags.
            String url = isTestnet ? "https://testnet.binance.vision/api/v3/ticker/24hr" : "https://api.binance.com/api/v3/ticker/24hr";

            // Spot uses getMarketSummaries rather than getTickers, matching the response type
            // SpotTickerSubscriber casts to.
            Observable content = repository.getApiService().getMarketSummaries(url);
            if (content != null) {
                content.subscribe(new SpotTickerSubscriber(this, s));
            } else {
                s.onError(null);
                s.onCompleted();
            }
        }
    }
}
