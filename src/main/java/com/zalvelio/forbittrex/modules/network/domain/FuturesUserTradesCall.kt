/*
 * Fetches the user's trades for one futures symbol, optionally narrowed to one order, through a
 * signed URL sent after a delay based on trading mode. Parameters live in a key-sorted map, so
 * when an order is present the query builder sees orderId before symbol.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import kotlinx.coroutines.delay

/**
 * Command: fetch the user's trade history for a futures symbol.
 * Binance: fapi/v1/userTrades
 */
internal class FuturesUserTradesCall(
    private val testnet: Boolean,
    private val request: KTOrderTradesRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        val params = sortedMapOf(
            "symbol" to request.infoItem.symbol
        )
        // orderId is optional — only included when the request carries an order.
        request.order?.let { params["orderId"] = it.orderId }
        val tm = request.infoItem.tradingMode
        val delayMillis = mapper.requestDelayFor(tm)
        val queryString = mapper.buildQueryString(params, delayMillis)
        val signature = mapper.signQuery(queryString, request.credentials)
        val fullUrl = "${baseUrl}userTrades?$queryString&signature=$signature"
        delay(delayMillis)
        // A provider carried on the request takes precedence, and the mapper's default is used
        // only when it is null.
        val provider = request.service ?: mapper.resolveProvider()
        return provider.fetchFuturesUserTrades(request.credentials.apiKey, fullUrl)
    }
}
