/*
 * Holds an optional transaction type and exchange info for a transactions request, plus a private
 * limit and page cursor, on the KTGenericRequest base.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTransactionTypeItem

class KTTransactionsRequest(
          val type: KTTransactionTypeItem? = null,
          val infoItem: ExchangeInfoItem? = null,
          private var limit: Int = 0
): KTGenericRequest() {

    private var nextPageCursor: String = ""

}
