package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import kotlinx.coroutines.delay

/**
 * Command: fetch the most recent public trades for a spot symbol.
 * Binance: api/v1/trades — returns at most 50 trades.
 */
internal class SpotRecentTradesCall(
    private val testnet: Boolean,
    private val request: KTLastTradesRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val baseUrl = if (testnet) "https://testnet.binance.vision/api/v1/" else "https://api.binance.com/api/v1/"
        // Request at most 50 trades from the exchange.
        val url = "${baseUrl}trades?symbol=${request.infoItem.symbol}&limit=50"
        delay(mapper.requestDelayFor(request.infoItem.tradingMode))
        return mapper.resolveProvider().fetchSpotRecentTrades(url)
    }
}
