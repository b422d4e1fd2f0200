package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

/** Asks for a futures market's mark price and funding. */
class KTMarkInfoRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest()
