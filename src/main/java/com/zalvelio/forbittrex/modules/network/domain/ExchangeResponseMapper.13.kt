package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import java.util.SortedMap
import kotlinx.coroutines.delay

class ExchangeResponseMapper(
    private val retryDelayMillis: Long,
    private val switchMaps: OrderSwitchMaps,
    private val client: NetworkManager
) : SafeApiCall {

    suspend fun getAccountBalances(
        ktMarketBalancesRequest: KTMarketBalancesRequest,
        testnet: Boolean
    ) =
        safeCall {
            // Registers a SPOT_BALANCE request, the same type getBalancesWithDelay checks with
            // isRequestPending before it fetches.
            addItem(RequestType.SPOT_BALANCE)
            val baseUrl = if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
            // A sorted map gives a fixed parameter order, so the signed string is exactly the one
            // sent.
            val parameters: SortedMap<String, String> = sortedMapOf()
            val timestamp = getRequestDelay(ktMarketBalancesRequest.infoItem.tradingMode)
            val queryParameters = buildQueryString(parameters, timestamp)
            // The signature covers this exact query string, so any parameter added to the URL
            // after signing would not match it.
            val signature = sign(queryParameters, ktMarketBalancesRequest.credentials)
            val url = baseUrl + "account?" + queryParameters + "&signature=" + signature
            delay(timestamp)
            val exchangeApi: BinanceApi = ktMarketBalancesRequest.api ?: getDefaultApi()
            exchangeApi.getAccount(ktMarketBalancesRequest.credentials.apiKey, url)
        }.let {
            mapBalancesResponse(it, ktMarketBalancesRequest.infoItem)
        }

    suspend fun getBalancesSafe(testnet: Boolean): Resource<*> {
        val resource = safeCall {
            // This always yields an error resource, which handleBalancesResult then handles.
            Resource.Error(NetworkException(message="API not ready", code=0))
        }
        return handleBalancesResult(resource)
    }

    suspend fun getBalancesWithDelay(
        ktMarketBalancesRequest: KTMarketBalancesRequest,
        testnet: Boolean,
        cached: Boolean
    ): Resource<*> {
        // While a spot balance request is still pending, wait and try again
        return if (isRequestPending(RequestType.SPOT_BALANCE)) {
            // Retries recursively after retryDelayMillis for as long as a SPOT_BALANCE request
            // stays pending, with no retry limit.
            delay(retryDelayMillis)
            getBalancesWithDelay(ktMarketBalancesRequest, testnet, cached)
        } else if (cached) {
            // A cached SPOT_BALANCE entry is cast to BNCBalanceResponse and mapped with the extra
            // true flag; when nothing is cached, this falls back to a live fetch.
            var response = getCachedItem(RequestType.SPOT_BALANCE)
            response?.let {
                mapBalancesResponse(it.let { Resource.Success(it as BNCBalanceResponse) }, ktMarketBalancesRequest.infoItem, true)
            } ?: run {
                getAccountBalances(ktMarketBalancesRequest, testnet)
            }
        } else {
            getAccountBalances(ktMarketBalancesRequest, testnet)
        }
    }

    suspend fun cancelOrder(
        ktCancelOrderRequest: KTCancelOrderRequest,
        testnet: Boolean
    ): Resource<*> {
        val resource = safeCall {
            var url = "https://api.binance.com/api/v3/allOpenOrders"
            val timestamp = getRequestDelay(ktCancelOrderRequest.infoItem.tradingMode)
            val queryParameters = buildQueryString(sortedMapOf(Pair("symbol", ktCancelOrderRequest.market.item1), Pair("timestamp", timestamp.toString())), timestamp)
            val signature = sign(queryParameters, ktCancelOrderRequest.credentials)

            val map = mapOf(
                Pair("symbol", ktCancelOrderRequest.market.item1),
                Pair("timestamp", timestamp),
                Pair("signature", signature)
            )
            delay(timestamp)
            val em = ktCancelOrderRequest.api?: BinanceApi.create(client.getClient())
            // With an order, it cancels that one order; without one, it cancels by symbol only.
            val result = if(ktCancelOrderRequest.order != null) em.cancelOrdersSigned(url, ktCancelOrderRequest.order, map)
            else em.cancelOrders(url, map)
            result
        }
        return mapCancelOrderResponse(resource)
    }

    suspend fun getOpenOrders(
        ktOrderRequest: KTOpenOrdersRequest,
        testnet: Boolean
    ): Resource<*> {
        val resource = safeCall {
            val orderUrl = "https://api.binance.com/api/v3/openOrders"
            var url = orderUrl
            val timestamp = getRequestDelay(ktOrderRequest.infoItem.tradingMode)
            val queryParameters = buildQueryString(sortedMapOf(Pair("symbol", ktOrderRequest.market.item1), Pair("timestamp", timestamp.toString())), timestamp)
            val signature = sign(queryParameters, ktOrderRequest.credentials)
            url += "?$queryParameters&signature=$signature"
            delay(timestamp)
            val em = ktOrderRequest.api?: BinanceApi.create(client.getClient())
            em.getOpenOrders(url)

        }
        return mapOpenOrdersResponse(resource, ktOrderRequest)
    }

    suspend fun cancelOrderSafe(
        ktCancelOrderRequest: KTCancelOrderRequest,
        testnet: Boolean
    ): Resource<*> {
        val resource = safeCall {
            // No request is sent: an existing order comes back as a copy marked CANCELED, and a
            // null order becomes a 404 error.
            if(ktCancelOrderRequest.order != null) Resource.Success(
                ktCancelOrderRequest.order?.copy(
                status = "CANCELED")
            )
            else Resource.Error(NetworkException(message="No order found", code = 404))
        }
        return mapCancelOrderSafeResponse(resource)
    }

    suspend fun getOpenOrdersSafe(
        ktOrderRequest: KTOpenOrdersRequest,
        testnet: Boolean
    ): Resource<*> {
        val resource = safeCall {
            val orderUrl = "https://api.binance.com/api/v3/openOrders"
            // The cache key is the hashCode of this URL string, so changing the string changes the
            // key.
            val order = switchMaps.getCachedOrders(orderUrl.hashCode())?.list
            // Gives an empty list when nothing is cached or nothing matches; findLast keeps only
            // the last entry with this symbol and order id.
            val list = listOfNotNull(
                order?.findLast { it.symbol == ktOrderRequest.market.item1 && it.orderId == ktOrderRequest.market.item2 }
            )
           Resource.Success(list)
        }
        return mapOpenOrdersSafeResponse(resource, ktOrderRequest)
    }
}
