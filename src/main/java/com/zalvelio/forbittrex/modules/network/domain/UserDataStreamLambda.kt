/*
 * Creates a listen key for the spot user data stream on the testnet or live host, sending only the
 * API key after the exchange-mode delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials

internal suspend fun ExchangeResponseMapper.loadUserDataStream(testnet: Boolean, credentials: APICredentials): BNCUserDataStreamListenKeyResponse {
    val baseUrl = if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
    val url = baseUrl + "userDataStream"
    val delayMillis = requestDelayFor("EXCHANGE")
    kotlinx.coroutines.delay(delayMillis)
    // This call always uses the resolved provider; no per-request service override exists here.
    return resolveProvider().createListenKey(credentials.apiKey, url)
}
