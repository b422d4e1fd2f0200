package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import settings.AppSettings2
import java.util.SortedMap
import kotlinx.coroutines.delay
import app.orders2.OrderEnums

/**
 * Wraps each exchange call in safeCall and maps the result to a Resource, choosing the provider
 * again on every call.
 */
class ExchangeResponseMapper(
    private val client: NetworkManager,
    switchMaps: OrderSwitchMaps,
    retryDelayMillis: Long
) : SafeApiCall {

    private val switchMaps = switchMaps
    private val retryDelayMillis = retryDelayMillis

    // Network Calls
    suspend fun fetchBalances(apiKey: APICredentials, url: String, isSyncCall: Boolean): Resource {
        // The account-style fetches go through extractListenKey, while last trades and klines use
        // their own mappers.
        return extractListenKey(safeCall {
            resolveProvider().getBalances(apiKey.apiKey, url, isSyncCall)
        })
    }

    suspend fun fetchSnapshot(apiKey: APICredentials, isSyncCall: Boolean): Resource {
        return extractListenKey(safeCall {
            resolveProvider().getSnapshot(apiKey.apiKey, isSyncCall)
        })
    }

    suspend fun fetchWallet(apiKey: APICredentials, isSyncCall: Boolean): Resource {
        return extractListenKey(safeCall {
            resolveProvider().getWallet(apiKey.apiKey, isSyncCall)
        })
    }

    suspend fun fetchAccount(apiKey: APICredentials, url: String, isSyncCall: Boolean): Resource {
        return extractListenKey(safeCall {
            resolveProvider().getAccountDetails(apiKey.apiKey, url, isSyncCall)
        })
    }

    suspend fun fetchOrders(apiKey: APICredentials, url: String, isSyncCall: Boolean): Resource {
        return extractListenKey(safeCall {
            resolveProvider().getOrders(apiKey.apiKey, url, isSyncCall)
        })
    }

    suspend fun fetchLastTrades(request: KTLastTradesRequest, isSyncCall: Boolean): Resource {
        return mapLastTrades(safeCall {
            resolveProvider().getLastTrades(request, isSyncCall)
        })
    }

    suspend fun fetchMyTrades(apiKey: APICredentials, url: String, isSyncCall: Boolean): Resource {
        return extractListenKey(safeCall {
            resolveProvider().getMyTrades(apiKey.apiKey, url, isSyncCall)
        })
    }

    suspend fun fetchOrderHistory(apiKey: APICredentials, isSyncCall: Boolean): Resource {
        return extractListenKey(safeCall {
            resolveProvider().getOrderHistory(apiKey.apiKey, isSyncCall)
        })
    }

    suspend fun fetchKlines(request: KTKlinesRequest, isSyncCall: Boolean): Resource {
        return mapKlines(safeCall {
            resolveProvider().getKlines(request, isSyncCall)
        }, request)
    }

    suspend fun fetchKlinesPage(request: KTKlinesRequest, isSyncCall: Boolean): Resource {
        return mapKlines(safeCall {
            resolveProvider().getKlinesPage(request, isSyncCall)
        }, request)
    }

    /**
     * Maps the item through switchMaps, or returns null when that fails
     */
    fun mapItem(item: BalanceType): Any? {
        return try {
            switchMaps.convert(item)
        }catch (ignored: Exception){
            null
        }
    }

    suspend fun checkCredentials(request: KTCheckAPICredentialsRequest): Resource {
        return mapApiCredentials(safeCall {
            // A sorted map keeps the query string in a stable key order before it is signed.
            val params = sortedMapOf<String, String?>()
            val serverTime = serverTimeFor("EXCHANGE")
            val queryString = buildQueryString(params, serverTime)
            // The signature covers exactly this query string, so it must not be rebuilt or
            // reordered after signing.
            val signedUrl = "https://api.binance.com/api/v3/account?$queryString&signature=${signQuery(queryString, request.credentials)}"

            delay(serverTime)

            // A service set on the request takes precedence over the default provider.
            val service = request.service ?: defaultProvider()
            val apiKey = request.credentials.apiKey
            service.getAccount(
                    apiKey,
                    signedUrl
                )
        }, request)
    }

    fun intervalCode(type: OrderEnums.KlineInterval): String {
        return when(type) {
            OrderEnums.KlineInterval.S1 -> "1s"
            OrderEnums.KlineInterval.M1 -> "1m"
            OrderEnums.KlineInterval.M5 -> "5m"
            OrderEnums.KlineInterval.M15 -> "15m"
            OrderEnums.KlineInterval.H1 -> "1h"
            OrderEnums.KlineInterval.H2 -> "2h"
            OrderEnums.KlineInterval.H4 -> "4h"
            OrderEnums.KlineInterval.D1 -> "1d"
            OrderEnums.KlineInterval.W1 -> "1w"
            else -> "30m"
        }
    }

    fun defaultProvider(): BinanceApi {
        return client.defaultApi()
    }

    fun resolveProvider(): BinanceApi {
        // The setting is read on each call, so changing it affects later requests without
        // rebuilding this mapper.
        if (AppSettings2.getInstance().useSecondaryApi()) {
            return client.secondaryApi()
        }
        return client.primaryApi()
    }

    fun serverTimeFor(tradingMode: String): Long {
        return client.serverTimeFor(tradingMode)
    }

    // When signed, adds timestamp and recvWindow before joining the non-null entries as key=value pairs
    fun buildQueryString(params: SortedMap<String, String?>, timeOffset: Long, signed: Boolean = true): String {
        if (signed) {
            // The timestamp adds the local clock, the repository's stored server offset and the
            // caller's offset; for example 1000 + 200 + 50 gives "1250".
            params["timestamp"] = (System.currentTimeMillis() + OrdersRepository.getInstance().getServerTimeOffset() + timeOffset).toString()
            params["recvWindow"] = "30000"
        }
        var query = ""
        // SortedMap iterates in ascending key order, so with only the signed fields the query
        // reads "recvWindow=30000&timestamp=..." every time.
        for ((key, value) in params) {
            // A null value drops the whole pair, key included; an empty map with signed=false
            // yields "".
            if (value != null) {
                // The separator is added only before the second and later pairs, so there is no
                // leading or trailing "&".
                if (query.isNotEmpty()) {
                    query += "&"
                }
                query = query + key + "=" + value
            }
        }
        return query
    }

}
