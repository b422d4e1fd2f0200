/*
 * Builds signed Binance REST requests for futures position mode, user-data-stream listen keys and
 * margin loans, and wraps each one in an RxJava Observable whose work runs only when it is
 * subscribed. Each request reads the API key, market type and testnet flag from AppSettings2, then
 * picks the spot, margin, fapi or dapi host for that market. Signed endpoints get an HMAC-SHA256
 * signature of their query string. Most inner-call failures are turned into ordinary onNext values
 * (null, or a GenericError with a code and localized message) followed by onCompleted, so callers
 * must inspect the emitted value instead of relying on onError. Position-mode results and
 * listen-key failures are also written into shared repository state.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import settings.AppSettings2;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBorrowBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCPositionModeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.PositionModeResponse;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import org.json.JSONObject;
import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import app.orders2.Logger;
import app.orders2.OrderEnums;

public class OrdersRepository {
    private Timer timer;
    private ArrayList list;
    private HashMap map;
    private String text;
    private ArrayList items;
    /**
     * Read by every request through AppSettings2.getInstance and by the error paths through
     * getString, so it has to be assigned before any returned Observable is subscribed.
     */
    private Context context = null;

    private boolean initialized = false;
    /**
     * Local pattern with no zone and no milliseconds; SimpleDateFormat keeps parse state, so one
     * instance should not be used from several threads at once.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Formats the borrow amount with the digit grouping, decimal separator and fraction limits of
     * the locale held in OrderEnums.NumberLocale, so the amount text depends on that locale.
     */
    DecimalFormat decimalFormat = ((DecimalFormat)NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale));
    private BinanceApiService spotClient;

    /**
     * Emits a PositionModeResponse, or null on any failure, and then completes; only FUTURES and
     * FUT_COIN_M are handled, and any other market type emits nothing and never completes.
     */
    public Observable fetchPositionMode(final String marketType, final String apiKey, final String apiSecret) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                runRequest((Subscriber) obj);
            }

            public void runRequest(final Subscriber subscriber) {
                // Settings are read inside the subscription, so each subscribe sees the current
                // market type and testnet flag, not the values at the time the Observable was
                // built.
                String marketTypeAux = AppSettings2.getInstance(context).getTradingMode();
                // A non-empty marketType argument overrides the stored one; null or "" falls back
                // to settings.
                if (marketType != null && !marketType.isEmpty()) {
                    marketTypeAux = marketType;
                }
                boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
                if (marketTypeAux.equalsIgnoreCase("FUTURES")) {
                    // The timestamp is the local clock plus lastUpdateTime, so with lastUpdateTime
                    // = -500 the server receives a time 500 ms behind the device clock;
                    // recvWindow=30000 lets Binance accept it within a 30 s window.
                    String query = String.format("recvWindow=30000&timestamp=%1$s",
                            String.valueOf(System.currentTimeMillis() + OrdersRepository.this.lastUpdateTime));
                    // The signature covers exactly this query string, so any parameter added later
                    // would have to be added before signing.
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    String urlPositionSide = (isTestnet ? "https://testnet.binancefuture.com/fapi/v1/positionSide/dual" : "https://fapi.binance.com/fapi/v1/positionSide/dual") + "?" + query + "&signature=" + signature;

                    // The apiKey goes in as its own argument while the signature is embedded in
                    // the full URL.
                    Observable<BNCPositionModeResponse> call = OrdersRepository.this.getApi(true).getPositionSideDual(apiKey, urlPositionSide);
                    if (call != null) {
                        call.subscribe(new Subscriber<BNCPositionModeResponse>() {
                            @Override
                            public void onNext(BNCPositionModeResponse response) {
                                PositionModeResponse positionModeResponse = null;
                                if (response != null) {
                                    positionModeResponse = new PositionModeResponse();
                                    positionModeResponse.setDualSidePosition(response.isDualSidePosition());
                                    // Caches the account's hedge-mode flag for USDⓈ-M futures in
                                    // repository state; a null response leaves the previous cached
                                    // value unchanged.
                                    OrdersRepository.this.futuresDualSidePosition = response.isDualSidePosition();
                                }
                                subscriber.onNext(positionModeResponse);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors from the inner call are not forwarded, so the caller sees
                                // the same null it would get from an empty response and cannot
                                // tell the two apart.
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
                        return;
                    }
                    subscriber.onError((Throwable) null);
                    subscriber.onCompleted();
                } else if (marketTypeAux.equalsIgnoreCase("FUT_COIN_M")) {
                    String query = String.format("recvWindow=30000&timestamp=%1$s",
                            String.valueOf(System.currentTimeMillis() + OrdersRepository.this.lastUpdateTime));
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    String urlPositionSide = (isTestnet ? "https://testnet.binancefuture.com/dapi/v1/positionSide/dual" : "https://dapi.binance.com/dapi/v1/positionSide/dual") + "?" + query + "&signature=" + signature;

                    Observable<BNCPositionModeResponse> call = OrdersRepository.this.getApi(true).getPositionSideDual(apiKey, urlPositionSide);
                    if (call != null) {
                        call.subscribe(new Subscriber<BNCPositionModeResponse>() {
                            @Override
                            public void onNext(BNCPositionModeResponse response) {
                                PositionModeResponse positionModeResponse = null;
                                if (response != null) {
                                    positionModeResponse = new PositionModeResponse();
                                    positionModeResponse.setDualSidePosition(response.isDualSidePosition());
                                    // Updates only the coin-margined flag; the USDⓈ-M flag is left
                                    // untouched.
                                    OrdersRepository.this.coinMarginedDualSidePosition = response.isDualSidePosition();
                                }
                                subscriber.onNext(positionModeResponse);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
                        return;
                    }
                    subscriber.onError((Throwable) null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Emits a Pair of listen key and GenericError: (key, null) on success and (null, error)
     * otherwise, always followed by onCompleted; the request is unsigned and needs only the API
     * key.
     */
    public Observable fetchListenKey(final String marketType) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                runRequest((Subscriber) obj);
            }

            public void runRequest(final Subscriber subscriber) {
                String apiKey = AppSettings2.getInstance(context).getApiKey();
                // Without a stored key no request is sent; the caller gets (null, plain
                // GenericError) and the marketType argument is marked false in tickerCache.
                if (apiKey == null || apiKey.isEmpty()) {
                    tickerCache.put(marketType, false);
                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair(null, genericError));
                    subscriber.onCompleted();
                } else {
                    String urlListenKey;
                    // A null or empty argument falls back to the stored market type, but
                    // tickerCache is always keyed by the original argument, which may be null.
                    String marketTypeAux = (marketType == null || marketType.isEmpty()) ? AppSettings2.getInstance(context).getTradingMode() : marketType;
                    final boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
                    if (marketTypeAux.equalsIgnoreCase("EXCHANGE")) {
                        urlListenKey = isTestnet ? "https://testnet.binance.vision/api/v3/userDataStream" : "https://api.binance.com/api/v3/userDataStream";
                    } else if (marketTypeAux.equalsIgnoreCase("MARGIN")) {
                        urlListenKey = isTestnet ? "https://testnet.binance.vision/sapi/v1/userDataStream" : "https://api.binance.com/sapi/v1/userDataStream";
                    } else if (marketTypeAux.equalsIgnoreCase("MARGIN_ISO")) {
                        urlListenKey = isTestnet ? "https://testnet.binance.vision/sapi/v1/userDataStream/isolated" : "https://api.binance.com/sapi/v1/userDataStream/isolated";
                    } else if (marketTypeAux.equalsIgnoreCase("FUTURES")) {
                        urlListenKey = isTestnet ? "https://testnet.binancefuture.com/fapi/v1/listenKey" : "https://fapi.binance.com/fapi/v1/listenKey";
                    } else {
                        // FUT_COIN_M uses the dapi listenKey path; any other unrecognized market
                        // type leaves the URL as the empty string.
                        urlListenKey = marketTypeAux.equalsIgnoreCase("FUT_COIN_M") ? isTestnet ? "https://testnet.binancefuture.com/dapi/v1/listenKey" : "https://dapi.binance.com/dapi/v1/listenKey" : "";
                    }

                    // Spot and margin use the userDataStream paths, while the futures types use
                    // listenKey paths on their own hosts.
                    Observable<BNCUserDataStreamListenKeyResponse> call = getApi(true).postListenKey(apiKey, urlListenKey);
                    if (call != null) {
                        call.subscribe(new Subscriber<BNCUserDataStreamListenKeyResponse>() {
                            @Override
                            public void onNext(BNCUserDataStreamListenKeyResponse result) {
                                String listenKey = null;
                                GenericError genericError;
                                if (result != null) {
                                    listenKey = result.getListenKey();
                                    genericError = null;
                                } else {
                                    genericError = new GenericError();
                                    // A null body counts as a failure and marks this market type
                                    // false in tickerCache, just as the error path does.
                                    tickerCache.put(marketType, false);
                                }
                                subscriber.onNext(new Pair(listenKey, genericError));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A plain GenericError is kept for any failure that is neither a
                                // proxy error nor an HttpException, and also for an HttpException
                                // that carries code 200.
                                GenericError genericError2 = new GenericError();

                                // detecta si hay error de proxy
                                if (e instanceof NoProxyAvailableException) {
                                    // Code 5000 is used for NoProxyAvailableException, ahead of
                                    // and apart from any HTTP status handling.
                                    genericError2 = new GenericError("ERROR_CODE_5000");
                                    genericError2.setMessage(context.getString(R.string.servers_not_available_error_text));
                                } else if (e instanceof HttpException) {
                                    HttpException httpError = (HttpException) e;
                                    // 429 and 418 both map to the too-many-requests text with the
                                    // status appended, for example a 418 gives that text followed
                                    // by "(418)"; 503 gets the unavailable text and no suffix.
                                    if (httpError.code() != 200) {

                                        // ERROR 429
                                        if (httpError.code() == 429) {
                                            genericError2 = new GenericError("ERROR_CODE_0429");
                                            genericError2.setMessage(context.getString(R.string.too_many_api_requests_error_text) + "(429)");
                                        }
                                        // ERROR 418
                                        else if (httpError.code() == 418) {
                                            genericError2 = new GenericError("ERROR_CODE_0418");
                                            genericError2.setMessage(context.getString(R.string.too_many_api_requests_error_text) + "(418)");
                                        }
                                        // ERROR 503
                                        else if (httpError.code() == 503) {
                                            genericError2 = new GenericError("ERROR_CODE_0503");
                                            genericError2.setMessage(context.getString(R.string.unavailable_api_requests_error_text));
                                        } else {
                                            // Every other HTTP status gets code 0000 and no
                                            // message.
                                            genericError2 = new GenericError("ERROR_CODE_0000");
                                        }
                                    }
                                }

                                // Every failure reaching here clears this market type's
                                // tickerCache entry before the error pair is emitted.
                                tickerCache.put(marketType, false);
                                subscriber.onNext(new Pair(null, genericError2));
                                subscriber.onCompleted();
                            }
                        });
                        return;
                    }
                    subscriber.onError((Throwable) null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Credentials and market type are read when this method is called, not on subscription, so
     * settings changed afterwards do not affect the returned Observable.
     */
    public Observable fetchWithStoredCredentials() {
        String apiKeyFromSettings = AppSettings2.getInstance(context).getApiKey();
        String apiSecretFromSettings = AppSettings2.getInstance(context).getApiSecret();
        String marketTypeFromSettings = AppSettings2.getInstance(context).getTradingMode();
        return checkCredentials(apiKeyFromSettings, apiSecretFromSettings, marketTypeFromSettings);
    }

    /**
     * Delegates with the two boolean flags fixed at false and true.
     */
    public ExchangeInfoItem getExchangeInfo(String symbol, String marketType, String quoteAsset) {
        return getExchangeInfoItem(symbol, marketType, quoteAsset, false, true);
    }

    /**
     * Borrows asset through the margin loan endpoint; emits null on success, or a GenericError on
     * failure, then completes; the asset, amount and symbol are copied into final locals for the
     * anonymous class.
     */
    public Observable borrowAsset(double positionBalance, String asset, String symbolName) {
        final String str = asset;
        final double d = positionBalance;
        final String str2 = symbolName;
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                runRequest((Subscriber) obj);
            }

            public void runRequest(final Subscriber subscriber) {
                String apiKey = AppSettings2.getInstance(context).getApiKey();
                String apiSecret = AppSettings2.getInstance(context).getApiSecret();
                String marketType = AppSettings2.getInstance(context).getTradingMode();
                boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
                // Built on each subscription, so a re-subscription signs a fresh timestamp instead
                // of reusing a stale one.
                String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.this.lastUpdateTime);
                // The sign of positionBalance is dropped; new BigDecimal(0.1) holds the exact
                // binary value 0.1000000000000000055…, which setScale(10, HALF_DOWN) cuts to
                // 0.1000000000 before the locale format is applied.
                String data = String.format("asset=%1$s&amount=%2$s&recvWindow=30000&timestamp=%3$s", new Object[]{str.toUpperCase(), decimalFormat.format(new BigDecimal(Math.abs(d)).setScale(10, RoundingMode.HALF_DOWN)), timestamp});
                // Only MARGIN_ISO adds isIsolated=true and the upper-cased symbol; a null
                // symbolName adds an empty symbol value.
                String query = marketType.equalsIgnoreCase("MARGIN_ISO") ? data + "&isIsolated=true&symbol=" + (str2 != null ? str2.toUpperCase() : "") : data;
                // Signed after the isolation parameters are appended, so they are covered by the
                // signature.
                String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                String urlLoan = (isTestnet ? "https://testnet.binance.vision/sapi/v1/margin/loan" : "https://api.binance.com/sapi/v1/margin/loan") + "?" + query + "&signature=" + signature;

                // The loan endpoint is called with POST semantics through postMarginLoan, with the
                // key passed apart from the signed URL.
                Observable<BNCBorrowBalanceResponse> call = OrdersRepository.this.getApi(true).postMarginLoan(apiKey, urlLoan);
                if (call != null) {
                    call.subscribe(new Subscriber<BNCBorrowBalanceResponse>() {
                        private void handleResponse(BNCBorrowBalanceResponse response) {
                            BNCBorrowBalanceResponse bNCBorrowBalanceResponse = response;
                            // A non-null body is treated as success regardless of its contents,
                            // and null is what tells the caller the loan went through.
                            GenericError genericError = bNCBorrowBalanceResponse == null ? new GenericError() : null;
                            subscriber.onNext(genericError);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCBorrowBalanceResponse response) {
                            handleResponse((BNCBorrowBalanceResponse) response);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The error is emitted through onNext instead of onError, so
                            // subscribers handle failures in the same callback as success.
                            GenericError genericError = new GenericError();
                            if (e instanceof NoProxyAvailableException) {
                                genericError = new GenericError("ERROR_CODE_5000");
                                genericError.setMessage(context.getString(R.string.servers_not_available_error_text));
                            } else if (e instanceof HttpException) {
                                HttpException httpError = (HttpException) e;
                                if (httpError.code() != 200) {
                                    // For 400 the message is the msg field of Binance's JSON error
                                    // body; if the body cannot be read or parsed, the GenericError
                                    // keeps no message.
                                    if (httpError.code() == 400) {
                                        try {
                                            genericError.setMessage(new JSONObject(httpError.response().errorBody().string()).getString("msg"));
                                        } catch (Exception e1) {
                                        }
                                    } else if (httpError.code() == 401) {
                                        try {
                                            JSONObject json = new JSONObject(httpError.response().errorBody().string());
                                            // A 401 whose msg mentions API-key gets a fixed
                                            // invalid-keys message; any other 401 passes Binance's
                                            // msg through unchanged.
                                            if (json.getString("msg").contains("API-key")) {
                                                genericError.setMessage("Error: Invalid API KEYS");
                                            } else {
                                                genericError.setMessage(json.getString("msg"));
                                            }
                                        } catch (Exception e2) {
                                        }
                                    } else if (httpError.code() == 429) {
                                        genericError = new GenericError("ERROR_CODE_0429");
                                        genericError.setMessage(context.getString(R.string.too_many_api_requests_error_text) + "(429)");
                                    } else if (httpError.code() == 418) {
                                        genericError = new GenericError("ERROR_CODE_0418");
                                        genericError.setMessage(context.getString(R.string.too_many_api_requests_error_text) + "(418)");
                                    } else if (httpError.code() == 503) {
                                        genericError = new GenericError("ERROR_CODE_0503");
                                        genericError.setMessage(context.getString(R.string.unavailable_api_requests_error_text));
                                    } else {
                                        // Statuses not matched above become code 0000; 400 and 401
                                        // keep the plain GenericError created earlier, carrying
                                        // only their message.
                                        genericError = new GenericError("ERROR_CODE_0000");
                                    }
                                    // Resynchronise the server time offset when the request timestamp was rejected
                                    try {
                                        // Runs for every non-200 HttpException after the status
                                        // mapping, so a rejected timestamp starts a server time
                                        // resync while the error is still reported to the caller.
                                        JSONObject json2 = new JSONObject(httpError.response().errorBody().string());
                                        if (json2.getString("msg").contains("Timestamp for this request is outside")) {
                                            OrdersRepository.this.syncServerTime();
                                        }
                                    } catch (Exception e3) {
                                    }
                                }
                            }
                            // Always emits exactly one value then completes, so each subscription
                            // ends with a single result.
                            subscriber.onNext(genericError);
                            subscriber.onCompleted();
                        }
                    });
                    return;
                }
                subscriber.onError(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Subscribes on the io scheduler and only logs whether the call finished or failed; the
     * emitted value is ignored and the Subscription is not kept, so it cannot be cancelled from
     * here.
     */
    public void logPositionMode(String symbol) {
        this.fetchSymbolOrders(symbol).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber<PositionModeResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Both outcomes log under the PERFORM-TIME tag, with the message telling an error
                // apart from a finish.
                Logger.log("PERFORM-TIME", "requestGetPositionMode Error");
            }

            @Override
            public void onNext(PositionModeResponse positionModeResponse) {
                Logger.log("PERFORM-TIME", "requestGetPositionMode Finish");
            }
        });
    }
}
