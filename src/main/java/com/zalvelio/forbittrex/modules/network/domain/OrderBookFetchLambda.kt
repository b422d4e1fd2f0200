/*
 * Fetches a spot order book from the depth endpoint for testnet or live, waiting the trading
 * mode's delay first. The URL is concatenated directly rather than built through the mapper's
 * query builder, and it is neither sorted nor signed.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import kotlinx.coroutines.delay

internal class OrderBookFetchLambda(
    private val testnet: Boolean,
    private val request: KTOrderBookRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val base =
            if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
        val orderBookURL =
            StringBuilder(base).append("depth").append("?symbol=").append(request.infoItem.symbol)
                .apply { if (request.limit > 0) append("&limit=").append(request.limit.toString()) }
                .toString()

        val delayMillis = mapper.requestDelayFor(request.infoItem.tradingMode)
        delay(delayMillis)
        return mapper.resolveProvider().getOrderBook(orderBookURL)
    }
}
