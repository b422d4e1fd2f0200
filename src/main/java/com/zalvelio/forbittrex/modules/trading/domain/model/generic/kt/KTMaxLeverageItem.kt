package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** The highest leverage a futures market allows, as the exchange sends it. */
class KTMaxLeverageItem(val leverage: String)
