/*
 * Asks the repository for ticker state for the given tickers item, passing whether the account is
 * a demo account.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem

internal class FetchTickerItemLambda(
    private val repository: TradingRepository,
    private val tickers: KTAllTickersItem
) {
    suspend operator fun invoke() =
        repository.fetchTickerState(tickers, repository.isDemoAccount())
}
