/*
 * Starts a credential check for one API key and secret when an Observable built from it is
 * subscribed, and holds the inputs that the later subscribers read. The request depends on two
 * settings. With testnet on, FUTURES trading mode queries the futures testnet account and any
 * other mode queries the spot testnet account, each finished by a single subscriber. With testnet
 * off, it queries the live API-restrictions endpoint, which starts the three-step chain through
 * ApiPermissionsSubscriber. Failures reach the subscriber as a pair with a GenericError, followed
 * by completion. ApiPermissionsSubscriber also calls fetchAccountInfo again to retry after an SSL
 * handshake failure.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import androidx.core.util.Pair;

import java.util.concurrent.TimeUnit;

import settings.AppSettings2;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class CredentialsChecker implements Observable.OnSubscribe<Pair<BrokerInfoItem, GenericError>> {
    final String secret;
    /**
     * The account slot number: copied into each BrokerInfoItem and, in the live chain, compared
     * with the allowed-account settings.
     */
    final int index;
    final String apiKey;
    /**
     * Supplies the context, the API object and, in the live chain, the later broker and snapshot
     * requests.
     */
    final OrdersRepository repository;

    CredentialsChecker(
            OrdersRepository repository,
            String secret,
            String apiKey,
            int index) {
        this.repository = repository;
        this.secret = secret;
        this.apiKey = apiKey;
        this.index = index;
    }

    @Override
    public void call(Subscriber<? super Pair<BrokerInfoItem, GenericError>> subscriber) {
        fetchAccountInfo(subscriber);
    }

    public void fetchAccountInfo(final Subscriber<? super Pair<BrokerInfoItem, GenericError>> subscriber) {
        // The settings are read on every call, so a change of testnet or trading mode takes effect
        // at the next check or retry.
        if (AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled()) {
            if (AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode().equalsIgnoreCase("FUTURES")) {
                // The timestamp is the device time in milliseconds plus whatever getLastUpdateTime
                // returns for this repository, and it is signed together with recvWindow.
                String timestamp =
                        String.valueOf(
                                System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository));

                // Binance signed requests carry the HMAC-SHA256 of the exact query string. The
                // signature is computed over params as formatted here and appended last, so the
                // timestamp and recvWindow must not change after signing.
                String params = String.format("recvWindow=30000&timestamp=%1$s", timestamp);

                String url =
                        "https://testnet.binancefuture.com/fapi/v2/account?"
                                + params
                                + "&signature="
                                + OrdersRepository.signHmacSha256(params, secret);

                // The value from getOrderCount is a delay in milliseconds before the request is
                // subscribed; a value of 250 makes the request start 250 ms after subscription.
                int count = OrdersRepository.getOrderCount(repository, "checkCredentials", true);

                Observable<BNCFuturesBalanceResponse> call =
                        repository.getApi(true).getFuturesBalance(apiKey, url).delaySubscription(count, TimeUnit.MILLISECONDS);
                if (call != null) {
                    // Requests run on the IO scheduler and their subscribers on the Android main
                    // thread, so the downstream subscriber receives its pair there.
                    call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new FuturesBrokerCheckSubscriber(this, subscriber));
                } else {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                    subscriber.onCompleted();
                }
            } else {
                // Spot testnet branch: the same signing and delay as above, with the balance
                // handled by BalanceSubscriber.
                String timestamp =
                        String.valueOf(
                                System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository));

                String params = String.format("recvWindow=30000&timestamp=%1$s", timestamp);

                String url =
                        "https://testnet.binance.vision/api/v3/account?"
                                + params
                                + "&signature="
                                + OrdersRepository.signHmacSha256(params, secret);

                int count = OrdersRepository.getOrderCount(repository, "checkCredentials", true);

                Observable<BNCBalanceResponse> call =
                        repository.getApi(true).getBalance(apiKey, url).delaySubscription(count, TimeUnit.MILLISECONDS);
                if (call != null) {
                    call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BalanceSubscriber(this, subscriber));
                } else {
                    subscriber.onNext(new Pair<>(null, new GenericError()));
                    subscriber.onCompleted();
                }
            }
        } else {
            // Live branch: queries the API restrictions, and ApiPermissionsSubscriber continues
            // the check through the broker new-user and account snapshot requests.
            String timestamp =
                    String.valueOf(
                            System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository));

            String params = String.format("recvWindow=30000&timestamp=%1$s", timestamp);

            String url =
                    "https://api.binance.com/sapi/v1/account/apiRestrictions?"
                            + params
                            + "&signature="
                            + OrdersRepository.signHmacSha256(params, secret);

            int count = OrdersRepository.getOrderCount(repository, "checkCredentials", true);

            Observable<BNCAPIPermissionsResponse> call =
                    repository.getApi(true).getApiPermissions(apiKey, url).delaySubscription(count, TimeUnit.MILLISECONDS);
            if (call != null) {
                call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ApiPermissionsSubscriber(this, subscriber));
            } else {
                subscriber.onNext(new Pair<>(null, new GenericError()));
                subscriber.onCompleted();
            }
        }
    }

}
