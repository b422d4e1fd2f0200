/*
 * Builds signed exchange REST requests for two jobs: checking broker-referral status and moving
 * funds between wallet types. Each request is wrapped in an RxJava Observable that emits one value
 * and completes. Each request reads the keys and test-net mode from AppSettings2 and stamps a
 * timestamp equal to the local clock plus getLastUpdateTime. It then signs the query string with
 * signHmacSha256 and appends the signature to the URL before calling the API service. Outcomes are
 * reported as values rather than stream errors: registration emits the response or null, and
 * transfers emit null or a GenericError. isValidAccountType is a standalone check on account
 * names.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTransferBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

import j$.util.concurrent.ConcurrentHashMap;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import settings.AppSettings2;
import app.orders2.OrderEnums;
import app.orders2.StringUtils;

import rx.Observable;
import rx.Subscriber;

/**
 * Formatters and caches live as instance state. Each request method returns a fresh
 * Observable.create, so nothing is sent until something subscribes, and every further subscription
 * sends another request.
 */
public class OrdersRepository {
    /**
     * Local date-time pattern with a literal T between date and time, second precision, and no
     * zone or fractional seconds.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Abbreviated month name followed by a two-digit day.
     */
    private static final String MONTH_DAY_FORMAT = "MMM dd";
    private boolean initialized = false;
    private ArrayList openOrders2;
    private ArrayList tradeItems;
    /**
     * Both date formatters use the JVM default locale and time zone. SimpleDateFormat keeps
     * mutable parsing state, and these single instances are shared by every caller of this
     * repository.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat(ISO_FORMAT);
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat(MONTH_DAY_FORMAT);
    /**
     * Renders transfer amounts with the separators and digit rules of OrderEnums.NumberLocale.locale.
     * The cast relies on getNumberInstance returning a DecimalFormat, which it does for the JDK's
     * built-in locales.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);

    private Map settings;



    private ConcurrentHashMap orderCache;
    private ConcurrentHashMap futuresItems;
    private ConcurrentHashMap exchangeInfoItems;
    private HashMap cache;


    /**
     * Consulta o status de referencia do broker para a API key e salva as informacoes do broker
     */
    public Observable registerBrokerUser(final String apiKey, final String secretKey, final int brokerId, final APICredentials apiCredentials) {

        // The request is built inside OnSubscribe, so the keys, timestamp and host are read when a
        // subscriber arrives, not when registerBrokerUser is called.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<Object> subscriber) {


                // With no API key there is nothing to send. The stream emits null and completes
                // without a network call, which is the same value a failed check produces.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                // Test-net mode only switches the host. The query string and the signing are
                // identical for both hosts.
                boolean isTesNetActive = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();


                String queryString = "";


                // recvWindow=30000 gives the request a 30-second validity window against the
                // server clock. The local clock is shifted by whatever getLastUpdateTime returns,
                // e.g. a local time of 1000000 with -250 sends 999750.
                String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));
                // The brokerId inside the signed query comes from AppSettings2, not from the
                // brokerId argument. The argument is only copied onto the response and the saved
                // BrokerInfoItem.
                queryString = String.format("brokerId=%1$s&recvWindow=30000&timestamp=%2$s",
                        AppSettings2.getInstance(getContext(OrdersRepository.this)).getBrokerId(), timestamp);


                // The signature covers exactly this query string, so the query must not change
                // after this point. The signature is appended as the last parameter.
                String signature = signHmacSha256(queryString, secretKey);

                // Non-null credentials select a service built from them by createApiService. With
                // null credentials the shared client from getApi(true) is used.
                ApiService service = apiCredentials != null ? createApiService(apiCredentials) : getApi(true);

                String url = "https://fapi.binance.com/fapi/v1/apiReferral/ifNewUser";
                if (isTesNetActive) {
                    url = "https://testnet.binancefuture.com/fapi/v1/apiReferral/ifNewUser";
                }

                // All parameters travel in the URL. The API key is passed separately as the first
                // argument of the service call.
                url = url + "?" + queryString + "&signature=" + signature;
                Observable<BNCBrokerNewUserResponse> observable = service.checkBrokerNewUser(apiKey, url);

                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCBrokerNewUserResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                            // A transport failure is recorded against the last seven characters of
                            // the key, and only when the key is longer than seven characters.
                            // Shorter keys leave no failure mark, but null is still emitted.
                            if (StringUtils.isNotEmpty(apiKey) && apiKey.length() > 7) {
                                String apiKeyEnd = apiKey.substring(apiKey.length() - 7);
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).markBrokerCheckFailed(apiKeyEnd, "FUTURES");
                            }


                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCBrokerNewUserResponse response) {

                            // The suffix is the key's last seven characters, e.g. key ABCDEFGHIJ
                            // gives DEFGHIJ. It is stamped on both the response and the stored
                            // item so that entries keyed by suffix line up.
                            if (response != null) {
                                String apiKeyEnd = apiKey.substring(apiKey.length() - 7);
                                response.setApiId(apiKeyEnd);
                                response.setTradingMode("FUTURES");
                                response.setAccountIndex(brokerId);

                                // markBrokerChecked receives the full key, while both broker
                                // stores below are keyed by the seven-character suffix.
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).markBrokerChecked(apiKey, "FUTURES");

                                BrokerInfoItem brokerInfoItem = new BrokerInfoItem();
                                brokerInfoItem.setApiKeySuffix(apiKeyEnd);
                                brokerInfoItem.setBrokerId(brokerId);
                                brokerInfoItem.setRebateWorking(response.isRebateWorking());
                                brokerInfoItem.setNewUser(response.isNewUser());
                                // The entry counts as active only when the account is new and
                                // rebates work. For example, new=true with rebate=false saves an
                                // inactive entry.
                                brokerInfoItem.setActive(response.isNewUser() && response.isRebateWorking());

                                // The same item is written to BrokerRepository and to
                                // AppSettings2, both under the FUTURES account type.
                                BrokerRepository.getInstance(getContext(OrdersRepository.this)).saveBrokerInfo(brokerInfoItem, "FUTURES");
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).saveBrokerInfo(brokerInfoItem, apiKeyEnd, "FUTURES");


                            } else {
                                // A null body is recorded as a failed check, the same as a
                                // transport error, before null is passed on below.
                                if (StringUtils.isNotEmpty(apiKey) && apiKey.length() > 7) {
                                    String apiKeyEnd = apiKey.substring(apiKey.length() - 7);
                                    AppSettings2.getInstance(getContext(OrdersRepository.this)).markBrokerCheckFailed(apiKeyEnd, "FUTURES");
                                }
                            }


                            // Emits the response, or null when the body was null. Subscribers
                            // therefore test for null before reading isNewUser or isRebateWorking.
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // This is the only path where the subscriber receives onError instead of a
                    // value.
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }
    /**
     * Transfer funds between accounts
     *
     * @param amount amount to transfer
     * @param symbol asset, or pair for isolated margin transfers
     * @param fromTransfer source account type
     * @param toTransfer destination account type
     * @return observable emitting null on success or a GenericError
     */
    public Observable transferFunds(final double amount, final String symbol, final String fromTransfer, final String toTransfer) {

        // Chooses between two endpoints. The isolated-margin transfer is used whenever either side
        // is MARGIN_ISO, and the general asset transfer is used for every other pair of account
        // names.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<Object> subscriber) {

                // Keys and test-net mode come from AppSettings2 on each subscription, so transfers
                // always act on the stored account.
                String apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiKey();
                String secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiSecret();
                boolean isTesNetActive = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();

                String queryString = "";
                String type = "";
                String symbolTicker = "";
                String symbolTickerBnb = "";

                // The comparison ignores case, so margin_iso on either side also selects this
                // branch.
                if (fromTransfer.equalsIgnoreCase("MARGIN_ISO") || toTransfer.equalsIgnoreCase("MARGIN_ISO")) {
                    String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));

                    // The symbol may be X;Y or BASE/QUOTE. For BNB;BTC/USDT, the semicolon split
                    // gives BNB and BTC/USDT, then the slash split overwrites both, leaving asset
                    // BTC and second part USDT. For BTCUSDT;BTC there is no slash, so the asset is
                    // BTC and the second part is BTCUSDT.
                    if (symbol.contains(";")) {
                        String[] pairs = symbol.split(";");
                        if (pairs.length > 1) {
                            symbolTickerBnb = pairs[0];
                            symbolTicker = pairs[1];

                            String[] pair = symbolTicker.split("/");

                            if (pair.length > 1) {
                                symbolTicker = pair[0];
                                symbolTickerBnb = pair[1];
                            }
                        }

                    } else if (symbol.contains("/")) {
                        // BTC/USDT yields asset BTC and second part USDT. A symbol with neither
                        // separator leaves both strings empty, and they are sent empty.
                        String[] pairs = symbol.split("/");

                        if (pairs.length > 1) {
                            symbolTicker = pairs[0];
                            symbolTickerBnb = pairs[1];
                        }
                    }

                    // Dashes are removed from the second part before it becomes the symbol
                    // parameter, e.g. BTC-USDT becomes BTCUSDT.
                    String symbolPair = symbolTickerBnb.replace("-", "");

                    // The sign of amount is dropped because direction is carried by transFrom and
                    // transTo, e.g. -0.5 is sent as 0.5. new BigDecimal(double) holds the exact
                    // binary value of the double, and setScale(10, HALF_DOWN) trims it to ten
                    // decimals. decimalFormat then renders the text under its own digit limits and
                    // separators.
                    String amountStr = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));
                    // Only MARGIN_ISO maps to ISOLATED_MARGIN. Any other name on the opposite
                    // side, such as MARGIN or FUTURES, is sent as SPOT.
                    queryString = String.format("asset=%1$s&symbol=%2$s&transFrom=%3$s&transTo=%4$s&amount=%5$s&recvWindow=30000&timestamp=%6$s",
                            symbolTicker, symbolPair,
                            fromTransfer.equalsIgnoreCase("MARGIN_ISO") ? "ISOLATED_MARGIN" : "SPOT",
                            toTransfer.equalsIgnoreCase("MARGIN_ISO") ? "ISOLATED_MARGIN" : "SPOT",
                            amountStr, timestamp);

                    String signature = signHmacSha256(queryString, secretKey);

                    String url = "https://api.binance.com/sapi/v1/margin/isolated/transfer";
                    if (isTesNetActive) {
                        url = "https://testnet.binance.vision/sapi/v1/margin/isolated/transfer";
                    }

                    url = url + "?" + queryString + "&signature=" + signature;
                    // This branch always uses the shared client from getApi(true). Unlike
                    // registerBrokerUser, it has no credentials override.
                    Observable<BNCTransferBalanceResponse> observable = getApi(true).transferIsolatedMargin(apiKey, url);

                    if (observable != null) {
                        observable.subscribe(new Subscriber<BNCTransferBalanceResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                // Failures become a GenericError delivered through onNext.
                                // Subscribers see a normal value followed by completion, not an
                                // RxJava error.
                                GenericError response = new GenericError();
                                // NoProxyAvailableException gets code ERROR_CODE_5000 and the
                                // localized servers-unavailable text.
                                if (e instanceof NoProxyAvailableException) {
                                    response = new GenericError("ERROR_CODE_5000");
                                    response.setMessage(getContext(OrdersRepository.this).getString(R.string.servers_not_available_error_text));
                                } else if (e instanceof retrofit2.adapter.rxjava.HttpException) {
                                    retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;
                                    // Only HTTP errors are mapped by status. Any other throwable,
                                    // such as an I/O failure, keeps the empty GenericError created
                                    // above.
                                    if (httpException.code() != 200) {

                                        // A 400 keeps the default error and copies the server's
                                        // msg field into it. A missing-account message is replaced
                                        // with localized text and code ERROR_CODE_0600. If JSON
                                        // parsing fails, the error is left without a message.
                                        if (httpException.code() == 400) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(httpException.response()
                                                        .errorBody().string());
                                                String message = jsonObject.getString("msg");
                                                response.setMessage(message);

                                                if (message.contains("account does not exist")) {
                                                    response.setMessage(getContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                                    response.setCode("ERROR_CODE_0600");
                                                }
                                            } catch (Exception jex) { }
                                        } else if (httpException.code() == 401) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(httpException.response()
                                                        .errorBody().string());

                                                // A 401 whose msg mentions API-key gets a fixed
                                                // invalid-keys text. Any other 401 message is passed
                                                // through as sent.
                                                if (jsonObject.getString("msg").contains("API-key")) {
                                                    response.setMessage("Error: Invalid API KEYS");
                                                } else {
                                                    response.setMessage(jsonObject.getString("msg"));
                                                }
                                            } catch (Exception jex) { }

                                        } else if (httpException.code() == 429) {
                                            // 429 and 418 share one localized rate-limit text,
                                            // with the status appended so the two can be told
                                            // apart.
                                            response = new GenericError("ERROR_CODE_0429");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(429)");
                                        } else if (httpException.code() == 418) {
                                            response = new GenericError("ERROR_CODE_0418");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(418)");
                                        } else if (httpException.code() == 503) {
                                            response = new GenericError("ERROR_CODE_0503");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.unavailable_api_requests_error_text));
                                        } else {
                                            // Any other status gets ERROR_CODE_0000 with no
                                            // message.
                                            response = new GenericError("ERROR_CODE_0000");
                                        }

                                        // Separately from the status mapping, the body is parsed
                                        // again to detect a timestamp-window rejection. In that
                                        // case syncServerTime is triggered, and the error built
                                        // above is still emitted unchanged. Any failure in this
                                        // step is ignored.
                                        try {
                                            JSONObject jsonObject = new JSONObject(httpException.response()
                                                    .errorBody().string());

                                            String message = jsonObject.getString("msg");

                                            if (message.contains("Timestamp for this request is outside")) {
                                                syncServerTime();
                                            }
                                        } catch (Exception exc) {
                                        }


                                    }
                                }

                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCTransferBalanceResponse response) {

                                // A successful transfer emits null; a missing response emits an error
                                GenericError error = response == null ? new GenericError() : null;


                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }

                } else {

                    String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));

                    // Maps the ordered pair of app account names to an exchange transfer type.
                    // EXCHANGE becomes MAIN, FUTURES becomes UMFUTURE and FUT_COIN_M becomes
                    // CMFUTURE, e.g. FUTURES to EXCHANGE gives UMFUTURE_MAIN. Matching ignores
                    // case. A pair not listed, including a name paired with itself, leaves type
                    // empty, and the request is still sent.
                    if (fromTransfer.equalsIgnoreCase("EXCHANGE") && toTransfer.equalsIgnoreCase("MARGIN")) {
                        type = "MAIN_MARGIN";
                    } else if (fromTransfer.equalsIgnoreCase("EXCHANGE") && toTransfer.equalsIgnoreCase("FUTURES")) {
                        type = "MAIN_UMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("EXCHANGE") && toTransfer.equalsIgnoreCase("FUT_COIN_M")) {
                        type = "MAIN_CMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("EXCHANGE") && toTransfer.equalsIgnoreCase("FUNDING")) {
                        type = "MAIN_FUNDING";
                    } else if (fromTransfer.equalsIgnoreCase("MARGIN") && toTransfer.equalsIgnoreCase("EXCHANGE")) {
                        type = "MARGIN_MAIN";
                    } else if (fromTransfer.equalsIgnoreCase("MARGIN") && toTransfer.equalsIgnoreCase("FUTURES")) {
                        type = "MARGIN_UMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("MARGIN") && toTransfer.equalsIgnoreCase("FUT_COIN_M")) {
                        type = "MARGIN_CMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("MARGIN") && toTransfer.equalsIgnoreCase("FUNDING")) {
                        type = "MARGIN_FUNDING";
                    } else if (fromTransfer.equalsIgnoreCase("FUTURES") && toTransfer.equalsIgnoreCase("EXCHANGE")) {
                        type = "UMFUTURE_MAIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUTURES") && toTransfer.equalsIgnoreCase("MARGIN")) {
                        type = "UMFUTURE_MARGIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUTURES") && toTransfer.equalsIgnoreCase("FUT_COIN_M")) {
                        type = "UMFUTURE_CMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("FUTURES") && toTransfer.equalsIgnoreCase("FUNDING")) {
                        type = "UMFUTURE_FUNDING";
                    } else if (fromTransfer.equalsIgnoreCase("FUT_COIN_M") && toTransfer.equalsIgnoreCase("EXCHANGE")) {
                        type = "CMFUTURE_MAIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUT_COIN_M") && toTransfer.equalsIgnoreCase("MARGIN")) {
                        type = "CMFUTURE_MARGIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUT_COIN_M") && toTransfer.equalsIgnoreCase("FUTURES")) {
                        type = "CMFUTURE_UMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("FUT_COIN_M") && toTransfer.equalsIgnoreCase("FUNDING")) {
                        type = "CMFUTURE_FUNDING";
                    } else if (fromTransfer.equalsIgnoreCase("FUNDING") && toTransfer.equalsIgnoreCase("EXCHANGE")) {
                        type = "FUNDING_MAIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUNDING") && toTransfer.equalsIgnoreCase("MARGIN")) {
                        type = "FUNDING_MARGIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUNDING") && toTransfer.equalsIgnoreCase("FUTURES")) {
                        type = "FUNDING_UMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("FUNDING") && toTransfer.equalsIgnoreCase("FUT_COIN_M")) {
                        type = "FUNDING_CMFUTURE";
                    }


                    // Uses the same magnitude-and-scale formatting as the isolated branch, e.g. -2
                    // is sent as the formatted 2.
                    String amountStr = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));
                    // The asset is upper-cased, e.g. usdt becomes USDT. Unlike the isolated
                    // branch, the symbol is used whole, with no splitting.
                    queryString = String.format("asset=%1$s&amount=%2$s&type=%3$s&recvWindow=30000&timestamp=%4$s",
                            symbol.toUpperCase(), amountStr, type, timestamp);

                    String signature = signHmacSha256(queryString, secretKey);
                    String url = "https://api.binance.com/sapi/v1/asset/transfer";
                    if (isTesNetActive) {
                        url = "https://testnet.binance.vision/sapi/v1/asset/transfer";
                    }

                    url = url + "?" + queryString + "&signature=" + signature;
                    // Uses the same shared client as the isolated branch; only the service method
                    // and the URL differ.
                    Observable<BNCTransferBalanceResponse> observable = getApi(true).transferAsset(apiKey, url);

                    if (observable != null) {
                        observable.subscribe(new Subscriber<BNCTransferBalanceResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                GenericError response = new GenericError();
                                if (e instanceof NoProxyAvailableException) {
                                    response = new GenericError("ERROR_CODE_5000");
                                    response.setMessage(getContext(OrdersRepository.this).getString(R.string.servers_not_available_error_text));
                                } else if (e instanceof retrofit2.adapter.rxjava.HttpException) {
                                    retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;
                                    if (httpException.code() != 200) {

                                        // Error mapping matches the isolated branch, except that a
                                        // 400 passes the server msg through without the
                                        // missing-account substitution.
                                        if (httpException.code() == 400) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(httpException.response()
                                                        .errorBody().string());
                                                response.setMessage(jsonObject.getString("msg"));
                                            } catch (Exception jex) { }
                                        } else if (httpException.code() == 401) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(httpException.response()
                                                        .errorBody().string());

                                                if (jsonObject.getString("msg").contains("API-key")) {
                                                    response.setMessage("Error: Invalid API KEYS");
                                                } else {
                                                    response.setMessage(jsonObject.getString("msg"));
                                                }
                                            } catch (Exception jex) { }

                                        } else if (httpException.code() == 429) {
                                            response = new GenericError("ERROR_CODE_0429");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(429)");
                                        } else if (httpException.code() == 418) {
                                            response = new GenericError("ERROR_CODE_0418");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(418)");
                                        } else if (httpException.code() == 503) {
                                            response = new GenericError("ERROR_CODE_0503");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.unavailable_api_requests_error_text));
                                        } else {
                                            response = new GenericError("ERROR_CODE_0000");
                                        }

                                        try {
                                            JSONObject jsonObject = new JSONObject(httpException.response()
                                                    .errorBody().string());

                                            String message = jsonObject.getString("msg");

                                            if (message.contains("Timestamp for this request is outside")) {
                                                syncServerTime();
                                            }
                                        } catch (Exception exc) {
                                        }


                                    }
                                }

                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCTransferBalanceResponse response) {

                                // A successful transfer emits null; a missing response emits an error
                                GenericError error = response == null ? new GenericError() : null;


                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }

                }
            }
        });
    }

    /**
     * Check if this is a valid account type
     *
     * @param accountType account type to check
     * @return true for EXCHANGE, MARGIN, MARGIN_ISO and FUTURES
     */
    public boolean isValidAccountType(String accountType) {
        // Starts false, so a null or unrecognized name returns false.
        boolean result = false;

        if (accountType != null) {
            // Matching ignores case, so futures and Margin_Iso pass. FUNDING returns false even
            // though transferFunds can map it.
            if (accountType.equalsIgnoreCase("EXCHANGE") || accountType.equalsIgnoreCase("MARGIN")
                    || accountType.equalsIgnoreCase("MARGIN_ISO") || accountType.equalsIgnoreCase("FUTURES")) {
                result = true;
            } else {
                // FUT_COIN_M is not accepted here
                accountType.equalsIgnoreCase("FUT_COIN_M");
            }

        }

        return result;
    }
}
