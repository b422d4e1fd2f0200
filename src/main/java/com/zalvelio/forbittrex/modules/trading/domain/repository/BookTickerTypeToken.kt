/*
 * Subclasses Gson's TypeToken so Gson can read back BNCWSBookTickerUpdateResponse as its runtime
 * type.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCWSBookTickerUpdateResponse

class BookTickerTypeToken : TypeToken<BNCWSBookTickerUpdateResponse>()
