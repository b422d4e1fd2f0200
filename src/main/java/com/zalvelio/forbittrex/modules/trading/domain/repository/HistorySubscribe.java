/*
 * On subscription, builds a signed trade-history request for one currency pair, using the trading
 * mode, keys and testnet flag from app settings. It forwards the response to a
 * HistoryTradesSubscriber, which emits the final Pair to the same subscriber. A null or empty base
 * currency short-circuits to an empty list with no error. The request is delayed by a wait the
 * repository computes for the "requestOrdersHistory" key.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import settings.AppSettings2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

class HistorySubscribe implements Observable.OnSubscribe {
    final OrdersRepository sourceOrdersRepository;
    final String baseCurrency;
    final String quoteCurrency;

    HistorySubscribe(OrdersRepository orRepository, String base, String quote) {
        this.sourceOrdersRepository = orRepository;
        this.baseCurrency = base;
        this.quoteCurrency = quote;
    }

    @Override
    public void call(Object obSubscriber) {
        fetchOrdersHistory((Subscriber) obSubscriber);
    }

    public void fetchOrdersHistory(Subscriber subscriber) {
        if (baseCurrency != null && !baseCurrency.isEmpty()) {
            String apiKey = AppSettings2.getInstance(OrdersRepository.getContext(sourceOrdersRepository)).getApiKey();
            String secretKey = AppSettings2.getInstance(OrdersRepository.getContext(sourceOrdersRepository)).getApiSecret();
            String marketType = AppSettings2.getInstance(OrdersRepository.getContext(sourceOrdersRepository)).getTradingMode();
            boolean isTestnet = AppSettings2.getInstance(OrdersRepository.getContext(sourceOrdersRepository)).isTestnetEnabled();
            // The timestamp is local time plus the repository's getLastUpdateTime value; for
            // example, 1000000 ms plus 500 gives "1000500".
            String timeStamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(sourceOrdersRepository));
            // Spot and margin symbols join the upper-cased base and quote, so "eth" and "btc" give
            // "ETHBTC"; both futures modes instead call buildFuturesSymbol with quote first, then
            // base.
            String symbol = baseCurrency.toUpperCase() + quoteCurrency.toUpperCase();
            if (marketType.equalsIgnoreCase("FUTURES")) {
                symbol = sourceOrdersRepository.buildFuturesSymbol(quoteCurrency, baseCurrency);
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                symbol = sourceOrdersRepository.buildFuturesSymbol(quoteCurrency, baseCurrency);
            }
            String params = "symbol=" + symbol + "&recvWindow=30000&timestamp=" + timeStamp;
            // Because isIsolated is added to params before signing, the isolated-margin flag is
            // covered by the signature.
            if (marketType.equalsIgnoreCase("MARGIN_ISO")) {
                params = params + "&isIsolated=true";
            }
            // the signature covers the complete query string
            String signature = OrdersRepository.signHmacSha256(params, secretKey);
            // For a trading mode not listed below, the URL stays empty and is still passed to
            // getOrderTrades.
            String url = "";
            if (marketType.equalsIgnoreCase("EXCHANGE")) {
                // The spot URL rebuilds the query text rather than reusing params; the two match
                // only because isIsolated is never added in EXCHANGE mode.
                url = (isTestnet ? "https://testnet.binance.vision/api/v3/myTrades" : "https://api.binance.com/api/v3/myTrades") + "?symbol=" + symbol + "&recvWindow=30000&timestamp=" + timeStamp + "&signature=" + signature;
            } else if (marketType.equalsIgnoreCase("MARGIN") || marketType.equalsIgnoreCase("MARGIN_ISO")) {
                url = (isTestnet ? "https://testnet.binance.vision/sapi/v1/margin/myTrades" : "https://api.binance.com/sapi/v1/margin/myTrades") + "?" + params + "&signature=" + signature;
            } else if (marketType.equalsIgnoreCase("FUTURES")) {
                url = (isTestnet ? "https://testnet.binancefuture.com/fapi/v1/userTrades" : "https://fapi.binance.com/fapi/v1/allOrders") + "?" + params + "&signature=" + signature;
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                url = (isTestnet ? "https://testnet.binancefuture.com/dapi/v1/userTrades" : "https://dapi.binance.com/dapi/v1/allOrders") + "?" + params + "&signature=" + signature;
            }
            // Milliseconds to delay the subscription to the history request.
            int waitGofor = OrdersRepository.getOrderCount(sourceOrdersRepository, "requestOrdersHistory", true);
            Observable obTS = sourceOrdersRepository.getApi(true).getOrderTrades(apiKey, url).delaySubscription((long) waitGofor, TimeUnit.MILLISECONDS);
            if (obTS != null) {
                obTS.subscribe(new HistoryTradesSubscriber(this, subscriber, marketType, symbol));
                return;
            }
            // When no Observable is returned, the subscriber receives onError with a null
            // Throwable.
            subscriber.onError(null);
            subscriber.onCompleted();
            return;
        }
        // An empty list with a null error means "no history", not a failure.
        subscriber.onNext(new Pair(new ArrayList(), null));
        subscriber.onCompleted();
    }
}
