/*
 * Stores and validates exchange API keys, builds signed Binance margin "max borrowable" requests,
 * keeps a clock offset against the exchange server, and manages the Retrofit services and timers
 * used for these calls. validateCredentials and checkApiKeys parse a credentials JSON string and
 * undo the QR-web key transformation; validateCredentials also saves the keys before delegating.
 * getMaxBorrowable reads the saved keys from AppSettings2 when it is subscribed. It
 * timestamps the query with the offset that syncServerTime records, signs it, and reports every
 * outcome as a Pair of amount and GenericError. Calls needing a correct timestamp depend on
 * syncServerTime having completed once; a timestamp rejection triggers a resync.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMaxBorrowableResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCServerTimeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import settings.AppSettings2;
import network.RetrofitBuilder;
import network.RetrofitClient;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class OrdersRepository {
    /**
     * Passed to AppSettings2.getInstance for the stored-setting lookups below, so those lookups see
     * whatever value this field holds at call time.
     */
    private Context context = null;

    /**
     * Full URL handed to fetchServerTime on whichever service getApiService returns, so the
     * request does not depend on that service's base URL.
     */
    private static final String GET_TIME_ENDPOINT = "https://api.binance.com/api/v1/time";

    /**
     * futuresClient is created lazily by getApiService on first use with the futures flag set and
     * reused afterwards; spotClient is returned as it stands.
     */
    private ApiService spotClient, futuresClient;
    /**
     * Both are cancelled and set to null by cancelTimers.
     */
    private Timer chartTimer, heartbeatTimer;
    private ArrayList orderCache;
    private ArrayList openOrders2;
    private ArrayList marketItems;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private String symbolAux = null;

    private Subscription marginIsoSubscription;

    /***
     * Reads the api key, secret key and passphrase from the credentials JSON, stores them for the given slot
     * and validates them.
     * @return Observable emitting the validation result, or a pair with a GenericError if the JSON is not valid
     */
    public Observable validateCredentials(String jsonString, int chartServer) {

        // Turns false when the JSON cannot be parsed or lacks a key; the method then emits an
        // error pair and stores nothing.
        boolean validquery = true;

        // The passphrase stays empty unless the QR-web branch reads it, so non-QR credentials are
        // stored with an empty passphrase.
        String auxapiKey = "", auxsecretKey= "", passPhrase = "";

        try {

            JSONObject credentials = new JSONObject(jsonString);

            boolean qrWeb = false;
            // The contains checks look at the raw text, so a key name that appears only inside a
            // value passes here; getString then throws JSONException, which marks the query
            // invalid.
            if (jsonString.contains("comment")){
                String comment = credentials.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")){
                    qrWeb = true;
                }
            }

            if (jsonString.contains("apiKey") && jsonString.contains("secretKey")) {
                auxapiKey = credentials.getString("apiKey");
                auxsecretKey = credentials.getString("secretKey");

                // Keys scanned from the web QR code come rotated and reversed
                if (qrWeb){

                    // The last six characters move to the front, then the whole string is
                    // reversed: "ABCDEFGHIJ" becomes "EFGHIJABCD", then "DCBAJIHGFE". A key
                    // shorter than six characters makes substring throw
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    auxapiKey = auxapiKey.substring(auxapiKey.length() - 6) + auxapiKey.substring(0, auxapiKey.length() - 6);
                    StringBuffer origApiKey = new StringBuffer(auxapiKey);
                    auxapiKey = origApiKey.reverse().toString();

                    // Same steps with eight characters: "ABCDEFGHIJ" becomes "CDEFGHIJAB", then
                    // "BAJIHGFEDC".
                    auxsecretKey = auxsecretKey.substring(auxsecretKey.length() - 8) + auxsecretKey.substring(0, auxsecretKey.length() - 8);
                    StringBuffer origSecretKey = new StringBuffer(auxsecretKey);
                    auxsecretKey = origSecretKey.reverse().toString();

                    // Read only for QR-web input; a missing "passphrase" key throws JSONException
                    // and the credentials are treated as invalid.
                    passPhrase = credentials.getString("passphrase");
                }
            }else
                validquery = false;

        }catch (JSONException e) {
            e.printStackTrace();
            validquery = false;
        }

        // Failure is reported as a single Pair(null, GenericError) followed by onCompleted, never
        // through onError, so subscribers must inspect the pair's second element.
        if (!validquery)
            return Observable.create(new Observable.OnSubscribe() {
                public void call(Object subscriber) {
                    ((Subscriber) subscriber).onNext(new Pair<>(null, new GenericError()));
                    ((Subscriber) subscriber).onCompleted();
                }
            });

        // The keys are saved under the chartServer slot before the exchange has checked them, so
        // keys that later fail validation remain stored.
        AppSettings2.getInstance(context).setApiKey(auxapiKey, chartServer);
        AppSettings2.getInstance(context).setSecretKey(auxsecretKey, chartServer);
        AppSettings2.getInstance(context).setPassphrase(passPhrase, chartServer);

        String finalAuxapiKey = auxapiKey;
        String finalAuxsecretKey = auxsecretKey;
        String finalPassPhrase = passPhrase;
        // The transformed keys, not the raw JSON values, go on to getEmptyOrderStatus, whose
        // observable is returned directly.
        return getEmptyOrderStatus(finalAuxapiKey, finalAuxsecretKey, finalPassPhrase, chartServer);
    }

    //Binance implementation
    public Observable fetchOrders(String apiKey, String secretKey, String instId){
        // The slot comes from stored settings: the secondary slot when isSecondaryAccountSelected is true,
        // otherwise the primary slot.
        return buildRequest(apiKey, secretKey, instId, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null, AppSettings2.getInstance(context).isSecondaryAccountSelected() ? AppSettings2.getInstance(context).getSecondaryAccountIndex() : AppSettings2.getInstance(context).getSelectedAccount());
    }

    // Parses the credentials JSON and checks the api key and secret key against the exchange
    public Observable checkApiKeys(String jsonString) {
        // Plays the same role as validquery in validateCredentials, but failure emits Pair(false,
        // GenericError).
        boolean keysValid = true;

        String auxapiKey = "", auxsecretKey = "";

        try {
            JSONObject credentials = new JSONObject(jsonString);

            boolean qrWeb = false;
            if (jsonString.contains("comment")){
                String comment = credentials.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")){
                    qrWeb = true;
                }
            }

            if (jsonString.contains("apiKey") && jsonString.contains("secretKey")) {
                auxapiKey = credentials.getString("apiKey");
                auxsecretKey = credentials.getString("secretKey");

                // The same key transformation as validateCredentials; no passphrase is read here,
                // so QR-web input without one is still accepted.
                if (qrWeb){

                    auxapiKey = auxapiKey.substring(auxapiKey.length() - 6) + auxapiKey.substring(0, auxapiKey.length() - 6);
                    StringBuffer origApiKey = new StringBuffer(auxapiKey);
                    auxapiKey = origApiKey.reverse().toString();

                    auxsecretKey = auxsecretKey.substring(auxsecretKey.length() - 8) + auxsecretKey.substring(0, auxsecretKey.length() - 8);
                    StringBuffer origSecretKey = new StringBuffer(auxsecretKey);
                    auxsecretKey = origSecretKey.reverse().toString();
                }
            }else
                keysValid = false;

        }catch (JSONException e) {
            e.printStackTrace();
            keysValid = false;
        }

        if (!keysValid) {
            return Observable.create(new Observable.OnSubscribe() {
                @Override
                public void call(Object subscriber) {
                    ((Subscriber) subscriber).onNext(new Pair<Boolean, GenericError>(false, new GenericError()));
                    ((Subscriber) subscriber).onCompleted();
                }
            });
        }
        // Unlike validateCredentials, nothing is saved; the decoded keys go straight to
        // fetchAccountOrders.
        return fetchAccountOrders(auxapiKey, auxsecretKey);
    }

    /**
     * The flag is read from AppSettings2.getInstance() rather than getInstance(context). The
     * futures service is built from RetrofitClient's shared Retrofit once and cached.
     */
    public ApiService getApiService() {
        if (AppSettings2.getInstance().isFuturesEnabled()) {
            if (futuresClient == null) {
                futuresClient = RetrofitClient.getInstance().getRetrofit().create(ApiService.class);
            }
            return futuresClient;
        }
        return spotClient;
    }

    public void syncServerTime() {

        // Fire-and-forget: both the subscription and the delivery run on the io scheduler, and no
        // caller is notified of the result.
        Observable<BNCServerTimeResponse> observable = getApiService().fetchServerTime(GET_TIME_ENDPOINT)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());

        if (observable != null)
            observable.subscribe(new Subscriber<BNCServerTimeResponse>() {
                // Completion and errors are ignored, so a failed sync leaves the previous offset
                // and sync flag unchanged.
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(BNCServerTimeResponse response) {

                    if (response != null) {

                        // Example: server 1000500 and device 1000000 give an offset of 500, which
                        // getMaxBorrowable later adds to System.currentTimeMillis().
                        long serverTime = response.getServerTime();
                        long deviceTime = System.currentTimeMillis();

                        // Offset between the exchange clock and the device clock
                        setTimeOffset(OrdersRepository.this, serverTime - deviceTime);

                        // Set only after a non-null response has been received.
                        setTimeSynced(OrdersRepository.this, true);
                    }
                }
            });
    }

    public Observable fetchOrdersForSymbol(final String instId, String apiKey) {
        // The margin type is read from stored settings at call time, not when the observable is
        // subscribed.
        return getOrdersForSymbol(instId, apiKey, AppSettings2.getInstance(context).getTradingMode());
    }

    public Observable buildRequest(String apiKey, String secretKey, String symbol, String orderType, String status, String filterBy, String mode, int chartServer) {
        // Nothing runs until subscription, and the same CurrencyBalanceOnSubscribe instance runs
        // again for each subscriber. Note the argument order: status comes before orderType.
        return Observable.create(new CurrencyBalanceOnSubscribe(this, apiKey, symbol, status, orderType, secretKey));
    }

    /**
     * Emits exactly one Pair<Double, GenericError> and completes, with amount 0.0 on failure. The
     * one exception is a null call from getApi, which signals onError.
     */
    public Observable getMaxBorrowable(String asset, String isolatedSymbol){

        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object subscriber) {

                // Credentials, margin type and testnet flag are read when the observable is
                // subscribed, so changes made after it was created are picked up.
                String apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiKey();
                String secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiSecret();
                String marginType = AppSettings2.getInstance(getContext(OrdersRepository.this)).getTradingMode();
                boolean isTest = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();

                // The exchange checks this timestamp against recvWindow, so it is shifted by the
                // offset recorded by syncServerTime.
                long timestamp = System.currentTimeMillis() + getTimeOffset(OrdersRepository.this);

                // Example: asset "btc" with timestamp 12345 gives
                // "asset=BTC&recvWindow=30000&timestamp=12345"; recvWindow is in milliseconds.
                String queryParameters = String.format("asset=%1$s&recvWindow=30000&timestamp=%2$s", asset.toUpperCase(), String.valueOf(timestamp));

                // With isolated margin the query gains e.g. "&isolatedSymbol=BTCUSDT"; a null
                // isolatedSymbol sends the parameter with an empty value.
                if (marginType.equalsIgnoreCase("MARGIN_ISO"))
                    queryParameters += "&isolatedSymbol=" + (isolatedSymbol != null ? isolatedSymbol.toUpperCase() : "");

                // The signature covers exactly the query built so far, so every parameter must be
                // added before this line and the signature must be appended last.
                String hmac = signHmacSha256(queryParameters, secretKey);

                // isTestnet chooses between the testnet and production hosts; the path is the same
                // on both.
                String maxBorrowableEndpoint = isTest ? "https://testnet.binance.vision/sapi/v1/margin/maxBorrowable" : "https://api.binance.com/sapi/v1/margin/maxBorrowable";
                maxBorrowableEndpoint = maxBorrowableEndpoint + "?" + queryParameters + "&signature=" + hmac;

                // The API key travels as a separate argument to requestMaxBorrowable and is not
                // part of the signed query.
                Observable<BNCMaxBorrowableResponse> call = getApi(true).requestMaxBorrowable(apiKey, maxBorrowableEndpoint);
                Observable<BNCMaxBorrowableResponse> observable;

                // The subscriber receives a null Throwable here instead of a pair.
                if (call == null) {
                    ((Subscriber) subscriber).onError(null);
                    ((Subscriber) subscriber).onCompleted();
                    return;
                } else {
                    observable = call;
                }

                if (observable != null)
                observable.subscribe(new Subscriber<BNCMaxBorrowableResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                        // This default error, with no code, is kept for failures that are neither
                        // NoProxyAvailableException nor HttpException.
                        GenericError error = new GenericError();

                        if (e instanceof NoProxyAvailableException) {

                            error = new GenericError("ERROR_CODE_5000");
                            error.setMessage(getContext(OrdersRepository.this).getString(R.string.servers_not_available_error_text));
                        }else if (e instanceof HttpException) {

                            retrofit2.HttpException exception = (retrofit2.HttpException) e;

                            // Only non-200 statuses get the detailed mapping below; any other
                            // HttpException keeps the default error.
                            if (exception.code() != 200){

                                // The error body can only be read once
                                String errorJson = "";
                                try {
                                    // The body is read once and reused by each parse below. If
                                    // reading fails it stays "", every JSON parse fails silently,
                                    // and the error keeps no message.
                                    errorJson = exception.response().errorBody().string();
                                } catch (Exception bodyException) {

                                }

                                // 400 and 403 pass the exchange's "msg" through unchanged, while
                                // 401 replaces any message mentioning "API-key" with fixed text.
                                if (exception.code() == 400) {
                                    try {
                                        String msg = null;
                                        JSONObject jsonObject = new JSONObject(errorJson);
                                        msg = jsonObject.getString("msg");
                                        error.setMessage(msg);
                                    } catch (Exception jsonException) {

                                    }
                                }
                                else if (exception.code() == 401) {
                                    try {
                                        String msg = "";
                                        JSONObject jsonObject = new JSONObject(errorJson);
                                        msg = jsonObject.getString("msg");
                                        if (msg.contains("API-key"))
                                            error.setMessage("Error: Invalid API KEYS");
                                        else
                                            error.setMessage(jsonObject.getString("msg"));
                                    } catch (Exception jsonException) {

                                    }
                                }
                                else if (exception.code() == 403) {
                                    try {
                                        String msg = null;
                                        JSONObject jsonObject = new JSONObject(errorJson);
                                        msg = jsonObject.getString("msg");
                                        error.setMessage(msg);
                                    } catch (Exception jsonException) {

                                    }
                                }
                                else if (exception.code() == 429) {
                                    // 429 and 418 share the same localized text and differ only in
                                    // the code and the suffix appended to it.
                                    error = new GenericError("ERROR_CODE_0429");
                                    error.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(429)");
                                }
                                else if (exception.code() == 418) {
                                    error = new GenericError("ERROR_CODE_0418");
                                    error.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(418)");
                                }
                                else if (exception.code() == 503) {
                                    error = new GenericError("ERROR_CODE_0503");
                                    error.setMessage(getContext(OrdersRepository.this).getString(R.string.unavailable_api_requests_error_text));
                                }
                                else {
                                    // Unlisted statuses get ERROR_CODE_0000 and no message.
                                    error = new GenericError("ERROR_CODE_0000");
                                }

                                try {

                                    // Runs for every non-200 status, whichever branch matched
                                    // above. The resync it starts is asynchronous, so this request
                                    // still reports its error; only later requests use the
                                    // corrected offset.
                                    String msg = null;
                                    JSONObject jsonObject = new JSONObject(errorJson);
                                    msg = jsonObject.getString("msg");

                                    // Resync the clock when the exchange rejects the request timestamp
                                    if (msg.contains("Timestamp for this request is outside"))
                                        syncServerTime();
                                }catch (Exception jsonException){

                                }
                            }
                        }

                        ((Subscriber) subscriber).onNext(new Pair<Double,GenericError>(new Double(0.0), error));
                        ((Subscriber) subscriber).onCompleted();
                    }

                    @Override
                    public void onNext(BNCMaxBorrowableResponse baseResponse) {

                        // A null response gives 0.0 with a default GenericError. An amount that
                        // fails to parse gives 0.0 with a null error, so both outcomes arrive as
                        // pairs.
                        Double amount = new Double(0.0);
                        GenericError error = null;

                        try {
                            if (baseResponse != null) {
                                amount = Double.valueOf(baseResponse.getAmount());
                            } else {
                                error = new GenericError();
                            }
                        }catch (Exception e){
                            amount = new Double(0.0);
                        }
                        ((Subscriber) subscriber).onNext(new Pair<Double,GenericError>(amount, error));
                        ((Subscriber) subscriber).onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Each timer is cancelled and then set to null, so repeated calls do nothing and callers must
     * create new Timer objects to schedule work again.
     */
    public void cancelTimers() {
        if (chartTimer != null) {
            chartTimer.cancel();
            chartTimer = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }



    public Observable fetchAllOrders(String instId){
        return fetchOrdersForAccount();
    }



    public ApiService createApiService(APICredentials credentials) {
        // The endpoint list is looked up by the credentials' API URL, and RetrofitBuilder receives
        // that list, the credentials and 3.
        ArrayList<String> endpointsList = AppSettings2.getInstance().getEndpoints(credentials.getApiUrl(true));
        Retrofit retrofit = new RetrofitBuilder(endpointsList, credentials, 3).build();
        // The result is null when the builder returns no Retrofit, so callers must check it before
        // use.
        if (retrofit != null)
            return retrofit.create(ApiService.class);
        else
            return null;
    }

}
