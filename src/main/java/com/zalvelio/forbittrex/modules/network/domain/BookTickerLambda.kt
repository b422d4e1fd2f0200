/*
 * Fetches the best bid and ask quotes for all futures symbols from the testnet or live host,
 * unsigned, after waiting the futures request delay.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse

internal suspend fun ExchangeResponseMapper.loadBookTicker(testnet: Boolean): List<BNCTickerResponse> {
    val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
    val url = baseUrl + "ticker/bookTicker"
    val delayMillis = requestDelayFor("FUTURES")
    kotlinx.coroutines.delay(delayMillis)
    return resolveProvider().fetchBookTicker(url)
}
