/*
 * Fetches 24-hour tickers from the live or testnet futures endpoint after waiting the delay the
 * mapper gives for the request's trading mode, using a provider that is always resolved through
 * the mapper.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import kotlinx.coroutines.delay

internal suspend fun fetchTickers(
    isTestnet: Boolean,
    mapper: ExchangeResponseMapper,
    request: KTAllTickersRequest,
): Any? {
    val baseUrl = if (isTestnet) "https://testnet.binancefuture.com/fapi/v1/"
        else "https://fapi.binance.com/fapi/v1/"
    val endpoint = "ticker/24hr"
    val endpointUrl = baseUrl + endpoint
    delay(mapper.requestDelayFor(request.tradingMode)) // wait before sending the request
    val api = mapper.resolveProvider()
    return api.getTickers(endpointUrl)
}
