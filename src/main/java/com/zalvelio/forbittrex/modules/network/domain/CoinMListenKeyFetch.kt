/*
 * Requests a new user-data listen key for coin-margined futures. It picks the testnet or live dapi
 * base, then waits out the mapper's pacing delay and sends the API key through the resolved
 * service.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import kotlinx.coroutines.delay

internal class CoinMListenKeyFetch(
    private val testnet: Boolean,
    private val mapper: ExchangeResponseMapper,
    private val credentials: APICredentials
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val url = (if (testnet) "https://testnet.binancefuture.com/dapi/v1/" else "https://dapi.binance.com/dapi/v1/") +
            "listenKey"
        // The delay is looked up by the fixed key FUT_COIN_M, not by any instrument's trading
        // mode, because this call carries no symbol.
        val delayMillis = mapper.requestDelayFor("FUT_COIN_M")
        delay(delayMillis)
        val service = mapper.resolveProvider()
        return service.createListenKey(credentials.apiKey, url)
    }
}
