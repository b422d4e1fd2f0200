/*
 * Builds, signs and sends one futures order that closes all or part of a position, as an Rx
 * OnSubscribe: call hands the subscriber to submitClosePosition, which maps the request's order
 * type to the exchange's type, caps the quantity at the market's maximum and leaves the rest on
 * the request, formats and signs the query, and posts it after a delay. ClosePositionCallback
 * receives the exchange's answer. Without an observable, the subscriber gets a Pair with a null
 * first and an empty GenericError instead.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

import settings.AppSettings2;

class ClosePositionSubscribe implements rx.Observable.OnSubscribe {
    OrdersRepository repository;
    ClosePositionRequest request;
    String apiKey;
    int positionIdx;
    String apiSecret;

    ClosePositionSubscribe(OrdersRepository repository, ClosePositionRequest request, String apiKey, int positionIdx, String apiSecret) {
        this.repository = repository;
        this.request = request;
        this.apiKey = apiKey;
        this.positionIdx = positionIdx;
        this.apiSecret = apiSecret;
    }

    @Override
    public void call(Object o) {
        Subscriber subscriber = (Subscriber) o;

        submitClosePosition(subscriber);

    }

    public void submitClosePosition(Subscriber subscriber) {
        String orderType = "LIMIT";
        String side = "BUY";
        String tmpType = request.getOrderType() != null ? request.getOrderType() : "LIMIT";
        if (tmpType != null) {
            // The mapping is TAKE_PROFIT to TAKE_PROFIT_MARKET, TAKE_PROFIT_LIMIT to TAKE_PROFIT,
            // STOP_LOSS to STOP_MARKET and STOP_LOSS_LIMIT to STOP. A type that matches none of
            // these stays LIMIT.
            if (!tmpType.equalsIgnoreCase("LIMIT")) {
                if (tmpType.equalsIgnoreCase("MARKET")) orderType = "MARKET";
                else if (tmpType.equalsIgnoreCase("TAKE_PROFIT")) orderType = "TAKE_PROFIT_MARKET";
                else if (tmpType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) orderType = "TAKE_PROFIT";
                else if (tmpType.equalsIgnoreCase("STOP_LOSS")) orderType = "STOP_MARKET";
                else if (tmpType.equalsIgnoreCase("STOP_LOSS_LIMIT")) orderType = "STOP";
            }
        }
        // The order goes in the side the request states: BUY unless isBuy is false.
        if (!request.isBuy()) side = "SELL";
        String tradingType = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();
        ExchangeInfoItem item = request.getInfoItem();
        // The market's own trading mode overrides the app-wide setting, so it picks the endpoint
        // below.
        if (item != null) tradingType = item.getTradingMode();
        boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();
        boolean hedge = request.isHedge();

        // The quantity may be signed, so its absolute value is taken. A positive remaining
        // quantity from an earlier split replaces it.
        double quantity = Math.abs(request.getQuantity());
        if (request.getQuantityRemaining() > 0) {
            quantity = request.getQuantityRemaining();
        }

        double maxOrderQty = 0;
        if (item != null) {
            boolean hasMktType = false;
            // The market-style types MARKET, STOP_LOSS and TAKE_PROFIT use the market-order cap,
            // but only when that cap is above zero.
            if (!tmpType.equalsIgnoreCase("MARKET") && !tmpType.equalsIgnoreCase("STOP_LOSS") && !tmpType.equalsIgnoreCase("TAKE_PROFIT")) {
                hasMktType = false;
            } else {
                hasMktType = true;
            }
            maxOrderQty = item.getMaxOrderQty();
            if (hasMktType) {
                if (item.getMaxMktOrderQty() > 0) maxOrderQty = item.getMaxMktOrderQty();
            }
        }

        // Example: a quantity of 5 with a cap of 2 sends 2 and leaves 3 remaining. A second call
        // starts from 3, sends 2 and leaves 1. With no cap or no quantity, the remainder is reset
        // to 0.
        if (maxOrderQty > 0 && quantity > 0) {
            if (quantity > maxOrderQty) {
                request.setQuantityRemaining(quantity - maxOrderQty);
                quantity = maxOrderQty;
            } else {
                //quantity is within the allowed limit
                request.setQuantityRemaining(0D);
            }
        } else {
            //no usable limit, keep the full quantity
            request.setQuantityRemaining(0D);
        }

        // The local clock is shifted by the repository's stored offset before it becomes the
        // signed timestamp.
        long ts = System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository);

        String timestamp = String.valueOf(ts);
        // Each value is set to 10 decimals with HALF_DOWN, then printed through the repository's
        // decimalFormat.
        String strQuantity = repository.decimalFormat.format(new BigDecimal(quantity).setScale(10, RoundingMode.HALF_DOWN));
        String strPrice = repository.decimalFormat.format(new BigDecimal(request.getLimit()).setScale(10, RoundingMode.HALF_DOWN));
        String strTrigger = "";
        String reducePosition = "reduceOnly=true";

        String params = "";
        String symbol = request.getSymbol().toUpperCase();


        // MARKET carries neither price nor timeInForce. STOP_LOSS and TAKE_PROFIT add stopPrice
        // from the active trigger. The limit variants carry both price and stopPrice, plus GTC.
        // LIMIT, and any unmatched type, carries price plus GTC.
        if (tmpType.equalsIgnoreCase("MARKET")) {
            params = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&recvWindow=30000&timestamp=%5$s&%6$s",
                    symbol, side, orderType, strQuantity, timestamp,
                    reducePosition);

        } else if (tmpType.equalsIgnoreCase("STOP_LOSS") || tmpType.equalsIgnoreCase("TAKE_PROFIT")) {
            double trig = request.getActiveTriggerPrice();
            strTrigger = repository.decimalFormat.format(new BigDecimal(trig).setScale(10, RoundingMode.HALF_DOWN));

            params = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&stopPrice=%5$s&recvWindow=30000&timestamp=%6$s&%7$s",
                    symbol, side, orderType, strQuantity, strTrigger, timestamp,
                    reducePosition);

        } else if (tmpType.equalsIgnoreCase("STOP_LOSS_LIMIT") || tmpType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
            double trig = request.getActiveTriggerPrice();
            strTrigger = repository.decimalFormat.format(new BigDecimal(trig).setScale(10, RoundingMode.HALF_DOWN));

            params = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&price=%5$s&stopPrice=%6$s&recvWindow=30000&timestamp=%7$s&%8$s",
                    symbol, side, orderType, strQuantity, strPrice, strTrigger, timestamp,
                    reducePosition);
            params += "&timeInForce=GTC";
        } else {
            params = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&price=%5$s&recvWindow=30000&timestamp=%6$s&%7$s",
                    symbol, side, orderType, strQuantity, strPrice, timestamp,
                    reducePosition);
            params += "&timeInForce=GTC";
        }

        //check for trigger type
        if (tmpType.equalsIgnoreCase("STOP_LOSS") || tmpType.equalsIgnoreCase("TAKE_PROFIT") ||
                tmpType.equalsIgnoreCase("STOP_LOSS_LIMIT") || tmpType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
            //check trigger type
            if (request.getTriggerType() != null) {
                // workingType is added only for trigger types whose trigger is MARK_PRICE;
                // otherwise it is left out of the query.
                if (request.getTriggerType().equalsIgnoreCase("MARK_PRICE")) {
                    params += "&workingType=MARK_PRICE";
                }
            }
        }

        //check for hedge
        if (hedge) {
            //hedge mode orders are sent without reduceOnly
            params = params.replace("&" + reducePosition, "");
        }

        //check for hedge
        if (hedge) {
            // In hedge mode, reduceOnly has already been stripped, and positionSide names the
            // position being closed: a sell closes LONG and a buy closes SHORT.
            if (!request.isBuy()) {
                params = params + "&positionSide=LONG";
            } else {
                params = params + "&positionSide=SHORT";
            }
        }


        // The client order id is added before signing so the signature covers it. It is also kept
        // on the request and handed to the callback.
        String clientOrderId = repository.generateClientOrderId(this.apiKey, "FUTURES", positionIdx);
        params = params + "&newClientOrderId=" + clientOrderId;
        request.setCloseOrderId(clientOrderId);
        //sign params
        String sign = OrdersRepository.signHmacSha256(params, apiSecret);
        String url = "";

        // FUTURES posts to fapi and FUT_COIN_M to dapi, each on its testnet host when testnet is
        // enabled.
        if (tradingType.equalsIgnoreCase("FUTURES")) {
            //FUTURES API URL https://fapi.binance.com/fapi/v1/order
            url = params + "&signature=" + sign;
            if (testnet) {
                url = "https://testnet.binancefuture.com/fapi/v1/order?" + url;
            } else {
                url = "https://fapi.binance.com/fapi/v1/order?" + url;
            }
        } else if (tradingType.equalsIgnoreCase("FUT_COIN_M")) {
            //FUTURES API URL https://dapi.binance.com/dapi/v1/order
            url = params + "&signature=" + sign;
            if (testnet) {
                url = "https://testnet.binancefuture.com/dapi/v1/order?" + url;
            } else {
                url = "https://dapi.binance.com/dapi/v1/order?" + url;
            }
        }


        // The count from getOrderCount becomes the delay before subscription, in milliseconds.
        int count = OrdersRepository.getOrderCount(repository, "requestClosePosition", true);
        Observable observable = repository.getApi(true).postBuyOrder(this.apiKey, url)
                .delaySubscription(count, TimeUnit.MILLISECONDS);

        if (observable != null) {
            // The callback gets the formatted strings exactly as they were sent, along with the
            // client order id.
            observable.subscribe(new ClosePositionCallback(this, subscriber, symbol, tradingType, strPrice, strQuantity, side, tmpType, clientOrderId, strTrigger));
        } else {
            subscriber.onNext(new Pair(null, new GenericError()));
            subscriber.onCompleted();
        }
    }




}
