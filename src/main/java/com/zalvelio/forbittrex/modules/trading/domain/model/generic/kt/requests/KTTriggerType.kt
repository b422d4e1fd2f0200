package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums

/** The price a stop order triggers on: last trade or mark price. */
class KTTriggerType(val type: OrderEnums.TriggerPriceType)
