/*
 * Signs and sends an open-positions request for futures accounts, then hands the reply to
 * PositionsSubscriber along with the downstream subscriber, market type, keys and testnet flag.
 * The market type comes from the constructor or, when that is null or empty, from the app's
 * trading mode. Credentials are resolved in order: explicit APICredentials first, then the
 * fallback keys with the repository's default API, then the stored credentials of the selected
 * account. The query string is signed with HMAC-SHA256 using the secret key, and subscription is
 * delayed before the request goes out.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;

import settings.AppSettings2;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

import app.orders2.StringUtils;

class PositionRiskLoader implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final String requestedMarketType;
    final APICredentials apiCredentials;
    final String fallbackApiKey;
    final String fallbackSecretKey;
    final String baseCurrency;
    final String quoteCurrency;
    final boolean withoutSymbol;

    PositionRiskLoader(OrdersRepository repository, String requestedMarketType, APICredentials apiCredentials, String fallbackApiKey, String fallbackSecretKey, String baseCurrency, String quoteCurrency, boolean withoutSymbol) {
        this.repository = repository;
        this.requestedMarketType = requestedMarketType;
        this.apiCredentials = apiCredentials;
        this.fallbackApiKey = fallbackApiKey;
        this.fallbackSecretKey = fallbackSecretKey;
        this.baseCurrency = baseCurrency;
        this.quoteCurrency = quoteCurrency;
        this.withoutSymbol = withoutSymbol;
    }

    @Override public void call(Object subscriber) { fetchOpenPositions((Subscriber) subscriber); }

    public void fetchOpenPositions(Subscriber s){
        String marketType = (requestedMarketType == null || requestedMarketType.isEmpty()) ? AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode() : requestedMarketType;
        boolean isTestnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();

        String apiKey;
        String secretKey;
        OrdersRepository.ApiService api;

        // Explicit credentials get their own API service. If none can be built, the subscriber
        // receives Pair(null, GenericError) and completes, and no request is sent.
        if(apiCredentials != null){
            apiKey = apiCredentials.getApiKey();
            secretKey = apiCredentials.getApiSecret();

            api = repository.createApiService(apiCredentials);
            if(api == null){
                GenericError genericError = new GenericError();
                s.onNext(new Pair(null, genericError));
                s.onCompleted();
                return;
            }
        }
        else{
            // Without explicit credentials, the repository's shared API is used with the fallback
            // keys passed to the constructor.
            api = repository.getApi(true);
            apiKey = fallbackApiKey;
            secretKey = fallbackSecretKey;
        }

        // No key yet: fall back to the stored session credentials
        if (StringUtils.isNullOrEmpty(apiKey)) {
            APICredentials sessionCredentials = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getCredentials(AppSettings2.getInstance(OrdersRepository.getContext(repository)).getSelectedAccount());
            if (sessionCredentials != null) {
                apiKey = sessionCredentials.getApiKey();
                secretKey = sessionCredentials.getApiSecret();
                api = repository.createApiService(sessionCredentials);
                if (api == null) {
                    GenericError genericError = new GenericError();
                    s.onNext(new Pair(null, genericError));
                    s.onCompleted();
                    return;
                }
            }
        }

        // The timestamp is local time plus the value getLastUpdateTime returns, so local 1000 ms
        // plus a returned 50 gives "1050".
        String time = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository));
        String payload = String.format("recvWindow=30000&timestamp=%1$s", time);

        String symbol = "";
        // A symbol is added only when both currencies are set and withoutSymbol is false. Other
        // modes join them upper-cased, so "btc" and "usdt" give "BTCUSDT". Both futures modes use
        // buildFuturesSymbol(quote, base) instead.
        if(baseCurrency!=null && quoteCurrency!=null && !withoutSymbol){
            symbol = baseCurrency.toUpperCase() + quoteCurrency.toUpperCase();
            if(marketType.equalsIgnoreCase("FUTURES")){
                symbol = repository.buildFuturesSymbol(quoteCurrency, baseCurrency);
            }
            else if(marketType.equalsIgnoreCase("FUT_COIN_M")){
                symbol = repository.buildFuturesSymbol(quoteCurrency, baseCurrency);
            }
        }

        // The symbol is appended before signing so that the signature covers it, and the signature
        // itself goes last in the URL.
        if(symbol!=null && !symbol.isEmpty()){
            payload += "&symbol=" + symbol;
        }

        String signature = OrdersRepository.signHmacSha256(payload, secretKey);

        String url = "";
        // This test comes first, so when isUsdtFuturesEnabled is true the fapi v2 endpoint is
        // chosen even for "FUT_COIN_M". In any mode other than the two futures types, with the
        // setting off, neither branch matches and url stays empty.
        if(marketType.equalsIgnoreCase("FUTURES") || AppSettings2.getInstance(OrdersRepository.getContext(repository)).isUsdtFuturesEnabled()){
            String urlText = isTestnet ? "https://testnet.binancefuture.com/fapi/v2/positionRisk" : "https://fapi.binance.com/fapi/v2/positionRisk";
            url = urlText + "?" + payload + "&signature=" + signature;
        }
        else if(marketType.equalsIgnoreCase("FUT_COIN_M")){
            String urlText = isTestnet ? "https://testnet.binancefuture.com/dapi/v1/positionRisk" : "https://dapi.binance.com/dapi/v1/positionRisk";
            url = urlText + "?" + payload + "&signature=" + signature;
        }

        // Subscription to the request is postponed by the number of milliseconds getOrderCount
        // returns for "requestOpenPositions".
        int delay = OrdersRepository.getOrderCount(repository, "requestOpenPositions", true);
        Observable content = api.getMarginPositionsList(apiKey, url).delaySubscription(delay, TimeUnit.MILLISECONDS);
        // When the API returns no observable, the subscriber gets onError(null) then onCompleted.
        if (content != null) {
            content.subscribe(new PositionsSubscriber(this, s, marketType, secretKey, isTestnet, apiKey));
        }
        else {
            s.onError(null);
            s.onCompleted();
        }
    }
}
