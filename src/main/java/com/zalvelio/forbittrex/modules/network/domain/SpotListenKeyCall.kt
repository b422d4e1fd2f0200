package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import kotlinx.coroutines.delay

/**
 * Command: send the spot listen key to the user-data stream endpoint.
 * Binance: api/v3/userDataStream
 *
 * This class only builds the URL and delegates to the provider.
 */
internal class SpotListenKeyCall(
    private val testnet: Boolean,
    private val listenKey: String,
    private val mapper: ExchangeResponseMapper,
    private val credentials: APICredentials
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val baseUrl = if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
        val query = "?listenKey=$listenKey"
        val url = "${baseUrl}userDataStream$query"
        val delayMillis = mapper.requestDelayFor("EXCHANGE")
        delay(delayMillis)
        return mapper.resolveProvider().sendListenKey(credentials.apiKey, url)
    }
}
