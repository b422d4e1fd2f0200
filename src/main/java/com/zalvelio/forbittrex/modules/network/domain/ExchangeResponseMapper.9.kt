package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetAllLeverageItemsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTransactionsRequest
import kotlinx.coroutines.delay

/**
 * Builds Binance futures and spot request URLs, runs them through safeCall and hands the result to
 * the matching mapper. The cached variants read from the store behind mapItem, and FUTURES_BALANCE
 * also serves as a marker that a balance load is in progress.
 */
class ExchangeResponseMapper(
    private val retryDelayMillis: Long,
    private val switchMaps: OrderSwitchMaps,
    private val client: NetworkManager,
) : SafeApiCall {

    suspend fun fetchTicker24h(
        request: KTTicker24hRequest,
        testnet: Boolean,
    ): Resource = mapTicker24h(
        resource = safeCall {
            val futuresBase = if (testnet) {
                "https://testnet.binancefuture.com/fapi/v1/"
            } else {
                "https://fapi.binance.com/fapi/v1/"
            }
            // No parameters and a time of 0L are passed, so this ticker request carries no
            // signature.
            val params = sortedMapOf<String, String>()
            val url = "${futuresBase}ticker/24hr?${buildQuery(params, 0L)}"
            (request.service ?: resolveProvider()).sendRequest(request.credentials.apiKey, url)
        } as Resource,
        request = request,
    )

    suspend fun fetchPositionInfo(
        request: KTGetPositionInfoRequest,
        testnet: Boolean,
    ): Resource {
        return mapPositionInfo(
            resource = safeCall {
                // Marks the futures balance as loading before the request is sent, so cached
                // callers that arrive meanwhile wait instead of sending a second account request.
                addItem(BalanceType.FUTURES_BALANCE)
                val futuresBase = if (testnet) {
                    "https://testnet.binancefuture.com/fapi/v2/"
                } else {
                    "https://fapi.binance.com/fapi/v2/"
                }
                val params = sortedMapOf<String, String>()
                // The exact requestString that is signed is also the one sent, and the signature
                // is appended after it. Any parameter added to the URL after signing would not be
                // covered by the signature.
                val serverTime = serverTimeFor(request.infoItem.tradingMode)
                val requestString = buildQuery(params, serverTime)
                val url = "${futuresBase}account?$requestString&signature=${
                    signQuery(requestString, request.credentials)
                }"
                delay(serverTime)
                (request.service ?: resolveProvider()).sendRequest(request.credentials.apiKey, url)
            } as Resource,
            request = request,
        )
    }

    suspend fun fetchFuturesTickers(
        request: KTAllTickersRequest,
        testnet: Boolean,
    ): Resource = mapFuturesTickers(
        resource = safeCall {
            // On testnet no request is made. The block yields null, and the mapper receives
            // whatever safeCall returns for that.
            if (testnet.not()) {
                val futuresBase = "https://fapi.binance.com/fapi/v1/"
                (request.service ?: resolveProvider()).sendRequest(
                    request.credentials.apiKey, "${futuresBase}ticker/24hr",
                )
            } else {
                null
            }
        } as Resource,
        request = request,
    )

    suspend fun fetchPositionInfoCached(
        request: KTGetPositionInfoRequest,
        testnet: Boolean,
        useCache: Boolean,
    ): Resource {
        return when {
            // While the FUTURES_BALANCE marker is present this keeps waiting retryDelayMillis and
            // checking again, with no retry limit here. It continues until containsItem returns
            // false.
            !containsItem(BalanceType.FUTURES_BALANCE) -> {
                // With useCache false, a stored response is ignored and the account endpoint is
                // always called.
                val response = if (useCache) {
                    // A null entry stays null and leads to a fetch; an entry of another type
                    // throws ClassCastException.
                    mapItem(BalanceType.FUTURES_BALANCE) as BNCFuturesBalanceResponse?
                } else {
                    null
                }
                if (response != null) {
                    mapPositionInfo(Resource.Success(response), request)
                } else {
                    fetchPositionInfo(request, testnet)
                }
            }

            else -> {
                // The futures balance is already being loaded: wait and check again
                delay(retryDelayMillis)
                fetchPositionInfoCached(request, testnet, useCache)
            }
        }
    }

    suspend fun fetchFuturesTickersCached(
        request: KTAllTickersRequest,
        testnet: Boolean,
        useCache: Boolean,
    ): Resource {
        // A cached ticker list is returned as is, without going through mapFuturesTickers. If
        // something other than KTAllTickersItem is stored under this key, the cast throws.
        if (useCache) {
            val cached = mapItem(BalanceType.FUTURES_ALL_MARKETS_TICKERS)
            if (cached != null) {
                return Resource.Success(cached as KTAllTickersItem)
            }
        }
        return fetchFuturesTickers(request, testnet)
    }

    suspend fun fetchSpotTickers(
        request: KTAllTickersRequest,
        testnet: Boolean,
    ): Resource = mapSpotTickers(
        resource = safeCall {
            if (testnet.not()) {
                val spotBase = "https://api.binance.com/api/v3/"
                (request.service ?: resolveProvider()).sendRequest(
                    request.credentials.apiKey, "${spotBase}ticker/24hr",
                )
            } else {
                null
            }
        } as Resource,
        request = request,
    )

    suspend fun fetchLeverageItems(
        request: KTGetAllLeverageItemsRequest,
        testnet: Boolean,
    ): Resource = mapLeverageItems(
        resource = safeCall {
            addItem(BalanceType.FUTURES_BALANCE)
            val futuresBase = if (testnet) {
                "https://testnet.binancefuture.com/fapi/v2/"
            } else {
                "https://fapi.binance.com/fapi/v2/"
            }
            val params = sortedMapOf<String, String>()
            val serverTime = serverTimeFor(request.tradingMode)
            val requestString = buildQuery(params, serverTime)
            val url = "${futuresBase}account?$requestString&signature=${
                signQuery(requestString, request.credentials)
            }"
            delay(serverTime)
            (request.service ?: resolveProvider()).sendRequest(request.credentials.apiKey, url)
        } as Resource,
        request = request,
    )

    suspend fun fetchSpotTickersCached(
        request: KTAllTickersRequest,
        testnet: Boolean,
        useCache: Boolean,
    ): Resource {
        if (useCache) {
            val cached = mapItem(BalanceType.SPOT_ALL_MARKETS_TICKERS)
            if (cached != null) {
                return Resource.Success(cached as KTAllTickersItem)
            }
        }
        return fetchSpotTickers(request, testnet)
    }

    suspend fun fetchLeverageItemsCached(
        request: KTGetAllLeverageItemsRequest,
        testnet: Boolean,
        lastApiResultTimestamp: Boolean,
    ): Resource {
        return when {
            !containsItem(BalanceType.FUTURES_BALANCE) -> {
                // Here lastApiResultTimestamp does the job of useCache: false always forces a
                // fetch.
                val response = if (lastApiResultTimestamp) {
                    mapItem(BalanceType.FUTURES_BALANCE) as BNCFuturesBalanceResponse?
                } else {
                    null
                }
                if (response != null) {
                    // A stored balance is mapped directly, so no marker is set and no request is
                    // made.
                    mapLeverageItems(Resource.Success(response), request)
                } else {
                    fetchLeverageItems(request, testnet)
                }
            }

            else -> {
                // The futures balance is already being loaded: wait and check again
                delay(retryDelayMillis)
                fetchLeverageItemsCached(request, testnet, lastApiResultTimestamp)
            }
        }
    }

    suspend fun fetchIncomeHistory(
        request: KTTransactionsRequest,
        testnet: Boolean,
    ): Resource = mapIncomes(
        resource = safeCall {
            val futuresBase = if (testnet) {
                "https://testnet.binancefuture.com/fapi/v1/"
            } else {
                "https://fapi.binance.com/fapi/v1/"
            }
            val params = sortedMapOf<String, String>()
            val serverTime = serverTimeFor(request.infoItem.tradingMode)
            val requestString = buildQuery(params, serverTime)
            val url = "${futuresBase}income?$requestString&signature=${
                signQuery(requestString, request.credentials)
            }"
            delay(serverTime)
            (request.service ?: resolveProvider()).sendRequest(request.credentials.apiKey, url)
        } as Resource,
        request = request,
    )

}
