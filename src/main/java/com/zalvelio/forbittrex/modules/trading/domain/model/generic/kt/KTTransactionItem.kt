/*
 * Holds one transaction record for an exchange info item and a transaction type, and inherits
 * request credentials; its record fields start as empty strings or zero and are set after
 * construction.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGenericRequest

class KTTransactionItem(val infoItem: ExchangeInfoItem, val type: KTTransactionTypeItem) : KTGenericRequest() {
    var ts = 0L
    var income = ""
    var asset = ""
    var info = ""
    var tranId = ""
    var tradeId = ""
}
