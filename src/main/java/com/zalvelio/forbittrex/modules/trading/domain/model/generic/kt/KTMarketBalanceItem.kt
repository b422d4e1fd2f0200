package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * One currency's balance in a wallet: total and available amounts, and for futures the margin
 * balance.
 */
class KTMarketBalanceItem(
    val currency: String,
    val name: String,
    val iconId: String,
    val total: Double,
    val available: Double,
    val marginBalance: Double = 0.0
)
