/*
 * Cancels a futures order by symbol and order id as a suspend callable. It mirrors the spot cancel
 * but targets the futures host and calls cancelFuturesOrder on the chosen service.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import kotlinx.coroutines.delay

internal class CancelOrderRequestLambda(
    private val isTestnet: Boolean,
    private val request: KTCancelOrderRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        // The testnet flag switches between the futures test host and the live futures host.
        val baseUrl = if (isTestnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        val params = sortedMapOf<String, String>()
        params["symbol"] = request.orderDetail.infoItem.symbol
        params["orderId"] = request.orderDetail.orderId
        val tm = request.orderDetail.infoItem.tradingMode
        val delayMillis = mapper.requestDelayFor(tm)
        val queryString = mapper.buildQueryString(params, delayMillis)
        // The query and the signature use the same delay value that is awaited below.
        val url = "$baseUrl" + "order?" + queryString + "&" + "signature=" + mapper.signQuery(queryString, request.credentials)

        delay(delayMillis)
        return (request.service ?: mapper.resolveProvider())
            .cancelFuturesOrder(request.credentials.apiKey, url)
    }

}
