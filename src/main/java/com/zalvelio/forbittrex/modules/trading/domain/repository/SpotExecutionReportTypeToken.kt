/*
 * Subclasses Gson's TypeToken so Gson can read back BNCUserDataStreamExecutionReportResponse as
 * its runtime type.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamExecutionReportResponse

class SpotExecutionReportTypeToken : TypeToken<BNCUserDataStreamExecutionReportResponse>()
