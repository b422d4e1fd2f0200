/*
 * Turns an order request into a signed order call. It picks the live or testnet v3 base URL and
 * the OCO or single-order path, then fills a sorted parameter map according to the order type. The
 * mapper builds the query string from that map and signs it. The delay for the trading mode is
 * passed to the query builder and is also awaited before sending. The request's own service is
 * used when present, otherwise the mapper resolves a provider, and an unknown side or type simply
 * adds no parameters.
 */
package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import kotlinx.coroutines.delay

/**
 * Holds all its inputs from construction, so each invocation builds and sends one order with no
 * further arguments.
 */
internal class SubmitOrderSuspendLambda(
    private val isTestnet: Boolean,
    private val request: KTOrderRequest,
    private val mapper: ExchangeResponseMapper,
) : suspend () -> Any? {
  override suspend fun invoke(): Any? {
    val baseUrl = if (isTestnet) "https://testnet.binance.vision/api/v3/"
        else "https://api.binance.com/api/v3/"
    // The path already ends in '?', so the query string is appended to it directly below.
    val endpoint = if (request.orderType.type == OrderEnums.OrderType.OCO) "order/oco?" else "order?"
    // A sorted map iterates its keys in order, so the parameters reach the query builder, and thus
    // the signed string, in a stable order.
    val params = sortedMapOf<String, Any>()
    params["newOrderRespType"] = "RESULT"
    params["symbol"] = request.infoItem.symbol
    when (request.orderSide.side) {
        OrderEnums.OrderSide.BUY -> params["side"] = "BUY"
        OrderEnums.OrderSide.SELL -> params["side"] = "SELL"
        else -> Unit
    }
    // A missing time in force falls back to GTC; it is only sent by the branches that set it.
    val tif = request.timeInForce?.let { mapper.timeInForceValue(it.type) } ?: "GTC"
    // Any POST_ONLY parameter makes a LIMIT order LIMIT_MAKER, which is sent without timeInForce;
    // other order types ignore the flag.
    var isLimitMaker = false
    request.parameters.forEach { parameter ->
        if (parameter.type == OrderEnums.OrderParameter.POST_ONLY) isLimitMaker = true
    }
    when (request.orderType.type) {
        OrderEnums.OrderType.LIMIT -> {
            if (isLimitMaker) {
                params["type"] = "LIMIT_MAKER"
            } else {
                params["type"] = "LIMIT"
                params["timeInForce"] = tif
            }
            params["price"] = request.price
            params["quantity"] = request.amount
            params["newClientOrderId"] = request.clientOrderId
        }
        OrderEnums.OrderType.MARKET -> {
            params["type"] = "MARKET"
            // With amountIsQuote the order is sized by total as quoteOrderQty; otherwise it is
            // sized by amount as quantity.
            if (request.amountIsQuote) params["quoteOrderQty"] = request.total
            else params["quantity"] = request.amount
            params["newClientOrderId"] = request.clientOrderId
        }
        OrderEnums.OrderType.STOP_LOSS -> {
            params["type"] = "STOP_LOSS"
            params["stopPrice"] = request.stopPrice
            params["quantity"] = request.amount
            params["newClientOrderId"] = request.clientOrderId
        }
        OrderEnums.OrderType.TAKE_PROFIT -> {
            params["type"] = "TAKE_PROFIT"
            params["stopPrice"] = request.stopPrice
            params["quantity"] = request.amount
            params["newClientOrderId"] = request.clientOrderId
        }
        OrderEnums.OrderType.STOP_LOSS_LIMIT -> {
            params["type"] = "STOP_LOSS_LIMIT"
            params["stopPrice"] = request.stopPrice
            params["price"] = request.price
            params["quantity"] = request.amount
            params["timeInForce"] = tif
            params["newClientOrderId"] = request.clientOrderId
        }
        OrderEnums.OrderType.TAKE_PROFIT_LIMIT -> {
            params["type"] = "TAKE_PROFIT_LIMIT"
            params["stopPrice"] = request.stopPrice
            params["price"] = request.price
            params["quantity"] = request.amount
            params["timeInForce"] = tif
            params["newClientOrderId"] = request.clientOrderId
        }
        OrderEnums.OrderType.TRAILING_STOP -> {
            // For a buy, an activation price above zero and above the current price picks the
            // stop-loss form (e.g. 105 against 100); a sell needs it below the current price. Zero
            // or less always gives TAKE_PROFIT_LIMIT.
            val isStopLoss = if (request.isBuy()) request.activatePriceValue() > 0.0 && request.activatePriceValue() > request.lastPriceValue()
            else request.activatePriceValue() > 0.0 && request.activatePriceValue() < request.lastPriceValue()
            params["type"] = if (isStopLoss) "STOP_LOSS_LIMIT" else "TAKE_PROFIT_LIMIT"
            // stopPrice is sent only for these two subtypes; a null or any other subtype leaves it
            // out.
            request.orderSubType?.let { subType ->
                when (subType.value) {
                    OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT,
                    OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> params["stopPrice"] = request.activatePrice
                    else -> Unit
                }
            }
            params["price"] = request.price
            params["quantity"] = request.amount
            params["timeInForce"] = tif
            params["newClientOrderId"] = request.clientOrderId
            // trailing percentage expressed in basis points
            params["trailingDelta"] = StringUtils.intToString(StringUtils.getMultipliedValue(StringUtils.getDoubleValue(request.deltaPerc), 100.0).toInt())
        }
        // OCO sends no type parameter: limit becomes price, price becomes stopLimitPrice, and each
        // leg gets its own client order ID.
        OrderEnums.OrderType.OCO -> {
            params["price"] = request.limit
            params["stopPrice"] = request.stopPrice
            params["stopLimitPrice"] = request.price
            params["quantity"] = request.amount
            params["stopLimitTimeInForce"] = tif
            params["limitClientOrderId"] = request.clientOrderId
            params["stopClientOrderId"] = request.secondClientOrderId
        }
        else -> Unit
    }
    // The same delay feeds both the query builder and the wait before sending.
    val delayMillis = mapper.requestDelayFor(request.infoItem.tradingMode)
    val query = mapper.buildQueryString(params, delayMillis)
    // The signature covers exactly the query string appended here, so every parameter must already
    // be in the map.
    val endpointUrl = baseUrl + endpoint + query + "&signature=" + mapper.signQuery(query, request.credentials)
    delay(delayMillis) // wait before sending the request
    val api = request.service ?: mapper.resolveProvider()
    return api.placeOrder(request.credentials.apiKey, endpointUrl)
}
}
