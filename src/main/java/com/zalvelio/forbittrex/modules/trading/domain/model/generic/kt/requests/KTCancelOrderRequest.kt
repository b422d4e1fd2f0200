package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/** Cancels one order: its market and id come from orderDetail. */
class KTCancelOrderRequest(val orderDetail: KTOrderDetailItem) : KTGenericRequest()
