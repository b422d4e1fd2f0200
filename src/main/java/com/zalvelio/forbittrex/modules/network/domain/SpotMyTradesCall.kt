package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import kotlinx.coroutines.delay

/**
 * Command: fetch the authenticated user's trade history for a spot symbol.
 * Binance: api/v3/myTrades — supports optional orderId filter.
 */
internal class SpotMyTradesCall(
    private val testnet: Boolean,
    private val request: KTOrderTradesRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val baseUrl = if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
        val params = sortedMapOf(
            "symbol" to request.infoItem.symbol
        )
        // orderId is optional — only included when the request carries an order.
        request.order?.let { params["orderId"] = it.orderId }
        val delayMillis = mapper.requestDelayFor(request.infoItem.tradingMode)
        val queryString = mapper.buildQueryString(params, delayMillis)
        val signature = mapper.signQuery(queryString, request.credentials)
        val fullUrl = "${baseUrl}myTrades?$queryString&signature=$signature"
        delay(delayMillis)
        // Use the request's provider if set; fall back to the mapper's default.
        val provider = request.service ?: mapper.resolveProvider()
        return provider.fetchSpotMyTrades(request.credentials.apiKey, fullUrl)
    }
}
