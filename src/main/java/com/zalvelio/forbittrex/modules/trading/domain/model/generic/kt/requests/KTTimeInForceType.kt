package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums

/** How long an order stays on the book (GTC, IOC, FOK). */
class KTTimeInForceType(val type: OrderEnums.TimeInForce)
