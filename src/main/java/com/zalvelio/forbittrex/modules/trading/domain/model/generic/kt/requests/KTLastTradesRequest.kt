package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for a market's recent public trades. */
class KTLastTradesRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
