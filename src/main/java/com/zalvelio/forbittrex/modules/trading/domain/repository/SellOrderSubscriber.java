/*
 * Turns the outcome of a sell order request into one Pair of (SellOrderResponse, GenericError) for
 * the downstream subscriber, then completes it. onNext passes the parsed reply to
 * handleSellResponse, which builds the response from the order ids and feeds them to auto-buy,
 * order event recording, order tracking and the repository's bid/ask update, each gated by
 * settings. onError maps the failure to an error code and message; for an unmatched 400 message it
 * hands off to TranslatedErrorSubscriber, which finishes the downstream subscriber instead.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCSellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;

import org.json.JSONObject;

import rx.Subscriber;

import app.orders2.StringUtils;
import analytics.AnalyticsTracker;
import managers.SessionManager;
import settings.AccountSettings;
import settings.AppSettings2;

class SellOrderSubscriber extends rx.Subscriber {
    /**
     * Supplies the repository, base and quote assets, order type, api key and idLength read here.
     */
    final PlaceOrderOnSubscribe placeOrderOnSubscribe;
    final String tradingMode;
    final Subscriber subscriber;
    final String symbol;
    final String quantity;
    final String price;
    final String clientOrderId;
    /**
     * Passed unchanged to OrderTracker.
     */
    final String  orderLabel;
    SellOrderSubscriber(PlaceOrderOnSubscribe placeOrderOnSubscribe,String tradingMode,Subscriber subscriber,String symbol,String quantity,String price,String clientOrderId,String orderLabel) {
        this.placeOrderOnSubscribe = placeOrderOnSubscribe;
        this.tradingMode = tradingMode;
        this.subscriber = subscriber;
        this.symbol = symbol;
        this.quantity = quantity;
        this.price = price;
        this.clientOrderId = clientOrderId;
        this.orderLabel = orderLabel;
    }

    /**
     * Left empty because handleSellResponse, onError and TranslatedErrorSubscriber each complete
     * the downstream subscriber themselves.
     */
    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        // Starts as a GenericError with no code and stays so for errors other than
        // NoProxyAvailableException or a non-200 HttpException.
        GenericError errorPostRequest = new GenericError();
        String typeError = "";
        boolean translating = false;
        if (e instanceof NoProxyAvailableException) {
            typeError = "ERROR_CODE_5000";
            errorPostRequest = new GenericError(typeError);
            errorPostRequest.setMessage(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository).getString(R.string.servers_not_available_error_text));
        } else {
            if (e instanceof retrofit2.adapter.rxjava.HttpException) {
                String str;
                String exchangeName;
                // The error body can only be read once, so it is kept for the timestamp check below
                String errorBodyText = null;
                retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;
                if (httpException.code() != 200) {
                    // A body that is not JSON or lacks msg throws here; the catch keeps whatever
                    // errorPostRequest held at that point, and it is still emitted below.
                    try {
                        if (httpException.code() == 400) {
                            errorBodyText = httpException.response().errorBody().string();
                            JSONObject jSONObject = new JSONObject(errorBodyText);
                            // MIN_NOTIONAL and PRICE_FILTER get a localized text followed by a
                            // dash and the getMinQuantity result held in exchangeName.
                            if (jSONObject.getString("msg").contains("MIN_NOTIONAL")) {
                                exchangeName = this.placeOrderOnSubscribe.repository.getMinQuantity(this.placeOrderOnSubscribe.quoteAsset, this.placeOrderOnSubscribe.baseAsset, this.tradingMode);
                                errorPostRequest.setMessage(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository).getString(R.string.operation_min_trade_error) + " - " + exchangeName);
                            } else if (jSONObject.getString("msg").contains("PRICE_FILTER")) {
                                exchangeName = this.placeOrderOnSubscribe.repository.getMinQuantity(this.placeOrderOnSubscribe.quoteAsset, this.placeOrderOnSubscribe.baseAsset, this.tradingMode);
                                errorPostRequest.setMessage(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository).getString(R.string.operation_min_price_error) + " - " + exchangeName);
                            } else {
                                // Other 400 messages are translated from English into the
                                // session's language code; once subscribed, translating is true
                                // and TranslatedErrorSubscriber delivers the result, while a null
                                // observable leaves the error without a message.
                                String originalMessage = jSONObject.getString("msg");
                                exchangeName = SessionManager.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).getLanguageCode();
                                rx.Observable observable = translation.ErrorTranslator.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).translate(originalMessage,"en", exchangeName);
                                if (observable != null) {
                                    translating = true;
                                    observable.subscribe(new TranslatedErrorSubscriber(this, originalMessage));
                                }
                            }
                        } else if (httpException.code() == 401) {
                            errorBodyText = httpException.response().errorBody().string();
                            JSONObject jSONObject = new JSONObject(errorBodyText);
                            // A msg mentioning API-key gets the localized invalid-keys text; any
                            // other 401 msg is passed through.
                            if (jSONObject.getString("msg").contains("API-key")) {
                                errorPostRequest.setMessage(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository).getString(R.string.invalid_api_keys_error));
                            } else {
                                errorPostRequest.setMessage(jSONObject.getString("msg"));
                            }
                        }  else if (httpException.code() == 429) {// status 429
                            // 429 and 418 share the too-many-requests text and differ by code and
                            // suffix, e.g. ERROR_CODE_0429 ends its message with (429).
                            typeError = "ERROR_CODE_0429";
                            errorPostRequest = new GenericError(typeError);
                            errorPostRequest.setMessage(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository).getString(R.string.too_many_api_requests_error_text) +"(429)");
                        } else if (httpException.code() == 418) {// status 418
                            typeError = "ERROR_CODE_0418";
                                errorPostRequest = new GenericError(typeError);
                                errorPostRequest.setMessage(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository).getString(R.string.too_many_api_requests_error_text) +"(418)");
                        }else if (httpException.code() == 503) {// status 503
                            typeError = "ERROR_CODE_0503";
                            errorPostRequest = new GenericError(typeError);
                            errorPostRequest.setMessage(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository).getString(R.string.unavailable_api_requests_error_text));
                        }else {
                            // Any other non-200 status gets ERROR_CODE_0000 and no message.
                            typeError = "ERROR_CODE_0000";
                            errorPostRequest = new GenericError(typeError);
                        }
                    }catch (Exception e2) {
                        str = typeError;
                    }

                    // Runs for every non-200 status after the mapping above, so a timestamp-window
                    // reply triggers syncServerTime whatever error is reported; failures here are
                    // ignored.
                    try{
                        if (errorBodyText == null) {
                            errorBodyText = httpException.response().errorBody().string();
                        }
                        JSONObject jSONObject = new JSONObject(errorBodyText);
                        if(jSONObject.getString("msg").contains("Timestamp for this request is outside")){
                            this.placeOrderOnSubscribe.repository.syncServerTime();
                        }

                    }catch (Exception e3){
                    }
                }
            }
        }
        // Sent on every error path except a translated one, with null as the response.
        if (translating) {
            return;
        }
        this.subscriber.onNext(new Pair(null, errorPostRequest));
        this.subscriber.onCompleted();
    }



        /**
         * A null reply yields Pair(null, new GenericError()), any other Pair(response, null);
         * either way the downstream subscriber is completed after that one onNext.
         */
        public void handleSellResponse(BNCSellOrderResponse bNCSellOrderResponse) {
            String clientOrderId;
            GenericError errorPostRequest = null;
            SellOrderResponse res = null;
            if (bNCSellOrderResponse != null) {
                String orderId = null;
                // Stored before any id handling.
                AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).setLastOrderAsset(this.placeOrderOnSubscribe.baseAsset);
                java.util.ArrayList<String> orderList = new java.util.ArrayList<>();
                // A non-empty order list contributes every listed id and its first becomes
                // orderId, e.g. ids 11 and 12 give orderList [11, 12] and orderId 11; otherwise
                // the single top-level id is used.
                java.util.ArrayList<BNCSellOrderResponse.OrderResponseObject> orders = bNCSellOrderResponse.getOrders();
                if (orders != null && !orders.isEmpty()) {
                    for (BNCSellOrderResponse.OrderResponseObject orderResponse : orders) {
                        clientOrderId = String.valueOf(orderResponse.getOrderId());
                        orderList.add(clientOrderId);
                        if (orderId == null) {
                            orderId = clientOrderId;
                        }
                    }
                } else {
                    orderId = String.valueOf(bNCSellOrderResponse.getOrderId());
                    orderList.add(orderId);
                }
                // Carries the exchange order id and the client id this request generated.
                res = new SellOrderResponse();
                res.setOrderId(orderId);
                res.setClientOrderId(this.clientOrderId);
                AnalyticsTracker.getInstance().trackOrder(AppSettings2.getInstance().getAnalyticsData());
                // Auto-buy entries need login, auto-buy (taken from account settings when
                // isAccountSettingsEnabled is on), auto-trade and non-short mode. They also need a
                // positionIndex of 0 or less and fewer pending entries than the configured
                // maximum. That count is checked again for each id, so a response with several ids
                // stops at the maximum.
                boolean autoSellOrder =  AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isUserLoggedIn();
                boolean autoBuyOrder =  AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isAutoBuyEnabled();
                boolean isShort =  AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isShortMode();
                if (AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isAccountSettingsEnabled()) {
                    autoBuyOrder =  AccountSettings.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isAutoBuyEnabled();
                }
                boolean autoTrade = AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isAutoTradeEnabled();
                if(autoSellOrder && autoBuyOrder && autoTrade && !isShort) {
                    if (this.placeOrderOnSubscribe.idLength <= 0 && AutoBuyManager.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).getCount() < AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).getMaxAutoBuyOrders()) {
                        // Each id is submitted as a buy for the same symbol, quantity and price as
                        // this sell.
                        for (String id : orderList) {
                            AutoBuyManager k2 = AutoBuyManager.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository));
                            if (k2.getCount() < AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).getMaxAutoBuyOrders())
                                k2.submitAutoBuy(this.placeOrderOnSubscribe.quoteAsset, this.placeOrderOnSubscribe.baseAsset,
                                        this.symbol, this.quantity, this.price,
                                        "buy", id,this.tradingMode);
                        }
                    }
                }
                // Events are recorded only for EXCHANGE and FUTURES, one per id, with
                // StringUtils.toAccountKey of the api key.
                if(this.tradingMode.equalsIgnoreCase("EXCHANGE") || this.tradingMode.equalsIgnoreCase("FUTURES")) {
                        if (AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isUserLoggedIn() &&
                                AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isOrderEventRecordingEnabled()) {
                            for (String id : orderList) {
                                OrderEventRecorder.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).recordOrder(id,
                                        this.tradingMode, this.symbol,
                                        this.placeOrderOnSubscribe.orderType, StringUtils.toAccountKey(this.placeOrderOnSubscribe.apiKey));
                            }
                        }
                }
                // Tracks the generated clientOrderId when idLength is zero or more and the
                // exchange orderId when it is negative, e.g. idLength -1 tracks 11 from the
                // example above; only one entry is tracked even when several ids came back.
                if (AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isOrderTrackingEnabled() == true && AppSettings2.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository)).isUserLoggedIn() == true) {
                    if (this.placeOrderOnSubscribe.idLength >= 0)
                        clientOrderId = this.clientOrderId;
                    else
                        clientOrderId = orderId;
                    OrderTracker.getInstance(OrdersRepository.getContext(this.placeOrderOnSubscribe.repository))
                            .trackOrder(clientOrderId, this.symbol,
                                    this.tradingMode,"SELL", this.placeOrderOnSubscribe.orderType,
                                    this.quantity, this.price, orderLabel, this.placeOrderOnSubscribe.idLength);
                }

                // Total is price times quantity, e.g. 25.5 and 2 give 51.0; a null or non-numeric
                // price or quantity throws, skipping the bid/ask update while the response is
                // still emitted.
                try{
                    double priceValue = Double.valueOf(this.price);
                    double totalSell = priceValue * Double.valueOf(this.quantity);
                    OrdersRepository.applyBidAsk(this.placeOrderOnSubscribe.repository, this.tradingMode, this.placeOrderOnSubscribe.quoteAsset,
                            this.placeOrderOnSubscribe.baseAsset, priceValue, totalSell, "SELL");
                }catch (Exception e){
                }
            } else {
                errorPostRequest = new GenericError();
            }
            this.subscriber.onNext(new Pair(res, errorPostRequest));
            this.subscriber.onCompleted();
        }




    /**
     * Each item is cast to BNCSellOrderResponse; a null item takes the error branch of
     * handleSellResponse.
     */
    @Override
    public void onNext(Object bNCSellOrderResponse) {
        handleSellResponse((BNCSellOrderResponse) bNCSellOrderResponse);
    }


}
