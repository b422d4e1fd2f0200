package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderTradeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPartialTradeDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import java.util.Collections

// Maps Binance order responses into generic order and trade items.
class ExchangeResponseMapper : SafeApiCall {
    private fun mapOrderDetail(response: Resource, request: KTOrderDetailRequest): Resource {
        // A failure is returned unchanged. Otherwise the cast assumes a success whose data is
        // non-null, since the !! calls below throw on null.
        if (response is Resource.Failure) {
            return response
        }

        val response = response as Resource.Success<BNCOrderDetailResponse>

        val exchangeInfo = request.orderItem.infoItem
        // Fields are copied from the request's order first, then overwritten by the response
        // values below.
        val order = KTOrderDetailItem(exchangeInfo).copyFrom(request.orderItem)

        // Order Type
        var orderType = KTOrderType(OrderEnums.OrderType.LIMIT)
        var orderSubType: KTOrderSubType? = null

        // A trailing delta takes priority: the type becomes TRAILING_STOP and the exchange type
        // string picks the subtype instead. Any other type string leaves the subtype null.
        if (response.data!!.hasTrailingDelta()) {
            orderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
            when (response.data!!.type) {
                "TAKE_PROFIT" -> {
                    orderSubType = KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT)
                }
                "STOP_LOSS" -> {
                    orderSubType = KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS)
                }
                "TAKE_PROFIT_LIMIT" -> {
                    orderSubType = KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT)
                }
                "STOP_LOSS_LIMIT" -> {
                    orderSubType = KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT)
                }
            }
        } else {
            // Any type string not listed keeps the LIMIT default. LIMIT_MAKER is also reported as
            // LIMIT.
            when (response.data!!.type) {
                "TAKE_PROFIT" -> {
                    orderType = KTOrderType(OrderEnums.OrderType.TAKE_PROFIT)
                }
                "MARKET" -> {
                    orderType = KTOrderType(OrderEnums.OrderType.MARKET)
                }
                "LIMIT_MAKER" -> {
                    orderType = KTOrderType(OrderEnums.OrderType.LIMIT)
                }
                "LIMIT" -> {
                    orderType = KTOrderType(OrderEnums.OrderType.LIMIT)
                }
                "STOP_LOSS" -> {
                    orderType = KTOrderType(OrderEnums.OrderType.STOP_LOSS)
                }
                "TAKE_PROFIT_LIMIT" -> {
                    orderType = KTOrderType(OrderEnums.OrderType.TAKE_PROFIT_LIMIT)
                }
                "STOP_LOSS_LIMIT" -> {
                    orderType = KTOrderType(OrderEnums.OrderType.STOP_LOSS_LIMIT)
                }
            }
        }

        order.orderType = orderType
        order.orderSubType = orderSubType

        // Order Side. BUY or SELL
        order.orderSide = if (response.data!!.side == "BUY") {
            KTOrderSide(OrderEnums.OrderSide.BUY)
        } else {
            KTOrderSide(OrderEnums.OrderSide.SELL)
        }

        // Order Status
        var orderStatus = KTOrderStatus(OrderEnums.OrderStatus.OPEN)

        // Any status not listed stays OPEN. PENDING_CANCEL is already reported as CANCELED.
        when (response.data!!.status) {
            "PENDING_CANCEL" -> {
                orderStatus = KTOrderStatus(OrderEnums.OrderStatus.CANCELED)
            }
            "REJECTED" -> {
                orderStatus = KTOrderStatus(OrderEnums.OrderStatus.REJECTED)
            }
            "PARTIALLY_FILLED" -> {
                orderStatus = KTOrderStatus(OrderEnums.OrderStatus.PARTIALLY_FILLED)
            }
            "FILLED" -> {
                orderStatus = KTOrderStatus(OrderEnums.OrderStatus.FILLED)
            }
            "EXPIRED" -> {
                orderStatus = KTOrderStatus(OrderEnums.OrderStatus.EXPIRED)
            }
            "CANCELED" -> {
                orderStatus = KTOrderStatus(OrderEnums.OrderStatus.CANCELED)
            }
            "NEW" -> {
                orderStatus = KTOrderStatus(OrderEnums.OrderStatus.OPEN)
            }
        }

        order.status = orderStatus

        val priceDecimals = exchangeInfo.allowedPriceDecimals

        // Time in force comes from the request's order, not from the response.
        order.timeInForce = request.orderItem.timeInForce
        order.orderId = response.data!!.orderId.toString()
        // A missing quantity becomes an empty string rather than zero.
        order.amount = response.data!!.origQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        order.filledAmount = response.data!!.executedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        var executedTotal = response.data!!.cummulativeQuoteQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        order.price = response.data!!.price?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
        // The price must already be set here because priceValue is read. A filled order with no
        // price gets an average price of executed quote total / filled amount. For example, 150 /
        // 3 = 50.
        if (order.isFilled) {
            if (order.priceValue > 0) {
                order.executedPrice = order.price
            } else {
                order.executedPrice = StringUtils.getDecimalFormattedPrice(
                    StringUtils.getStringValue(
                        StringUtils.getDividedValue(
                            StringUtils.getDoubleValue(executedTotal), order.filledAmountValue
                        )
                    ), priceDecimals
                )
            }
        }
        order.stopPrice = response.data!!.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
        // The default total is the executed quote total, or empty when the response has none.
        order.total = executedTotal
        // The formatted strings are compared. When amount and filled amount differ, total becomes
        // an estimate. It is price * amount (0.5 * 200 = 100), else stop price * amount, else the
        // request's total.
        if (order.amount != order.filledAmount) {
            if (order.priceValue > 0) {
                order.total = StringUtils.getStringValue(
                    StringUtils.getMultipliedValue(
                        order.priceValue, order.amountValue
                    )
                )
            } else if (order.stopPriceValue > 0) {
                order.total = StringUtils.getStringValue(
                    StringUtils.getMultipliedValue(
                        order.stopPriceValue, order.amountValue
                    )
                )
            } else {
                order.total = request.orderItem.total
            }
        }
        order.clientOrderId = response.data!!.clientOrderId ?: ""
        order.startDate = StringUtils.longToString(response.data!!.time)
        order.updateDate = StringUtils.longToString(response.data!!.updateTime)
        // Only these statuses get a finish date, taken from updateTime. PENDING_CANCEL gets none
        // even though it maps to CANCELED.
        when (response.data!!.status) {
            "EXPIRED", "REJECTED", "CANCELED", "FILLED" -> {
                order.finishDate = StringUtils.longToString(response.data!!.updateTime)
            }
        }
        order.isWorking = response.data!!.isWorking

        // Trailing Stop
        if (response.data!!.hasTrailingDelta()) {
            // The delta is divided by 100, so "250" becomes 2.5. A missing delta is passed on as
            // an empty string.
            order.trailingDelta = StringUtils.getStringValue(
                StringUtils.getDividedValue(
                    StringUtils.getDoubleValue(response.data!!.trailingDelta ?: ""), 100.0
                )
            )
            order.activatePrice = response.data!!.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
            order.trailingDate = response.data!!.trailingTime ?: ""
            // "-1" means no trailing time and is stored as empty.
            if (order.trailingDate == "-1") {
                order.trailingDate = ""
            }
        }
        // Order list id
        if (response.data!!.hasOrderListId()) {
            order.secondClientOrderId = StringUtils.longToString(response.data!!.orderListId)
        }

        return Resource.Success(order)
    }

    private fun mapClosedOrders(response: Resource, request: KTClosedOrdersRequest): Resource {
        if (response is Resource.Failure) {
            return response
        }

        val response = response as Resource.Success<ArrayList<BNCFuturesOrderDetailResponse>>

        // Collect the filled orders
        val orders: ArrayList<KTOrderDetailItem> = ArrayList()

        for (item in response.data!!.iterator()) {
            val isStatusFilled = item.status == "FILLED"

            // Only FILLED items are mapped. Every other status is dropped from the result.
            if (isStatusFilled) {
                // Order Type
                var orderType = KTOrderType(OrderEnums.OrderType.LIMIT)

                when (item.type) {
                    "TAKE_PROFIT" -> {
                        orderType = KTOrderType(OrderEnums.OrderType.TAKE_PROFIT_LIMIT)
                    }
                    "MARKET" -> {
                        orderType = KTOrderType(OrderEnums.OrderType.MARKET)
                    }
                    "LIMIT_MAKER" -> {
                        orderType = KTOrderType(OrderEnums.OrderType.LIMIT)
                    }
                    "LIMIT" -> {
                        orderType = KTOrderType(OrderEnums.OrderType.LIMIT)
                    }
                    "STOP_MARKET" -> {
                        orderType = KTOrderType(OrderEnums.OrderType.STOP_LOSS)
                    }
                    "STOP" -> {
                        orderType = KTOrderType(OrderEnums.OrderType.STOP_LOSS_LIMIT)
                    }
                    "TRAILING_STOP_MARKET" -> {
                        orderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
                    }
                    "TAKE_PROFIT_MARKET" -> {
                        orderType = KTOrderType(OrderEnums.OrderType.TAKE_PROFIT)
                    }
                }

                // originalType overrides type, so an order placed as a trailing stop is still
                // reported as TRAILING_STOP.
                if (item.originalType == "TRAILING_STOP_MARKET") {
                    orderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
                }

                // Trailing Stop
                val orderSubType = if (item.isTrailing) {
                    KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT)
                } else null
                // Order Side. BUY or SELL
                val orderSide = if (item.side == "BUY") {
                    KTOrderSide(OrderEnums.OrderSide.BUY)
                } else {
                    KTOrderSide(OrderEnums.OrderSide.SELL)
                }

                // Order Status
                val orderStatus = KTOrderStatus(OrderEnums.OrderStatus.FILLED)
                // With allMarkets, or when the request has no symbol, exchange info is looked up
                // per item symbol. An item whose symbol has no exchange info is skipped.
                val itemSymbolInfoItem =
                    if (request.allMarkets || !request.exchangeInfo.hasSymbol()) {
                        OrdersRepository.getInstance()
                            .getExchangeInfo(item.symbol, request.exchangeInfo.tradingMode)
                                ?: continue
                    } else {
                        request.exchangeInfo
                    }
                // Set the Generic Order item
                val order = KTOrderDetailItem(
                    itemSymbolInfoItem, orderType, orderSide, orderStatus
                )

                order.orderSubType = orderSubType
                order.orderId = item.orderId.toString()
                order.clientOrderId = item.clientOrderId ?: ""

                val priceDecimals = itemSymbolInfoItem.allowedPriceDecimals

                order.price = item.price?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
                order.stopPrice =
                    item.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
                order.executedPrice = item.executedPrice?.let {
                    StringUtils.getDecimalFormattedPrice(it, priceDecimals)
                } ?: ""
                order.amount = item.amount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                order.filledAmount =
                    item.filledAmount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                // Total is executed price * filled amount, e.g. 20000 * 0.01 = 200. An empty price
                // or amount gives whatever the Value getters return for it.
                order.total = StringUtils.removeTrailingZeros(
                    StringUtils.getStringValue(
                        order.executedPriceValue * order.filledAmountValue
                    )
                )
                order.reduceOnly = item.isReduceOnly
                // Any other time in force value leaves timeInForce null.
                order.timeInForce = when (item.timeInForce) {
                    "GTC" -> KTTimeInForceType(OrderEnums.TimeInForce.GTC)
                    "IOC" -> KTTimeInForceType(OrderEnums.TimeInForce.IOC)
                    "FOK" -> KTTimeInForceType(OrderEnums.TimeInForce.FOK)
                    else -> null
                }

                // An unknown or null working type leaves stopTriggerType as constructed.
                item.workingType?.let {
                    when (it) {
                        "CONTRACT_PRICE" -> {
                            order.stopTriggerType = KTTriggerType(OrderEnums.TriggerPriceType.LAST)
                        }
                        "MARK_PRICE" -> {
                            order.stopTriggerType = KTTriggerType(OrderEnums.TriggerPriceType.MARK)
                        }
                    }
                }

                order.startDate = StringUtils.longToString(item.time)
                order.updateDate = StringUtils.longToString(item.updateTime)
                // Every kept item is filled, so its last update time is used as the finish time.
                order.finishDate = StringUtils.longToString(item.updateTime)
                order.creationTimeTS = item.time
                order.updateTimeTS = item.updateTime

                order.filledAmount =
                    item.filledAmount?.let { StringUtils.removeTrailingZeros(it) } ?: ""

                // Order types not listed below keep an empty stop sign.
                var stopSign = ""
                when (order.orderType.type) {
                    OrderEnums.OrderType.STOP_LOSS, OrderEnums.OrderType.STOP_LOSS_LIMIT -> {
                        stopSign = if (order.isBuy) {
                            ">="
                        } else {
                            "<="
                        }
                    }
                    OrderEnums.OrderType.TAKE_PROFIT, OrderEnums.OrderType.TAKE_PROFIT_LIMIT -> {
                        stopSign = if (order.isBuy) {
                            "<="
                        } else {
                            ">="
                        }
                    }
                    OrderEnums.OrderType.TRAILING_STOP -> {
                        // A missing subtype maps to -1, which matches no branch, so stopSign stays
                        // empty. Here the subtype is only ever TS_TYPE_TAKE_PROFIT or null.
                        when (order.orderSubType?.type?.let { OrderSwitchMaps.orderSubTypeMap[it.ordinal] }
                                ?: -1) {
                            1, 2 -> {
                                stopSign = if (order.isBuy) {
                                    ">="
                                } else {
                                    "<="
                                }
                            }
                            3, 4 -> {
                                stopSign = if (order.isBuy) {
                                    "<="
                                } else {
                                    ">="
                                }
                            }
                        }
                    }
                    else -> {}
                }
                order.stopSign = stopSign

                if (item.isTrailing) {
                    // The trailing delta is kept as received, with no division by 100 as in
                    // mapOrderDetail.
                    order.trailingDelta = item.trailingDelta ?: ""
                    order.activatePrice =
                        item.activatePrice?.let {
                            StringUtils.getDecimalFormattedPrice(it, priceDecimals)
                        } ?: ""
                }

                // LIMIT_MAKER was mapped to LIMIT above, so the post-only behaviour is kept as a
                // parameter.
                if (item.type == "LIMIT_MAKER") {
                    order.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY))
                }

                orders.add(order)
            }
        }

        // Sort the orders
        if (orders.size > 1) {
            // Lists of zero or one order are returned without sorting.
            orders.sortWith(DescendingOrderComparator())
        }

        return Resource.Success(orders)
    }

    private fun mapOrderTrades(response: Resource, request: KTOrderTradesRequest): Resource {
        if (response is Resource.Failure) {
            return response
        }

        // Only a failure is returned unchanged. Anything else is treated as a success holding
        // trade responses with non-null data.
        val response = response as Resource.Success<ArrayList<BNCOrderTradeResponse>>

        // Collect the trades
        val tradeItems: ArrayList<KTPartialTradeDetailItem> = ArrayList()

        // One price precision, from the request's exchange info, is applied to every trade.
        val priceDecimals = request.exchangeInfo.allowedPriceDecimals

        for (item in response.data!!.iterator()) {
            // When an order is given, keep only its trades
            if (request.orderDetail != null && request.orderDetail!!.orderId != item.orderId) continue

            val tradeItem = KTPartialTradeDetailItem()

            tradeItem.tradeId = item.id
            tradeItem.orderId = item.orderId
            tradeItem.orderSide = if (item.isBuyer) {
                KTOrderSide(OrderEnums.OrderSide.BUY)
            } else {
                KTOrderSide(OrderEnums.OrderSide.SELL)
            }

            tradeItem.filledAmount =
                item.qty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            tradeItem.executedPrice = item.price?.let {
                StringUtils.getDecimalFormattedPrice(it, priceDecimals)
            } ?: ""
            tradeItem.creationDate = StringUtils.longToString(item.time)
            // Any trade that is not a maker trade is marked as taker.
            tradeItem.isTaker = !item.isOrderMaker
            tradeItem.feeAmount = item.commission?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            tradeItem.feeAsset = item.commissionAsset ?: ""
            // The realized PnL string is kept unformatted, and is empty when missing.
            tradeItem.pnl = item.realizedPnl ?: ""

            tradeItems.add(tradeItem)
        }

        // Reverse the items list
        Collections.reverse(tradeItems)

        return Resource.Success(tradeItems)
    }
}
