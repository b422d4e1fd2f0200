/*
 * Turns the exchange's reply to one close-position order into a ClosePositionResponse, or its
 * failure into a GenericError, for a downstream subscriber. onError maps the exception type and
 * HTTP status to an error code and message and, on a timestamp complaint, asks the repository to
 * resync server time. onNext collects the order ids of the reply and, when exchange info for the
 * symbol exists, passes them to the auto-buy manager, the order event recorder and the order
 * tracker as the settings allow. The parent ClosePositionSubscribe supplies the repository, the
 * request, positionIdx and apiKey. While its request still has quantity remaining, the parent is
 * asked to submit again with the same subscriber instead of emitting.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscriber;

import analytics.AnalyticsTracker;
import settings.AccountSettings;
import settings.AppSettings2;
import app.orders2.StringUtils;

/**
 * The fields keep the parameters of the submitted order, so the ids in the reply can be passed on
 * with the same symbol, quantity, price, side and type; marketType holds the constructor's
 * tradingType.
 */
class ClosePositionCallback extends Subscriber {
    ClosePositionSubscribe parent;
    Subscriber subscriber;
    String symbol;
    String marketType;
    String price;
    String quantity;
    String side;
    String orderType;
    String clientOrderId;
    String stopPrice;

    ClosePositionCallback(ClosePositionSubscribe parent, Subscriber subscriber, String symbol, String tradingType, String price, String quantity, String side, String orderType,
                                   String clientOrderId, String stopPrice) {
        this.parent = parent;
        this.subscriber = subscriber;
        this.symbol = symbol;
        this.marketType = tradingType;
        this.price = price;
        this.quantity = quantity;
        this.side = side;
        this.orderType = orderType;
        this.clientOrderId = clientOrderId;
        this.stopPrice = stopPrice;
    }

    /**
     * Left empty because each path through onNext and onError either emits to the downstream
     * subscriber and completes it, or hands it on to the parent.
     */
    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {

        // This plain error is kept for exceptions of neither checked type and for a 200 code; for
        // 400, 401 and 403 it keeps its default code and only gains the message from the body.
        GenericError error = new GenericError();
        //check for no proxy available
        if (e instanceof NoProxyAvailableException) {
            error = new GenericError("ERROR_CODE_5000");
            error.setMessage(OrdersRepository.getContext(parent.repository).getString(R.string.servers_not_available_error_text));
        }
        //check for http response error
        else if (e instanceof HttpException) {
            HttpException err = (HttpException) e;
            // Holds the error body once a 400, 401 or 403 branch has read it, because an OkHttp
            // response body can be read only once; the timestamp check below reuses it instead of
            // reading again.
            String bodyText = null;
            //parse error
            if (err.code() != 200) {
                if (err.code() == 400) {
                    try {
                        // A body that is not JSON or has no "msg" is ignored, leaving the error
                        // without a message.
                        JSONObject errBody = new JSONObject(bodyText = err.response().errorBody().string());
                        error.setMessage(errBody.getString("msg"));
                    } catch (Exception ex) {
                    }
                } else if (err.code() == 401) {
                    try {
                        JSONObject errBody = new JSONObject(bodyText = err.response().errorBody().string());
                        // Any message mentioning "API-key" is replaced by a fixed invalid-keys
                        // text; other messages pass through as sent.
                        if (errBody.getString("msg").contains("API-key")) error.setMessage("Error: Invalid API KEYS");
                        else error.setMessage(errBody.getString("msg"));
                    } catch (Exception ex) {
                    }
                }
                else if (err.code() == 403) {
                    try {
                        JSONObject errBody = new JSONObject(bodyText = err.response().errorBody().string());
                        error.setMessage(errBody.getString("msg"));
                    } catch (Exception ex) {
                    }
                }
                else if (err.code() == 429) {
                    // 429 and 418 share the same localized text and differ only in their code and
                    // the suffix, e.g. "...(429)".
                    error = new GenericError("ERROR_CODE_0429");
                    error.setMessage(OrdersRepository.getContext(parent.repository).getString(R.string.too_many_api_requests_error_text) + "(429)");
                }
                else if (err.code() == 418) {
                    error = new GenericError("ERROR_CODE_0418");
                    error.setMessage(OrdersRepository.getContext(parent.repository).getString(R.string.too_many_api_requests_error_text) + "(418)");
                }
                else if (err.code() == 503) {
                    error = new GenericError("ERROR_CODE_0503");
                    error.setMessage(OrdersRepository.getContext(parent.repository).getString(R.string.unavailable_api_requests_error_text));
                }
                else {
                    //unknown
                    error = new GenericError("ERROR_CODE_0000");
                }

                //check for time issue
                try {
                    // For statuses that did not read the body above, it is read here. A message
                    // containing "Timestamp for this request is outside" triggers syncServerTime
                    // so later requests carry a corrected time, while this failure is still
                    // reported below.
                    JSONObject errBody = new JSONObject(bodyText != null ? bodyText : err.response().errorBody().string());
                    String msg = errBody.getString("msg");
                    if (msg.contains("Timestamp for this request is outside")) {
                        parent.repository.syncServerTime();
                    }

                } catch (Exception ex) {

                }
            }
        }

        // The error always travels in the second slot of the pair with a null result, and no
        // further close round is started after a failure.
        subscriber.onNext(new Pair(null, error));
        subscriber.onCompleted();
    }

    @Override
    public void onNext(Object o) {
        // onNext is fed BNCBuyOrderResponse objects and the cast relies on that; all handling is
        // in handleBuyOrderResponse.
        BNCBuyOrderResponse item = (BNCBuyOrderResponse) o;
        handleBuyOrderResponse(item);
    }

    public void handleBuyOrderResponse(BNCBuyOrderResponse item) {

        ClosePositionResponse res = null;
        GenericError error = null;

        if (item != null) {
            res = new ClosePositionResponse();

            String status = item.getStatus();
            if (status != null) {
                // Only a FILLED status, in any letter case, sets the filled flag; any other
                // status, or a null one, leaves the response's default.
                if (status.equalsIgnoreCase("FILLED")) res.setFilled(true);
            }

            // A reply with nested orders contributes each nested id in order; otherwise its own id
            // is used. For nested ids 11 and 12, ids becomes ["11", "12"] and firstOrderId "11".
            ArrayList<String> ids = new ArrayList<>();
            String firstOrderId = null;
            //iterate all fills
            if (item.getOrders() != null && !item.getOrders().isEmpty()) {
                for (BNCBuyOrderResponse fill : item.getOrders()) {
                    String orderId = String.valueOf(fill.getOrderId());
                    ids.add(orderId);
                    if (firstOrderId == null) firstOrderId = orderId;
                }
            } else {
                String orderId = String.valueOf(item.getOrderId());
                ids.add(orderId);
                firstOrderId = orderId;
            }

            //setup exchange info
            ExchangeInfoItem infoItem = parent.repository.getExchangeInfo(symbol, marketType);
            // Without exchange info for the symbol and market type, auto-buy, recording and
            // tracking are all skipped, though the response is still built and the
            // remaining-quantity check still runs.
            if (infoItem != null) {
                String tradingMarket = infoItem.getTradingMarket();
                String marketSymbol = infoItem.getMarket();

                String userKey = AppSettings2.getInstance().getUserId();
                AnalyticsTracker.getInstance().setUserId(userKey);

                //check for auto buy
                boolean enabled = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isTradingEnabled();
                boolean defaultEnabled = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isAutoBuyEnabled();
                boolean paused = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isAutoBuyPaused();

                // When account settings are switched on, they override only the auto-buy enabled
                // flag; trading enabled, paused and active still come from app settings.
                if (AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isAccountSettingsEnabled()) {
                    defaultEnabled = AccountSettings.getInstance(OrdersRepository.getContext(parent.repository)).isAutoBuyEnabled();
                }

                boolean activeToSell = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isAutoBuyActive();

                // Auto-buys require trading enabled, auto-buy enabled and active, not paused, and
                // positionIdx <= 0. The active count is checked again for each id in a reply, so
                // limit 3, active 2 and two fills ends with 3 active.
                if (enabled) {
                    if (defaultEnabled) {
                        if (activeToSell) {
                            if (!paused) {
                                if (parent.positionIdx <= 0) {
                                    //check if we can add another autobupy
                                    int activeQty = AutoBuyManager.getInstance(OrdersRepository.getContext(parent.repository)).getCount();
                                    int maxAutobuyQty = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).getMaxAutoBuyOrders();


                                    if (activeQty < maxAutobuyQty) {
                                        for (String orderId : ids)
                                            if (AutoBuyManager.getInstance(OrdersRepository.getContext(parent.repository)).getCount() < maxAutobuyQty)
                                                AutoBuyManager.getInstance(OrdersRepository.getContext(parent.repository)).submitAutoBuy(
                                                        tradingMarket, marketSymbol, this.symbol, this.quantity, this.price, this.side, orderId, marketType
                                                );
                                    }
                                }
                            }
                        }
                    }
                }

                //check if recording is needed
                if (marketType.equalsIgnoreCase("EXCHANGE") || marketType.equalsIgnoreCase("FUTURES")) {
                    //check  auto recording option
                    boolean enable = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isTradingEnabled();
                    // Recording runs only for the EXCHANGE and FUTURES market types, compared
                    // case-insensitively, and writes one event per order id, tagged with the fiat
                    // symbol extracted from the parent's apiKey.
                    boolean autoRecord = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isOrderEventRecordingEnabled();

                    if (enable) {
                        if (autoRecord) {
                            for (String orderId : ids)
                                OrderEventRecorder.getInstance(OrdersRepository.getContext(parent.repository)).recordOrder(orderId, marketType, this.symbol, this.orderType, StringUtils.extractFiatSymbol(parent.apiKey));
                        }
                    }
                }

                //store future orders
                boolean futuresOption = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isFuturesRecordingEnabled();
                boolean enable = AppSettings2.getInstance(OrdersRepository.getContext(parent.repository)).isTradingEnabled();

                String orderId = "";
                if (futuresOption) {
                    if (enable) {
                        // A positionIdx of zero or more tracks the caller's clientOrderId, and a
                        // negative one tracks the first exchange order id; since the auto-buy gate
                        // needs positionIdx <= 0, an index of 0 takes part in both.
                        if (parent.positionIdx >= 0) {
                            orderId = clientOrderId;
                        } else {
                            orderId = firstOrderId;
                        }

                        //setup price if empty
                        String p = price;
                        try {
                            // Only null, empty or exactly "0" is replaced, so "0.00" is kept. The
                            // mark price is scaled to 10 decimals with HALF_DOWN before
                            // formatting, and if building or formatting it throws, p keeps its
                            // value.
                            if (p == null || p.isEmpty() || p.equalsIgnoreCase("0")) {
                                p = parent.repository.decimalFormat.format(new BigDecimal(parent.request.getMarkPrice()).setScale(10, RoundingMode.HALF_DOWN));
                            }
                        } catch (Exception e) {
                            //ignore exception
                        }

                        OrderTracker.getInstance(OrdersRepository.getContext(parent.repository)).trackOrder(orderId, this.symbol, marketType,
                                this.side, this.orderType, this.quantity, p, this.stopPrice, parent.positionIdx);
                    }
                }

            }

        } else {
            //handle error
            error = new GenericError();
        }

        //check remaining quantity
        if (parent.request.getQuantityRemaining() > 0) {
            parent.submitClosePosition(subscriber);
        } else {
            subscriber.onNext(new Pair(res, error));
            subscriber.onCompleted();
        }
    }
}
