/*
 * Sets the leverage for one futures symbol through a signed request, wrapped as a suspend function
 * object whose invoke does the work, using the request's service or the resolved provider.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateLeverageResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest

internal class UpdateLeverageLambda(
    private val testnet: Boolean,
    private val request: KTUpdateLeverageRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
  /**
   * with(mapper) brings the mapper's helpers into scope, and invoke narrows the declared Any?
   * result to the leverage response.
   */
  override suspend fun invoke(): BNCUpdateLeverageResponse { with(mapper) {
    val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
    // The sorted map keeps keys in alphabetical order, so leverage comes before symbol in the
    // signed query string.
    val params = sortedMapOf<String, Any>()
    params["symbol"] = request.infoItem.symbol
    params["leverage"] = request.leverage
    val delayMillis = requestDelayFor(request.infoItem.tradingMode)
    val queryString = buildQueryString(params, delayMillis)
    val url = baseUrl + "leverage?" + queryString + "&signature=" + signQuery(queryString, request.credentials)
    kotlinx.coroutines.delay(delayMillis)
    val targetService = request.service ?: resolveProvider()
    return targetService.updateLeverage(request.credentials.apiKey, url)
} }
}
