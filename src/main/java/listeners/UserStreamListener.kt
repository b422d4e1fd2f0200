/*
 * The callbacks of the user-data streams: one method per order event, plus methods for balance,
 * position, leverage and mode changes.
 */
package listeners

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem

/** Told by WebSocketRepository what the account's user-data streams bring: orders, balances, positions. */
interface UserStreamListener {
    /**
     * The five order methods all take KTOrderDetailItem, so the method that is called is what
     * tells the event apart.
     */
    fun onOrderUpdate(order: KTOrderDetailItem)
    fun onOrderNew(order: KTOrderDetailItem)
    fun onOrderFilled(order: KTOrderDetailItem)
    fun onOrderPartiallyFilled(order: KTOrderDetailItem)
    fun onOrderCanceled(order: KTOrderDetailItem)
    fun onBalance(balance: KTMarketBalanceItem)
    fun onPositionUpdate(position: KTPositionInfoItem)
    /**
     * The leverage arrives as a String, not as a number.
     */
    fun onAccountConfig(leverage: String)
    fun onModeChanged(tradingMode: String, connected: Boolean)
}
