package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for a market's klines of one interval; a limit or time of 0 is left out of the query. */
class KTKlinesRequest(
    val infoItem: ExchangeInfoItem,
    val interval: OrderEnums.KlineInterval,
    val limit: Int = 0,
    val startTime: Long = 0,
    val endTime: Long = 0
) : KTGenericRequest()
