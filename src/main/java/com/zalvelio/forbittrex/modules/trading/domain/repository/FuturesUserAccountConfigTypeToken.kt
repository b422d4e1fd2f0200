/*
 * Subclasses Gson's TypeToken so Gson can read back BNCWSFuturesUserAccountConfigUpdateResponse as
 * its runtime type.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCWSFuturesUserAccountConfigUpdateResponse

class FuturesUserAccountConfigTypeToken : TypeToken<BNCWSFuturesUserAccountConfigUpdateResponse>()
