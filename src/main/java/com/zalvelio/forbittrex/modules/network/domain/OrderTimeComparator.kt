package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

class OrderTimeComparator : Comparator<KTOrderDetailItem> {

    override fun compare(o1: KTOrderDetailItem, o2: KTOrderDetailItem): Int {
        // o2's time is compared with o1's, so the newest order sorts first. A non-positive update
        // time falls back to creation time.
        val o2Time = if (o2.updateTimeTS > 0) o2.updateTimeTS else o2.creationTimeTS
        val o1Time = if (o1.updateTimeTS > 0) o1.updateTimeTS else o1.creationTimeTS
        return compareValues(o2Time, o1Time)
    }
}
