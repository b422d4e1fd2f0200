/*
 * Receives the signed API-restrictions response that CredentialsChecker requests for a live
 * account, and either carries the check forward or ends it. A non-null response starts the broker
 * new-user request. Its BrokerInfoSubscriber, and then BrokerUserSubscriber, finish the check by
 * emitting on the downstream subscriber held here, which they reach through this object's fields.
 * Failures are not passed on as onError: they become a Pair with a null item and a GenericError,
 * followed by onCompleted. An SSL handshake failure instead clears the session and restarts the
 * whole check, once per downstream subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import settings.AppSettings2;
import managers.SessionManager;
import connectivity.ConnectionChecker;
import app.orders2.StringUtils;

class ApiPermissionsSubscriber extends Subscriber<BNCAPIPermissionsResponse> {
    /**
     * Receives the final (BrokerInfoItem, GenericError) pair. BrokerInfoSubscriber and
     * BrokerUserSubscriber also read it through this object.
     */
    final Subscriber<? super Pair<BrokerInfoItem, GenericError>> subscriber;
    /**
     * Holds the downstream subscribers that have already had their one SSL retry. add returns true
     * only the first time, which gates the retry. The weak keys let an entry go once its
     * subscriber is otherwise unreachable, and the synchronized wrapper serializes access across
     * threads.
     */
    private static final Set<Subscriber> RETRIED_SUBSCRIBERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Subscriber, Boolean>()));
    final CredentialsChecker checker;

    ApiPermissionsSubscriber(
            CredentialsChecker checker,
            Subscriber<? super Pair<BrokerInfoItem, GenericError>> subscriber) {
        this.checker = checker;
        this.subscriber = subscriber;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Stored broker info is keyed by the key's last seven characters: for a 10-character key,
        // substring(3) gives that suffix. Empty keys and keys of seven characters or fewer skip
        // the clearing. Both the EXCHANGE and the FUTURES entries are dropped, so neither keeps
        // permissions from an earlier check.
        if (StringUtils.isNotEmpty(checker.apiKey)
                && checker.apiKey.length() > 7) {
            String masterKey = checker.apiKey.substring(
                    checker.apiKey.length() - 7);
            AppSettings2.getInstance(OrdersRepository.getContext(checker.repository)).clearBrokerInfo(masterKey, "EXCHANGE");
            AppSettings2.getInstance(OrdersRepository.getContext(checker.repository)).clearBrokerInfo(masterKey, "FUTURES");
        }

        GenericError error = new GenericError();
        // Only the first SSLHandshakeException for a given downstream subscriber retries; a second
        // one falls through to the handling below. The retry reuses the same downstream
        // subscriber, so its later result still arrives there.
        if (e instanceof SSLHandshakeException && RETRIED_SUBSCRIBERS.add(subscriber)) {
            // reset the session and run the whole check again, once
            SessionManager.getInstance(OrdersRepository.getContext(checker.repository)).clearSession();
            OrdersRepository.refreshOrders(checker.repository);
            checker.fetchAccountInfo(subscriber);
            return;
        }
        // Any error that is not retried clears the mark, so a later check with the same subscriber
        // gets a fresh SSL retry.
        RETRIED_SUBSCRIBERS.remove(subscriber);
        // Only HttpException gets a message; any other throwable emits a GenericError with no
        // message set. When the device is offline, the connection_error string is used whatever
        // the status code.
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            if (ConnectionChecker.getInstance(OrdersRepository.getContext(checker.repository)).isConnected()) {
                if (httpException.code() != 200) {
                    // The status is classified by its first digit: 503 starts with "5" and gets
                    // the server-down text.
                    if (String.valueOf(httpException.code()).startsWith("5")) {
                        error.setMessage("Binance API server down. Please try again later.");
                    } else {
                        // For other statuses the error body is parsed as JSON, and its "msg" field
                        // chooses between the clock-sync text and the invalid-key text. If the
                        // body can't be read or lacks "msg", the exception is swallowed and the
                        // error goes out without a message.
                        try {
                            JSONObject jObjError = new JSONObject(httpException.response().errorBody().string());
                            String error2 = jObjError.getString("msg");
                            if (error2.contains("1000ms ahead")) {
                                error.setMessage("Server time sync error. As a Binance requirement, your device datetime should be syncronized with the Internet. Please update it at your device system settings, restart your device and try again.");
                            } else {
                                String errorHandle = "API Key: " + checker.apiKey + "\n";
                                error.setMessage("API Keys not valid, please check them\n" + errorHandle + "(" + error2 + ")");
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            } else {
                error.setMessage(OrdersRepository.getContext(checker.repository).getString(R.string.connection_error));
            }
        }
        // Whatever was set above, the downstream gets one pair with a null item, then completion.
        subscriber.onNext(new Pair<>(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(BNCAPIPermissionsResponse permissionsResponse) {
        handlePermissions(permissionsResponse);
    }

    public void handlePermissions(BNCAPIPermissionsResponse permissionsResponse) {
        // The check continues in BrokerInfoSubscriber. A null response removes the stored
        // broker info for a key longer than 7 characters and emits an empty GenericError.
        if (permissionsResponse != null) {
            // The request runs on the IO scheduler and its result is delivered on the Android main
            // thread. Passing this object lets BrokerInfoSubscriber reach the checker and the
            // downstream subscriber.
            checker.repository.checkBrokerNewUserByKeys(
                    checker.apiKey,
                    checker.secret,
                    checker.index)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BrokerInfoSubscriber(this));
        } else if (StringUtils.isNotEmpty(checker.apiKey)
                && checker.apiKey.length() > 7) {
            String masterKey = checker.apiKey.substring(
                    checker.apiKey.length() - 7);
            AppSettings2.getInstance(OrdersRepository.getContext(checker.repository)).clearBrokerInfo(masterKey, "EXCHANGE");
            AppSettings2.getInstance(OrdersRepository.getContext(checker.repository)).clearBrokerInfo(masterKey, "FUTURES");
        }
        if (permissionsResponse == null) {
            subscriber.onNext(new Pair<>(null, new GenericError()));
            subscriber.onCompleted();
        }
    }
}
