package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** A navigation drawer entry: the market (and its trading mode) it opens. */
class KTNavDrawerInfoItem(val infoItem: ExchangeInfoItem)
