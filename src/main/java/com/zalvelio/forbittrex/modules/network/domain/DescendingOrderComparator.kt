/*
 * Sorts order items by update time, newest first, by comparing o2 before o1; equal times compare
 * as zero.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

class DescendingOrderComparator : Comparator<KTOrderDetailItem> {

    override fun compare(o1: KTOrderDetailItem, o2: KTOrderDetailItem): Int {
        return compareValues(o2.updateTimeTS, o1.updateTimeTS)
    }
}
