/*
 * Fetches the futures account balance through a signed GET on the testnet or live host. It sends
 * the request through the request's own service when one is set, or else through the resolved
 * provider.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest

internal suspend fun ExchangeResponseMapper.loadAccountInfo(testnet: Boolean, request: KTWalletRequest): BNCFuturesBalanceResponse {
    val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v2/" else "https://fapi.binance.com/fapi/v2/"
    val params = sortedMapOf<String, Any>()
    val delayMillis = requestDelayFor(request.tradingMode)
    val queryString = buildQueryString(params, delayMillis)
    // The signature covers the query string exactly as it appears in the URL, so nothing may be
    // added to that string before it.
    val url = baseUrl + "account?" + queryString + "&signature=" + signQuery(queryString, request.credentials)
    kotlinx.coroutines.delay(delayMillis)
    val targetService = request.service ?: resolveProvider()
    return targetService.futuresSignedGet(request.credentials.apiKey, url)
}
