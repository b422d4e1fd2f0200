package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** The leverage set on one futures market. */
class KTLeverageItem {
    var leverage: Double = 0.0
}
