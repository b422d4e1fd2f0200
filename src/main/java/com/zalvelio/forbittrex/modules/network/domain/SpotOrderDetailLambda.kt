/*
 * Looks up one spot order, choosing the OCO endpoint or the plain order endpoint from the order
 * type. The order id is cut at its first '-', and the sorted query is built and signed with the
 * request's credentials. After the mode's delay, the signed URL and the API key go to
 * getSpotOrder.
 */
package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import kotlinx.coroutines.delay
import java.util.SortedMap

internal class SpotOrderDetailLambda(
    private val testnet: Boolean,
    private val request: KTOrderDetailRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val base =
            if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
        val endpoint =
            if (request.order.orderType.type == OrderEnums.OrderType.OCO) "order/oco" else "order"
        val queryMap: SortedMap<String, String> = sortedMapOf()
        queryMap["symbol"] = request.order.infoItem.symbol
        var orderId = request.order.orderId
        // Only the part before the first '-' is sent as the order id
        if (orderId.contains("-")) {
            // For example, "12345-2" becomes "12345", while an id that starts with '-' becomes an
            // empty string.
            val splitted = orderId.split("-")
            if (splitted.isNotEmpty()) {
                orderId = splitted.first()
            }
        }
        queryMap["orderId"] = orderId
        val delayMillis = mapper.requestDelayFor(request.order.infoItem.tradingMode)
        // With only symbol and orderId in the map, the keys reach the builder as orderId, then
        // symbol.
        val queryContent = mapper.buildQueryString(queryMap, delayMillis)
        val signature = mapper.signQuery(queryContent, request.credentials)
        // The signature follows the signed query, so it covers exactly queryContent.
        val finalURL =
            StringBuilder(base).append(endpoint).append("?").append(queryContent).append("&signature=")
                .append(signature).toString()
        delay(delayMillis)
        // A provider carried on the request overrides the mapper's default one.
        val provider = request.service ?: mapper.resolveProvider()
        return provider.getSpotOrder(request.credentials.apiKey, finalURL)
    }
}
