package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** One public trade of a market, with price and amount as the exchange sends them. */
class KTLastTradeItem(val price: String, val amount: String, val isBuyerMaker: Boolean, val time: Long)
