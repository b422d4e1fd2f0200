package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** The balances of a market's base and quote currencies; null where the wallet has none. */
class KTMarketBalancesItem(val baseBalance: KTMarketBalanceItem?, val quoteBalance: KTMarketBalanceItem?)
