package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums

/** What an order does to the position (opens it). */
class KTPositionActionType(val type: OrderEnums.PositionAction)
