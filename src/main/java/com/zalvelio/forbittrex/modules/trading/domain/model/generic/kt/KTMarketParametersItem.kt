package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** Whether the order form's market parameters are switched on. */
class KTMarketParametersItem {
    var isEnabled = false
}
