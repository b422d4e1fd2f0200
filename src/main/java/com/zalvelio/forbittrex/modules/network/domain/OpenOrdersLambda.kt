/*
 * Fetches open futures orders through a signed GET, for one symbol or for all of them. The delay
 * comes from the item's trading mode, and the request's service is used when set.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest

internal suspend fun ExchangeResponseMapper.loadOpenOrders(testnet: Boolean, request: KTOpenOrdersRequest): List<BNCFuturesOrderDetailResponse> {
    val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
    val params = sortedMapOf<String, Any>()
    // When all symbols are wanted, the symbol parameter is left out entirely, so the query names
    // no symbol.
    if (!request.isAllSymbols) {
        params["symbol"] = request.infoItem.symbol
    }
    val delayMillis = requestDelayFor(request.infoItem.tradingMode)
    val queryString = buildQueryString(params, delayMillis)
    val url = baseUrl + "openOrders?" + queryString + "&signature=" + signQuery(queryString, request.credentials)
    kotlinx.coroutines.delay(delayMillis)
    val targetService = request.service ?: resolveProvider()
    return targetService.fetchOpenOrders(request.credentials.apiKey, url)
}
