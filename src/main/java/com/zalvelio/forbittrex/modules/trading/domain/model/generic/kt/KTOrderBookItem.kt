package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import java.util.TreeMap

/** A market's order book: asks and bids keyed by their price as the exchange writes it. */
class KTOrderBookItem(val asks: TreeMap<String, KTOrderBookEntryItem>, val bids: TreeMap<String, KTOrderBookEntryItem>)
