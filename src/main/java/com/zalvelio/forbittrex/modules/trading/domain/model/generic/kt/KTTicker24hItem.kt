package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * One market's 24 hour ticker: prices, volumes and change; a book-ticker update fills only the
 * symbol, the best bid and ask and the event time.
 */
class KTTicker24hItem(
    var symbol: String = "",
    val highPrice: Double = 0.0,
    val lowPrice: Double = 0.0,
    val openPrice: Double = 0.0,
    val lastPrice: Double = 0.0,
    var bidPrice: Double = 0.0,
    var askPrice: Double = 0.0,
    val quoteVolume: Double = 0.0,
    val volume: Double = 0.0,
    val change24: Double = 0.0,
    var closeTime: Long = 0
) {
    fun withBookTicker(symbol: String, bid: Double, ask: Double, eventTime: Long): KTTicker24hItem {
        this.symbol = symbol
        this.bidPrice = bid
        this.askPrice = ask
        this.closeTime = eventTime
        return this
    }
}
