/*
 * Fetches unsigned 24-hour ticker statistics from the spot host, either for the listed symbols or,
 * when the list is empty, for every symbol.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest

internal suspend fun ExchangeResponseMapper.loadTicker24hr(testnet: Boolean, request: KTAllTickersRequest): List<BNCTickerResponse> {
    val baseUrl = if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
    var symbolsStr = ""
    // Symbols become a quoted, comma-separated array: BTCUSDT and ETHUSDT give
    // ?symbols=["BTCUSDT","ETHUSDT"]. An empty list adds no query at all.
    if (request.infoItems.isNotEmpty()) {
        request.infoItems.forEach { t ->
            if (symbolsStr.isNotEmpty()) symbolsStr += ","
            symbolsStr += "\"${t.symbol}\""
        }
        symbolsStr = "?symbols=[${symbolsStr}]"
    }
    val url = baseUrl + "ticker/24hr" + symbolsStr
    val delayMillis = requestDelayFor(request.tradingMode)
    kotlinx.coroutines.delay(delayMillis)
    return resolveProvider().fetchTicker24hr(url)
}
