package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * The tickers of many markets, keyed by market identifier: 24 hour tickers and plain
 * bid/ask/last tickers apart. A key already present has its ticker replaced.
 */
class KTAllTickersItem {
    private val tickers24h = HashMap<String, KTTicker24hItem>()
    private val tickers = HashMap<String, KTTickerItem>()

    fun getTickers24h(): Map<String, KTTicker24hItem> = tickers24h

    fun putTicker24h(key: String, ticker: KTTicker24hItem) {
        tickers24h[key] = ticker
    }

    fun putTicker(key: String, ticker: KTTickerItem) {
        tickers[key] = ticker
    }
}
