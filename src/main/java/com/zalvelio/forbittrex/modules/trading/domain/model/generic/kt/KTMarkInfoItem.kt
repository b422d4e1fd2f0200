package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** A futures market's mark price, index price and funding. */
class KTMarkInfoItem(
    val symbol: String,
    val markPrice: Double,
    val indexPrice: Double,
    val fundingRate: Double,
    val nextFundingTime: Long,
    val estimatedSettlePrice: Double
)
