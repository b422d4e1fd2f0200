/*
 * Follows the same steps as the futures all-orders call, but against the spot api/v3 host. A
 * parameter map holding only the symbol is turned into a query string, signed with the request's
 * credentials, and appended to the allOrders URL.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import kotlinx.coroutines.delay

/**
 * Command: fetch all orders for a spot symbol.
 * Binance: api/v3/allOrders
 */
internal class SpotAllOrdersCall(
    private val testnet: Boolean,
    private val request: KTClosedOrdersRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val baseUrl = if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
        val params = sortedMapOf("symbol" to request.infoItem.symbol)
        val delayMillis = mapper.requestDelayFor(request.infoItem.tradingMode)
        val queryString = mapper.buildQueryString(params, delayMillis)
        val signature = mapper.signQuery(queryString, request.credentials)
        val fullUrl = "${baseUrl}allOrders?$queryString&signature=$signature"
        // The wait reuses the delay value already passed to the query builder. It happens after
        // signing and just before the provider is called.
        delay(delayMillis)
        val provider = request.service ?: mapper.resolveProvider()
        return provider.fetchSpotAllOrders(request.credentials.apiKey, fullUrl)
    }
}
