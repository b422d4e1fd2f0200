/*
 * Builds the margin userDataStream URL on the sapi host for testnet or live, then waits the delay
 * the mapper reports for "MARGIN". It then passes the URL and the API key to sendListenKey and
 * returns that result unchanged.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import kotlinx.coroutines.delay

internal class MarginListenKeyLambda(
    private val testnet: Boolean,
    private val listenKey: String,
    private val mapper: ExchangeResponseMapper,
    private val credentials: APICredentials
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val base = if (testnet) "https://testnet.binance.vision/sapi/v1/" else "https://api.binance.com/sapi/v1/"
        val finalURL = StringBuilder(base).append("userDataStream").append("?listenKey=").append(listenKey).toString()
        val delayMillis = mapper.requestDelayFor("MARGIN")
        delay(delayMillis)
        return mapper.resolveProvider().sendListenKey(credentials.apiKey, finalURL)
    }
}
