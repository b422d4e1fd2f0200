package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** A market's recent public trades. */
class KTLastTradesList {
    val items: MutableList<KTLastTradeItem> = ArrayList()

    fun add(item: KTLastTradeItem) {
        items.add(item)
    }
}
