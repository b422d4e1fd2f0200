/*
 * Produces one (TickerResponse, GenericError) pair for a currency pair and market type, either
 * from local data or from a Binance REST request. fetchTicker first resolves the market type and
 * rejects margin pairs whose exchange info does not allow that kind of margin. When caching is on,
 * it then tries market summaries, a pending-request retry and the five-second ticker cache.
 * Otherwise it marks the pair in the repository, picks the spot, USD-M or COIN-M endpoint and
 * hands the reply to a dedicated subscriber that emits and resets the market type. TickerRetryTask
 * and the handshake retry in those subscribers call fetchTicker again with the same downstream
 * subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

import settings.AppSettings2;

class TickerOnSubscribe implements Observable.OnSubscribe {

    /**
     * Constructor
     *
     * @param repository Repositorio de órdenes
     * @param marketType    Tipo de mercado
     * @param baseCurrency  Moneda base
     * @param quoteCurrency Moneda de cotización
     * @param mCache        Si se consulta la caché antes de pedir el ticker
     */
    TickerOnSubscribe(OrdersRepository repository, String marketType, String baseCurrency, String quoteCurrency, boolean mCache) {
        this.repository = repository;
        this.marketType = marketType;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.useCache = mCache;
    }


    final OrdersRepository repository;
    /**
     * When false, summaries, pending requests and the ticker cache are bypassed, and after the
     * margin check the code goes straight to a network request.
     */
    final boolean useCache;
    /**
     * This may be null or empty, in which case fetchTicker reads the trading mode from settings;
     * the raw value is still what getSymbolLabel and the price cache receive.
     */
    final String marketType;

    @Override
    public void call(Object o) {
        // Each subscription runs one fetch with the subscriber that RxJava passes in.
        Subscriber subscriber = (Subscriber) o;
        fetchTicker(subscriber);
    }

    final String baseCurrency;
    final String quoteCurrency;

    public void fetchTicker(Subscriber subscriber) {
        // When the repository's authenticated flag is set, the call returns without emitting
        // anything.
        if (repository.authenticated) {
            return;
        }
        String resolvedMarketType = "";
        if (marketType == null || marketType.isEmpty()) {
            resolvedMarketType = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();
        } else {
            resolvedMarketType = marketType;
        }

        // Both margin kinds need an exchange-info entry with the matching permission. Base "btc"
        // and quote "usdt" are looked up as "BTCUSDT". A missing entry list, a missing entry or a
        // missing permission emits a null ticker with a GenericError.
        if (resolvedMarketType.equalsIgnoreCase("MARGIN") || resolvedMarketType.equalsIgnoreCase("MARGIN_ISO")) {
            ExchangeInfoItem item = null;
            if (OrdersRepository.getExchangeInfoItems(repository) != null) {
                String label = baseCurrency.toUpperCase() + quoteCurrency.toUpperCase();
                item = OrdersRepository.fetchExchangeInfo(repository, label, "EXCHANGE");
            }
            if (item == null || (resolvedMarketType.equalsIgnoreCase("MARGIN") && !item.isMarginTradingAllowed()) || (resolvedMarketType.equalsIgnoreCase("MARGIN_ISO") && !item.isIsoMarginTradingAllowed())) {
                subscriber.onNext(new Pair<TickerResponse, GenericError>(null, new GenericError()));
                subscriber.onCompleted();
                OrdersRepository.setMarketType(repository, null);
                return;
            }
        }

        if (useCache) {
            if (OrdersRepository.getMarketSummaries(repository) != null && quoteCurrency != null && baseCurrency != null) {
                // Two labels are tried in order: the repository's own label first, then uppercased
                // quote plus base, so "usdt" and "btc" give "USDTBTC".
                String pairLabel = repository.getSymbolLabel(quoteCurrency, baseCurrency, marketType);
                String newPairLabel = quoteCurrency.toUpperCase() + baseCurrency.toUpperCase();
                MarketSummaryItem summary = null;
                if (OrdersRepository.getMarketSummaries(repository).containsKey(pairLabel)) {
                    summary = OrdersRepository.getMarketSummaries(repository).get(pairLabel);
                } else if (OrdersRepository.getMarketSummaries(repository).containsKey(newPairLabel)) {
                    summary = OrdersRepository.getMarketSummaries(repository).get(newPairLabel);
                }
                if (summary != null) {
                    TickerResponse response = new TickerResponse();
                    response.setAsk(summary.getAsk());
                    response.setBid(summary.getBid());
                    response.setLast(summary.getLast());
                    // A summary hit completes without writing the ticker cache or touching the
                    // market type, which was never set on this path.
                    subscriber.onNext(new Pair<TickerResponse, GenericError>(response, null));
                    subscriber.onCompleted();
                    return;
                }
            }
            // The key uses the currencies as given, not uppercased, plus the resolved type; it is
            // the same key the response subscribers write.
            String cacheKey = quoteCurrency + baseCurrency + resolvedMarketType;
            // Ya hay una petición en curso para este par: se reintenta pasado un segundo
            if (OrdersRepository.getPendingRequest(repository) != null && OrdersRepository.getPendingRequest(repository).equalsIgnoreCase(cacheKey)) {
                // The task is posted to the main looper and calls fetchTicker again with the same
                // subscriber, so the fetch keeps waiting one second at a time while the pending
                // request matches.
                TickerRetryTask task = new TickerRetryTask(this, subscriber);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(task, 1000L);
                return;
            }
            if (OrdersRepository.getTickerTimes(repository) != null && OrdersRepository.getTickerCache(repository) != null) {
                if (OrdersRepository.getTickerTimes(repository).get(cacheKey) != null) {
                    long cacheTime = OrdersRepository.getTickerTimes(repository).get(cacheKey);
                    long currentTime = System.currentTimeMillis() / 1000;
                    // El ticker en caché vale durante 5 segundos
                    if ((currentTime - cacheTime) < 5) {
                        TickerResponse response = OrdersRepository.getTickerCache(repository).get(cacheKey);
                        if (response != null) {
                            subscriber.onNext(new Pair<TickerResponse, GenericError>(response, null));
                            subscriber.onCompleted();
                            return;
                        }
                    }
                }
            }
        }

        // This is set before any request, and each response subscriber sets it back to null when
        // it emits.
        OrdersRepository.setMarketType(repository, quoteCurrency + baseCurrency);
        boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();

        if (resolvedMarketType.equalsIgnoreCase("EXCHANGE") ||
                resolvedMarketType.equalsIgnoreCase("SPOT") ||
                resolvedMarketType.equalsIgnoreCase("MARGIN") ||
                resolvedMarketType.equalsIgnoreCase("MARGIN_ISO")) {
            String coinSymbol = baseCurrency.toUpperCase();
            String marketCoin = quoteCurrency.toUpperCase();
            // The spot symbol is base followed by quote, both uppercased, so "btc" and "usdt" give
            // BTCUSDT.
            String sourceTickerUrl = String.format(testnet ?
                            "https://testnet.binance.vision/api/v1/ticker/24hr?symbol=%1$s%2$s" :
                            "https://api.binance.com/api/v1/ticker/24hr?symbol=%1$s%2$s",
                    (coinSymbol), (marketCoin));
            try {
                // The count returned for "requestTicker" becomes the delay in milliseconds before
                // the request is subscribed; the spot branch passes true where the futures
                // branches pass false.
                int counter = OrdersRepository.getOrderCount(repository, "requestTicker", true);
                Observable o = repository.getApiService().getTicker(sourceTickerUrl);
                o = o.delaySubscription(counter, TimeUnit.MILLISECONDS);
                if (o != null) {
                    o.subscribe(new BinanceTickerSubscriber(TickerOnSubscribe.this, subscriber, resolvedMarketType));
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                    OrdersRepository.setMarketType(repository, null);
                }
            } catch (Exception exception) {
                subscriber.onError(null);
                subscriber.onCompleted();
                OrdersRepository.setMarketType(repository, null);
            }
        } else if (resolvedMarketType.equalsIgnoreCase("FUTURES")) {
            // Both futures kinds build the symbol with the same repository helper, from quote then
            // base.
            String futuresSymbol = repository.buildFuturesSymbol(quoteCurrency, baseCurrency);
            String futuresTickerUrl = String.format(testnet ?
                            "https://testnet.binancefuture.com/fapi/v1/ticker/24hr?symbol=%1$s" :
                            "https://fapi.binance.com/fapi/v1/ticker/24hr?symbol=%1$s",
                    futuresSymbol);
            int counter = OrdersRepository.getOrderCount(repository, "requestTicker", false);

            Observable o = repository.getApiService().getTicker(futuresTickerUrl);
            o = o.delaySubscription(counter, TimeUnit.MILLISECONDS);
            if (o != null) {
                o.subscribe(new FuturesTickerSubscriber(TickerOnSubscribe.this, subscriber, testnet, futuresSymbol, resolvedMarketType));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
                OrdersRepository.setMarketType(repository, null);
            }
        } else if (resolvedMarketType.equalsIgnoreCase("FUT_COIN_M")) {
            String deliverySymbol = repository.buildFuturesSymbol(quoteCurrency, baseCurrency);
            String deliveryTickerUrl = String.format(testnet ?
                            "https://testnet.binancefuture.com/dapi/v1/ticker/24hr?symbol=%1$s" :
                            "https://dapi.binance.com/dapi/v1/ticker/24hr?symbol=%1$s",
                    deliverySymbol);
            int counter = OrdersRepository.getOrderCount(repository, "requestTicker", false);

            // COIN-M uses getTickerList, and DeliveryTickerSubscriber reads the reply as a list.
            Observable o = repository.getApiService().getTickerList(deliveryTickerUrl);
            o = o.delaySubscription(counter, TimeUnit.MILLISECONDS);
            if (o != null) {
                o.subscribe(new DeliveryTickerSubscriber(this, subscriber, testnet, deliverySymbol, resolvedMarketType));
            } else {
                subscriber.onError(null);
                subscriber.onCompleted();
                OrdersRepository.setMarketType(repository, null);
            }
        }
    }

}
