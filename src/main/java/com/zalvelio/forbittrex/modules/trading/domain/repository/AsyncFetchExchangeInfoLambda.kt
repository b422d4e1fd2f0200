/*
 * Fetches order trades for many markets at once and appends every successful payload to a
 * caller-owned result list. The list is appended to, not cleared, so earlier contents remain, and
 * an empty markets list leaves it unchanged.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class AsyncFetchExchangeInfoLambda<T>(
    private val markets: ArrayList<ExchangeInfoItem>,
    private val result: ArrayList<T>,
    private val repository: TradingRepository
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Start all requests first, then collect the successful results in order
        val deferreds = markets.map { market ->
            scope.async { AsyncFetchExchangeInfoItemLambda(repository, market).invoke() }
        }

        // Awaiting in list order means a slow early market holds back later appends, even if those
        // finished first.
        deferreds.forEach { deferred ->
            val response = deferred.await()
            // Any other response is skipped, so a failed market leaves no entries.
            if (response is Resource.Success<*>) {
                // The cast is unchecked; element types are not verified here.
                @Suppress("UNCHECKED_CAST")
                result.addAll(response.data as Collection<T>)
            }
        }
    }
}
