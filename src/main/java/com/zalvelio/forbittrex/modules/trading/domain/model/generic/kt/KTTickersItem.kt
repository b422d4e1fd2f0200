/*
 * Keeps tickers keyed by symbol in a mutable map; putTicker replaces any existing entry.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import java.util.HashMap

class KTTickersItem(val items: HashMap<String, KTTickerItem> = hashMapOf() )
{
    fun putTicker(symbol: String, value: KTTickerItem)
    {
        items.put(symbol, value);
    }
}
