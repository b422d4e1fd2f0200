/*
 * Sets the futures dualSidePosition flag from the request's position mode as a suspend callable.
 * It signs the query with the request credentials and calls setPositionMode after the trading
 * mode's delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import kotlinx.coroutines.delay

internal class PositionModeLambda(
    private val isTestnet: Boolean,
    private val request: KTUpdatePositionModeRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val baseUrl = if (isTestnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        val params = sortedMapOf<String, String>()
        // Only HEDGE sends true; any other position side value sends false.
        params["dualSidePosition"] = if (request.positionMode.value == OrderEnums.PositionSide.HEDGE) "true" else "false"
        val tm = request.infoItem.tradingMode
        val delayMillis = mapper.requestDelayFor(tm)
        val queryString = mapper.buildQueryString(params, delayMillis)
        // No symbol is sent, so infoItem serves only to pick the trading mode and its delay.
        val url = "$baseUrl" + "positionSide/dual?" + queryString + "&" + "signature=" + mapper.signQuery(queryString, request.credentials)

        delay(delayMillis)
        return (request.service ?: mapper.resolveProvider())
            .setPositionMode(request.credentials.apiKey, url)
    }

}
