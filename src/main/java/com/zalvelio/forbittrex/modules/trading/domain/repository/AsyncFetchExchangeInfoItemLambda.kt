/*
 * Wraps one order-trades lookup: builds a KTOrderTradesRequest from a single exchange info item
 * and passes it to the repository's getOrderTrades.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest

internal class AsyncFetchExchangeInfoItemLambda(
    private val repository: TradingRepository,
    private val item: ExchangeInfoItem
) {
    suspend operator fun invoke() =
        repository.getOrderTrades(
            KTOrderTradesRequest(item)
        )
}
