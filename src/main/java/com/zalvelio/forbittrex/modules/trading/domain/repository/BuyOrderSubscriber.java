/*
 * Turns the outcome of one buy-order request into a single Pair of (BuyOrderResponse,
 * GenericError) for the downstream subscriber, followed by onCompleted. On success, handleBuyOrder
 * collects the returned order ids, submits auto-buys, records order events and tracks the order
 * when the settings flags allow it, then applies the bid/ask update. On failure, onError maps the
 * HTTP status and the body's "msg" to coded, localized errors. For an unrecognized 400 message it
 * hands delivery to an ErrorMessageSubscriber, which emits the Pair itself once the translation
 * arrives. A body that reports a timestamp outside the allowed window also asks the repository to
 * resync server time.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;

import app.orders2.StringUtils;
import settings.AppSettings2;
import settings.AccountSettings;
import managers.SessionManager;
import analytics.AnalyticsTracker;
import translation.ErrorTranslator;

class BuyOrderSubscriber extends Subscriber {
    /**
     * Supplies the repository, asset pair, position index, order type, API key and quantity that
     * both success and error handling read.
     */
    final OrderPlacer orderPlacer2;
    final String marketType;
    /**
     * Downstream receiver of the result Pair and the onCompleted signal; ErrorMessageSubscriber
     * also writes to it directly through this field.
     */
    final Subscriber subscriber;
    final String symbol;
    final String quantity;
    final String price;
    /**
     * Becomes the client order id of the response, and is the id tracked when positionIndex is 0
     * or more.
     */
    final String orderId;
    /**
     * Passed through unchanged to trackOrder.
     */
    final String extraValue;

    BuyOrderSubscriber(OrderPlacer orderPlacer, String marketType, Subscriber subscriber, String symbol, String quantity, String price, String orderId, String extraValue) {
        this.orderPlacer2 = orderPlacer;
        this.marketType = marketType;
        this.subscriber = subscriber;
        this.symbol = symbol;
        this.quantity = quantity;
        this.price = price;
        this.orderId = orderId;
        this.extraValue = extraValue;
    }

    /**
     * Left empty because the downstream subscriber is completed from the onNext and onError paths
     * instead.
     */
    @Override
    public void onCompleted() {
    }

    @Override
    public void onNext(Object obResponseBrut) {
        // Every emitted item must be a BNCBuyOrderResponse, or the cast throws; a null item
        // reaches handleBuyOrder, which reports it as a bare GenericError.
        handleBuyOrder((BNCBuyOrderResponse) obResponseBrut);
    }

    @Override
    public void onError(Throwable genericError) {
        // This uncoded default is what gets sent for any failure that is neither
        // NoProxyAvailableException nor HttpException.
        GenericError sendError = new GenericError();
        // Never assigned on this path, so every error Pair carries null as its response.
        BuyOrderResponse responseBO = null;
        // Set once translation takes over delivery, so this method must not emit a result of its
        // own as well.
        boolean translationPending = false;
        if ((genericError instanceof NoProxyAvailableException)) {
            sendError = new GenericError("ERROR_CODE_5000");
            sendError.setMessage(OrdersRepository.getContext(orderPlacer2.repository).getString(R.string.servers_not_available_error_text));
        } else if ((genericError instanceof HttpException)) {
            HttpException httpError = (HttpException) genericError;
            // An HttpException with status 200 skips all mapping below and sends the default
            // error.
            if (httpError.code() != 200) {
                String errorBodyText = null;
                try {
                    // The body is read once here and reused by both the status branches and the
                    // timestamp check below; if reading fails the text stays null, the JSON parses
                    // below throw, and those exceptions are swallowed.
                    errorBodyText = httpError.response().errorBody().string();
                } catch (Exception eBody) {
                }
                // For a 400, an unparsable body or a missing "msg" leaves sendError as the uncoded
                // default with no message set.
                if (httpError.code() == 400) {
                    try {
                        JSONObject errorJson = new JSONObject(errorBodyText);
                        // Both MIN_NOTIONAL and PRICE_FILTER get the getMinQuantity value appended.
                        if (errorJson.getString("msg").contains("MIN_NOTIONAL")) {
                            OrdersRepository ordersRepository = orderPlacer2.repository;
                            String buyQuantity2 = ordersRepository.getMinQuantity(orderPlacer2.quoteAsset, orderPlacer2.baseAsset, marketType);
                            sendError.setMessage(OrdersRepository.getContext(orderPlacer2.repository).getString(R.string.operation_min_trade_error) + " - " + buyQuantity2);
                        } else if (errorJson.getString("msg").contains("PRICE_FILTER")) {
                            OrdersRepository ordersRepository2 = orderPlacer2.repository;
                            String buyQuantity3 = ordersRepository2.getMinQuantity(orderPlacer2.quoteAsset, orderPlacer2.baseAsset, marketType);
                            sendError.setMessage(OrdersRepository.getContext(orderPlacer2.repository).getString(R.string.operation_min_price_error) + " - " + buyQuantity3);
                        } else {
                            // Any other 400 message is translated from "en" into the session
                            // language code; the original text is kept so ErrorMessageSubscriber
                            // can fall back to it.
                            String errorOrigMessage = errorJson.getString("msg");
                            String locale = SessionManager.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).getLanguageCode();
                            Observable obErrorTranslation = ErrorTranslator.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).translate(errorOrigMessage, "en", locale);
                            // If the translator returns no Observable, translationPending stays
                            // false and the default error with no message is sent below.
                            if (obErrorTranslation != null) {
                                obErrorTranslation.subscribe(new ErrorMessageSubscriber(this, errorOrigMessage));
                                translationPending = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                } else if (httpError.code() == 401) {
                    // For a 401, a message that mentions the API key becomes the localized
                    // invalid-keys text; any other message is shown exactly as the server sent it.
                    try {
                        JSONObject response1stRequest2 = new JSONObject(errorBodyText);
                        if (response1stRequest2.getString("msg").contains("API-key")) {
                            sendError.setMessage(OrdersRepository.getContext(orderPlacer2.repository).getString(R.string.invalid_api_keys_error));
                        } else {
                            sendError.setMessage(response1stRequest2.getString("msg"));
                        }
                    } catch (Exception e2) {
                    }
                } else if (httpError.code() == 429) {
                    // Statuses 429 and 418 share the rate-limit text and differ only in their code
                    // and the status appended in parentheses, such as "(429)".
                    sendError = new GenericError("ERROR_CODE_0429");
                    sendError.setMessage(OrdersRepository.getContext(orderPlacer2.repository).getString(R.string.too_many_api_requests_error_text) + "(429)");
                } else {
                    if (httpError.code() == 418) {
                        sendError = new GenericError("ERROR_CODE_0418");
                        sendError.setMessage(OrdersRepository.getContext(orderPlacer2.repository).getString(R.string.too_many_api_requests_error_text) + "(418)");
                    } else {
                        if (httpError.code() == 503) {
                            sendError = new GenericError("ERROR_CODE_0503");
                            sendError.setMessage(OrdersRepository.getContext(orderPlacer2.repository).getString(R.string.unavailable_api_requests_error_text));
                        } else {
                            // Any status not handled above gets only the generic code
                            // ERROR_CODE_0000, with no message.
                            sendError = new GenericError("ERROR_CODE_0000");
                        }
                    }
                }
                // Runs for every non-200 status after the mapping, even when translation is
                // pending; a null body simply throws into the empty catch.
                try {
                    if (new JSONObject(errorBodyText).getString("msg").contains("Timestamp for this request is outside")) {
                        orderPlacer2.repository.syncServerTime();
                    }
                } catch (Exception e3) {
                }
            }
        }
        // Returning here prevents a second Pair, because ErrorMessageSubscriber will emit the
        // result once translation finishes.
        if (translationPending) {
            return;
        }
        this.subscriber.onNext(new Pair(responseBO, sendError));
        this.subscriber.onCompleted();
    }

    /**
     * A non-null response is turned into a BuyOrderResponse carrying the server order id and the
     * client id; a null response produces Pair(null, new GenericError()).
     */
    public void handleBuyOrder(BNCBuyOrderResponse resultResponse) {
        GenericError error;
        BuyOrderResponse responseBO = null;
        if (resultResponse != null) {
            // The placer's quantity is recorded only when a response actually arrived.
            AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).recordQuantity(orderPlacer2.quantity);
            String orderIdTemp = null;
            ArrayList<String> orderIdsList = new ArrayList<>();
            // When the response carries sub-orders, all their ids are collected; otherwise the
            // top-level id is used alone. For example, sub-orders 11 and 12 give the list [11, 12]
            // and the reported order id 11.
            ArrayList<BNCBuyOrderResponse> fills = resultResponse.getOrders();
            if (fills != null && !fills.isEmpty()) {
                Iterator<BNCBuyOrderResponse> it = fills.iterator();
                while (it.hasNext()) {
                    String fillOrderId = String.valueOf(it.next().getOrderId());
                    orderIdsList.add(fillOrderId);
                    // the first fill's id is reported as the order id
                    if (orderIdTemp == null) {
                        orderIdTemp = fillOrderId;
                    }
                }
            } else {
                orderIdTemp = String.valueOf(resultResponse.getOrderId());
                orderIdsList.add(orderIdTemp);
            }
            responseBO = new BuyOrderResponse();
            responseBO.setOrderId(orderIdTemp);
            // Here orderIdTemp is the server-assigned id, while the constructor's orderId becomes
            // the client order id.
            responseBO.setClientOrderId(orderId);
            AnalyticsTracker.getInstance().setUserId(AppSettings2.getInstance().getUserId());
            boolean isAutoBuyEnabledTemp = AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isAutoBuyEnabled();
            boolean isOrderEventsEnabledTemp = AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isOrderEventsEnabled();
            boolean isAutoBuyPausedTemp = AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isAutoBuyPaused();
            // When account settings are enabled, the account's order-events flag replaces the
            // app-wide one for the auto-buy check only.
            boolean isOrderEventsEnabled = isOrderEventsEnabledTemp;
            if (AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isAccountSettingsEnabled()) {
                boolean isOrderEventsEnabled2 = AccountSettings.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isOrderEventsEnabled();
                isOrderEventsEnabled = isOrderEventsEnabled2;
            }
            boolean isFuturesTradeEnabled = AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isFuturesTradeEnabled();
            // An auto-buy needs every flag set, positionIndex <= 0, and a manager count below the
            // limit. One auto-buy is submitted for each collected order id while the count stays
            // below the limit.
            if (isAutoBuyEnabledTemp && isOrderEventsEnabled && isFuturesTradeEnabled && !isAutoBuyPausedTemp && orderPlacer2.positionIndex <= 0 && AutoBuyManager.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).getCount() < AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).getMaxAutoBuyOrders()) {
                Iterator<String> it2 = orderIdsList.iterator();
                while (it2.hasNext()) {
                    String orderIdTemp2 = it2.next();
                    AutoBuyManager autoBuyManager = AutoBuyManager.getInstance(OrdersRepository.getContext(orderPlacer2.repository));
                    OrderPlacer orderPlacer22 = orderPlacer2;
                    if (autoBuyManager.getCount() < AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).getMaxAutoBuyOrders())
                        autoBuyManager.submitAutoBuy(orderPlacer22.quoteAsset, orderPlacer22.baseAsset, this.symbol, this.quantity, price, "buy", orderIdTemp2, this.marketType);
                }
            }
            // Event recording applies only to the EXCHANGE and FUTURES market types and reads the
            // app-wide flags, not the account override; one record is written per collected id,
            // keyed by the account key built from the placer's API key.
            if ((marketType.equalsIgnoreCase("EXCHANGE") || marketType.equalsIgnoreCase("FUTURES")) && AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isAutoBuyEnabled() && AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isOrderEventRecordingEnabled()) {
                Iterator<String> it3 = orderIdsList.iterator();
                while (it3.hasNext()) {
                    String orderIdTemp3 = it3.next();
                    OrderEventRecorder instance = OrderEventRecorder.getInstance(OrdersRepository.getContext(orderPlacer2.repository));
                    String marketTypeTemp = this.marketType;
                    String symbolTemp = this.symbol;
                    OrderPlacer orderPlacer3 = orderPlacer2;
                    instance.recordOrder(orderIdTemp3, marketTypeTemp, symbolTemp, orderPlacer3.orderType, StringUtils.toAccountKey(orderPlacer3.apiKey));
                }
            }
            if (AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isFuturesRecordingEnabled() && AppSettings2.getInstance(OrdersRepository.getContext(orderPlacer2.repository)).isAutoBuyEnabled()) {
                // At positionIndex >= 0 the orderId given to the constructor is recorded; a
                // negative level records the id from the response. Level 0 both triggers an
                // auto-buy and records the given id.
                String orderTemp = orderPlacer2.positionIndex >= 0 ? orderId : orderIdTemp;
                // Only one id is tracked per order, either the client id or the first server id,
                // so later sub-order ids are not tracked here.
                OrderTracker instance2 = OrderTracker.getInstance(OrdersRepository.getContext(orderPlacer2.repository));
                String str = this.symbol;
                String marketType2 = this.marketType;
                OrderPlacer orderPlacer4 = orderPlacer2;
                instance2.trackOrder(orderTemp, str, marketType2, "BUY", orderPlacer4.orderType, this.quantity, price, extraValue, orderPlacer4.positionIndex);
            }
            try {
                // The bid/ask update uses the requested price and quantity, not fill data: price
                // "25000" and quantity "0.002" give a total of 50.0. A non-numeric value throws
                // NumberFormatException, which is swallowed, so the update is skipped and success
                // is still reported.
                double averagePriceTemp = Double.valueOf(this.price).doubleValue();
                double totalTemp = averagePriceTemp * Double.valueOf(this.quantity).doubleValue();
                OrderPlacer orderPlacer5 = orderPlacer2;
                OrdersRepository.applyBidAsk(orderPlacer5.repository, marketType, orderPlacer5.quoteAsset, orderPlacer5.baseAsset, averagePriceTemp, totalTemp, "BUY");
            } catch (Exception e) {
            }
            error = null;
        } else {
            error = new GenericError();
        }

        // Both outcomes end with one Pair and onCompleted; on success the Pair holds the response
        // and a null error.
        this.subscriber.onNext(new Pair(responseBO, error));
        this.subscriber.onCompleted();
    }
}
