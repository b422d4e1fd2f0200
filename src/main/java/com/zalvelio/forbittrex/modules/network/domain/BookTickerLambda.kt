package com.zalvelio.forbittrex.modules.network.domain

internal suspend fun ExchangeResponseMapper.loadBookTicker(testnet: Boolean): List<BookTickerData> {
    val baseUrl = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
    // This is a public, unsigned endpoint, and no credentials are sent.
    val url = baseUrl + "ticker/bookTicker"
    val timestamp = serverTimeFor("FUTURES")
    kotlinx.coroutines.delay(timestamp)
    return activeProvider().fetchBookTicker(url)
}
