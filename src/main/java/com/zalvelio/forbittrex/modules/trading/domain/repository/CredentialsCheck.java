/*
 * Validates an API key and secret as an Observable source. It first runs local length checks, then
 * sends one signed HTTP request chosen by the testnet flag and the trading mode. The response goes
 * to SpotBalanceSubscriber, MarginBalanceSubscriber, BalanceCallback or PermissionsCallback, and
 * those handlers emit the Pair result to the same subscriber. BalanceCallback and
 * PermissionsCallback call checkCredentials again on a TLS retry, so the check lives in a public
 * method separate from call. Each request is delayed by the millisecond value returned from
 * OrdersRepository.getOrderCount.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;

import java.util.concurrent.TimeUnit;

import settings.AppSettings2;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class CredentialsCheck implements rx.Observable.OnSubscribe<Object> {

    /**
     * The callbacks read the repository, key and secret back from this object to report errors and
     * persist accepted credentials.
     */
    final OrdersRepository repository;
    final String apiKey;
    final String apiSecret;

    CredentialsCheck(OrdersRepository repositoryArg, String apiKeyArg, String apiSecretArg) {
        this.repository = repositoryArg;
        this.apiKey = apiKeyArg;
        this.apiSecret = apiSecretArg;
    }

    @Override
    public void call(Subscriber subscriber) {
        checkCredentials(subscriber);
    }

    /**
     * A failed check ends with onNext of (false, GenericError) and then onCompleted, whether it
     * fails here or in a callback. The MARGIN branch with a null observable is the exception: it
     * calls onError(null) and then onCompleted.
     */
    public void checkCredentials(Subscriber subscriber) {
        // The key must be exactly getApiKeyLength() characters long. A null or wrong-length key
        // fails here without any network call. The repository is marked uninitialized before its
        // connected state is copied into AppSettings2.
        if (apiKey == null || apiKey.length() != OrdersRepository.getApiKeyLength()) {
            OrdersRepository.setInitialized(repository, false);
            AppSettings2.getInstance(OrdersRepository.getContext(repository)).setConnected(OrdersRepository.isConnected(repository));

            GenericError genericError = new GenericError();
            genericError.setMessage(OrdersRepository.getContext(repository).getString(R.string.api_key_length_error));
            subscriber.onNext(new Pair<>(false, genericError));
            subscriber.onCompleted();
            return;
        }

        // The secret is held to the same length as the key, the single value from getApiKeyLength.
        if (apiSecret == null || apiSecret.length() != OrdersRepository.getApiKeyLength()) {
            OrdersRepository.setInitialized(repository, false);
            AppSettings2.getInstance(OrdersRepository.getContext(repository)).setConnected(OrdersRepository.isConnected(repository));

            GenericError genericError = new GenericError();
            genericError.setMessage(OrdersRepository.getContext(repository).getString(R.string.api_secret_length_error));
            subscriber.onNext(new Pair<>(false, genericError));
            subscriber.onCompleted();
            return;
        }

        // On the testnet, AppSettings2's trading mode is compared without regard to case against
        // EXCHANGE, MARGIN and FUTURES to pick the account endpoint.
        if (AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled()) {
            String accountType = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();

            if (accountType.equalsIgnoreCase("EXCHANGE")) {
                // The timestamp is the current time in milliseconds plus getLastUpdateTime, so an
                // offset of -500 sends a time 500 ms earlier. recvWindow=30000 asks Binance to
                // accept the request for up to 30 seconds after that timestamp. The signature is
                // computed over this exact string, so the query must be appended unchanged.
                String parameters = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository))));
                String finalRequest = "https://testnet.binance.vision/api/v3/account?" + parameters + "&signature=" + OrdersRepository.signHmacSha256(parameters, apiSecret);
                // The returned value is used only as a delay in milliseconds before the request is
                // subscribed.
                int statusCode = OrdersRepository.getOrderCount(repository, "checkCredentials", true);
                Observable<BNCBalanceResponse> balance = repository.getApi(true).getBalance(apiKey, finalRequest).delaySubscription(statusCode, TimeUnit.MILLISECONDS);
                if (balance != null) {
                    // The request runs on the io scheduler, and its result is delivered on the
                    // Android main thread to SpotBalanceSubscriber.
                    balance.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SpotBalanceSubscriber(this, subscriber));
                } else {
                    AppSettings2.getInstance(OrdersRepository.getContext(repository)).setConnected(OrdersRepository.isConnected(repository));
                    subscriber.onNext(new Pair<>(false, new GenericError()));
                    subscriber.onCompleted();
                }
            } else if (accountType.equalsIgnoreCase("MARGIN")) {

                String parameters = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository))));
                String finalRequest = "https://testnet.binance.vision/sapi/v1/margin/account?" + parameters + "&signature=" + OrdersRepository.signHmacSha256(parameters, apiSecret);
                // This branch uses the tag "requestCurrencyBalance" and subscribes without
                // subscribeOn or observeOn. Unlike the other branches, its result is not moved to
                // the main thread.
                int statusCode = OrdersRepository.getOrderCount(repository, "requestCurrencyBalance", true);

                Observable balance = repository.getApi(true).getMarginBalance(apiKey, finalRequest).delaySubscription(statusCode, TimeUnit.MILLISECONDS);
                if (balance != null) {
                    balance.subscribe(new MarginBalanceSubscriber(this, subscriber));
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }

            } else if (accountType.equalsIgnoreCase("FUTURES")) {

                String parameters = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository))));
                // Futures testnet calls go to a separate host from the spot and margin testnet.
                String finalRequest = "https://testnet.binancefuture.com/fapi/v2/account?" + parameters + "&signature=" + OrdersRepository.signHmacSha256(parameters, apiSecret);
                int statusCode = OrdersRepository.getOrderCount(repository, "checkCredentials", true);
                Observable<BNCFuturesBalanceResponse> balance = repository.getApi(true).getFuturesBalance(apiKey, finalRequest).delaySubscription(statusCode, TimeUnit.MILLISECONDS);
                if (balance != null) {
                    balance.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BalanceCallback(this, subscriber));
                } else {
                    AppSettings2.getInstance(OrdersRepository.getContext(repository)).setConnected(OrdersRepository.isConnected(repository));
                    subscriber.onNext(new Pair<>(false, new GenericError()));
                    subscriber.onCompleted();
                }
            }
        } else {
            // Outside the testnet the key restrictions are checked instead of a balance
            String parameters = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository))));
            // Outside the testnet, every trading mode uses the same endpoint.
            String finalRequest = "https://api.binance.com/sapi/v1/account/apiRestrictions?" + parameters + "&signature=" + OrdersRepository.signHmacSha256(parameters, apiSecret);
            int statusCode = OrdersRepository.getOrderCount(repository, "checkCredentials", true);
            Observable<BNCAPIPermissionsResponse> balance = repository.getApi(true).getApiPermissions(apiKey, finalRequest).delaySubscription(statusCode, TimeUnit.MILLISECONDS);
            if (balance != null) {
                balance.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new PermissionsCallback(this, subscriber));
            } else {
                AppSettings2.getInstance(OrdersRepository.getContext(repository)).setConnected(OrdersRepository.isConnected(repository));
                subscriber.onNext(new Pair<>(false, new GenericError()));
                subscriber.onCompleted();
            }
        }
    }
}
