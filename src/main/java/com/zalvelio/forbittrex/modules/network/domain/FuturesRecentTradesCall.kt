package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import kotlinx.coroutines.delay

/**
 * Command: fetch the most recent public trades for a futures symbol.
 * Binance: fapi/v1/trades
 */
internal class FuturesRecentTradesCall(
    private val testnet: Boolean,
    private val request: KTLastTradesRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        // Instruct the exchange to limit to 50 most recent trades.
        val url = "${baseUrl}trades?symbol=${request.infoItem.symbol}&limit=50"
        delay(mapper.requestDelayFor(request.infoItem.tradingMode))
        return mapper.resolveProvider().fetchFuturesRecentTrades(url)
    }
}
