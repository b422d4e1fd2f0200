package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBuyOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderTradeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPartialTradeDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTicker24hRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import app.orders2.OrderEnums
import app.orders2.PriceCache
import app.orders2.StringUtils
import java.util.Collections

/**
 * Maps Binance responses wrapped in Resource into the app's KT items. A Failure is always passed
 * through unchanged, and a Success value is cast to the expected response type, so a value of
 * another type fails the cast.
 */
class ExchangeResponseMapper : SafeApiCall {

    private val switchMaps = OrderSwitchMaps()

    private fun mapClosedOrders2(
        source: Resource<*>,
        request: KTClosedOrdersRequest
    ): Resource<*> {
        return when (source) {

            is Resource.Failure -> source

            is Resource.Success -> {
                val orders = arrayListOf<KTOrderDetailItem>()
                val bncOrders = source.value as ArrayList<BNCOrderDetailResponse>
                for (order in bncOrders) {
                    val status = order.status

                    // Only FILLED orders are kept, so the result can be shorter than the response,
                    // or empty when nothing has filled.
                    if (status == "FILLED") {

                        val type: OrderEnums.OrderType
                        var subType: OrderEnums.OrderSubType? = null
                        // With a trailing delta, the exchange type becomes the sub-type and the
                        // order is reported as TRAILING_STOP. An unlisted type leaves the sub-type
                        // null, which later gives an empty closeReasonCode.
                        if (order.hasTrailingDelta()) {

                            type = OrderEnums.OrderType.TRAILING_STOP
                            subType = when (order.type) {
                                "TAKE_PROFIT" -> OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT
                                "STOP_LOSS" -> OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS
                                "TAKE_PROFIT_LIMIT" -> OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT
                                "STOP_LOSS_LIMIT" -> OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT

                                else -> {
                                    null
                                }
                            }
                        } else {

                            // Any type not listed falls through to LIMIT.
                            type = when (order.type) {
                                "MARKET" -> OrderEnums.OrderType.MARKET
                                "STOP_LOSS" -> OrderEnums.OrderType.STOP_LOSS
                                "STOP_LOSS_LIMIT" -> OrderEnums.OrderType.STOP_LOSS_LIMIT
                                "TAKE_PROFIT" -> OrderEnums.OrderType.TAKE_PROFIT
                                "TAKE_PROFIT_LIMIT" -> OrderEnums.OrderType.TAKE_PROFIT_LIMIT

                                "LIMIT_MAKER, LIMIT" -> {
                                    OrderEnums.OrderType.LIMIT
                                }

                                else -> {
                                    OrderEnums.OrderType.LIMIT
                                }
                            }
                        }

                        // Any side other than "BUY" is treated as SELL.
                        val side =
                            if (order.side == "BUY") OrderEnums.OrderSide.BUY else OrderEnums.OrderSide.SELL

                        val ktStatus = OrderEnums.OrderStatus.FILLED

                        // Spot orders, or a request whose info item has no symbol, look up
                        // exchange info by each order's own symbol; otherwise the request's item
                        // is reused for every order.
                        val infoItem = if (request.isSpot || !request.infoItem.hasSymbol()) {
                            OrdersRepository.getInstance().getExchangeInfo(
                                order.symbol,
                                request.infoItem.tradingMode
                            )
                        } else {
                            request.infoItem
                        }

                        // An order whose exchange info cannot be found is skipped.
                        infoItem?.let { exchangeInfoItem ->

                            val item = KTOrderDetailItem(
                                infoItem = exchangeInfoItem,
                                orderType = KTOrderType(type),
                                orderSide = KTOrderSide(side),
                                orderStatus = KTOrderStatus(ktStatus))


                            item.orderSubType = subType?.let { KTOrderSubType(it) }
                            item.orderId = order.orderId.toString()
                            item.clientOrderId = order.clientOrderId ?: ""
                            // Prices are rounded to the symbol's allowed price decimals, and a
                            // missing price becomes an empty string rather than null.
                            item.price = order.price?.let {
                                StringUtils.getDecimalFormattedPrice(
                                    it,
                                    exchangeInfoItem.allowedPriceDecimals
                                )
                            } ?: ""
                            item.stopPrice = order.stopPrice?.let {
                                StringUtils.getDecimalFormattedPrice(
                                    it,
                                    exchangeInfoItem.allowedPriceDecimals
                                )
                            } ?: ""
                            item.avgPrice = order.avgPrice?.let {
                                StringUtils.getDecimalFormattedPrice(
                                    it,
                                    exchangeInfoItem.allowedPriceDecimals
                                )
                            } ?:""
                            item.origQty = order.origQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                            item.executedQty = order.executedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                            item.filledAmount =
                                StringUtils.removeTrailingZeros(StringUtils.getStringValue(item.amountValue * (item.filledAmountValue)))
                            val ktTimeType = when (order.timeInForce) {
                                "GTC" -> {
                                    KTTimeInForceType(OrderEnums.TimeInForce.GTC)
                                }

                                "IOC" -> {
                                    KTTimeInForceType(OrderEnums.TimeInForce.IOC)
                                }

                                "FOK" -> {
                                    KTTimeInForceType(OrderEnums.TimeInForce.FOK)
                                }
                                else -> null
                            }

                            item.timeInForce = ktTimeType
                            item.startDate = StringUtils.longToString(order.time)
                            item.updateDate = StringUtils.longToString(order.updateTime)
                            // For a filled order the last update time also serves as the close
                            // date.
                            item.closeDate = StringUtils.longToString(order.updateTime)
                            item.startTimeTS = order.time
                            item.updateTimeTS = order.updateTime
                            item.executedQty = order.executedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""

                            // Comparison sign shown for the trigger, depending on order type and side
                            item.closeReasonCode = when (item.orderType.value) {
                                // A buy stop triggers when the price rises to the stop and a sell
                                // stop when it falls to it; take-profit is the reverse.
                                OrderEnums.OrderType.STOP_LOSS -> if (item.isBuy()) ">=" else "<="
                                OrderEnums.OrderType.STOP_LOSS_LIMIT -> if (item.isBuy()) ">=" else "<="
                                OrderEnums.OrderType.TAKE_PROFIT         -> if (item.isBuy()) "<=" else ">="
                                OrderEnums.OrderType.TAKE_PROFIT_LIMIT   -> if (item.isBuy()) "<=" else ">="

                                // Trailing stops use the same signs, chosen by sub-type instead of
                                // type.
                                OrderEnums.OrderType.TRAILING_STOP -> when (item.orderSubType?.value) {
                                    OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS       -> if (item.isBuy()) ">=" else "<="
                                    OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> if (item.isBuy()) ">=" else "<="
                                    OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT         -> if (item.isBuy()) "<=" else ">="
                                    OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT   -> if (item.isBuy()) "<=" else ">="
                                    else -> ""
                                }
                                else -> ""
                            }

                            item.isWorking = order.isWorking

                            if (order.hasTrailingDelta()) {
                                // The exchange delta is divided by 100, so a delta of 150 is
                                // stored as 1.5.
                                item.trailingDelta = StringUtils.getStringValue(
                                    StringUtils.getDividedValue(
                                        StringUtils.getDoubleValue(order.trailingDelta ?: ""),
                                        100.0
                                    )
                                )
                                // For trailing orders the stop price is shown as the activation
                                // price.
                                item.activationPrice =
                                    order.stopPrice?.let {
                                        StringUtils.getDecimalFormattedPrice(it,
                                            exchangeInfoItem.allowedPriceDecimals)
                                    } ?: ""
                                item.trailingDate = order.trailingTime ?: ""
                                // A trailing time of "-1" is stored as empty, the same as a
                                // missing one.
                                if (item.trailingDate == "-1") {
                                    item.trailingDate = ""
                                }
                            }

                            // LIMIT_MAKER maps to the LIMIT type and is marked by the POST_ONLY
                            // parameter instead.
                            if (order.type == "LIMIT_MAKER") {
                                item.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY))
                            }

                            orders.add(item)
                        }
                    }
                }

                // Sorted with OrderTimeComparator; with zero or one order there is nothing to
                // sort.
                if (orders.size > 1) {
                    orders.sortWith(OrderTimeComparator())
                }
                Resource.Success(orders)
            }
        }
    }

    private fun mapOrderTrades2(
        source: Resource<*>,
        request: KTOrderTradesRequest
    ): Resource<*> {
        return when (source) {

            is Resource.Failure -> source

            is Resource.Success -> {
                val trades = ArrayList<KTPartialTradeDetailItem>()
                val tradeList = source.value as ArrayList<BNCOrderTradeResponse>
                val priceDecimals = request.infoItem.allowedPriceDecimals
                for (item in tradeList) {
                    val trade = KTPartialTradeDetailItem()
                    trade.tradeId = item.id
                    trade.orderId = item.orderId
                    trade.orderSide =
                        if (item.isBuyer) KTOrderSide(OrderEnums.OrderSide.BUY) else KTOrderSide(
                            OrderEnums.OrderSide.SELL
                        )
                    trade.filledAmount = item.qty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                    trade.executedPrice = item.price?.let {
                        StringUtils.getDecimalFormattedPrice(
                            it,
                            priceDecimals
                        )
                    } ?: ""
                    trade.creationDate =
                        StringUtils.longToString(item.time)
                    // The taker flag is the inverse of the exchange's maker flag.
                    trade.isTaker = !item.isMaker
                    trade.feeAmount = item.commission?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                    trade.feeAsset = item.commissionAsset ?: ""
                    trade.pnl = item.realizedPnl ?: ""
                    trades.add(trade)
                }
                // Trades are returned in the reverse of the response order.
                Collections.reverse(trades)
                Resource.Success(trades)
            }
        }
    }

    private fun mapFuturesBuyOrder(
        source: Resource<*>,
        request: KTOrderRequest
    ): Resource<*> {
        return when (source) {
            is Resource.Failure -> source

            is Resource.Success -> {
                val orders = arrayListOf<KTOrderDetailItem>()
                val bncOrderResponse = source.value as BNCFuturesOrderDetailResponse

                // A futures order response always yields a one-element list.
                val ktOrder = buildFuturesOrderDetail(bncOrderResponse, request)
                orders.add(ktOrder)

                Resource.Success(orders)
            }
        }
    }

    private fun mapBuyOrder(
        source: Resource<*>,
        request: KTOrderRequest
    ): Resource<*> {

        return when (source) {

            is Resource.Failure -> source

            is Resource.Success -> {
                val orders = arrayListOf<KTOrderDetailItem>()
                val orderResponse = source.value as BNCBuyOrderResponse
                // A multi-order response carries its legs in orders, and each leg becomes its own
                // detail item.
                if (orderResponse.hasOrders()) {
                    val bncOrderItems = orderResponse.orders
                    val bncOrders = bncOrderItems as ArrayList<BNCBuyOrderResponse>
                    for (bncOrderItem in bncOrders) {
                        orders.add(buildSpotOrderDetail(bncOrderItem, request))
                    }
                } else {
                    orders.add(buildSpotOrderDetail(orderResponse, request))
                }
                // Link each OCO leg to the other legs of the same order list
                if (orders.size > 1) {
                    orders.forEach { item ->
                        if (item.isOcoStrategy()) {
                            orders.forEach { relatedItem ->
                                if (relatedItem.isOcoStrategy() && relatedItem.orderId != item.orderId) {
                                    // An empty orderListId never links. When several legs match,
                                    // the last one in the list wins.
                                    if (relatedItem.orderListId.isNotEmpty() && relatedItem.orderListId == item.orderListId) {
                                        item.relatedOrder = relatedItem
                                    }
                                }

                            }
                        }
                    }
                }
                Resource.Success(orders)
            }
        }
    }

    private fun mapTicker24h(
        source: Resource<*>,
        request: KTTicker24hRequest
    ): Resource<*> {
        return when (source) {

            is Resource.Failure -> source

            is Resource.Success -> {
                val bncResponse = source.value as BNCTickerResponse
                val ticker24h = KTTicker24hItem(
                    symbol = bncResponse.symbol,
                    highPrice = bncResponse.highPrice,
                    lowPrice = bncResponse.lowPrice,
                    openPrice = bncResponse.openPrice,
                    lastPrice = bncResponse.lastPriceValue,
                    bidPrice = bncResponse.bidPriceValue,
                    askPrice = bncResponse.askPriceValue,
                    quoteVolume = bncResponse.quoteVolumeValue,
                    volume = bncResponse.volumeValue,
                    change24 = bncResponse.priceChangePercentValue,
                    closeTime = bncResponse.closeTime
                )

                // Side effect: the shared PriceCache rate for this symbol and trading mode is
                // updated to the last price on every successful ticker.
                PriceCache.setRate(
                    ticker24h.symbol,
                    ticker24h.lastPrice,
                    request.infoItem.tradingMode
                )

                Resource.Success(ticker24h)
            }
        }
    }

    private fun mapPositionInfo(
        source: Resource<*>,
        request: KTGetPositionInfoRequest,
        isLocal: Boolean
    ): Resource<*> {

        val cachedRequestType = RequestType.FUTURES_BALANCE
        // Cleared before branching, so a failure also drops the cached futures balance and only a
        // success puts one back.
        removeItem(cachedRequestType)
        return when (source) {
            is Resource.Failure -> source

            is Resource.Success -> {

                // A local source is not written back to the cache.
                if (!isLocal) {
                    cacheValue(source.value, cachedRequestType)
                }
                val responseItem = KTPositionInfoItem(request.infoItem)
                    val balance = source.value as BNCFuturesBalanceResponse

                // The isolated flag comes from the first position with the requested symbol and
                // defaults to false when there is none.
                val isolatedMargin =
                    balance.positions?.find { it.symbol == request.infoItem.symbol }?.isIsolated
                        ?: false

                // Several entries can match the symbol, one per position side.
                for (positionItem in balance.positions) {
                    if (request.infoItem.symbol == positionItem.symbol) {

                        val item = KTPositionInfoEntryItem(request.infoItem)
                        item.positionInitialMargin = StringUtils.getStringValue(positionItem.positionInitialMargin)
                        item.maintMargin = StringUtils.getStringValue(positionItem.maintMargin)
                        item.unrealizedProfit = StringUtils.getStringValue(positionItem.unrealizedProfit)
                        item.leverage = StringUtils.getStringValue(positionItem.leverage)
                        item.entryPrice = StringUtils.getStringValue(positionItem.entryPrice)
                        item.maxNotionalValue = StringUtils.getStringValue(positionItem.maxNotional)

                        item.positionAmt = StringUtils.getStringValue(positionItem.positionAmt)

                        // A zero amount counts as LONG.
                        item.positionSide = if (item.positionAmtValue >= 0)
                            KTPositionSide(OrderEnums.PositionSide.LONG)
                        else
                            KTPositionSide(OrderEnums.PositionSide.SHORT)

                        // Cross margin only applies when the symbol's position is not isolated
                        val asset = balance.assets?.find { it.asset == request.infoItem.quoteCurrency }
                        if (asset != null) {
                            if (!isolatedMargin) {
                                // For example, a cross wallet balance of 100 and a crossUnPnl of -5
                                // give a cross margin of 95.
                                item.crossMargin =
                                    StringUtils.getStringValue(asset.crossWalletBalance + asset.crossUnPnl)
                                item.marginMode = item.isolatedMargin
                            }
                        }

                        // Entries without a position are dropped. "BOTH" fills the single slot,
                        // "LONG" and "SHORT" set the hedge flag and fill their own slots, and any
                        // other or missing side is dropped. A later entry for the same slot
                        // replaces an earlier one.
                        if (item.hasPosition()) {
                            when (positionItem.positionSide ?: "") {
                                "BOTH" -> responseItem.positionItem = item
                                "LONG" -> {
                                    item.isHedge = true
                                    responseItem.longPositionItem = item
                                }

                                "SHORT" -> {
                                    item.isHedge = true
                                    responseItem.shortPositionItem = item
                                }
                            }
                        }
                    }
                }

                return Resource.Success(responseItem)
            }
        }
    }

}
