/*
 * Checks the key restrictions response that CredentialsCheck requests outside the testnet. Keys
 * are valid only when reading is enabled and they have not expired. On success it stores the key
 * and secret, marks the session as validated, and requests broker and exchange info. Failures
 * become user messages chosen by exception type, HTTP status and the Binance "msg" text. Every
 * path ends with a (valid, GenericError) Pair followed by onCompleted, except a first TLS
 * handshake failure, which reruns checkCredentials for the same subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import settings.AppSettings2;
import managers.SessionManager;
import connectivity.ConnectionChecker;

import org.json.JSONObject;

import rx.Subscriber;

class PermissionsCallback extends Subscriber<BNCAPIPermissionsResponse> {

    final CredentialsCheck credentialsCheck;
    final Subscriber subscriber;
    /**
     * This set is separate from BalanceCallback's, so retries on the futures testnet path and on
     * this path are counted independently.
     */
    private static final Set<Subscriber> RETRIED_SUBSCRIBERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));

    PermissionsCallback(CredentialsCheck credentialsCheckArg, Subscriber subscriberArg) {
        this.credentialsCheck = credentialsCheckArg;
        this.subscriber = subscriberArg;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        GenericError genericError = new GenericError();

        // A missing proxy is reported directly, with no retry, no HTTP handling and no change to
        // the retry set.
        if (e instanceof NoProxyAvailableException) {
            genericError.setMessage("No Proxy available exception");
        } else {
            // add returns false after the first retry, so a repeated handshake failure is reported
            // instead of looping.
            if (e instanceof SSLHandshakeException && RETRIED_SUBSCRIBERS.add(subscriber)) {
                // Retry the whole check once after a TLS handshake failure
                SessionManager.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).clearSession();
                OrdersRepository.refreshOrders(credentialsCheck.repository);
                credentialsCheck.checkCredentials(subscriber);
                return;
            }
            // Clearing the entry lets a later check with the same subscriber retry once again.
            RETRIED_SUBSCRIBERS.remove(subscriber);

            if (e instanceof retrofit2.adapter.rxjava.HttpException) {
                retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;

                if (ConnectionChecker.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).isConnected()) {
                    if (httpException.code() != 200) {
                        // A 401 is handled before the 5xx test and gets the permissions and
                        // IP-binding message instead of the generic invalid-key text.
                        if (httpException.code() == 401) {
                            String missingPermissionsMessage = "API Keys without the required permissions. Please bind your API Keys with the IP addresses that you can find in the Settings screen.\n\n" +
                                    "You can find a tutorial about how to do it in the Settings screen.";
                            genericError.setMessage(missingPermissionsMessage);
                        } else {
                            // Codes starting with "5", such as 500, are treated as a server outage
                            // without reading the body.
                            if (String.valueOf(httpException.code()).startsWith("5")) {
                                genericError.setMessage("Binance API server down. Please try again later.");
                            } else {
                                try {

                                    String genericInvalidmessage;

                                    // Parsing failures are swallowed, and the GenericError is
                                    // still emitted below with no message.
                                    JSONObject errorJson = new JSONObject(httpException.response().errorBody().string());

                                    // "1000ms ahead" in Binance's message means the request
                                    // timestamp is ahead of server time.
                                    if (errorJson.getString("msg").contains("1000ms ahead")) {
                                        genericInvalidmessage = "Server time sync error. As a Binance requirement, your device datetime should be syncronized with the Internet. Please update it at your device system settings, restart your device and try again.";
                                        genericError.setMessage(genericInvalidmessage);
                                    } else {
                                        genericInvalidmessage = "API Keys not valid, please check them\n" +
                                                "API Key: " + credentialsCheck.apiKey + "\n" +
                                                "(" + errorJson.getString("msg") + ")";

                                        genericError.setMessage(genericInvalidmessage);
                                        // Only this invalid-key branch calls refreshOrderBook,
                                        // passing the rejected key and secret.
                                        OrdersRepository.refreshOrderBook(credentialsCheck.repository, credentialsCheck.apiKey, credentialsCheck.apiSecret);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                } else {
                    genericError.setMessage(OrdersRepository.getContext(credentialsCheck.repository).getString(R.string.connection_error));
                }
            }
        }

        // The connected state is stored before the subscriber hears the result.
        AppSettings2.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).setConnected(OrdersRepository.isConnected(credentialsCheck.repository));
        subscriber.onNext(new Pair<>(false, genericError));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(BNCAPIPermissionsResponse futuresBalanceResponse) {
        handlePermissions(futuresBalanceResponse);
    }

    public void handlePermissions(BNCAPIPermissionsResponse apiPermissionsResponse) {

        // The defaults make a null response produce (false, null). The empty error string creates
        // no GenericError.
        boolean isValidCredentials = false;
        String error = "";

        if (apiPermissionsResponse != null) {

            if (!apiPermissionsResponse.isEnableReading()) {
                error = OrdersRepository.getContext(credentialsCheck.repository).getString(R.string.api_keys_read_permission_error);
            } else if (apiPermissionsResponse.getExpirationTime() > 0 && apiPermissionsResponse.getExpirationTime() < System.currentTimeMillis()) {
                error = OrdersRepository.getContext(credentialsCheck.repository).getString(R.string.api_keys_expired_error);

            } else {
                isValidCredentials = true;
            }
        }

        GenericError genericError = null;
        if (error != null && !error.isEmpty()) {
            genericError = new GenericError();
            genericError.setMessage(error);
        }

        OrdersRepository.setInitialized(credentialsCheck.repository, isValidCredentials);
        // Credentials are stored only when reading is enabled and the keys are unexpired.
        if (isValidCredentials) {
            AppSettings2.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).setApiKey(credentialsCheck.apiKey);
            AppSettings2.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).setApiSecret(credentialsCheck.apiSecret);
            // BalanceCallback does not take this step. Only this path flags the current session's
            // API keys as validated.
            SessionManager.getCurrent().setApiKeysValidated(true);
            credentialsCheck.repository.requestDefaultBrokerInfo(null);
            credentialsCheck.repository.requestExchangeInfoLocally();
        }
        AppSettings2.getInstance(OrdersRepository.getContext(credentialsCheck.repository)).setConnected(OrdersRepository.isConnected(credentialsCheck.repository));
        subscriber.onNext(new Pair<>(isValidCredentials, genericError));
        subscriber.onCompleted();
    }
}
