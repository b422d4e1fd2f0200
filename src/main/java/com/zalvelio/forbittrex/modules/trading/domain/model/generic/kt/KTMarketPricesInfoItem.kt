package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** A market's best bid and best ask. */
class KTMarketPricesInfoItem(val bid: KTOrderBookEntryItem, val ask: KTOrderBookEntryItem)
