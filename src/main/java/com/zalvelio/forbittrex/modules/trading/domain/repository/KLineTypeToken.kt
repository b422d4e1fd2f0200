/*
 * Subclasses Gson's TypeToken so Gson can read back BNCKLineSocketUpdateResponse at runtime.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCKLineSocketUpdateResponse

class KLineTypeToken : TypeToken<BNCKLineSocketUpdateResponse>()
