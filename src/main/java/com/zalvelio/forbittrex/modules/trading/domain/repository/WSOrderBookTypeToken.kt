package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCWSOrderBookUpdateResponse

/**
 * Subclassing TypeToken gives Gson the concrete type that parsing needs.
 */
class WSOrderBookTypeToken : TypeToken<BNCWSOrderBookUpdateResponse>()
