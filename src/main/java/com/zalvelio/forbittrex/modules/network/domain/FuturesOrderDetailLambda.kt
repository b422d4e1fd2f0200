/*
 * Looks up one USD-M futures order. Symbol and orderId go into a sorted query map, and the mapper
 * builds the query string with the mode's delay and signs it with the request's credentials. After
 * waiting that delay, the signed URL and the API key go to getFuturesOrder.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import kotlinx.coroutines.delay
import java.util.SortedMap

internal class FuturesOrderDetailLambda(
    private val testnet: Boolean,
    private val request: KTOrderDetailRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val base = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        val queryMap: SortedMap<String, String> = sortedMapOf()
        queryMap["symbol"] = request.order.infoItem.symbol
        queryMap["orderId"] = request.order.orderId
        val delayMillis = mapper.requestDelayFor(request.order.infoItem.tradingMode)
        val queryContent = mapper.buildQueryString(queryMap, delayMillis)
        val signature = mapper.signQuery(queryContent, request.credentials)
        // The signature is appended last, after the signed text, so it covers exactly queryContent
        // and not itself.
        val finalURL = StringBuilder(base).append("order").append("?").append(queryContent)
            .append("&signature=").append(signature).toString()
        delay(delayMillis)
        // A provider carried on the request takes precedence over the mapper's default one.
        val provider = request.service ?: mapper.resolveProvider()
        return provider.getFuturesOrder(request.credentials.apiKey, finalURL)
    }
}
