package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums

/** An order's or a fill's side, as the order models and requests carry it. */
class KTOrderSide(val side: OrderEnums.OrderSide)
