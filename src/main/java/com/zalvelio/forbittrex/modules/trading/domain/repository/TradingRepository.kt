package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.network.domain.ExchangeResponseMapper
import com.zalvelio.forbittrex.modules.network.domain.loadBookTicker
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import settings.AppSettings2

/**
 * The suspend face of the exchange for the websocket and ticker code: each call picks the spot or
 * futures call of ExchangeResponseMapper by trading mode, with the stored keys and testnet flag.
 */
class TradingRepository(private val mapper: ExchangeResponseMapper = ExchangeResponseMapper()) {

    private val testnet: Boolean
        get() = AppSettings2.getInstance().isTestnetEnabled()

    private fun credentials(mode: String) = APICredentials().also {
        it.apiKey = AppSettings2.getInstance().getApiKey()
        it.apiSecret = AppSettings2.getInstance().getApiSecret()
        it.mode = mode
    }

    fun isDemoAccount(): Boolean = AppSettings2.getInstance().isDemoAccount()

    suspend fun getOrderTrades(request: KTOrderTradesRequest): Resource<*> {
        val mode = request.infoItem.tradingMode
        if (!request.isCredentialsValid()) request.credentials = credentials(mode)
        return if (mode == "FUTURES") mapper.fetchOrderTrades(request, testnet) else mapper.fetchTradesForOrder(request, testnet)
    }

    // The 24h tickers of the request's market; none when the call fails.
    suspend fun fetchAllTickers(request: KTAllTickersRequest, testnet: Boolean): KTAllTickersItem {
        val result = if (request.tradingMode == "FUTURES") mapper.fetchFuturesTickers(request, testnet) else mapper.fetchSpotTickers(request, testnet)
        return (result as? Resource.Success<*>)?.data as? KTAllTickersItem ?: KTAllTickersItem()
    }

    // The futures book tickers (bid and ask per symbol); none when the call fails.
    suspend fun fetchTickerState(tickers: KTAllTickersItem, testnet: Boolean): KTTickersItem {
        val result = mapper.toTickers(mapper.safeCall { mapper.loadBookTicker(testnet) })
        return (result as? Resource.Success<*>)?.data as? KTTickersItem ?: KTTickersItem()
    }

    // A new listen key for the mode's user-data stream, when keys are stored.
    @Suppress("UNCHECKED_CAST")
    suspend fun createListenKey(mode: String): Resource<String> {
        val credentials = credentials(mode)
        if (!credentials.isValid) return Resource.Error(IllegalStateException("No API key for $mode"))
        return when (mode) {
            "MARGIN" -> mapper.createMarginListenKey(credentials, testnet)
            "MARGIN_ISO" -> mapper.createIsolatedMarginListenKey(credentials, testnet)
            "FUTURES" -> mapper.createFuturesListenKey(credentials, testnet)
            "FUT_COIN_M" -> mapper.createCoinMListenKey(credentials, testnet)
            else -> mapper.createSpotListenKey(credentials, testnet)
        } as Resource<String>
    }

    // Keeps the mode's listen key alive.
    @Suppress("UNCHECKED_CAST")
    suspend fun keepAliveListenKey(mode: String, key: String): Resource<String> {
        val credentials = credentials(mode)
        return when (mode) {
            "MARGIN" -> mapper.keepAliveMarginListenKey(credentials, key, testnet)
            "MARGIN_ISO" -> mapper.keepAliveIsolatedMarginListenKey(credentials, key, testnet)
            "FUTURES" -> mapper.keepAliveFuturesListenKey(credentials, key, testnet)
            "FUT_COIN_M" -> mapper.keepAliveCoinMListenKey(credentials, key, testnet)
            else -> mapper.keepAliveSpotListenKey(credentials, key, testnet)
        } as Resource<String>
    }
}
