package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the balances of a market's base and quote currencies. */
class KTMarketBalancesRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
