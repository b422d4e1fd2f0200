package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/** Asks for the current state of one order. */
class KTOrderDetailRequest(val order: KTOrderDetailItem) : KTGenericRequest()
