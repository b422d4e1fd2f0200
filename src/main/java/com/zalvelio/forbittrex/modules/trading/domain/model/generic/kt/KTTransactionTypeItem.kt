/*
 * Wraps a transaction type with a display label, which is set once at construction to the type's
 * toString text.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.orders2.OrderEnums.TransactionType

class KTTransactionTypeItem(type: TransactionType) {
    val type = type
    var label = describeType(type)

    fun describeType(item: TransactionType): String {
        return item.toString()
    }
}
