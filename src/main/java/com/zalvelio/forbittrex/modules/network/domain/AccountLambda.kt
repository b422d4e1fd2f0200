/*
 * Fetches account data from the spot API as a suspend callable: the trading mode picks a delay,
 * and that delay plus an empty parameter map form the query string. The query is signed with the
 * request credentials before the wait and the call.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest
import kotlinx.coroutines.delay

internal class AccountLambda(
    private val isTestnet: Boolean,
    private val mapper: ExchangeResponseMapper,
    private val request: KTWalletRequest
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val baseUrl = if (isTestnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
        val params = sortedMapOf<String, String>()
        val tm = request.tradingMode
        val delayMillis = mapper.requestDelayFor(tm)
        val queryString = mapper.buildQueryString(params, delayMillis)
        val url = "$baseUrl" + "account?" + queryString + "&" + "signature=" + mapper.signQuery(queryString, request.credentials)

        delay(delayMillis)
        // A service carried on the request wins; the mapper's provider is only the fallback.
        return (request.service ?: mapper.resolveProvider())
            .getAccount(request.credentials.apiKey, url)
    }

}
