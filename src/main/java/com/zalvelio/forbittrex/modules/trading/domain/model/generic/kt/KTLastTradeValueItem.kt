package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** The price of a market's latest trade, from the trade stream. */
class KTLastTradeValueItem(val last: Double)
