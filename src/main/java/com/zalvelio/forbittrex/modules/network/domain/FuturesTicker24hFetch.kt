/*
 * Fetches the 24-hour ticker statistics of one futures symbol. It picks the testnet or live fapi
 * base, appends the symbol, waits the delay for the instrument's trading mode, and then calls the
 * resolved service.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import kotlinx.coroutines.delay

internal class FuturesTicker24hFetch(
    private val testnet: Boolean,
    private val request: KTTicker24hRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val url = (if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/") +
            "ticker/24hr?symbol=${request.infoItem.symbol}"
        val delayMillis = mapper.requestDelayFor(request.infoItem.tradingMode)
        // The wait happens before the service is resolved, so every call is paced, including ones
        // that later fail.
        delay(delayMillis)
        val service = mapper.resolveProvider()
        return service.futuresTicker24h(url)
    }
}
