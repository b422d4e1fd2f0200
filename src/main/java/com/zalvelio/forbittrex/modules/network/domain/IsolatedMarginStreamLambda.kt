/*
 * Creates a listen key for the isolated margin user data stream on the testnet or live spot host,
 * after waiting the isolated margin delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials

internal suspend fun ExchangeResponseMapper.loadIsolatedMarginStream(testnet: Boolean, credentials: APICredentials): BNCUserDataStreamListenKeyResponse {
    val baseUrl = if (testnet) "https://testnet.binance.vision/sapi/v1/" else "https://api.binance.com/sapi/v1/"
    val url = baseUrl + "userDataStream/isolated"
    val delayMillis = requestDelayFor("MARGIN_ISO")
    kotlinx.coroutines.delay(delayMillis)
    // Only the API key is sent; no query is built or signed for this call.
    return resolveProvider().createListenKey(credentials.apiKey, url)
}
