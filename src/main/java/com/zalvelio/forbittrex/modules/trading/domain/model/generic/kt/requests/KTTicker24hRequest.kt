package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for a market's 24 hour ticker. */
class KTTicker24hRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
