/*
 * The callbacks of one market stream: a connection flag, then one method per kind of message, each
 * given an already parsed KT item.
 */
package listeners

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeValueItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem

/** Told by WebSocketRepository what the market stream of the current symbol brings. */
interface MarketStreamListener {
    fun onConnectionChanged(connected: Boolean)
    fun onLastTrade(lastTrade: KTLastTradeValueItem)
    fun onTicker(ticker: KTTicker24hItem)
    /**
     * These two methods take the same KTTicker24hItem type as onTicker. Only the method that is
     * called tells the three tickers apart.
     */
    fun onFiatQuoteTicker(ticker: KTTicker24hItem)
    fun onFiatExchangeTicker(ticker: KTTicker24hItem)
    fun onKline(kline: KTKlineItem)
    fun onOrderBook(orderBook: KTOrderBookItem)
    /**
     * This takes the same KTOrderBookItem type as onOrderBook. An implementer can tell the two
     * apart only by which method is called.
     */
    fun onDepthUpdate(orderBook: KTOrderBookItem)
    fun onMarkInfo(markInfo: KTMarkInfoItem)
}
