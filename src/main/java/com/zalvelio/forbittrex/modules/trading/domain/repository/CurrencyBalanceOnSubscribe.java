/*
 * Emits one balance for an asset as a Pair of CurrencyBalanceResponse and GenericError. On
 * subscribe, fetchCurrencyBalance serves a cached balance younger than two seconds. If a request
 * for the same key started under two seconds ago and is still pending, it tries again after 500
 * ms. Otherwise it marks the key pending, signs a request for the account type and subscribes the
 * callback for that type. The callbacks store the cache, clear the pending mark and emit, so the
 * state shared between calls lives in the repository's maps, keyed by the string built here.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;

import settings.AppSettings2;

class CurrencyBalanceOnSubscribe implements rx.Observable.OnSubscribe {
    final String apiSecret;
    final String apiKey;
    final String baseAsset;
    final String accountType;
    final String quoteAsset;
    final OrdersRepository repository;

    CurrencyBalanceOnSubscribe(OrdersRepository repository, String baseAsset, String accountType, String secret, String key, String quoteAsset) {
        this.repository = repository;
        this.baseAsset = baseAsset;
        this.accountType = accountType;
        this.apiSecret = secret;
        this.apiKey = key;
        this.quoteAsset = quoteAsset;
    }

    @Override
    public void call(Object o) {
        fetchCurrencyBalance((rx.Subscriber) o);
    }


    /**
     * The cache key is the account's API key, the raw baseAsset and accountType, with null read
     * as empty: key "K", "BTC" and "FUTURES" give "KBTCFUTURES", so accounts don't share balances.
     * A blank accountType is resolved further down but not in the key, so that case is keyed by
     * "KBTC" alone. An isolated account is the pair's, so MARGIN_ISO adds the pair's other asset.
     */
    public void fetchCurrencyBalance(final rx.Subscriber subscriber) {
        // Cache check
        String key = (this.apiKey != null ? this.apiKey : "") + (this.baseAsset != null ? this.baseAsset : "") +
                (this.accountType != null ? this.accountType : "") + ("MARGIN_ISO".equalsIgnoreCase(this.accountType) && this.quoteAsset != null ? this.quoteAsset : "");
        // When the settings disable the balance cache, only the cached read below is skipped; the
        // pending check and the request still run, and the flag is also handed to
        // SpotBalanceCallback.
        boolean override = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isBalanceCacheDisabled();
        // getSymbolRules maps the key to the second its balance was stored and getSymbolFilters
        // maps it to the CurrencyBalanceResponse; the futures callbacks fill both together, and
        // both maps must exist for a hit.
        if (!override && OrdersRepository.getSymbolRules(repository) != null && OrdersRepository.getSymbolFilters(repository) != null && OrdersRepository.getSymbolRules(repository).get(key) != null) {
            long last = (Long) OrdersRepository.getSymbolRules(repository).get(key);
            long now = System.currentTimeMillis() / 1000L;
            // Times are whole seconds, so a balance stored at second 100 is served at 101 and
            // fetched again at 102; its real age at a hit can be anything up to just under two
            // seconds.
            if (now - last < 2) {
                CurrencyBalanceResponse cached = (CurrencyBalanceResponse) OrdersRepository.getSymbolFilters(repository).get(key);
                // A null entry, stored when a futures callback fails to parse the numbers, counts
                // as a miss and falls through to a new request.
                if (cached != null) {
                    androidx.core.util.Pair data = new androidx.core.util.Pair(cached, null);
                    subscriber.onNext(data);
                    subscriber.onCompleted();
                    return;
                }
            }
        }

        // A request for this key was started moments ago; retry shortly instead of sending another one
        if (OrdersRepository.getPendingUpdates(repository).contains(key) && OrdersRepository.getBalances(repository).get(key) != null) {
            long last = (Long) OrdersRepository.getBalances(repository).get(key);
            long now = System.currentTimeMillis() / 1000L;
            if (now - last < 2) {
                final java.util.Timer timer = new java.util.Timer();
                final DelayedFetchTask fetchTask = new DelayedFetchTask(this, subscriber);
                // Each wait creates its own Timer, hands the same subscriber to DelayedFetchTask
                // after 500 ms and then cancels the Timer.
                timer.schedule(new java.util.TimerTask() {
                    @Override
                    public void run() {
                        try {
                            fetchTask.run();
                        } finally {
                            timer.cancel();
                        }
                    }
                }, 500);
                // The key is neither marked pending nor timestamped on this path, and the waiting
                // subscriber receives nothing until the delayed task runs.
                return;
            }
        }

        String accountTypeLocal = accountType;
        try {
            // An exception from adding to the pending collection is ignored, so the start time is
            // still recorded and the request still goes out.
            OrdersRepository.getPendingUpdates(repository).add(key);
        } catch (Exception e) {}
        // This start second is what the in-flight check above compares against.
        OrdersRepository.getBalances(repository).put(key, System.currentTimeMillis() / 1000L);

        // A blank accountType falls back to the trading mode from the settings; the branch tests
        // below ignore case.
        if (accountTypeLocal == null || accountTypeLocal.isEmpty()) {
            accountTypeLocal = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();
        }

        boolean useTestnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();
        String query;
        String signature;
        String url;
        rx.Observable observable = null;
        int delay;
        if (accountTypeLocal.equalsIgnoreCase("EXCHANGE")) {
            // Every branch signs the same way: the timestamp is the local clock in milliseconds
            // plus getLastUpdateTime, recvWindow allows 30000 ms, and the HMAC-SHA256 of that
            // exact query string under apiSecret is appended as signature, so the query must not
            // change after signing.
            query = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository)));
            signature = OrdersRepository.signHmacSha256(query, apiSecret);
            url = (useTestnet ? "https://testnet.binance.vision/api/v3/account" : "https://api.binance.com/api/v3/account") + "?" + query + "&signature=" + signature;

            // getOrderCount returns a delay in milliseconds for the name "requestCurrencyBalance",
            // and delaySubscription holds the request back by that long.
            delay = OrdersRepository.getOrderCount(repository, "requestCurrencyBalance", true);
            observable = repository.getApi(true).getBalance(apiKey, url).delaySubscription(delay, java.util.concurrent.TimeUnit.MILLISECONDS);
            // A null observable ends the stream with a null error followed by completion.
            if (observable == null) {
                subscriber.onError(null);
                subscriber.onCompleted();
            } else {
                // SpotBalanceCallback receives the cache key and the override flag; it is the only
                // callback here that gets the flag.
                observable.subscribe(new SpotBalanceCallback(this, subscriber, key, override));
            }
            return;
        }
        if (accountTypeLocal.equalsIgnoreCase("MARGIN")) {
            query = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository)));
            signature = OrdersRepository.signHmacSha256(query, apiSecret);
            url = (useTestnet ? "https://testnet.binance.vision/sapi/v1/margin/account" : "https://api.binance.com/sapi/v1/margin/account") + "?" + query + "&signature=" + signature;

            delay = OrdersRepository.getOrderCount(repository, "requestCurrencyBalance", true);
            observable = repository.getApi(true).getMarginBalance(apiKey, url).delaySubscription(delay, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (observable == null) {
                subscriber.onError(null);
                subscriber.onCompleted();
            } else {
                observable.subscribe(new MarginBalanceCallback(this, key, subscriber));
            }
            return;
        }
        // MARGIN_ISO uses the isolated margin account endpoint and IsolatedMarginBalanceCallback.
        if (accountTypeLocal.equalsIgnoreCase("MARGIN_ISO")) {
            query = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository)));
            signature = OrdersRepository.signHmacSha256(query, apiSecret);
            url = (useTestnet ? "https://testnet.binance.vision/sapi/v1/margin/isolated/account" : "https://api.binance.com/sapi/v1/margin/isolated/account") + "?" + query + "&signature=" + signature;

            delay = OrdersRepository.getOrderCount(repository, "requestCurrencyBalance", true);
            observable = repository.getApi(true).getMarginIsoBalance(apiKey, url).delaySubscription(delay, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (observable == null) {
                subscriber.onError(null);
                subscriber.onCompleted();
            } else {
                observable.subscribe(new IsolatedMarginBalanceCallback(this, key, subscriber));
            }
            return;
        }
        // FUTURES uses the futures account endpoint, and FuturesCurrencyBalanceCallback picks the
        // entry whose asset equals baseAsset.
        if (accountTypeLocal.equalsIgnoreCase("FUTURES")) {
            query = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository)));
            signature = OrdersRepository.signHmacSha256(query, apiSecret);
            url = (useTestnet ? "https://testnet.binancefuture.com/fapi/v2/account" : "https://fapi.binance.com/fapi/v2/account") + "?" + query + "&signature=" + signature;
            delay = OrdersRepository.getOrderCount(repository, "requestCurrencyBalance", true);
            observable = repository.getApi(true).getFuturesBalance(apiKey, url).delaySubscription(delay, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (observable == null) {
                subscriber.onError(null);
                subscriber.onCompleted();
            } else {
                observable.subscribe(new FuturesCurrencyBalanceCallback(this, key, subscriber));
            }
            return;
        }
        // FUT_COIN_M reads the same kind of futures balance response. The asset reported is the
        // settle currency from the exchange info of the symbol built from quoteAsset and
        // baseAsset, not baseAsset itself.
        if (accountTypeLocal.equalsIgnoreCase("FUT_COIN_M")) {
            query = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository)));
            signature = OrdersRepository.signHmacSha256(query, apiSecret);
            url = (useTestnet ? "https://testnet.binancefuture.com/dapi/v1/account" : "https://dapi.binance.com/dapi/v1/account") + "?" + query + "&signature=" + signature;
            String futSymbol = repository.buildFuturesSymbol(quoteAsset, baseAsset);
            com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem info = OrdersRepository.fetchExchangeInfo(repository, futSymbol, "FUT_COIN_M");
            String marketAsset = null;
            if (info != null) {
                marketAsset = info.getSettleCurrency();
            }
            delay = OrdersRepository.getOrderCount(repository, "requestCurrencyBalance", true);
            observable = repository.getApi(true).getFuturesBalance(apiKey, url).delaySubscription(delay, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Without a settle currency the stream fails with an IllegalStateException naming the
            // symbol, and no request is subscribed.
            if (observable == null || marketAsset == null || marketAsset.isEmpty()) {
                subscriber.onError(new IllegalStateException("Margin asset unavailable for " + futSymbol));
            } else {
                observable.subscribe(new FutCoinMBalanceSubscriber(this, key, subscriber, marketAsset));
            }
        }
    }
}
