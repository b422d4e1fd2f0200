package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/**
 * Asks for a market's closed orders. With allMarkets (or an infoItem without symbol) each order
 * is matched to its own market's exchange info.
 */
class KTClosedOrdersRequest(val infoItem: ExchangeInfoItem, val allMarkets: Boolean = false) : KTGenericRequest()
