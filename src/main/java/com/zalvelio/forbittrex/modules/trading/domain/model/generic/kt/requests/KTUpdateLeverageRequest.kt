package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Sets the leverage of one futures market. */
class KTUpdateLeverageRequest(val infoItem: ExchangeInfoItem, val leverage: Int) : KTGenericRequest()
