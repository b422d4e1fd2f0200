/*
 * Builds, signs and sends one buy order request when subscribed, as an RxJava OnSubscribe whose
 * call hands the subscriber to placeOrder. placeOrder takes the trading mode and testnet flag from
 * app settings, with a TRADING_MODE entry in params overriding the mode. It formats quantity and
 * price, maps the order type to the mode's names and assembles a query string shaped by that type.
 * Optional params then add time in force and margin, trigger and position fields, and client ids
 * are appended before the string is signed with the secret. The signed URL is posted after a
 * delay, and BuyOrderSubscriber takes the reply and the downstream subscriber.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.concurrent.TimeUnit;

import app.orders2.StringUtils;
import settings.AppSettings2;

/**
 * Holds the inputs of one buy order, all set once in the constructor and only read by placeOrder,
 * so each subscription rebuilds the request with a new timestamp and calls generateClientOrderId
 * again.
 */
class OrderPlacer implements rx.Observable.OnSubscribe {
    final OrdersRepository repository;
    final String apiKey;
    final String baseAsset;
    final double price;
    /**
     * Optional string-keyed extras such as TRADING_MODE, STOP_PRICE, STOP_OCO_PRICE,
     * TRAILING_OFFSET_PERC, TRIGGER_PRICE, POST_ONLY, REDUCE_ONLY, TRIGGER_TYPE, SIDE_EFFECT_TYPE
     * and CLOSE; may be null, and each read casts the value to String.
     */
    final java.util.HashMap params;
    final String secret;

    final double quantity;

    final int positionIndex;

    final String quoteAsset;

    /**
     * True sends FOK instead of GTC wherever the order type keeps a time in force.
     */
    final boolean fillOrKill;
    final String orderType;
    OrderPlacer(OrdersRepository repository,java.util.HashMap params,double quantity,double price,String baseAsset,String quoteAsset,boolean fillOrKill,String orderType,String apiKey,int positionIndex,String secret){
        this.repository = repository;
        this.params = params;
        this.quantity = quantity;
        this.price = price;
        this.baseAsset = baseAsset;
        this.quoteAsset = quoteAsset;
        this.fillOrKill = fillOrKill;
        this.orderType = orderType;
        this.apiKey = apiKey;
        this.positionIndex = positionIndex;
        this.secret = secret;
    }
    @Override
    public void call(Object subscriber){
        placeOrder((rx.Subscriber) subscriber);
    }

    /**
     * Everything up to the final subscribe runs on the subscribing thread; the reply reaches the
     * subscriber only through BuyOrderSubscriber.
     */
    public void placeOrder(rx.Subscriber subscriber) {
        String tradingMode = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();
        if(this.params != null && this.params.containsKey("TRADING_MODE")){
            tradingMode = (String) this.params.get("TRADING_MODE");
        }
        boolean testNet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();

        // Local clock plus the value getLastUpdateTime returns for the repository, computed once
        // and used by every body variant below.
        String timestamp = String.valueOf((System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository)));

        // new BigDecimal(double) keeps the exact binary value, so setScale(10, HALF_DOWN) first
        // cuts it to ten decimals, e.g. 0.1 becomes 0.1000000000 instead of
        // 0.1000000000000000055511..., and decimalFormat renders that; the price gets the same
        // treatment.
        String formattedQuantity = repository.decimalFormat.format((new java.math.BigDecimal(this.quantity)).setScale(10, java.math.RoundingMode.HALF_DOWN));
        String formattedPrice = repository.decimalFormat.format((new java.math.BigDecimal(this.price)).setScale(10, java.math.RoundingMode.HALF_DOWN));

        // Other modes join base then quote in upper case, e.g. btc and usdt give BTCUSDT; both
        // futures modes use buildFuturesSymbol, which receives quote first and base second.
        String pair = this.baseAsset.toUpperCase() + this.quoteAsset.toUpperCase();
        if (tradingMode.equalsIgnoreCase("FUTURES")) {
            pair = repository.buildFuturesSymbol(this.quoteAsset,this.baseAsset);
        } else  if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            pair = repository.buildFuturesSymbol(this.quoteAsset,this.baseAsset);
        }
        // Trigger-only and MARKET branches clear this so no time in force is sent.
        String timeInForce = "GTC";
        if (this.fillOrKill) {
            timeInForce = "FOK";
        }

        // Taken from the raw order type in every mode; it selects stopLimitTimeInForce, the three
        // OCO client ids and the OCO endpoints.
        boolean isOCOOrder = this.orderType.equalsIgnoreCase("OCO");
        // Only gates reduceOnly and positionSide below.
        boolean isFutures = repository.isTradableSymbol(tradingMode);

        // Futures endpoints use their own names for conditional order types
        String type = this.orderType;
        // Both futures modes map the same four stop and take-profit types; only FUTURES also maps
        // TRAILING_STOP, and unlisted types or other modes keep orderType unchanged.
        if (tradingMode.equalsIgnoreCase("FUTURES")) {
            if (this.orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                type = "TAKE_PROFIT_MARKET";
            } else if (this.orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                type = "TAKE_PROFIT";
            } else if (this.orderType.equalsIgnoreCase("STOP_LOSS")) {
                type = "STOP_MARKET";
            } else if (this.orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                type = "STOP";
            } else if (this.orderType.equalsIgnoreCase("TRAILING_STOP")) {
                type = "TRAILING_STOP_MARKET";
            }
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            if (this.orderType.equalsIgnoreCase("TAKE_PROFIT")) {
                type = "TAKE_PROFIT_MARKET";
            } else if (this.orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                type = "TAKE_PROFIT";
            } else if (this.orderType.equalsIgnoreCase("STOP_LOSS")) {
                type = "STOP_MARKET";
            } else if (this.orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) {
                type = "STOP";
            }
        }
        // An absent, null or empty STOP_PRICE is sent as an empty stopPrice= value; stopPrice is
        // also handed to BuyOrderSubscriber at the end.
        String stopPrice = "";
        String body= "";
        // Trigger-only types send the mapped type and stopPrice without a price.
        if ((this.orderType.equalsIgnoreCase("STOP_LOSS") || this.orderType.equalsIgnoreCase("TAKE_PROFIT"))) {
            if (this.params != null && this.params.containsKey("STOP_PRICE")) {
                stopPrice = (String) this.params.get("STOP_PRICE");
                if (stopPrice == null || stopPrice.isEmpty()) {
                    stopPrice = "";
                }
            }

            body = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&stopPrice=%5$s&recvWindow=30000&timestamp=%6$s",
                    pair, "BUY", type, formattedQuantity, stopPrice, timestamp);
            timeInForce = "";
        }else if ((this.orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") ||
                    this.orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT"))) {
            if (this.params != null && this.params.containsKey("STOP_PRICE")) {
                stopPrice = (String) this.params.get("STOP_PRICE");
                if (stopPrice == null || stopPrice.isEmpty()) {
                    stopPrice = "";
                }
            }

            // Limit variants carry both price and stopPrice and keep GTC or FOK.
            body = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&price=%5$s&stopPrice=%6$s&recvWindow=30000&timestamp=%7$s",
                    pair, "BUY", type, formattedQuantity, formattedPrice, stopPrice, timestamp);
        } else if (this.orderType.equalsIgnoreCase("MARKET")) {
            body = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&recvWindow=30000&timestamp=%5$s",
                    pair, "BUY", this.orderType, formattedQuantity, timestamp);
            timeInForce = "";
        } else if (this.orderType.equalsIgnoreCase("OCO")) {
            if (this.params != null && this.params.containsKey("STOP_PRICE")) {
                stopPrice = (String) this.params.get("STOP_PRICE");
                if (stopPrice == null || stopPrice.isEmpty()) {
                    stopPrice = "";
                }
            }
            String stopLimitPrice = "";
            if (this.params != null && this.params.containsKey("STOP_OCO_PRICE")) {
                stopLimitPrice = (String) this.params.get("STOP_OCO_PRICE");
                if (stopLimitPrice == null || stopLimitPrice.isEmpty()) {
                    stopLimitPrice = "";
                }
            }
            // OCO bodies have no type field; STOP_OCO_PRICE becomes stopLimitPrice.
            body = String.format("symbol=%1$s&side=%2$s&quantity=%3$s&price=%4$s&stopPrice=%5$s&stopLimitPrice=%6$s&recvWindow=30000&timestamp=%7$s",
                    pair, "BUY", formattedQuantity, formattedPrice, stopPrice, stopLimitPrice, timestamp);
        } else if(this.orderType.equalsIgnoreCase("TRAILING_STOP")) {
                // FUTURES sends the mapped type with the offset as callbackRate and adds
                // activationPrice only for a non-empty TRIGGER_PRICE; without TRAILING_OFFSET_PERC
                // callbackRate is sent empty.
                if (tradingMode.equalsIgnoreCase("FUTURES")) {
                    String trailingOffset = "";
                    if(this.params != null && this.params.containsKey("TRAILING_OFFSET_PERC")){
                        trailingOffset = (String) this.params.get("TRAILING_OFFSET_PERC");
                        double trailingOffsetDouble = StringUtils.getDoubleValue(trailingOffset);
                        trailingOffset = StringUtils.getDecimalFormattedPrice(trailingOffsetDouble,1);
                    }
                    String triggerPrice = "";
                    if(this.params != null && this.params.containsKey("TRIGGER_PRICE")){
                        triggerPrice = (String) this.params.get("TRIGGER_PRICE");
                    }
                    if(StringUtils.isNotEmpty(triggerPrice)) {
                        body = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&activationPrice=%5$s&callbackRate=%6$s&recvWindow=30000&timestamp=%7$s",
                                pair, "BUY", type, formattedQuantity, triggerPrice, trailingOffset, timestamp);
                    }else {
                        body = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&callbackRate=%5$s&recvWindow=30000&timestamp=%6$s",
                                pair, "BUY", type, formattedQuantity, trailingOffset, timestamp);
                    }
                }else {
                    // Other modes send a TAKE_PROFIT_LIMIT with price and a trailingDelta, e.g. an
                    // offset of 0.5 gives 0.5 * 100 = 50 before getStringValue formats it.
                    String trailingOffset = "";
                    if(this.params != null && this.params.containsKey("TRAILING_OFFSET_PERC")){
                        trailingOffset = (String) this.params.get("TRAILING_OFFSET_PERC");
                        double trailingOffsetDouble = StringUtils.getDoubleValue(trailingOffset);
                        trailingOffset = StringUtils.getStringValue(trailingOffsetDouble * 100); //1% -> 100
                    }
                    body = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&price=%5$s&trailingDelta=%6$s&recvWindow=30000&timestamp=%7$s",
                            pair, "BUY", "TAKE_PROFIT_LIMIT", formattedQuantity, formattedPrice, trailingOffset, timestamp);
                }

        } else {
            // Any other type, such as LIMIT, is sent as given with price and keeps its time in
            // force.
            body = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&price=%5$s&recvWindow=30000&timestamp=%6$s",
                    pair, "BUY", this.orderType, formattedQuantity, formattedPrice, timestamp);
        }
        if (this.params != null) {
            if (this.params.containsKey("POST_ONLY") && ((String) this.params.get("POST_ONLY")).equalsIgnoreCase("true")) {
                timeInForce = "GTX"; //Post Only order
            }
            if (this.params.containsKey("REDUCE_ONLY") && ((String) this.params.get("REDUCE_ONLY")).equalsIgnoreCase("true")) {
                if(!isFutures) {
                    body += "&reduceOnly=true";
                }
            }
            // workingType=MARK_PRICE is added only for the four stop and take-profit types in a
            // futures mode.
            if (StringUtils.isFuturesMode(tradingMode)) {
                if (this.orderType.equalsIgnoreCase("STOP_LOSS") || this.orderType.equalsIgnoreCase("TAKE_PROFIT") || this.orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") || this.orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
                    if (this.params.containsKey("TRIGGER_TYPE")) {
                        String triggerType = (String) this.params.get("TRIGGER_TYPE");
                        if (triggerType != null && triggerType.equalsIgnoreCase("MARK_PRICE"))
                            body += "&workingType=MARK_PRICE";
                    }
                }
            }
            // AUTO_BORROW maps to MARGIN_BUY and AUTO_REPAY passes through; other values add
            // nothing.
            if(tradingMode.equalsIgnoreCase("MARGIN") || tradingMode.equalsIgnoreCase("MARGIN_ISO")){
                if(this.params.containsKey("SIDE_EFFECT_TYPE")){
                    String sideEffectType = (String) this.params.get("SIDE_EFFECT_TYPE");
                    if(sideEffectType != null && sideEffectType.equalsIgnoreCase("AUTO_BORROW"))
                        body += "&sideEffectType=MARGIN_BUY";
                    else if(sideEffectType != null && sideEffectType.equalsIgnoreCase("AUTO_REPAY"))
                        body += "&sideEffectType=AUTO_REPAY";
                }
            }
        }
        if(!timeInForce.isEmpty()){
            if(isOCOOrder){
                body += "&stopLimitTimeInForce="+timeInForce;
            }else {
                body += "&timeInForce="+timeInForce;
            }
        }
        // When isFutures holds in a futures mode, CLOSE=true sends positionSide SHORT and anything
        // else LONG.
        if (tradingMode.equalsIgnoreCase("FUTURES")) {
            if(isFutures) {
                if (this.params != null && this.params.containsKey("CLOSE") && ((String) this.params.get("CLOSE")).equalsIgnoreCase("true")) {
                    body += "&positionSide=SHORT";
                } else {
                    body += "&positionSide=LONG";
                }
            }
        }else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            if(isFutures) {
                if (this.params != null && this.params.containsKey("CLOSE") && ((String) this.params.get("CLOSE")).equalsIgnoreCase("true")) {
                    body += "&positionSide=SHORT";
                } else {
                    body += "&positionSide=LONG";
                }
            }
        }

        // OCO calls generateClientOrderId three times with the same arguments; only this first id
        // goes on to BuyOrderSubscriber.
        String clientOrderId = repository.generateClientOrderId(this.apiKey,tradingMode,this.positionIndex);
        if(isOCOOrder){
            body += "&limitClientOrderId="+clientOrderId; //Buy limit
            String clientOrderStop = repository.generateClientOrderId(this.apiKey,tradingMode,this.positionIndex);
            body += "&stopClientOrderId="+clientOrderStop; // Buy Stop
            String clientOrderContingency = repository.generateClientOrderId(this.apiKey,tradingMode,this.positionIndex);
            body += "&listClientOrderId="+clientOrderContingency;
        }else {
            body += "&newClientOrderId=" + clientOrderId;
        }
        if (tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            body += "&isIsolated=true";
        }
        // Signed after every parameter is appended, since each URL sends exactly this body
        // followed by &signature; anything added to body later would not be covered.
        String signature = OrdersRepository.signHmacSha256(body, secret);


        // Stays empty for a mode other than EXCHANGE, MARGIN, MARGIN_ISO, FUTURES or FUT_COIN_M,
        // and that empty string is what gets posted; only EXCHANGE and the margin modes have OCO
        // endpoints.
        String url = "";
        if (tradingMode.equalsIgnoreCase("EXCHANGE")) {
            String baseUrl = (isOCOOrder) ? ((testNet) ? "https://testnet.binance.vision/api/v3/order/oco" : "https://api.binance.com/api/v3/order/oco") :
                    ((testNet) ? "https://testnet.binance.vision/api/v3/order" : "https://api.binance.com/api/v3/order");
            url = baseUrl + "?" + body + "&signature=" + signature;
        } else if (tradingMode.equalsIgnoreCase("MARGIN") || tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            String baseUrl = (isOCOOrder) ? ((testNet) ? "https://testnet.binance.vision/sapi/v1/margin/order/oco" : "https://api.binance.com/sapi/v1/margin/order/oco") :
                    ((testNet) ? "https://testnet.binance.vision/sapi/v1/margin/order" : "https://api.binance.com/sapi/v1/margin/order");
            url = baseUrl + "?" + body + "&signature=" + signature;
        } else if (tradingMode.equalsIgnoreCase("FUTURES")) {
            url = ((testNet) ? "https://testnet.binancefuture.com/fapi/v1/order" : "https://fapi.binance.com/fapi/v1/order") + "?" + body + "&signature=" + signature;
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            url = ((testNet) ? "https://testnet.binancefuture.com/dapi/v1/order" : "https://dapi.binance.com/dapi/v1/order") + "?" + body + "&signature=" + signature;
        }
        // The count returned for requestBuyOrder becomes a delay in milliseconds before the post
        // is subscribed.
        int delay = OrdersRepository.getOrderCount(repository,"requestBuyOrder",true);
        rx.Observable rx_observable = repository.getApi(true).postBuyOrder(this.apiKey,url).delaySubscription(delay, TimeUnit.MILLISECONDS);
        if(rx_observable != null) {
            // BuyOrderSubscriber receives this instance plus the mode, symbol, formatted values,
            // first client id and stop price.
            rx_observable.subscribe(new BuyOrderSubscriber(this,tradingMode,subscriber,pair,formattedQuantity,formattedPrice,clientOrderId,stopPrice));
        }else {
            subscriber.onNext(new Pair(null, new GenericError()));
            subscriber.onCompleted();
        }
    }


}
