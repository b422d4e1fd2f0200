package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** One candle of a kline series; index is its place in the series, time its open time. */
class KTKlineItem(
    val index: Int,
    val high: Double,
    val low: Double,
    val open: Double,
    val close: Double,
    val quoteVolume: Double,
    val volume: Double,
    val time: Long
)
