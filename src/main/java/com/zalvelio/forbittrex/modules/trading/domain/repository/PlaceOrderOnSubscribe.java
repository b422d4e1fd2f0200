/*
 * Builds a signed sell-order request for one of several trading modes and sends it when
 * subscribed. call hands the subscriber to placeOrder, which resolves the mode and testnet flag,
 * formats quantity and price, and derives the symbol and order type. It then assembles a query
 * string for the order type, appends flags from options and client order ids, signs the whole
 * query with apiSecret, and appends the signature to a mode-specific endpoint. The request goes
 * out after a repository-supplied delay, and SellOrderSubscriber receives its result along with
 * the symbol, formatted amounts, client order id and stop price.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

import app.orders2.StringUtils;
import settings.AppSettings2;

class PlaceOrderOnSubscribe implements Observable.OnSubscribe {
  //region VARIABLES&CONSTANTS
  OrdersRepository repository;
  String baseAsset, quoteAsset, apiKey, apiSecret;
  double price, quantity;
  boolean fillOrKill;
  String orderType;
  /**
   * Optional settings keyed by names such as STOP_PRICE, POST_ONLY or CLOSE; values are cast to
   * String when read, so another value type throws ClassCastException.
   */
  HashMap options;
  /**
   * Passed to every generateClientOrderId call.
   */
  int idLength;
  //endregion

  //region CONSTRUCTORS
  PlaceOrderOnSubscribe(OrdersRepository outer, HashMap options, double quantity, double price, String baseAsset, String quoteAsset, boolean fillOrKill, String orderType, String apiKey, int idLength, String apiSecret) {
    this.repository = outer;
    this.options = options;
    this.quantity = quantity;
    this.price = price;
    this.baseAsset = baseAsset;
    this.quoteAsset = quoteAsset;
    this.fillOrKill = fillOrKill;
    this.orderType = orderType;
    this.apiKey = apiKey;
    this.idLength = idLength;
    this.apiSecret = apiSecret;
  }
  //endregion

  public void placeOrder(Subscriber subscriber) {
    //region PLACE SELL ORDER

    //region VARIABLE@CONSTANTS
    // obtain trading mode
    String tradingMode = AppSettings2.getInstance(OrdersRepository.getContext(repository)).getTradingMode();
    // A TRADING_MODE entry in options overrides the stored mode for this order only.
    if (options != null && options.containsKey("TRADING_MODE")) tradingMode = (String) options.get("TRADING_MODE");
    boolean isTestnet = AppSettings2.getInstance(OrdersRepository.getContext(repository)).isTestnetEnabled();

    // timestamp shifted by the repository's time offset
    String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(repository));
    // The double is first set to scale 10 with HALF_DOWN, then formatted. For example, new
    // BigDecimal(0.1) is 0.1000000000000000055..., which becomes 0.1000000000 before decimalFormat
    // applies its own pattern.
    String quantityStr = repository.decimalFormat.format(new BigDecimal(quantity).setScale(10, RoundingMode.HALF_DOWN));
    String priceStr = repository.decimalFormat.format(new BigDecimal(price).setScale(10, RoundingMode.HALF_DOWN));
    // Spot symbols join both assets in upper case, so btc and usdt give BTCUSDT; both futures
    // modes replace this with buildFuturesSymbol, which takes the quote asset first.
    String symbol = baseAsset.toUpperCase() + quoteAsset.toUpperCase();
    if (tradingMode.equalsIgnoreCase("FUTURES")) symbol = repository.buildFuturesSymbol(quoteAsset, baseAsset);
    else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) symbol = repository.buildFuturesSymbol(quoteAsset, baseAsset);
    String timeInForce = "";
    // FOK or GTC is only a default: it is cleared for market-style types below and replaced by GTX
    // when POST_ONLY is true.
    if (fillOrKill) timeInForce = "FOK";
    else timeInForce = "GTC";
    String signature;

    boolean isOCO = orderType.equalsIgnoreCase("OCO");
    boolean isTradableSymbol = repository.isTradableSymbol(tradingMode);

    String ordertypeFQ = orderType;
    String endpoint = "";
    String signatureQueryParams = "";

    // futures APIs use their own order type names
    boolean isFutures = tradingMode.equalsIgnoreCase("FUTURES");
    // Futures modes rename order types, for example STOP_LOSS becomes STOP_MARKET and
    // STOP_LOSS_LIMIT becomes STOP. The renamed value is used only by the stop, take-profit and
    // futures trailing branches. In FUT_COIN_M, TRAILING_STOP keeps its name.
    if (isFutures) {
      if (orderType.equalsIgnoreCase("TAKE_PROFIT")) ordertypeFQ = "TAKE_PROFIT_MARKET";
      else if (orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) ordertypeFQ = "TAKE_PROFIT";
      else if (orderType.equalsIgnoreCase("STOP_LOSS")) ordertypeFQ = "STOP_MARKET";
      else if (orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) ordertypeFQ = "STOP";
      else if (orderType.equalsIgnoreCase("TRAILING_STOP")) ordertypeFQ = "TRAILING_STOP_MARKET";
    } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
      if (orderType.equalsIgnoreCase("TAKE_PROFIT")) ordertypeFQ = "TAKE_PROFIT_MARKET";
      else if (orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) ordertypeFQ = "TAKE_PROFIT";
      else if (orderType.equalsIgnoreCase("STOP_LOSS")) ordertypeFQ = "STOP_MARKET";
      else if (orderType.equalsIgnoreCase("STOP_LOSS_LIMIT")) ordertypeFQ = "STOP";
    }

    String stopPrice = "";
    if (orderType.equalsIgnoreCase("STOP_LOSS") || orderType.equalsIgnoreCase("TAKE_PROFIT")) {
      if (options != null && options.containsKey("STOP_PRICE")) {
        stopPrice = (String) options.get("STOP_PRICE");
        // A null or empty option is normalized to an empty string, since passing null to
        // String.format would put the text null into the query.
        if (stopPrice == null || stopPrice.isEmpty()) stopPrice = "";
      }
      // These types carry only stopPrice, so the default time in force is dropped.
      signatureQueryParams = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&stopPrice=%5$s&recvWindow=30000&timestamp=%6$s", symbol, "SELL", ordertypeFQ, quantityStr, stopPrice, timestamp);
      timeInForce = "";
    } else if (orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") || orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT")) {
      if (options != null && options.containsKey("STOP_PRICE")) {
        stopPrice = (String) options.get("STOP_PRICE");
        if (stopPrice == null || stopPrice.isEmpty()) stopPrice = "";
      }
      // Limit stop types send both the limit price and the stop price and keep the time in force.
      signatureQueryParams = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&price=%5$s&stopPrice=%6$s&recvWindow=30000&timestamp=%7$s", symbol, "SELL", ordertypeFQ, quantityStr, priceStr, stopPrice, timestamp);
    } else if (orderType.equalsIgnoreCase("MARKET")) {
      // MARKET sends the caller's orderType unchanged, with no price and no default time in force.
      signatureQueryParams = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&recvWindow=30000&timestamp=%5$s", symbol, "SELL", orderType, quantityStr, timestamp);
      timeInForce = "";
    } else if (isOCO) { // ONE CANCELS THE OTHER
      if (options != null && options.containsKey("STOP_PRICE")) {
        stopPrice = (String) options.get("STOP_PRICE");
        if (stopPrice == null || stopPrice.isEmpty()) stopPrice = "";
      }

      String stopOcoPrice = "";
      if (options != null && options.containsKey("STOP_OCO_PRICE")) {
        stopOcoPrice = (String) options.get("STOP_OCO_PRICE");
        if (stopOcoPrice == null || stopOcoPrice.isEmpty()) stopOcoPrice = "";
      }

      // The OCO query has no type parameter; stopLimitPrice comes from STOP_OCO_PRICE and stays
      // empty when absent.
      signatureQueryParams = String.format("symbol=%1$s&side=%2$s&quantity=%3$s&price=%4$s&stopPrice=%5$s&stopLimitPrice=%6$s&recvWindow=30000&timestamp=%7$s", symbol, "SELL", quantityStr, priceStr, stopPrice, stopOcoPrice, timestamp);
    } else if (orderType.equalsIgnoreCase("TRAILING_STOP")) {
      // In FUTURES, a trailing stop sends callbackRate from TRAILING_OFFSET_PERC and adds
      // activationPrice only when TRIGGER_PRICE is non-empty.
      if (tradingMode.equalsIgnoreCase("FUTURES")) {

        String trailingOffset = "";
        if (options != null && options.containsKey("TRAILING_OFFSET_PERC")) {
          trailingOffset = StringUtils.getDecimalFormattedPrice(StringUtils.getDoubleValue((String) options.get("TRAILING_OFFSET_PERC")), 1);
        }

        String trigger = "";
        if (options != null && options.containsKey("TRIGGER_PRICE")) {
          trigger = (String) options.get("TRIGGER_PRICE");
        }

        if (StringUtils.isNotEmpty(trigger))
          signatureQueryParams = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&activationPrice=%5$s&callbackRate=%6$s&recvWindow=30000&timestamp=%7$s", symbol, "SELL", ordertypeFQ, quantityStr, trigger, trailingOffset, timestamp);
        else
          signatureQueryParams = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&callbackRate=%5$s&recvWindow=30000&timestamp=%6$s", symbol, "SELL", ordertypeFQ, quantityStr, trailingOffset, timestamp);
      } else {
        // Outside FUTURES, the offset is multiplied by 100 into trailingDelta and the order is
        // sent as TAKE_PROFIT_LIMIT with a price. For example, an offset of 0.5 gives 50.0 before
        // getStringValue formats it.
        String trailingOffset = "";
        if (options != null && options.containsKey("TRAILING_OFFSET_PERC"))
          trailingOffset = StringUtils.getStringValue(StringUtils.getDoubleValue((String) options.get("TRAILING_OFFSET_PERC")) * 100.0);
        signatureQueryParams = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&price=%5$s&trailingDelta=%6$s&recvWindow=30000&timestamp=%7$s", symbol, "SELL", "TAKE_PROFIT_LIMIT", quantityStr, priceStr, trailingOffset, timestamp);
      }
    } else {
      // Any other type is sent as given, with quantity and price.
      signatureQueryParams = String.format("symbol=%1$s&side=%2$s&type=%3$s&quantity=%4$s&price=%5$s&recvWindow=30000&timestamp=%6$s", symbol, "SELL", orderType, quantityStr, priceStr, timestamp);
    }

    if (options != null) {
      // POST_ONLY overrides whatever time in force is set, so even a type that cleared it, such as
      // MARKET, gets GTX appended.
      if (options.containsKey("POST_ONLY") && ((String) options.get("POST_ONLY")).equalsIgnoreCase("true"))
        timeInForce = "GTX";

      // reduceOnly is added only when isTradableSymbol is false for the mode.
      if (options.containsKey("REDUCE_ONLY") && ((String) options.get("REDUCE_ONLY")).equalsIgnoreCase("true") && !isTradableSymbol)
        signatureQueryParams += "&reduceOnly=true";
      // workingType=MARK_PRICE is added only in futures modes, for the four stop and take-profit
      // types, and only when TRIGGER_TYPE is MARK_PRICE.
      if (StringUtils.isFuturesMode(tradingMode) && (orderType.equalsIgnoreCase("STOP_LOSS") || orderType.equalsIgnoreCase("TAKE_PROFIT") || orderType.equalsIgnoreCase("STOP_LOSS_LIMIT") || orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT"))) {
        if (options.containsKey("TRIGGER_TYPE")) {
          String triggerType = (String) options.get("TRIGGER_TYPE");
          if (triggerType != null && triggerType.equalsIgnoreCase("MARK_PRICE"))
            signatureQueryParams += "&workingType=MARK_PRICE";
        }
      }

      if ((tradingMode.equalsIgnoreCase("MARGIN") || tradingMode.equalsIgnoreCase("MARGIN_ISO"))) {
        if (options.containsKey("SIDE_EFFECT_TYPE")) {
          String sideEffectType = (String) options.get("SIDE_EFFECT_TYPE");
          // AUTO_BORROW is sent as MARGIN_BUY and AUTO_REPAY as is; other values add nothing.
          if (sideEffectType != null && sideEffectType.equalsIgnoreCase("AUTO_BORROW")) signatureQueryParams += "&sideEffectType=MARGIN_BUY";
          else if (sideEffectType != null && sideEffectType.equalsIgnoreCase("AUTO_REPAY")) signatureQueryParams += "&sideEffectType=AUTO_REPAY";
        }
      }
    }

    if (!timeInForce.isEmpty()) {
      // OCO orders put the time in force under stopLimitTimeInForce; others use timeInForce.
      if (isOCO)
        signatureQueryParams += "&stopLimitTimeInForce=" + timeInForce;

      else signatureQueryParams += "&timeInForce=" + timeInForce;
    }

    // In both futures modes, when isTradableSymbol holds, CLOSE set to true gives positionSide
    // LONG and anything else gives SHORT.
    if (tradingMode.equalsIgnoreCase("FUTURES")) {
      if (isTradableSymbol) {
        if (options != null && options.containsKey("CLOSE") && ((String) options.get("CLOSE")).equalsIgnoreCase("true"))
          signatureQueryParams += "&positionSide=LONG";
        else signatureQueryParams += "&positionSide=SHORT";
      }
    } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
      if (isTradableSymbol) {
        if (options != null && options.containsKey("CLOSE") && ((String) options.get("CLOSE")).equalsIgnoreCase("true"))
          signatureQueryParams += "&positionSide=LONG";
        else signatureQueryParams += "&positionSide=SHORT";
      }
    }

    String BINANCE_FUTURES_ENDPOINT_PRODUCTION = "https://fapi.binance.com/fapi/v1/order";
    String BINANCE_FUTURES_ENDPOINT_SANDBOX = "https://testnet.binancefuture.com/fapi/v1/order";
    String BINANCE_COIN_FUTURES_ENDPOINT_PRODUCTION = "https://dapi.binance.com/dapi/v1/order";
    String BINANCE_COIN_FUTURES_ENDPOINT_SANDBOX = "https://testnet.binancefuture.com/dapi/v1/order";

    // the first generated id is the one handed to the response subscriber
    String clientOrderId = repository.generateClientOrderId(apiKey, tradingMode, idLength);
    // OCO orders take three ids from separate generateClientOrderId calls; the stop and list ids
    // are not kept.
    if (isOCO) {
      signatureQueryParams += "&limitClientOrderId=" + clientOrderId;
      signatureQueryParams += "&stopClientOrderId=" + repository.generateClientOrderId(apiKey, tradingMode, idLength);
      signatureQueryParams += "&listClientOrderId=" + repository.generateClientOrderId(apiKey, tradingMode, idLength);
    } else {
      signatureQueryParams += "&newClientOrderId=" + clientOrderId;
    }

    // isIsolated is appended before signing so the signature covers it.
    if (tradingMode.equalsIgnoreCase("MARGIN_ISO"))
      signatureQueryParams += "&isIsolated=true";

    // Every parameter must already be in signatureQueryParams here, because the signature is
    // appended after the query and anything added later would not be signed.
    signature = OrdersRepository.signHmacSha256(signatureQueryParams, apiSecret);

    if (tradingMode.equalsIgnoreCase("EXCHANGE")) {
      //region NORMAL EXCHANGE MODE :: PLACE ORDER
      endpoint += isTestnet ? "https://testnet.binance.vision/api/v3/order" : "https://api.binance.com/api/v3/order";
      // Since endpoint starts empty, the OCO path replaces the base order path rather than
      // extending it.
      if (isOCO) endpoint = isTestnet ? "https://testnet.binance.vision/api/v3/order/oco" : "https://api.binance.com/api/v3/order/oco";
      endpoint += "?" + signatureQueryParams + "&signature=" + signature;
      //endregion

    } else if (tradingMode.equalsIgnoreCase("MARGIN") || tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
      //region MARGIN TRADING MODE :: PLACE ORDER
      endpoint += isTestnet ? "https://testnet.binance.vision/sapi/v1/margin/order" : "https://api.binance.com/sapi/v1/margin/order";
      if (isOCO)
        endpoint = isTestnet ? "https://testnet.binance.vision/sapi/v1/margin/order/oco" : "https://api.binance.com/sapi/v1/margin/order/oco";
      endpoint += "?" + signatureQueryParams + "&signature=" + signature;
      //endregion

    } else if (tradingMode.equalsIgnoreCase("FUTURES")) {
      //region FUTURES TRADING MODE :: PLACE ORDER
      if (isTestnet) endpoint += BINANCE_FUTURES_ENDPOINT_SANDBOX;
      else endpoint += BINANCE_FUTURES_ENDPOINT_PRODUCTION;
      endpoint += "?" + signatureQueryParams + "&signature=" + signature;
      //endregion

    } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
      //region COIN FUTURES MODE :: PLACE ORDER

      if (isTestnet) endpoint += BINANCE_COIN_FUTURES_ENDPOINT_SANDBOX;
      else endpoint += BINANCE_COIN_FUTURES_ENDPOINT_PRODUCTION;
      endpoint += "?" + signatureQueryParams + "&signature=" + signature;
      //endregion
    }

    //region SEND REQUEST
    // delay before sending, as given by the repository for requestSellOrder
    int requestDelay = OrdersRepository.getOrderCount(repository, "requestSellOrder", true);

    // getOrderCount yields a delay in milliseconds for requestSellOrder, and delaySubscription
    // postpones the HTTP call by that amount after subscription.
    Observable requestSellOrderObs = repository.getApi(true).postSellOrder(apiKey, endpoint).delaySubscription(requestDelay, TimeUnit.MILLISECONDS);

    // SellOrderSubscriber gets the first client order id and the normalized stop price along with
    // the symbol and formatted amounts.
    if (requestSellOrderObs != null) requestSellOrderObs.subscribe(new SellOrderSubscriber(this, tradingMode, subscriber, symbol, quantityStr, priceStr, clientOrderId, stopPrice));

    else {
      // on place sell order error
      subscriber.onError(null);
      subscriber.onCompleted();
    }
    //endregion
    //endregion
  }

  @Override
  public void call(Object o) {
    // The argument is cast to Subscriber, which then receives the order result or the error.
    this.placeOrder((Subscriber) o);
  }
}
