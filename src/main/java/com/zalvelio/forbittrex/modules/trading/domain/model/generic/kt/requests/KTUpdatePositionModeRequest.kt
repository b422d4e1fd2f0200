package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Sets the futures position mode: HEDGE for two-sided positions, any other side for one-way. */
class KTUpdatePositionModeRequest(val infoItem: ExchangeInfoItem, val positionMode: KTPositionSide) : KTGenericRequest()
