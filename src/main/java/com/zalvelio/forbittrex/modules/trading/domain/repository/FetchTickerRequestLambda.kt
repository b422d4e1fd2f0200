/*
 * Fetches all tickers for the request, reading the repository's demo-account flag anew on each
 * invoke call.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest

internal class FetchTickerRequestLambda(
    private val repository: TradingRepository,
    private val request: KTAllTickersRequest
) {
    suspend operator fun invoke() =
        repository.fetchAllTickers(request, repository.isDemoAccount())
}
