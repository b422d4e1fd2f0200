package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import kotlinx.coroutines.delay

/**
 * Each endpoint runs one call object through safeCall and passes the result, usually with the
 * original request, to a matching map function. The call objects get this mapper so they can use
 * its members.
 */
class ExchangeResponseMapper(
    private val retryDelayMillis: Long,
    private val switchMaps: OrderSwitchMaps,
    private val client: NetworkManager
) : SafeApiCall {

    suspend fun submitOrder(
        submitOrderRequest: KTOrderRequest,
        customContext: Boolean
    ): Resource {
        val resource = safeCall(SubmitOrderSuspendLambda(customContext, submitOrderRequest, this@ExchangeResponseMapper))
        return mapBuyOrder(resource, submitOrderRequest)
    }

    suspend fun fetchOrderBook2(
        orderBookRequest: KTOrderBookRequest,
        customContext: Boolean
    ): Resource {
        val resource = safeCall(OrderBookFetchLambda(customContext, orderBookRequest, this@ExchangeResponseMapper))
        return mapOrderBook(resource)
    }

    suspend fun fetchOrderDetail(
        orderDetailRequest: KTOrderDetailRequest,
        customContext: Boolean
    ): Resource {
        // fetchOrderDetail and fetchOrderStatus take the same request type but use different call
        // objects and mappers, so the two are not interchangeable.
        val resource = safeCall(FuturesOrderDetailLambda(customContext, orderDetailRequest, this@ExchangeResponseMapper))
        return mapFuturesOrderDetail(resource, orderDetailRequest)
    }

    suspend fun fetchOrderStatus(
        orderDetailRequest: KTOrderDetailRequest,
        customContext: Boolean
    ): Resource {
        val resource = safeCall(SpotOrderDetailLambda(customContext, orderDetailRequest, this@ExchangeResponseMapper))
        return mapOrderDetail(resource, orderDetailRequest)
    }

    // Signed request against the testnet account endpoint to check the given credentials.
    suspend fun fetchAccountInfo(
        checkAPICredentialsRequest: KTCheckAPICredentialsRequest
    ): Resource {
        val resource = safeCall {
            // No extra parameters here. A sorted map keeps key order fixed, so the query built
            // from it, and therefore the signature, is reproducible.
            val params = sortedMapOf<String, String>()

            val serverTime = serverTimeFor("EXCHANGE")
            val query = buildQueryString(params, serverTime)
            // The signature is computed over this exact query string, so the URL must carry the
            // same text unchanged before the signature parameter.
            val signedUrl = "https://testnet.binance.vision/api/v3/account?$query&signature=${sign(query, checkAPICredentialsRequest.credentials)}"

            delay(serverTime)

            // A service carried on the request takes priority, and resolveProvider is used only
            // when it is null.
            val api = checkAPICredentialsRequest.service ?: resolveProvider()
            api.getAccount(
                checkAPICredentialsRequest.credentials.apiKey,
                signedUrl
            )
        }
        return mapBalance(resource)
    }

    suspend fun fetchOrderTrades(
        orderTradesRequest: KTOrderTradesRequest,
        customContext: Boolean
    ): Resource {
        val resource = safeCall(FuturesUserTradesCall(customContext, orderTradesRequest, this@ExchangeResponseMapper))
        return mapOrderTrades(resource, orderTradesRequest)
    }

    suspend fun fetchClosedOrders(
        closedOrdersRequest: KTClosedOrdersRequest,
        customContext: Boolean
    ): Resource {
        val resource = safeCall(FuturesAllOrdersCall(customContext, closedOrdersRequest, this@ExchangeResponseMapper))
        return mapClosedOrders(resource, closedOrdersRequest)
    }

    suspend fun fetchClosedOrderList(
        closedOrdersRequest: KTClosedOrdersRequest,
        customContext: Boolean
    ): Resource {
        val resource = safeCall(SpotAllOrdersCall(customContext, closedOrdersRequest, this@ExchangeResponseMapper))
        return mapClosedOrders2(resource, closedOrdersRequest)
    }

    suspend fun fetchTradesForOrder(
        orderTradesRequest: KTOrderTradesRequest,
        customContext: Boolean
    ): Resource {
        val resource = safeCall(SpotMyTradesCall(customContext, orderTradesRequest, this@ExchangeResponseMapper))
        return mapOrderTrades2(resource, orderTradesRequest)
    }

    suspend fun placeOrder(
        submitOrderRequest: KTOrderRequest,
        customContext: Boolean
    ): Resource {
        // placeOrder and submitOrder both take a KTOrderRequest, but each pairs its own call
        // object with its own buy-order mapper.
        val resource = safeCall(FuturesOrderSubmit(customContext, submitOrderRequest, this@ExchangeResponseMapper))
        return mapFuturesBuyOrder(resource, submitOrderRequest)
    }

    suspend fun fetchTicker24h(
        ticker24hRequest: KTTicker24hRequest,
        customContext: Boolean
    ): Resource {
        val resource = safeCall(Ticker24hCall(customContext, ticker24hRequest, this@ExchangeResponseMapper))
        return mapTicker24h(resource, ticker24hRequest)
    }

}
