/*
 * Describes a request for all tickers that can be limited to a list of exchange info items, which
 * containsSymbol uses to filter symbols.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

class KTAllTickersRequest(tradingMode: String = "", infoItems: ArrayList<ExchangeInfoItem> = arrayListOf()) :
    KTGenericRequest() {
    val infoItems = infoItems
    val tradingMode = tradingMode

    fun containsSymbol(symbol: String): Boolean {
        // An empty list accepts every symbol
        if (infoItems.isEmpty()) {
            return true
        }
        // Exact, case-sensitive match; the first matching item returns true, so duplicate items
        // change nothing.
        for (infoItem in infoItems) {
            if (infoItem.getSymbol() == symbol) {
                return true
            }
        }
        return false
    }
}
