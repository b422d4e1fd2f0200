package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** One price level of an order book: its price and the amount offered there. */
class KTOrderBookEntryItem(val price: Double, val amount: Double)
