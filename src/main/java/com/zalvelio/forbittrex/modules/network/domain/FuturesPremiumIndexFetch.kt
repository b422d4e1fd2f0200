/*
 * Fetches the mark-price and funding data of one futures symbol from the premiumIndex endpoint. It
 * picks the testnet or live fapi base, appends the symbol, waits the delay for the instrument's
 * trading mode, and then calls the resolved service.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import kotlinx.coroutines.delay

internal class FuturesPremiumIndexFetch(
    private val testnet: Boolean,
    private val request: KTMarkInfoRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val url = (if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/") +
            "premiumIndex?symbol=${request.infoItem.symbol}"
        // The delay depends on the trading mode of the request's instrument, not on a fixed key.
        val delayMillis = mapper.requestDelayFor(request.infoItem.tradingMode)
        delay(delayMillis)
        val service = mapper.resolveProvider()
        return service.futuresPremiumIndex(url)
    }
}
