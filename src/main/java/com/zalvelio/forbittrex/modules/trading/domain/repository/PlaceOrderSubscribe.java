/*
 * Builds and sends a signed request for one order's details by order id, choosing the endpoint
 * from the account type. OrdersRepository supplies the context for settings, the clock offset, the
 * HMAC signer, futures symbol naming and the API client. The returned observable is subscribed
 * with an OrderDetailCallback, which is given this object, the downstream subscriber and the
 * resolved account type. A missing base asset short-circuits with an empty pair.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import settings.AppSettings2;

import rx.Observable;
import rx.Subscriber;

class PlaceOrderSubscribe implements Observable.OnSubscribe {
    final OrdersRepository repository;
    final String baseAsset;
    final String marketType;
    final String quoteAsset;
    final String orderId;
    final String secretKey;
    final String apiKey;

    PlaceOrderSubscribe(OrdersRepository repository, String baseAsset, String marketType, String quoteAsset, String orderId, String secretKey, String apiKey) {
        this.repository = repository;
        this.baseAsset = baseAsset;
        this.marketType = marketType;
        this.quoteAsset = quoteAsset;
        this.orderId = orderId;
        this.secretKey = secretKey;
        this.apiKey = apiKey;
    }

    @Override
    public void call(Object _subscriber) {
        Subscriber subscriber = (Subscriber) _subscriber;
        // Without a base asset no symbol can be built, so the subscriber gets a pair of nulls and
        // completes without any request.
        if (baseAsset == null || baseAsset.isEmpty()) {
            subscriber.onNext(new Pair<>(null, null));
            subscriber.onCompleted();
            return;
        }

        String accountType = marketType;
        // An empty or null market type falls back to the trading mode saved in settings.
        if (accountType == null || accountType.isEmpty()) {
            accountType = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();
        }

        boolean isTestnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();
        // Adds the repository's stored offset to the local clock; the signed request must fall
        // inside the 30000 ms recvWindow set below.
        long time = System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository);
        String timestamp = String.valueOf(time);
        // Spot and margin symbols are base followed by quote, e.g. btc and usdt give BTCUSDT; both
        // futures types use the repository's builder instead, with quote passed first.
        String symbolName = baseAsset.toUpperCase() + quoteAsset.toUpperCase();
        if (accountType.equalsIgnoreCase("FUTURES")) {
            symbolName = repository.buildFuturesSymbol(quoteAsset, baseAsset);
        } else if (accountType.equalsIgnoreCase("FUT_COIN_M")) {
            symbolName = repository.buildFuturesSymbol(quoteAsset,baseAsset);
        }

        String path = String.format("symbol=%1$s&orderId=%2$s&recvWindow=30000&timestamp=%3$s",
                symbolName, orderId, timestamp);

        // The isolated flag is appended before signing because the signature must cover the exact
        // query that is sent.
        if (accountType.equalsIgnoreCase("MARGIN_ISO")) {
            path = path + "&isIsolated=true";
        }
        String signature = OrdersRepository.signHmacSha256(path, secretKey);
        String fullPath = "";
        // Each account type picks a production or testnet base; MARGIN and MARGIN_ISO share one
        // endpoint and differ only in the isIsolated parameter.
        if (accountType.equalsIgnoreCase("EXCHANGE")) {
            String baseUrl = "https://api.binance.com/api/v3/order";
            if (isTestnet) baseUrl = "https://testnet.binance.vision/api/v3/order";
            fullPath = baseUrl + "?" + path + "&signature=" + signature;
        }  else if (accountType.equalsIgnoreCase("MARGIN")) {
            String baseUrl = "https://api.binance.com/sapi/v1/margin/order";
            if (isTestnet) baseUrl = "https://testnet.binance.vision/sapi/v1/margin/order";
            fullPath = baseUrl + "?" + path + "&signature=" + signature;
        } else if (accountType.equalsIgnoreCase("MARGIN_ISO")) {
            String baseUrl = "https://api.binance.com/sapi/v1/margin/order";
            if (isTestnet) baseUrl = "https://testnet.binance.vision/sapi/v1/margin/order";
            fullPath = baseUrl + "?" + path + "&signature=" + signature;
        } else if (accountType.equalsIgnoreCase("FUTURES")) {
            String baseUrl = "https://fapi.binance.com/fapi/v1/order";
            if (isTestnet) baseUrl = "https://testnet.binancefuture.com/fapi/v1/order";
            fullPath = baseUrl + "?" + path + "&signature=" + signature;
        } else if (accountType.equalsIgnoreCase("FUT_COIN_M")) {
            String baseUrl = "https://dapi.binance.com/dapi/v1/order";
            if (isTestnet) baseUrl = "https://testnet.binancefuture.com/dapi/v1/order";
            fullPath = baseUrl + "?" + path + "&signature=" + signature;
        }

        Observable call = repository.getApi(true).getOrderDetail(apiKey, fullPath);
        if (call != null) {
            // The callback gets this object, the downstream subscriber and the resolved account
            // type so it can interpret the reply.
            call.subscribe(new OrderDetailCallback(this,subscriber, accountType));
        } else {
            subscriber.onError(null);
            subscriber.onCompleted();
        }
    }
}
