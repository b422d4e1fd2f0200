package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Sets the margin mode (cross or isolated) of one futures market. */
class KTUpdateMarginModeRequest(val infoItem: ExchangeInfoItem, val marginMode: KTMarginModeType) : KTGenericRequest()
