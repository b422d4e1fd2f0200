package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for the open orders of one market, or of every market with isAllSymbols. */
class KTOpenOrdersRequest(val infoItem: ExchangeInfoItem, val isAllSymbols: Boolean = false) : KTGenericRequest()
