/*
 * Builds a signed URL listing every order on one futures symbol, suspends for a delay picked by
 * trading mode, then passes the URL and API key to a provider; the testnet flag only switches the
 * host.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import kotlinx.coroutines.delay

/**
 * Command: fetch all orders for a futures symbol.
 * Binance: fapi/v1/allOrders
 */
internal class FuturesAllOrdersCall(
    private val testnet: Boolean,
    private val request: KTClosedOrdersRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        val params = sortedMapOf("symbol" to request.infoItem.symbol)
        val delayMillis = mapper.requestDelayFor(request.infoItem.tradingMode)
        val queryString = mapper.buildQueryString(params, delayMillis)
        val signature = mapper.signQuery(queryString, request.credentials)
        // The signature is appended last, after the query string it was computed over, so no
        // parameter may be added after signing.
        val fullUrl = "${baseUrl}allOrders?$queryString&signature=$signature"
        delay(delayMillis)
        val provider = request.service ?: mapper.resolveProvider()
        return provider.fetchFuturesAllOrders(request.credentials.apiKey, fullUrl)
    }
}
