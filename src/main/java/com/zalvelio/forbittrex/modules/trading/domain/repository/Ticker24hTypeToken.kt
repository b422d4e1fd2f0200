/*
 * Subclasses Gson's TypeToken so Gson can read back BNCTicker24hSocketUpdateResponse as its
 * runtime type.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTicker24hSocketUpdateResponse

class Ticker24hTypeToken : TypeToken<BNCTicker24hSocketUpdateResponse>()
