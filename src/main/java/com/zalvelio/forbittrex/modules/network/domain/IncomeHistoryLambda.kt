/*
 * Fetches futures income history through a signed GET, with the optional income type as the only
 * filter. It uses the request's service, or the resolved provider when that is null.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCIncomeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTransactionsRequest

internal suspend fun ExchangeResponseMapper.loadIncomeHistory(testnet: Boolean, request: KTTransactionsRequest): List<BNCIncomeResponse> {
    val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
    val params = sortedMapOf<String, Any>()
    // With no type set, the map stays empty and the query carries no income filter.
    request.type?.let { params["incomeType"] = it.type.toString() }
    val delayMillis = requestDelayFor("FUTURES")
    val queryString = buildQueryString(params, delayMillis)
    val url = baseUrl + "income?" + queryString + "&signature=" + signQuery(queryString, request.credentials)
    kotlinx.coroutines.delay(delayMillis)
    val targetService = request.service ?: resolveProvider()
    return targetService.fetchIncomeHistory(request.credentials.apiKey, url)
}
