package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the leverage brackets of one futures market. */
class KTGetMaxLeverageRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
