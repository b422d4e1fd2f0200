package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for a market's order book; a limit of 0 leaves the depth to the exchange. */
class KTOrderBookRequest(val infoItem: ExchangeInfoItem, val limit: Int = 0) : KTGenericRequest()
