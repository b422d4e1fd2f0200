/*
 * Orders partial trades by tradeId; each argument is cast to KTPartialTradeDetailItem, so other
 * types throw.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

class SortTradesComparator<T> : Comparator<T>{
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as KTPartialTradeDetailItem).tradeId,
            (o2 as KTPartialTradeDetailItem).tradeId)
    }
}
