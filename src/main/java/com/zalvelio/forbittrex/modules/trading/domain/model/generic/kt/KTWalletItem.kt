package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** The balances of one wallet, one per currency. */
class KTWalletItem {
    val balances = ArrayList<KTMarketBalanceItem>()

    fun add(balance: KTMarketBalanceItem) {
        balances.add(balance)
    }
}
