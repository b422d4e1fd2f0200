/*
 * Sets a futures symbol's margin type as a suspend callable: the request's margin mode becomes a
 * marginType parameter, and the query is signed with the request credentials. The update call runs
 * after the trading mode's delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import kotlinx.coroutines.delay

internal class MarginModeLambda(
    private val isTestnet: Boolean,
    private val request: KTUpdateMarginModeRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val baseUrl = if (isTestnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        val params = sortedMapOf<String, String>()
        params["symbol"] = request.infoItem.symbol
        // Any value other than ISOLATED is sent as CROSSED.
        params["marginType"] = if (request.marginMode.value == OrderEnums.MarginMode.ISOLATED) "ISOLATED" else "CROSSED"
        val tm = request.infoItem.tradingMode
        val delayMillis = mapper.requestDelayFor(tm)
        val queryString = mapper.buildQueryString(params, delayMillis)
        val url = "$baseUrl" + "marginType?" + queryString + "&" + "signature=" + mapper.signQuery(queryString, request.credentials)

        delay(delayMillis)
        // The request's own service is used when set; otherwise the mapper supplies one.
        return (request.service ?: mapper.resolveProvider())
            .updateMarginMode(request.credentials.apiKey, url)
    }

}
