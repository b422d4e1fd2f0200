package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums

/** An order's state, as the order models carry it. */
class KTOrderStatus(val status: OrderEnums.OrderStatus)
