/*
 * Checks the futures account balance response that CredentialsCheck requests on the testnet
 * FUTURES path, and turns it into a Pair of (valid flag, GenericError) for the downstream
 * subscriber, then completes that subscriber. On success it stores the key and secret in
 * AppSettings2 and asks the repository for broker and exchange info. On failure it builds a user
 * message from the HTTP status and the JSON "msg" field of the response body. On a TLS handshake
 * failure it runs checkCredentials again, once per downstream subscriber, and remembers which
 * subscribers have retried in a static set.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import settings.AppSettings2;
import managers.SessionManager;
import connectivity.ConnectionChecker;

import org.json.JSONObject;

import rx.Subscriber;

class BalanceCallback extends Subscriber<BNCFuturesBalanceResponse> {

    final CredentialsCheck credentialsCheck;
    final Subscriber subscriber;
    /**
     * Holds the downstream subscribers that have already had their one TLS retry. Weak keys let a
     * finished subscriber be garbage collected even if it is never removed. The synchronized
     * wrapper serializes add and remove calls made from different threads.
     */
    private static final Set<Subscriber> RETRIED_SUBSCRIBERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));

    BalanceCallback(CredentialsCheck credentialsCheckArg, Subscriber subscriberArg) {
        this.credentialsCheck = credentialsCheckArg;
        this.subscriber = subscriberArg;
    }

    @Override
    public void onCompleted() {
    }

    /**
     * Every error ends as (false, error), except a first TLS handshake failure. Errors that are not HTTP
     * errors leave the GenericError message unset.
     */
    @Override
    public void onError(Throwable e) {
        GenericError genericError = new GenericError();

        // add returns false when the subscriber is already in the set. So a second handshake
        // failure for the same subscriber falls through to normal error reporting instead of
        // retrying again.
        if (e instanceof SSLHandshakeException && RETRIED_SUBSCRIBERS.add(subscriber)) {
            // Retry the whole check once after a TLS handshake failure
            SessionManager.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).clearSession();
            OrdersRepository.refreshOrders(credentialsCheck.repository);
            credentialsCheck.checkCredentials(subscriber);
            return;
        }
        // Removing the subscriber gives a later check with the same subscriber a fresh retry
        // allowance.
        RETRIED_SUBSCRIBERS.remove(subscriber);

        if (e instanceof retrofit2.adapter.rxjava.HttpException) {
            retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;

            // The HTTP status is read only while the device reports a connection. Offline, the
            // localized connection error is used instead.
            if (ConnectionChecker.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).isConnected()) {
                if (httpException.code() != 200) {
                    // Any status whose decimal form starts with "5", such as 502 or 503, counts as
                    // a server outage. Other codes, such as 400 or 401, go on to read the error
                    // body.
                    if (String.valueOf(httpException.code()).startsWith("5")) {
                        genericError.setMessage("Binance API server down. Please try again later.");
                    } else {
                        try {
                            String invalidPositionMode;

                            // If the body is not JSON or has no "msg", the exception is swallowed.
                            // The message then stays unset, but (false, error) is still emitted
                            // below.
                            JSONObject errorJson = new JSONObject(httpException.response().errorBody().string());

                            // The error text contains "1000ms ahead" when the request timestamp is
                            // ahead of Binance server time, so the user is asked to sync the
                            // device clock.
                            if (errorJson.getString("msg").contains("1000ms ahead")) {
                                invalidPositionMode = "Server time sync error. As a Binance requirement, your device datetime should be syncronized with the Internet. Please update it at your device system settings, restart your device and try again.";
                                genericError.setMessage(invalidPositionMode);
                            } else {
                                invalidPositionMode = "API Keys not valid, please check them\n" +
                                        "API Key: " + credentialsCheck.apiKey + "\n" +
                                        "(" + errorJson.getString("msg") + ")";
                                genericError.setMessage(invalidPositionMode);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            } else {
                genericError.setMessage(OrdersRepository.getContext(credentialsCheck.repository).getString(R.string.connection_error));
            }
        }

        // The connected state is written to AppSettings2 before the result is emitted, so the
        // setting is already current when the subscriber reacts.
        AppSettings2.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).setConnected(OrdersRepository.isConnected(credentialsCheck.repository));
        subscriber.onNext(new Pair<>(false, genericError));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(BNCFuturesBalanceResponse futuresBalanceResponse) {
        handleBalance(futuresBalanceResponse);
    }

    public void handleBalance(BNCFuturesBalanceResponse futuresBalanceResponse) {

        // Any non-null response counts as valid credentials, and its contents are not inspected.
        boolean isValidCredentials = futuresBalanceResponse != null;
        OrdersRepository.setInitialized(credentialsCheck.repository, isValidCredentials);
        if (isValidCredentials) {
            // The key and secret are persisted only after the exchange accepts them.
            AppSettings2.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).setApiKey(credentialsCheck.apiKey);
            AppSettings2.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).setApiSecret(credentialsCheck.apiSecret);
            credentialsCheck.repository.requestDefaultBrokerInfo(null);
            credentialsCheck.repository.requestExchangeInfoLocally();
        }
        AppSettings2.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).setConnected(OrdersRepository.isConnected(credentialsCheck.repository));
        // The error slot is always null here, so a null response produces (false, null) rather
        // than a message.
        subscriber.onNext(new Pair<>(isValidCredentials, null));
        subscriber.onCompleted();
    }
}
