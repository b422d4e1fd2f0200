package com.zalvelio.forbittrex.modules.copytrading.domain.model

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/**
 * A copy-trading user as searched or followed: the master profile, the user's own profile, how
 * its orders are shown, and per trading mode its orders, positions and statistics (empty when the
 * mode has none). A read-only user's positions cannot be acted on.
 */
class CTMEUserItem(
    val master: Profile,
    val userData: Profile?,
    val orderDisplayMode: Int,
    private val readOnly: Boolean,
    private val orders: Map<String, ArrayList<KTOrderDetailItem>>,
    private val positions: Map<String, ArrayList<CTMEPositionItem>>,
    private val stats: Map<String, Stats>
) {

    /** A user's public alias and name. */
    class Profile(val alias: String, val name: String)

    /** A user's results in one trading mode. */
    class Stats(
        val alias: String, val isPremium: Boolean, val k: String, val openProfit: Double, val profit: Double,
        val roe: Double, val tradesCount: Int, val winRate: Double
    )

    fun getOrders(tradingMode: String): ArrayList<KTOrderDetailItem> = orders[tradingMode] ?: ArrayList()

    fun getPositions(tradingMode: String): ArrayList<CTMEPositionItem> = positions[tradingMode] ?: ArrayList()

    fun hasPositions(tradingMode: String): Boolean = getPositions(tradingMode).isNotEmpty()

    fun getStats(tradingMode: String): Stats = stats[tradingMode] ?: Stats("", false, "", 0.0, 0.0, 0.0, 0, 0.0)

    fun isReadOnly(): Boolean = readOnly
}
