package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** A market's kline series, oldest first. */
class KTKlinesList(val items: ArrayList<KTKlineItem>, val symbol: String)
