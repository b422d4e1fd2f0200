/*
 * Sends a listen key to the isolated-margin user-data stream endpoint after waiting the delay for
 * the fixed mode "MARGIN_ISO". Unlike the order and trade calls, this URL is not signed: only the
 * API key goes with it, and the provider always comes from the mapper.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import kotlinx.coroutines.delay

/**
 * Command: send the isolated-margin listen key to the user-data stream endpoint.
 * Binance: sapi/v1/userDataStream/isolated
 */
internal class IsolatedMarginListenKeyCall(
    private val testnet: Boolean,
    private val listenKey: String,
    private val mapper: ExchangeResponseMapper,
    private val credentials: APICredentials
) : suspend () -> Any? {
    override suspend fun invoke(): Any {
        val baseUrl = if (testnet) "https://testnet.binance.vision/sapi/v1/"
                      else "https://api.binance.com/sapi/v1/"
        val query = "?listenKey=$listenKey"
        val url = "${baseUrl}userDataStream/isolated$query"
        val delayMillis = mapper.requestDelayFor("MARGIN_ISO")
        delay(delayMillis)
        return mapper.resolveProvider().sendListenKey(credentials.apiKey, url)
    }
}
