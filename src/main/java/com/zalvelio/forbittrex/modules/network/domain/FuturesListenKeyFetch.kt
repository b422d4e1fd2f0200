/*
 * Requests a new user-data listen key for USDⓈ-margined futures. It picks the testnet or live fapi
 * base, then waits out the mapper's pacing delay and sends the API key through the resolved
 * service.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import kotlinx.coroutines.delay

internal class FuturesListenKeyFetch(
    private val testnet: Boolean,
    private val mapper: ExchangeResponseMapper,
    private val credentials: APICredentials
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val url = (if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/") +
            "listenKey"
        // The delay is looked up by the fixed key FUTURES, because this call has no instrument
        // whose trading mode could be used.
        val delayMillis = mapper.requestDelayFor("FUTURES")
        delay(delayMillis)
        val service = mapper.resolveProvider()
        return service.createListenKey(credentials.apiKey, url)
    }
}
