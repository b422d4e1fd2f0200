package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest
import kotlinx.coroutines.delay
import app.orders2.OrderEnums
import java.util.ArrayList

class ExchangeResponseMapper(
    private val retryDelayMillis: Long,
    private val client: NetworkManager,
    private val switchMaps: OrderSwitchMaps
) : SafeApiCall
{

    private val items: ArrayList<BalanceType> = ArrayList()

    suspend fun fetchAccountInfo(apiCredentials: APICredentials, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall { client.streamUserData(apiCredentials.apiKey, isTestnet) }
        return mapListenKey(response)
    }

    fun signQuery(queryString: String, credentials: APICredentials): String {
        return createSignature(queryString, credentials.secretKey)
    }

    suspend fun fetchLastTrades(request: KTLastTradesRequest, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall { client.getLastTrades(request, isTestnet) }
        return mapLastTrades(response)
    }

    suspend fun fetchAccountBalance(apiCredentials: APICredentials, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall {
            client.streamIsolatedMarginData(
                apiCredentials.apiKey,
                null,
                isTestnet
            )
        }
        return mapListenKey(response)
    }

    fun timeInForceValue(type: OrderEnums.TimeInForce): String {
        // This when has no else branch, so adding a TimeInForce constant fails to compile until it
        // is mapped here.
        return when (type) {
            OrderEnums.TimeInForce.GTC -> "GTC"
            OrderEnums.TimeInForce.IOC -> "IOC"
            OrderEnums.TimeInForce.FOK -> "FOK"
        }
    }

    suspend fun fetchWalletInfo(request: KTWalletRequest, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall {
            client.getUserAccount(request.credentials.apiKey, request.credentials.secretKey, isTestnet)
        }
        return mapWallets(response)
    }


    suspend fun fetchMarketBalances(
        request: KTMarketBalancesRequest,
        isTestnet: Boolean
    ): Resource<*> {
        val response = safeCall {
            // The marker is added before the request starts, so a concurrent fetchBalancesOrCached
            // call waits instead of starting a second request.
            addItem(BalanceType.FUTURES_BALANCE)

            val hostUrl = if (isTestnet) {
                "https://testnet.binancefuture.com/fapi/v2/"
            } else {
                "https://fapi.binance.com/fapi/v2/"
            }
            val queryParams = sortedMapOf<String, String>()
            val timestamp = serverTimeFor(request.infoItem.tradingMode)
            // The signature must cover exactly the string sent, so this one query string is used
            // both for signing and in the URL. The sorted map keeps parameter order stable.
            val queryString = buildQueryString(queryParams, timestamp)

            val signature = signQuery(queryString, request.credentials)
            val fullUrl = "${hostUrl}account?$queryString&signature=$signature"

            delay(timestamp)

            // A provider set on the request takes precedence over the resolved one.
            val provider = request.api ?: resolveProvider()
            provider.fetch(request.credentials.apiKey, fullUrl)
        }
        return mapFuturesBalances(response, request)
    }

    suspend fun fetchWalletBalance(request: KTWalletRequest, isTestnet: Boolean)
            : Resource<*>
    {
        val response = safeCall {
            client.getWalletBalances(request.credentials.apiKey,
                request.credentials.secretKey, isTestnet)
        }
        return mapWalletBalances(response)
    }

    suspend fun fetchMarkInfo(request: KTMarkInfoRequest, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall { client.getPremiumIndex(request.credentials.apiKey, request.symbol, isTestnet) }
        return mapMarkInfo(response)
    }

    suspend fun fetchBalancesOrCached(
        request: KTMarketBalancesRequest,
        isTestnet: Boolean,
        isCacheEnabled: Boolean
    ): Resource<*> {
        // FUTURES_BALANCE in items marks a futures balance request as running. While it is
        // present, this polls every retryDelayMillis; otherwise it uses the cache when enabled and
        // filled, and falls back to the network.
        return if (!containsItem(BalanceType.FUTURES_BALANCE)) {
            var cachedBalances: Resource<*>? = null
            if (isCacheEnabled) {
                val cachedValue = mapItem(BalanceType.FUTURES_BALANCE)
                if (cachedValue != null) {
                    // The true flag tells mapFuturesBalances that this data comes from the cache
                    // rather than a fresh response.
                    cachedBalances = mapFuturesBalances(Resource.Success(cachedValue as BNCFuturesBalanceResponse), request, true)
                }
            }
            cachedBalances ?: fetchMarketBalances(request, isTestnet)
        } else {
            // A futures balance request is already running: wait and check again.
            delay(retryDelayMillis)
            fetchBalancesOrCached(request, isTestnet, isCacheEnabled)
        }
    }

    // If the lookup throws, the marker counts as absent.
    fun containsItem(item: BalanceType): Boolean {
        try {
            return items.contains(item)
        } catch (e: Exception) {
        }
        return false
    }

    // Removing an absent marker does nothing, and any exception is swallowed.
    fun removeItem(item: BalanceType) {
        try {
            if (items.contains(item)) {
                items.remove(item)
            }
        } catch (_: Exception) {
        }
    }
}
