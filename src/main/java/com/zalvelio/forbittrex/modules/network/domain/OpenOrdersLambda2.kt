/*
 * Lists open spot orders as a suspend callable, either for one symbol or for all. It signs the
 * query with the request credentials and calls getOpenOrders after the trading mode's delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import kotlinx.coroutines.delay

internal class OpenOrdersLambda2(
    private val isTestnet: Boolean,
    private val request: KTOpenOrdersRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val baseUrl = if (isTestnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
        val params = sortedMapOf<String, String>()
        // With isAllSymbols set, the map stays empty and no symbol is sent, yet infoItem is still
        // read below for the trading mode.
        if (!request.isAllSymbols) {
            params["symbol"] = request.infoItem.symbol
        }
        val tm = request.infoItem.tradingMode
        val delayMillis = mapper.requestDelayFor(tm)
        val queryString = mapper.buildQueryString(params, delayMillis)
        val url = "$baseUrl" + "openOrders?" + queryString + "&" + "signature=" + mapper.signQuery(queryString, request.credentials)

        delay(delayMillis)
        return (request.service ?: mapper.resolveProvider())
            .getOpenOrders(request.credentials.apiKey, url)
    }

}
