/*
 * Reads the futures order book for one symbol as a suspend callable. Unlike the other calls, it
 * sends no parameter map, signature or API key, only a plain depth URL with an optional rounded
 * limit.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import kotlinx.coroutines.delay

internal class OrderBookLambda(
    private val isTestnet: Boolean,
    private val request: KTOrderBookRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val base = (if (isTestnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/") +
            "depth?symbol=${request.infoItem.symbol}"
        var url = base
        val rawLimit = request.limit
        // A limit of zero or below adds nothing; for example, 7 becomes 10, 600 becomes 1000, and
        // 1500 maps to 0 and is dropped.
        if (rawLimit > 0) {
            // Round up to the next accepted depth; above 1000 no limit is sent
            val mapped = when {
                rawLimit <= 5 -> 5
                rawLimit <= 10 -> 10
                rawLimit <= 20 -> 20
                rawLimit <= 50 -> 50
                rawLimit <= 100 -> 100
                rawLimit <= 500 -> 500
                rawLimit <= 1000 -> 1000
                else -> 0
            }
            if (mapped > 0) {
                url = "$url&limit=$mapped"
            }
        }
        val tm = request.infoItem.tradingMode
        val delayMillis = mapper.requestDelayFor(tm)
        // The wait still follows the trading mode's delay, even though no query string uses it
        // here.
        delay(delayMillis)
        // The provider comes from mapper.resolveProvider(), not from the request.
        return mapper.resolveProvider().getOrderBook(url)
    }

}
