/*
 * Turns a generic order request into a signed futures order call. It maps the side, the order
 * type, the position side and the trigger fields into a parameter map. It then asks the mapper for
 * a delay, a query string and a signature, waits, and submits the URL with the API key. The mapper
 * must sign exactly the query that is sent.
 */
package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums.OrderParameter
import app.orders2.OrderEnums.OrderSide
import app.orders2.OrderEnums.OrderType
import app.orders2.OrderEnums.TriggerPriceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import kotlinx.coroutines.delay

internal class FuturesOrderSubmit(
	private val testnet: Boolean,
	private val request: KTOrderRequest,
	private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
	override suspend fun invoke(): Any? {
		val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
		// A sorted map iterates its keys alphabetically, so the parameters come out in a fixed
		// order no matter in which order they were added.
		val rp = sortedMapOf<String, Any?>()
		rp["newOrderRespType"] = "RESULT"
		rp["symbol"] = request.infoItem.symbol
		// Any side other than BUY or SELL leaves side unset.
		when (request.orderSide.side) {
			OrderSide.BUY -> rp["side"] = "BUY"
			OrderSide.SELL -> rp["side"] = "SELL"
			else -> Unit
		}

		val orderParams = request.parameters
		var post = false
		var reduceIfPossible = false
		// Repeated parameters only set the same flag again. Other parameter types are ignored.
		for (p in orderParams) {
			when (p.type) {
				OrderParameter.POST_ONLY -> post = true
				OrderParameter.REDUCE_ONLY -> reduceIfPossible = true
				else -> Unit
			}
		}

		var tif: String? = request.timeInForce?.let { mapper.timeInForceValue(it.type) }
		// Post-only replaces any mapped time in force with GTX. For example, a LIMIT order with
		// GTC and POST_ONLY sends GTX.
		if (post) tif = "GTX"

		// Each type writes its own fields. A type that is not listed sends only the common fields.
		when (request.orderType.type) {
			OrderType.LIMIT -> {
				rp["type"] = "LIMIT"
				rp["timeInForce"] = tif
				rp["price"] = request.price
				rp["quantity"] = request.amount
				rp["newClientOrderId"] = request.clientOrderId
			}
			OrderType.MARKET -> {
				rp["type"] = "MARKET"
				rp["quantity"] = request.amount
				rp["newClientOrderId"] = request.clientOrderId
			}
			OrderType.STOP_LOSS -> {
				rp["type"] = "STOP_MARKET"
				rp["stopPrice"] = request.stopPrice
				rp["quantity"] = request.amount
				rp["newClientOrderId"] = request.clientOrderId
			}
			OrderType.TAKE_PROFIT -> {
				rp["type"] = "TAKE_PROFIT_MARKET"
				rp["stopPrice"] = request.stopPrice
				rp["quantity"] = request.amount
				rp["newClientOrderId"] = request.clientOrderId
			}
			OrderType.STOP_LOSS_LIMIT -> {
				rp["type"] = "STOP"
				rp["stopPrice"] = request.stopPrice
				rp["price"] = request.price
				rp["quantity"] = request.amount
				rp["timeInForce"] = tif
				rp["newClientOrderId"] = request.clientOrderId
			}
			OrderType.TAKE_PROFIT_LIMIT -> {
				rp["type"] = "TAKE_PROFIT"
				rp["stopPrice"] = request.stopPrice
				rp["price"] = request.price
				rp["quantity"] = request.amount
				rp["timeInForce"] = tif
				rp["newClientOrderId"] = request.clientOrderId
			}
			OrderType.TRAILING_STOP -> {
				rp["type"] = "TRAILING_STOP_MARKET"
				rp["activationPrice"] = request.activatePrice
				rp["callbackRate"] = request.deltaPerc
				rp["quantity"] = request.amount
				rp["timeInForce"] = tif
				rp["newClientOrderId"] = request.clientOrderId
			}
			else -> Unit
		}

		if (request.isHedge) {
			val isBuy = request.isBuy()
			val reduce = request.hasReduceOnly()
			// In hedge mode: a buy without reduce gives LONG, and a buy with reduce gives SHORT. A
			// sell without reduce gives SHORT, and a sell with reduce gives LONG. A reducing order
			// targets the opposite side.
			rp["positionSide"] = if (if (isBuy) reduce else !reduce) "SHORT" else "LONG"
		} else {
			rp["positionSide"] = "BOTH"
		}
		request.stopTriggerType?.let { trigger ->
			when (trigger.type) {
				TriggerPriceType.LAST -> rp["workingType"] = "CONTRACT_PRICE"
				TriggerPriceType.MARK -> rp["workingType"] = "MARK_PRICE"
				else -> Unit
			}
		}

		// reduceOnly is only sent in one-way mode. In hedge mode, the reduce intent is carried by
		// positionSide instead.
		if (!request.isHedge && reduceIfPossible) {
			rp["reduceOnly"] = "true"
		}

		val tradingMode = request.infoItem.tradingMode
		val delayMillis = mapper.requestDelayFor(tradingMode)
		// The signature is computed over this exact query and appended after it. Any parameter
		// added later would not be covered by the signature.
		val query = mapper.buildQueryString(rp, delayMillis)
		val url = baseUrl + "order?" + query + "&signature=" + mapper.signQuery(query, request.credentials)
		delay(delayMillis)
		// A service supplied on the request takes precedence over the provider resolved by the
		// mapper.
		val service = request.service ?: mapper.resolveProvider()
		return service.submitOrder(request.credentials.apiKey, url)
	}
}
