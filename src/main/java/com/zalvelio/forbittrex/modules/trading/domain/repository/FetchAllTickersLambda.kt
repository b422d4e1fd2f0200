/*
 * Fetches the 24-hour ticker map and the plain ticker state concurrently, then merges both into
 * the tickers item. Both requests start in the caller's scope before either is awaited. The
 * tickers object is passed to FetchTickerItemLambda and is also the merge target, so it serves as
 * both input and output.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class FetchAllTickersLambda(
    private val tickers: KTAllTickersItem,
    private val request: KTAllTickersRequest,
    private val repository: TradingRepository
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val ktAllTickersDeferred =
            scope.async { FetchTickerRequestLambda(repository, request).invoke() }
        val ktTickersDeferred = scope.async { FetchTickerItemLambda(repository, tickers).invoke() }

        // The casts require fetchAllTickers to yield a KTAllTickersItem and fetchTickerState a
        // KTTickersItem; any other type throws ClassCastException.
        val allTickers = ktAllTickersDeferred.await() as KTAllTickersItem
        val tickersItem = ktTickersDeferred.await() as KTTickersItem

        // Entries are put one by one, so a symbol already present is overwritten by the newer
        // ticker.
        allTickers.getTickers24h().forEach { (symbol, ticker) ->
            tickers.putTicker24h(symbol, ticker)
        }
        // Plain tickers are stored under their futures market identifier
        tickersItem.items.forEach { (symbol, ticker) ->
            val key = StringUtils.getMarketIdentifier(
                symbol,
                "FUTURES"
            )
            // Keys are built by StringUtils.getMarketIdentifier, so 24-hour and plain tickers can
            // sit under different keys for one symbol.
            tickers.putTicker(key, ticker)
        }
    }
}
