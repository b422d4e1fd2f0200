/*
 * Waits the mapper's delay for MARGIN mode, then has the resolved provider create a listen key
 * against the live or testnet margin user-data-stream URL.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import kotlinx.coroutines.delay

internal suspend fun createListenKey(
    isTestnet: Boolean,
    mapper: ExchangeResponseMapper,
    credentials: APICredentials,
): Any? {
    val baseUrl = if (isTestnet) "https://testnet.binance.vision/sapi/v1/"
        else "https://api.binance.com/sapi/v1/"
    val endpoint = "userDataStream"
    val endpointUrl = baseUrl + endpoint
    val delayMillis = mapper.requestDelayFor("MARGIN")
    delay(delayMillis) // wait before sending the request
    val api = mapper.resolveProvider()
    // Only the API key is passed; unlike order submission, no query is built or signed here.
    return api.createListenKey(credentials.apiKey, endpointUrl)
}
