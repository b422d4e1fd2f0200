package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * A position opened by copying a master, or held by a copier's account: its symbol and trading
 * mode, side, size, entry and mark prices, unrealized profit (USDT) and leverage.
 */
class CTMEPositionItem(
    val symbol: String,
    val tradingMode: String,
    val side: String,
    val amount: Double,
    val entryPrice: Double,
    val markPrice: Double,
    val profit: Double,
    val leverage: Int
)
