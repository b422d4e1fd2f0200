/*
 * Requests Binance position risk for a FUTURES or FUT_COIN_M market, on the testnet or main host,
 * as an Observable source. The response goes to PositionsCallback, which picks the leverage entry
 * for the pair. The resolved market type is passed along so the callback builds the symbol for the
 * same market. Any other market type completes at once with (null, null) and makes no network
 * call.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import java.util.concurrent.TimeUnit;

import settings.AppSettings2;

import rx.Observable;
import rx.Subscriber;

class LeverageFetch implements rx.Observable.OnSubscribe {

    final OrdersRepository repository;
    final String requestedMarketType;
    final String apiSecret;
    final String apiKey;
    final String baseCurrency;
    final String quoteCurrency;

    LeverageFetch(OrdersRepository repositoryArg, String requestedMarketTypeArg, String apiSecretArg, String apiKeyArg, String baseCurrencyArg, String quoteCurrencyArg) {
        this.repository = repositoryArg;
        this.requestedMarketType = requestedMarketTypeArg;
        this.apiSecret = apiSecretArg;
        this.apiKey = apiKeyArg;
        this.baseCurrency = baseCurrencyArg;
        this.quoteCurrency = quoteCurrencyArg;
    }

    @Override
    public void call(Object o) {
        fetchLeverage((Subscriber) o);
    }

    public void fetchLeverage(Subscriber subscriber) {

        // A non-empty requested market type wins. A null or empty one falls back to the trading
        // mode stored in AppSettings2.
        String marketType = requestedMarketType != null && !requestedMarketType.isEmpty() ? requestedMarketType : AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();

        boolean isTestNet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();
        String parameters = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository))));
        // Both endpoints take the same query, so one signature is computed up front and reused for
        // whichever URL is chosen.
        String signature = OrdersRepository.signHmacSha256(parameters, apiSecret);

        String finalRequest = null;

        if (marketType.equalsIgnoreCase("FUTURES")) {
            String baseUrlPart = isTestNet ? "https://testnet.binancefuture.com/fapi/v2/positionRisk" : "https://fapi.binance.com/fapi/v2/positionRisk";
            finalRequest = baseUrlPart + "?" + parameters + "&signature=" + signature;
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            String baseUrlPart = isTestNet ? "https://testnet.binancefuture.com/dapi/v1/positionRisk" : "https://dapi.binance.com/dapi/v1/positionRisk";
            finalRequest = baseUrlPart + "?" + parameters + "&signature=" + signature;
        } else {
            // Markets other than the two futures kinds have no position risk endpoint here. They
            // receive (null, null) so the caller can tell that no leverage applies.
            subscriber.onNext(new Pair<>(null, null));
            subscriber.onCompleted();
            return;
        }

        // The returned value delays the subscription by that many milliseconds. The
        // "requestCurrentLeverage" tag is passed along with it.
        int statusCode = OrdersRepository.getOrderCount(repository, "requestCurrentLeverage", true);
        Observable balance = repository.getApi(true).getMarginPositions(apiKey, finalRequest).delaySubscription(statusCode, TimeUnit.MILLISECONDS);
        if (balance != null) {
            // No scheduler is set, so PositionsCallback runs on whatever thread delivers the
            // delayed request.
            balance.subscribe(new PositionsCallback(this, subscriber, marketType));
        } else {
            subscriber.onError(null);
            subscriber.onCompleted();
        }
    }
}
