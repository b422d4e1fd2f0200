package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** A market's best bid, best ask and last price. */
class KTTickerItem(val bid: Double, val ask: Double, val last: Double)
