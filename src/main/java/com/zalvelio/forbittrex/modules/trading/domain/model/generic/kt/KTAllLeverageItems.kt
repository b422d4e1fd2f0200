package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** The leverage of every futures market, keyed by symbol + "_FUTURES"; a repeated key is replaced. */
class KTAllLeverageItems {
    val items = HashMap<String, KTLeverageItem>()

    fun add(item: KTLeverageItem, key: String) {
        items[key] = item
    }
}
