/*
 * Pairs exchange info with an optional order detail, null by default, adding no behaviour to
 * KTGenericRequest.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

class KTOrderTradesRequest(
    val infoItem: ExchangeInfoItem,
    val order: KTOrderDetailItem? = null
) : KTGenericRequest()
