/*
 * Cancels a spot order by symbol and order id as a suspend callable. It builds a signed order
 * query from the request's credentials and trading mode and sends it after the mode's delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import kotlinx.coroutines.delay

internal class CancelOrderDetailLambda(
    private val isTestnet: Boolean,
    private val request: KTCancelOrderRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val baseUrl = if (isTestnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
        // Keys iterate in alphabetical order, orderId before symbol, whatever order they are put
        // in.
        val params = sortedMapOf<String, String>()
        params["symbol"] = request.orderDetail.infoItem.symbol
        params["orderId"] = request.orderDetail.orderId
        val tm = request.orderDetail.infoItem.tradingMode
        val delayMillis = mapper.requestDelayFor(tm)
        val queryString = mapper.buildQueryString(params, delayMillis)
        // The signature is computed over this exact query string and appended last.
        val url = "$baseUrl" + "order?" + queryString + "&" + "signature=" + mapper.signQuery(queryString, request.credentials)

        delay(delayMillis)
        return (request.service ?: mapper.resolveProvider())
            .cancelSpotOrder(request.credentials.apiKey, url)
    }

}
