/*
 * Builds the USD-M futures listenKey URL for testnet or live, then waits the delay the mapper
 * reports for "FUTURES". It then passes the URL and the API key to the provider's sendListenKey
 * and returns that result unchanged.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import kotlinx.coroutines.delay

internal class FuturesListenKeyLambda(
    private val testnet: Boolean,
    private val listenKey: String,
    private val mapper: ExchangeResponseMapper,
    private val credentials: APICredentials
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val base = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        val finalURL = StringBuilder(base).append("listenKey").append("?listenKey=").append(listenKey).toString()
        val delayMillis = mapper.requestDelayFor("FUTURES")
        delay(delayMillis)
        return mapper.resolveProvider().sendListenKey(credentials.apiKey, finalURL)
    }
}
