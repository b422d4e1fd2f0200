package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums

/** A futures position's margin mode: cross or isolated. */
class KTMarginModeType(val value: OrderEnums.MarginMode)
