package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums.OrderParameter
import app.orders2.OrderEnums.OrderSide
import app.orders2.OrderEnums.OrderStatus
import app.orders2.OrderEnums.OrderSubType
import app.orders2.OrderEnums.OrderType
import app.orders2.OrderEnums.TimeInForce
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOpenOrdersResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import kotlinx.coroutines.delay

/**
 * Binance requests and the mapping of their responses to the generic order models.
 */
class ExchangeResponseMapper(
    private val client: NetworkManager,
    private val switchMaps: OrderSwitchMaps,
    private val retryDelayMillis: Long
) : SafeApiCall {

    // ═════════════════════════════════════════════════════════════════════════
    // Account — orders & trades
    // ═════════════════════════════════════════════════════════════════════════

    private fun mapOpenOrders(resource: Resource<*>, request: KTOpenOrdersRequest): Resource<*> {
        // A failure is returned unchanged, and no mapping runs.
        return when (resource) {
            is Resource.Failure -> resource
            is Resource.Success -> {
                val binanceOrders = resource.value as ArrayList<BNCOpenOrdersResponse>
                val swData = ArrayList<KTOrderDetailItem>()

                for (bncOpenOrdersResponse in binanceOrders) {
                    val _orderType = OrderType.LIMIT
                    var orderType: KTOrderType = KTOrderType(_orderType)
                    var orderType2: KTOrderSubType?
                    var orderSubType: KTOrderSubType? = null
                    // Any order with a trailing delta becomes TRAILING_STOP, and its exchange type
                    // becomes the subtype. Types outside the four listed leave the subtype null.
                    if (bncOpenOrdersResponse.hasTrailingDelta()) {
                        orderType = KTOrderType(OrderType.TRAILING_STOP)
                        orderType2 = when (bncOpenOrdersResponse.type) {
                            "STOP_LOSS" -> KTOrderSubType(OrderSubType.TS_TYPE_STOP_LOSS)
                            "STOP_LOSS_LIMIT" -> KTOrderSubType(OrderSubType.TS_TYPE_STOP_LOSS_LIMIT)
                            "TAKE_PROFIT" -> KTOrderSubType(OrderSubType.TS_TYPE_TAKE_PROFIT)
                            "TAKE_PROFIT_LIMIT" -> KTOrderSubType(OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT)
                            else -> null
                        }
                        orderSubType = orderType2
                    } else {
                        orderType = KTOrderType(
                            when (bncOpenOrdersResponse.type) {
                                "LIMIT_MAKER, LIMIT" -> OrderType.LIMIT
                                "MARKET" -> OrderType.MARKET
                                "STOP_LOSS" -> OrderType.STOP_LOSS
                                "STOP_LOSS_LIMIT" -> OrderType.STOP_LOSS_LIMIT
                                "TAKE_PROFIT" -> OrderType.TAKE_PROFIT
                                "TAKE_PROFIT_LIMIT" -> OrderType.TAKE_PROFIT_LIMIT
                                else -> _orderType
                            }
                        )
                    }

                    val orderSide: KTOrderSide

                    // Every side other than exactly "BUY" maps to SELL.
                    if (bncOpenOrdersResponse.side == "BUY") {
                        orderSide = KTOrderSide(OrderSide.BUY)
                    } else {
                        orderSide = KTOrderSide(OrderSide.SELL)
                    }
                    val orderStatus: KTOrderStatus
                    // PENDING_CANCEL counts as CANCELED, and any status not listed counts as OPEN.
                    orderStatus = when (bncOpenOrdersResponse.status) {
                        "CANCELED", "PENDING_CANCEL" -> KTOrderStatus(OrderStatus.CANCELED)
                        "EXPIRED" -> KTOrderStatus(OrderStatus.EXPIRED)
                        "FILLED" -> KTOrderStatus(OrderStatus.FILLED)
                        "NEW" -> KTOrderStatus(OrderStatus.OPEN)
                        "PARTIALLY_FILLED" -> KTOrderStatus(OrderStatus.PARTIALLY_FILLED)
                        "REJECTED" -> KTOrderStatus(OrderStatus.REJECTED)
                        else -> KTOrderStatus(OrderStatus.OPEN)
                    }
                    // When the credentials are not valid and the request item has a symbol, that
                    // item is used for every order, whatever the order's own symbol. Otherwise the
                    // repository is looked up by the order's symbol and trading mode.
                    val exchangeInfoItem2: ExchangeInfoItem? =
                        if (!request.hasValidCredentials() && request.item.hasSymbol()) {
                            request.item
                        } else OrdersRepository.instance.getExchangeInfo(
                            bncOpenOrdersResponse.symbol,
                            request.item.tradingMode
                        )

                    // Orders with no exchange info are dropped, so the result can be shorter than
                    // the response.
                    if (exchangeInfoItem2 == null) {
                        continue
                    }
                    val kTOrderDetailItem =
                        KTOrderDetailItem(exchangeInfoItem2, orderType, orderSide, orderStatus)
                    kTOrderDetailItem.orderSubType = orderSubType
                    kTOrderDetailItem.orderId = bncOpenOrdersResponse.orderId.toString()
                    // Missing text fields become "" rather than null, and the price and amount
                    // fields below follow the same rule.
                    kTOrderDetailItem.clientOrderId = bncOpenOrdersResponse.clientOrderId ?: ""
                    // Price, stop price and activate price are all formatted to the symbol's
                    // allowed price decimals.
                    val decimalPlaces =
                        exchangeInfoItem2.allowedPriceDecimals
                    val fmtPrice: String =
                        bncOpenOrdersResponse.price?.let { StringUtils.getDecimalFormattedPrice(it, decimalPlaces) } ?: ""
                    kTOrderDetailItem.price = fmtPrice
                    kTOrderDetailItem.stopPrice =
                        bncOpenOrdersResponse.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, decimalPlaces) } ?: ""
                    kTOrderDetailItem.amount =
                        bncOpenOrdersResponse.origQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                    kTOrderDetailItem.currentPriceValue
                    kTOrderDetailItem.amountValue

                    // total is the product of priceValue and amountValue, formatted first as a
                    // decimal and then as an amount.
                    kTOrderDetailItem.total =
                        StringUtils.removeTrailingZeros(StringUtils.getStringValue(kTOrderDetailItem.priceValue * kTOrderDetailItem.amountValue))

                    kTOrderDetailItem.timeInForce =
                        when (bncOpenOrdersResponse.timeInForce) {
                            "FOK" -> KTTimeInForceType(TimeInForce.FOK)
                            "GTC" -> KTTimeInForceType(TimeInForce.GTC)
                            "IOC" -> KTTimeInForceType(TimeInForce.IOC)
                            else -> null
                        }
                    kTOrderDetailItem.startDate = StringUtils.longToString(bncOpenOrdersResponse.time)
                    kTOrderDetailItem.updateDate =
                        StringUtils.longToString(bncOpenOrdersResponse.updateTime)
                    kTOrderDetailItem.filledAmount =
                        bncOpenOrdersResponse.executedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                    // stopSign is the trigger direction for the stop price. A sell stop-loss gets
                    // "<=" and a buy take-profit gets "<=". A buy stop-loss and a sell take-profit
                    // keep ">=". Every other type gets "".
                    var str = ">="
                    when (kTOrderDetailItem.orderType.type
                    ) {
                        OrderType.STOP_LOSS, OrderType.STOP_LOSS_LIMIT -> if (!kTOrderDetailItem.isBuy
                        ) str =
                            "<="

                        OrderType.TAKE_PROFIT, OrderType.TAKE_PROFIT_LIMIT -> if (kTOrderDetailItem.isBuy) str =
                            "<="

                        // Trailing stops use the same directions by subtype. A null or unknown
                        // subtype gives "".
                        OrderType.TRAILING_STOP -> str =
                            when (kTOrderDetailItem.orderSubType?.type
                            ) {
                                OrderSubType.TS_TYPE_STOP_LOSS, OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> if (kTOrderDetailItem.isBuy) ">=" else "<="
                                OrderSubType.TS_TYPE_TAKE_PROFIT, OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> if (kTOrderDetailItem.isBuy) "<=" else ">="
                                else -> ""
                            }

                        else -> str = ""
                    }
                    kTOrderDetailItem.stopSign = str
                    kTOrderDetailItem.working = bncOpenOrdersResponse.isWorking()
                    if (bncOpenOrdersResponse.hasTrailingDelta()) {
                        // trailingDelta is divided by 100, so "150" becomes 1.5. A missing delta
                        // is passed on as an empty string.
                        kTOrderDetailItem.trailingDelta =
                            StringUtils.getStringValue(
                                StringUtils.getDividedValue(
                                    StringUtils.getDoubleValue(
                                        bncOpenOrdersResponse.trailingDelta ?: ""
                                    ), 100.0
                                )
                            )
                        kTOrderDetailItem.activatePrice =
                            bncOpenOrdersResponse.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, decimalPlaces) } ?: ""
                        kTOrderDetailItem.trailingDate = bncOpenOrdersResponse.trailingTime ?: ""
                        // A trailing time of "-1" is cleared to empty, the same as when no time is
                        // given.
                        if (kTOrderDetailItem.trailingDate == "-1") {
                            kTOrderDetailItem.trailingDate = ""
                        }
                    }
                    // Only the presence of an order list id marks an order as OCO.
                    if (bncOpenOrdersResponse.hasOrderListId()) {
                        kTOrderDetailItem.orderListId =
                            StringUtils.longToString(bncOpenOrdersResponse.orderListId)
                        kTOrderDetailItem.isOco = true
                    }
                    // A LIMIT_MAKER order is also marked POST_ONLY.
                    if (bncOpenOrdersResponse.type == "LIMIT_MAKER") {
                        kTOrderDetailItem.addParameter(KTOrderParameterType(OrderParameter.POST_ONLY))
                    }
                    swData.add(kTOrderDetailItem)
                }

                // Link the orders of the same OCO list to each other
                for (orderDetailItem2 in swData) {
                    if (orderDetailItem2.isOcoStrategy) {
                        for (detail in swData) {
                            // The orderId check keeps an order from linking to itself. An empty
                            // orderListId never links. If several orders share a list id, the last
                            // match in swData wins.
                            if ((detail.isOcoStrategy
                                    && detail.orderId != orderDetailItem2.orderId
                                    && detail.orderListId.isNotEmpty()
                                    && detail.orderListId == orderDetailItem2.orderListId)
                            ) {
                                orderDetailItem2.relatedOrder = detail
                            }
                        }
                    }
                }
                // The list is reversed only after the OCO links are set, so the links are
                // unaffected. Callers get the orders in the opposite order to the response.
                swData.reverse()
                Resource.Success(swData)
            }
        }
    }
    // ═════════════════════════════════════════════════════════════════════════
    // Account — API credentials
    // ═════════════════════════════════════════════════════════════════════════

    suspend fun checkApiCredentials(request: KTCheckAPICredentialsRequest): Resource<*> {
        // The signature is computed over queryString exactly as it appears in the URL. Anything
        // added to the query before "&signature=" must also be part of the signed string.
        return this.mapApiPermissions(this.safeCall(
            action = {
                val url = "https://api.binance.com/sapi/v1/account/apiRestrictions?"

                val serverTime = serverTimeFor("EXCHANGE")
                val queryString = buildQueryString(sortedMapOf<String, String>(), serverTime)
                val finalUrl = url + queryString + "&signature=" + signQuery(queryString, request.credentials)
                delay(serverTime)

                val provider = request.service ?: resolveProvider()
                provider.signedGet(request.credentials.apiKey, finalUrl)
            }
        ));
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Market data
    // ═════════════════════════════════════════════════════════════════════════

    suspend fun fetchOrderBook(
        request: KTOrderBookRequest,
        forced: Boolean
    ): Resource<*> {
        return mapOrderBook(
            safeCall(action = OrderBookLambda(forced, request, this))
        )
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Futures
    // ═════════════════════════════════════════════════════════════════════════

    suspend fun fetchFuturesAccount(request: KTCheckAPICredentialsRequest): Resource<*> {
        return this.mapFuturesBalance(this.safeCall {
            val fUrl = "https://testnet.binancefuture.com/fapi/v2/account?"

            val serverTime = serverTimeFor("FUTURES")
            val queryString = this.buildQueryString(sortedMapOf<String, String>(), serverTime)
            // This request is built and signed the same way as in checkApiCredentials, but with
            // the "FUTURES" server time.
            val finalUrl = fUrl + queryString + "&signature=" + signQuery(queryString, request.credentials)
            delay(serverTime)

            // A service given on the request takes precedence over the resolved provider.
            val provider = request.service ?: resolveProvider()
            provider.futuresSignedGet(request.credentials.apiKey, finalUrl)
        });
    }

}
