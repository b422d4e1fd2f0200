package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums

/** A position's side (LONG, SHORT), or HEDGE when it stands for the futures position mode. */
class KTPositionSide(val value: OrderEnums.PositionSide)
