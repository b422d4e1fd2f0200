/*
 * Issues signed REST calls to the exchange's spot and futures endpoints and turns each reply into
 * the app's generic KT models. A public suspend method builds a key-sorted query stamped with
 * timestamp and recvWindow, signs it with the account secret, waits the mode's request delay, runs
 * the call inside safeCall and hands the resulting Resource to a private mapper, which returns a
 * Failure or Error unchanged. The items list marks balance, leverage and position requests in
 * flight. A fetch adds a marker and its mapper clears it, while the cached loaders wait
 * retryDelayMillis and retry as long as it is set. Successful raw replies are stored in switchMaps
 * through cacheValue and read back with mapItem.
 */
package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import app.orders2.OrderEnums.OrderParameter
import app.orders2.OrderEnums.OrderSide
import app.orders2.OrderEnums.OrderStatus
import app.orders2.OrderEnums.OrderSubType
import app.orders2.OrderEnums.OrderType
import app.orders2.OrderEnums.TimeInForce
import app.orders2.OrderEnums.TriggerPriceType
import app.orders2.PriceCache
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBuyOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCGetMaxLeverageResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCIncomeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastTradeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginPositionResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarkPriceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOpenOrdersResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderTradeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllLeverageItems
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlinesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMaxLeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPartialTradeDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTickerItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTransactionItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTransactionTypeItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTWalletItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCancelOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTClosedOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetAllLeverageItemsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetMaxLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTLastTradesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarkInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderBookRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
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
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTransactionsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTWalletRequest
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap
import kotlinx.coroutines.delay
import settings.AppSettings2

// Maps raw exchange responses to the app's generic trading models.
class ExchangeResponseMapper(
    private val client: NetworkManager = NetworkManager(),
    private val switchMaps: OrderSwitchMaps = OrderSwitchMaps.getInstance(),
    private val retryDelayMillis: Long = 500L
) : SafeApiCall {

    /**
     * In-flight markers, at most one entry per BalanceType because addItem checks contains first.
     * A fetch adds its marker inside the safeCall body and the matching mapper removes it before
     * looking at the result. That is why fetchBalancesOrCached, fetchPositionInfoCached,
     * fetchLeverageItemsCached, loadLeverageBrackets, loadPositionInfo and getBalancesWithDelay
     * keep delaying and retrying until the reply has been mapped. clearCache leaves this list
     * untouched.
     */
    private val items = ArrayList<BalanceType>()

    /**
     * Used by fetchFuturesAccount. On success the payload only has to cast to
     * BNCFuturesBalanceResponse. The returned permissions are constants: futures and delivery
     * enabled, and deposit, withdraw, internal transfer, margin and reading disabled, with
     * expiration 0. None of the response's fields are read, and a payload of another type makes
     * the cast throw ClassCastException.
     */
    private fun mapFuturesBalance(resource: Resource<*>): Resource<*> {

        return when (resource) {
            is Resource.Success -> {
                val response = resource.data as BNCFuturesBalanceResponse
                val mappedResponse =KTAPIPermissionsItem().apply {
                    setEnabledDeposit(false)
                    setEnabledWithdraw(false)
                    setEnabledInternalTransfer(false)
                    setEnabledMargin(false)
                    setEnabledFutures(true)
                    setEnabledFutures(true)
                    setEnabledDeliver(true)
                    setEnabledReading(false)
                    setExpirationTime(0)
                }
                Resource.Success(mappedResponse)
            }

            is Resource.Failure, is Resource.Error -> {
                resource
            }
        }
    }

    /**
     * Asks and bids are keyed by the price string, so a repeated price replaces the earlier entry.
     * Keys sort by numeric price: asks ascending, bids descending. A null side yields an empty
     * map.
     */
    private fun mapOrderBook(resource: Resource<*>): Resource<*> {

        return when (resource) {
            is Resource.Success -> {
                val response = resource.data as BNCOrderBookResponse

                // The comparators compare parsed doubles, so "100" and "100.0" count as the same
                // key: the TreeMap keeps the first key string and replaces its entry with the
                // later row. A price string that does not parse throws NumberFormatException
                // during insertion. For example, asks at "101.5" and "100.2" iterate 100.2 first,
                // while bids at the same prices iterate 101.5 first, whatever order the reply
                // used.
                val bids = TreeMap<String,KTOrderBookEntryItem>(compareByDescending<String> { it.toDouble() })
                val asks = TreeMap<String,KTOrderBookEntryItem>(compareBy<String> { it.toDouble() })

                // Each row's first element serves both as the map key and as the first constructor
                // value, and the second element as the second value.
                response.asks?.forEach {
                    asks[it[0].asString] = KTOrderBookEntryItem(it[0].asDouble,it[1].asDouble)
                }
                response.bids?.forEach {
                    bids[it[0].asString] = KTOrderBookEntryItem(it[0].asDouble,it[1].asDouble)
                }

                Resource.Success(KTOrderBookItem(asks,bids))
            }

            is Resource.Failure, is Resource.Error -> {
                resource
            }
        }
    }

    /**
     * Used by checkApiCredentials. It copies each restriction flag from the reply. The delivery
     * flag has no field of its own and takes isEnableFutures, so within this mapping the two
     * futures-related flags always agree. Unlike mapFuturesBalance and mapBalance, this mapper
     * also sets the spot flag.
     */
    private fun mapApiPermissions(resource: Resource<*>): Resource<*> {

        return when (resource) {
            is Resource.Success -> {
                val response = resource.data as BNCAPIPermissionsResponse

                var permissionsItem = KTAPIPermissionsItem()
                permissionsItem.setEnabledDeposit(response.isEnableDeposit)
                permissionsItem.setEnabledWithdraw(response.isEnableWithdrawals)
                permissionsItem.setEnabledInternalTransfer(response.isEnableInternalTransfer)
                permissionsItem.setEnabledMargin(response.isEnableMargin)
                permissionsItem.setEnabledFutures(response.isEnableFutures)
                permissionsItem.setEnabledDeliver(response.isEnableFutures)
                permissionsItem.setEnabledReading(response.isEnableReading)
                permissionsItem.setSpotEnabled(response.isEnableSpotAndMarginTrading)
                permissionsItem.setExpirationTime(response.expirationTime)
                Resource.Success(permissionsItem)
            }

            is Resource.Failure, is Resource.Error -> {
                resource
            }
        }

    }

    /**
     * Used by fetchOrderDetail to refresh an order the app already holds with a futures order
     * reply. The item is built from request.order through copyFrom, and the assignments below
     * overwrite its fields. executedPrice, finishDate and the trailing fields are written only
     * under their conditions, so otherwise they keep the values copyFrom produced. Side, status
     * and type come from the reply, while time in force and price decimals come from the request's
     * order.
     */
    private fun mapFuturesOrderDetail(resource: Resource<*>,orderRequest: KTOrderDetailRequest): Resource<*> {

        return when (resource) {
            is Resource.Success -> {
                val response = resource.data as BNCFuturesOrderDetailResponse

                val mappedResponse =KTOrderDetailItem(orderRequest.order.infoItem).copyFrom(orderRequest.order)

                // Futures type names map onto the generic set. STOP is the limit variant
                // STOP_LOSS_LIMIT and STOP_MARKET is plain STOP_LOSS, and TAKE_PROFIT and
                // TAKE_PROFIT_MARKET follow the same pattern. LIMIT_MAKER and any unknown name
                // become LIMIT.
                var mappedOrderType = when (response.type) {
                    "MARKET" -> KTOrderType(OrderEnums.OrderType.MARKET)
                    "LIMIT", "LIMIT_MAKER" -> KTOrderType(OrderEnums.OrderType.LIMIT)
                    "STOP" -> KTOrderType(OrderEnums.OrderType.STOP_LOSS_LIMIT)
                    "STOP_MARKET" -> KTOrderType(OrderEnums.OrderType.STOP_LOSS)
                    "TAKE_PROFIT" -> KTOrderType(OrderEnums.OrderType.TAKE_PROFIT_LIMIT)
                    "TAKE_PROFIT_MARKET" -> KTOrderType(OrderEnums.OrderType.TAKE_PROFIT)
                    "TRAILING_STOP_MARKET" -> KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
                    else -> KTOrderType(OrderEnums.OrderType.LIMIT)
                }
                // originalType wins over type, so an order whose reported type is no longer
                // TRAILING_STOP_MARKET still reads as a trailing stop.
                if(response.originalType == "TRAILING_STOP_MARKET"){
                    mappedOrderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
                }

                mappedResponse.orderType = (mappedOrderType)

                // A trailing futures order gets TS_TYPE_TAKE_PROFIT as its subtype whatever its
                // side, and a non-trailing order gets null.
                mappedResponse.orderSubType = (when(response.isTrailing){
                    true -> KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT)
                    else -> null
                })

                mappedResponse.orderSide = (when (response.side) {
                    "BUY" -> KTOrderSide(OrderEnums.OrderSide.BUY)
                    else -> KTOrderSide(OrderEnums.OrderSide.SELL)
                })

                // NEW and any unrecognised status fall to OPEN, and PENDING_CANCEL is reported as
                // CANCELED. PARTIALLY_FILLED stays distinct here, unlike in
                // buildFuturesOrderDetail.
                mappedResponse.status = (KTOrderStatus(when (response.status){
                    "CANCELED","PENDING_CANCEL" -> OrderEnums.OrderStatus.CANCELED
                    "EXPIRED" -> OrderEnums.OrderStatus.EXPIRED
                    "FILLED" -> OrderEnums.OrderStatus.FILLED
                    "PARTIALLY_FILLED" -> OrderEnums.OrderStatus.PARTIALLY_FILLED
                    "REJECTED" -> OrderEnums.OrderStatus.REJECTED
                    else -> OrderEnums.OrderStatus.OPEN
                }))

                val decimalsPrice = orderRequest.order.infoItem.allowedPriceDecimals
                mappedResponse.timeInForce = (orderRequest.order.timeInForce)
                mappedResponse.orderId = (response.orderId.toString())
                mappedResponse.amount = (response.amount?.let { StringUtils.removeTrailingZeros(it) } ?: "")
                mappedResponse.filledAmount = (response.filledAmount?.let { StringUtils.removeTrailingZeros(it) } ?: "")
                // tempTotal starts as the executed quote total and is replaced further down while
                // the order is not completely filled.
                var tempTotal = response.cumQuote?.let { StringUtils.removeTrailingZeros(it) }  ?: ""
                mappedResponse.price = (response.price?.let { StringUtils.getDecimalFormattedPrice(it,decimalsPrice) } ?: "")

                // Only a filled order gets executedPrice here; any other order keeps the value
                // from copyFrom. A positive limit price is copied as is. Without one, a tempTotal
                // of 250 over a filled amount of 5 gives 50, formatted to decimalsPrice.
                if(mappedResponse.isFilled){
                    if(mappedResponse.priceValue > 0.0){
                        mappedResponse.executedPrice = (mappedResponse.price)
                    } else {
                        // Without a limit price the executed price is the total divided by the executed quantity
                        mappedResponse.executedPrice = (StringUtils.getDecimalFormattedPrice(StringUtils.getStringValue(StringUtils.getDividedValue(StringUtils.getDoubleValue(tempTotal),mappedResponse.filledAmountValue)),decimalsPrice))
                    }
                }

                mappedResponse.stopPrice = (response.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it,decimalsPrice) } ?: "")

                // The comparison is between the formatted strings. While they differ, the total
                // shows the order's full notional rather than what has executed. That is price ×
                // amount, so a price of 20 and an amount of 3 give 60. Without a price it is stop
                // price × amount, and without either it is the total already on the request's
                // order.
                if(mappedResponse.amount != mappedResponse.filledAmount){
                    tempTotal = if(mappedResponse.priceValue > 0.0){
                        StringUtils.getStringValue(StringUtils.getMultipliedValue(mappedResponse.priceValue,mappedResponse.amountValue))
                    } else if (mappedResponse.stopPriceValue > 0.0){
                        StringUtils.getStringValue(StringUtils.getMultipliedValue(mappedResponse.stopPriceValue,mappedResponse.amountValue))
                    } else {
                        orderRequest.order.total
                    }
                }

                mappedResponse.total = (tempTotal)
                mappedResponse.clientOrderId = (response.clientOrderId ?: "")
                mappedResponse.startDate = (
                    StringUtils.longToString(response.time)
                )
                mappedResponse.updateDate = (
                    StringUtils.longToString(response.updateTime)
                )


                // finishDate is set only for these four terminal statuses. NEW, PARTIALLY_FILLED
                // and any other status keep whatever copyFrom gave.
                when(response.status){
                    "FILLED","CANCELED","REJECTED","EXPIRED" ->
                        mappedResponse.finishDate = ( StringUtils.longToString(response.updateTime))
                }

                // Unlike the spot mappers, the futures trailing delta is kept as the raw string,
                // without the division by 100.
                if(response.isTrailing){
                    mappedResponse.trailingDelta = (response.trailingDelta ?: "")
                    mappedResponse.activatePrice = (response.activatePrice?.let { StringUtils.getDecimalFormattedPrice(it,decimalsPrice) } ?: "")
                }

                Resource.Success(mappedResponse)
            }

            is Resource.Failure, is Resource.Error -> {

                resource
            }
        }
    }

    /**
     * Used by fetchAccountInfo. The spot account reply only has to cast. The result is a constant
     * permission set with deposit, withdraw and reading enabled, and with internal transfer,
     * margin, futures and delivery disabled.
     */
    private fun mapBalance(resource: Resource<*>): Resource<*> {

        return when (resource) {
            is Resource.Success -> {
                val response = resource.data as BNCBalanceResponse

                var permissionsItem = KTAPIPermissionsItem()
                permissionsItem.setEnabledDeposit(true)
                permissionsItem.setEnabledWithdraw(true)
                permissionsItem.setEnabledInternalTransfer(false)
                permissionsItem.setEnabledMargin(false)
                permissionsItem.setEnabledFutures(false)
                permissionsItem.setEnabledFutures(false)
                permissionsItem.setEnabledDeliver(false)
                permissionsItem.setEnabledReading(true)
                permissionsItem.setExpirationTime(0)
                Resource.Success(permissionsItem)
            }

            is Resource.Failure, is Resource.Error -> {
                resource
            }
        }
    }


    // Maps Binance order responses into generic order and trade items.
    private fun mapOrderDetail(response: Resource<*>, request: KTOrderDetailRequest): Resource<*> {
        // Spot counterpart of mapFuturesOrderDetail, used by fetchOrderStatus. The result is built
        // from request.order via copyFrom and then overwritten field by field from the reply.
        if (response is Resource.Failure || response is Resource.Error) {
            return response
        }

        // The generic cast is unchecked, and data is then read with !!. A Success carrying null
        // therefore throws NullPointerException at the first access.
        val response = response as Resource.Success<BNCOrderDetailResponse>

        val exchangeInfo = request.order.infoItem
        val order = KTOrderDetailItem(exchangeInfo).copyFrom(request.order)

        // Order Type
        var orderType = KTOrderType(OrderEnums.OrderType.LIMIT)
        var orderSubType: KTOrderSubType? = null

        // A trailing delta turns any order into TRAILING_STOP, and the reply's type picks the
        // subtype. A type outside the four listed leaves the subtype null. Without a delta, an
        // unlisted type keeps the LIMIT default.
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

        // Unlike buildSpotOrderDetail, this mapping keeps PARTIALLY_FILLED as its own status. Any
        // status not listed leaves the OPEN default.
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

        // Time in force is taken from the request's order, not from the reply.
        order.timeInForce = request.order.timeInForce
        order.orderId = response.data!!.orderId.toString()
        order.amount = response.data!!.origQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        order.filledAmount = response.data!!.executedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        // executedTotal is the reply's executed quote total. It survives as the order total only
        // when amount and filledAmount match.
        var executedTotal = response.data!!.cummulativeQuoteQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        order.price = response.data!!.price?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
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
        order.total = executedTotal
        // Same total rule as mapFuturesOrderDetail. While the amount and filledAmount strings
        // differ, price × amount replaces the executed total. Failing that it is stopPrice ×
        // amount, and failing both it is the request's total.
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
                order.total = request.order.total
            }
        }
        order.clientOrderId = response.data!!.clientOrderId ?: ""
        order.startDate = StringUtils.longToString(response.data!!.time)
        order.updateDate = StringUtils.longToString(response.data!!.updateTime)
        when (response.data!!.status) {
            "EXPIRED", "REJECTED", "CANCELED", "FILLED" -> {
                order.finishDate = StringUtils.longToString(response.data!!.updateTime)
            }
        }
        order.isWorking = response.data!!.isWorking

        // Trailing Stop
        if (response.data!!.hasTrailingDelta()) {
            // The reply's trailing delta is divided by 100, so 150 becomes 1.5. The spot
            // activation price is taken from the reply's stopPrice, and a trailingTime of "-1" is
            // cleared to an empty string.
            order.trailingDelta = StringUtils.getStringValue(
                StringUtils.getDividedValue(
                    StringUtils.getDoubleValue(response.data!!.trailingDelta ?: ""), 100.0
                )
            )
            order.activatePrice = response.data!!.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
            order.trailingDate = response.data!!.trailingTime ?: ""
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

    /**
     * Used by fetchClosedOrders with futures all-orders replies, and only FILLED entries are
     * mapped. An entry's exchange info comes from the repository by its own symbol when the
     * request covers all markets or has no symbol. An entry whose symbol the repository does not
     * know is skipped. With more than one result the list is sorted with
     * DescendingOrderComparator.
     */
    private fun mapClosedOrders(response: Resource<*>, request: KTClosedOrdersRequest): Resource<*> {
        if (response is Resource.Failure || response is Resource.Error) {
            return response
        }

        val response = response as Resource.Success<ArrayList<BNCFuturesOrderDetailResponse>>

        // Collect the filled orders
        val orders: ArrayList<KTOrderDetailItem> = ArrayList()

        for (item in response.data!!.iterator()) {
            val isStatusFilled = item.status == "FILLED"

            if (isStatusFilled) {
                // Order Type
                var orderType = KTOrderType(OrderEnums.OrderType.LIMIT)

                // Same futures type table as mapFuturesOrderDetail, with LIMIT kept for any name
                // not listed.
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
                // The continue inside the elvis skips this order entirely when the repository has
                // no exchange info for its symbol and mode.
                val itemSymbolInfoItem =
                    if (request.allMarkets || !request.infoItem.hasSymbol()) {
                        OrdersRepository.getInstance()
                            .getExchangeInfo(item.symbol, request.infoItem.tradingMode)
                                ?: continue
                    } else {
                        request.infoItem
                    }
                // Set the Generic Order item
                val order = KTOrderDetailItem(
                    itemSymbolInfoItem, orderType, orderSide, orderStatus
                )

                order.orderSubType = orderSubType
                order.orderId = item.orderId.toString()
                order.clientOrderId = item.clientOrderId ?: ""

                // Prices are formatted with the decimals of the order's own symbol, which can
                // differ from the request's symbol when all markets are listed.
                val priceDecimals = itemSymbolInfoItem.allowedPriceDecimals

                order.price = item.price?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
                order.stopPrice =
                    item.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, priceDecimals) } ?: ""
                // Futures replies carry executedPrice directly, whereas mapClosedOrders2 reads
                // avgPrice instead.
                order.executedPrice = item.executedPrice?.let {
                    StringUtils.getDecimalFormattedPrice(it, priceDecimals)
                } ?: ""
                order.amount = item.amount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                order.filledAmount =
                    item.filledAmount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                // The total is recomputed from the formatted executed price and filled quantity
                // rather than read from the reply's quote total. For example, 50 × 2 gives 100.
                order.total = StringUtils.removeTrailingZeros(
                    StringUtils.getStringValue(
                        order.executedPriceValue * order.filledAmountValue
                    )
                )
                order.isReduceOnly = item.isReduceOnly
                // A time in force other than GTC, IOC or FOK, including null, leaves the field
                // null.
                order.timeInForce = when (item.timeInForce) {
                    "GTC" -> KTTimeInForceType(OrderEnums.TimeInForce.GTC)
                    "IOC" -> KTTimeInForceType(OrderEnums.TimeInForce.IOC)
                    "FOK" -> KTTimeInForceType(OrderEnums.TimeInForce.FOK)
                    else -> null
                }

                // CONTRACT_PRICE maps to LAST and MARK_PRICE to MARK. Any other workingType leaves
                // stopTriggerType unset.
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
                // finishDate equals updateTime because only FILLED orders reach this point.
                order.finishDate = StringUtils.longToString(item.updateTime)
                order.creationTimeTS = item.time
                order.updateTimeTS = item.updateTime

                order.filledAmount =
                    item.filledAmount?.let { StringUtils.removeTrailingZeros(it) } ?: ""

                // stopSign is the comparison shown against the trigger price. Stop-loss orders
                // read >= for buys and <= for sells, take-profit orders the reverse, and other
                // types get an empty sign.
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
                        // For trailing stops, the subtype's ordinal is looked up in
                        // OrderSwitchMaps.orderSubTypeMap. A result of 1 or 2 gives the stop-loss
                        // signs and 3 or 4 the take-profit signs. A null subtype becomes -1 and
                        // leaves the sign empty.
                        when (order.orderSubType?.value?.let { OrderSwitchMaps.orderSubTypeMap[it.ordinal] }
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
                    order.trailingDelta = item.trailingDelta ?: ""
                    order.activatePrice =
                        item.activatePrice?.let {
                            StringUtils.getDecimalFormattedPrice(it, priceDecimals)
                        } ?: ""
                }

                // The type table maps LIMIT_MAKER to LIMIT, so the post-only nature survives only
                // as this parameter.
                if (item.type == "LIMIT_MAKER") {
                    order.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY))
                }

                orders.add(order)
            }
        }

        // Sort the orders
        if (orders.size > 1) {
            orders.sortWith(DescendingOrderComparator())
        }

        return Resource.Success(orders)
    }

    /**
     * Used by fetchOrderTrades with futures user-trade replies. When request.order is set, trades
     * of other orders are dropped by orderId; with no order, every trade is kept. Prices use the
     * decimals of request.infoItem for each trade. The list is reversed at the end, so the reply's
     * last trade comes first.
     */
    private fun mapOrderTrades(response: Resource<*>, request: KTOrderTradesRequest): Resource<*> {
        if (response is Resource.Failure || response is Resource.Error) {
            return response
        }

        val response = response as Resource.Success<ArrayList<BNCOrderTradeResponse>>

        // Collect the trades
        val tradeItems: ArrayList<KTPartialTradeDetailItem> = ArrayList()

        val priceDecimals = request.infoItem.allowedPriceDecimals

        for (item in response.data!!.iterator()) {
            // When an order is given, keep only its trades
            if (request.order != null && request.order!!.orderId != item.orderId) continue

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
            // The reply flags the maker side, so a trade counts as a taker trade when that flag is
            // false.
            tradeItem.isTaker = !item.isOrderMaker
            tradeItem.feeAmount = item.commission?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            tradeItem.feeAsset = item.commissionAsset ?: ""
            // Realized PnL is kept as the raw reply string, without formatting.
            tradeItem.pnl = item.realizedPnl ?: ""

            tradeItems.add(tradeItem)
        }

        // Reverse the items list
        Collections.reverse(tradeItems)

        return Resource.Success(tradeItems)
    }


    /**
     * Spot counterpart of mapClosedOrders, used by fetchClosedOrderList, and only FILLED orders
     * are mapped. Trailing orders are recognised by their delta, and the executed price comes from
     * avgPrice. Entries whose exchange info cannot be found are skipped. More than one result is
     * sorted with OrderTimeComparator.
     */
    private fun mapClosedOrders2(
        source: Resource<*>,
        request: KTClosedOrdersRequest
    ): Resource<*> {
        return when (source) {

            is Resource.Failure, is Resource.Error -> source

            is Resource.Success -> {
                val orders = arrayListOf<KTOrderDetailItem>()
                // The cast is unchecked, so an element of another type fails only when it is read
                // in the loop.
                val bncOrders = source.data as ArrayList<BNCOrderDetailResponse>
                for (order in bncOrders) {
                    val status = order.status

                    if (status == "FILLED") {

                        val type: OrderEnums.OrderType
                        var subType: OrderEnums.OrderSubType? = null
                        if (order.hasTrailingDelta()) {

                            type = OrderEnums.OrderType.TRAILING_STOP
                            // A trailing order whose type is not one of the four keeps
                            // TRAILING_STOP with a null subtype, so its stopSign below ends up
                            // empty.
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

                            type = when (order.type) {
                                "MARKET" -> OrderEnums.OrderType.MARKET
                                "STOP_LOSS" -> OrderEnums.OrderType.STOP_LOSS
                                "STOP_LOSS_LIMIT" -> OrderEnums.OrderType.STOP_LOSS_LIMIT
                                "TAKE_PROFIT" -> OrderEnums.OrderType.TAKE_PROFIT
                                "TAKE_PROFIT_LIMIT" -> OrderEnums.OrderType.TAKE_PROFIT_LIMIT

                                "LIMIT_MAKER", "LIMIT" -> {
                                    OrderEnums.OrderType.LIMIT
                                }

                                else -> {
                                    OrderEnums.OrderType.LIMIT
                                }
                            }
                        }

                        val side =
                            if (order.side == "BUY") OrderEnums.OrderSide.BUY else OrderEnums.OrderSide.SELL

                        val ktStatus = OrderEnums.OrderStatus.FILLED

                        val infoItem = if (request.allMarkets || !request.infoItem.hasSymbol()) {
                            OrdersRepository.getInstance().getExchangeInfo(
                                order.symbol,
                                request.infoItem.tradingMode
                            )
                        } else {
                            request.infoItem
                        }

                        // A null lookup result skips the order without adding anything.
                        infoItem?.let { exchangeInfoItem ->

                            val item = KTOrderDetailItem(
                                infoItem = exchangeInfoItem,
                                orderType = KTOrderType(type),
                                orderSide = KTOrderSide(side),
                                status = KTOrderStatus(ktStatus))


                            item.orderSubType = subType?.let { KTOrderSubType(it) }
                            item.orderId = order.orderId.toString()
                            item.clientOrderId = order.clientOrderId ?: ""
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
                            item.executedPrice = order.avgPrice?.let {
                                StringUtils.getDecimalFormattedPrice(
                                    it,
                                    exchangeInfoItem.allowedPriceDecimals
                                )
                            } ?:""
                            item.amount = order.origQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                            item.filledAmount = order.executedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                            // The total is avgPrice × filled quantity, recomputed rather than read
                            // from the reply. For example, 40 × 0.5 gives 20.
                            item.total =
                                StringUtils.removeTrailingZeros(StringUtils.getStringValue(item.executedPriceValue * (item.filledAmountValue)))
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
                            item.finishDate = StringUtils.longToString(order.updateTime)
                            item.creationTimeTS = order.time
                            item.updateTimeTS = order.updateTime
                            item.filledAmount = order.executedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""

                            // Comparison sign shown for the trigger, depending on order type and side
                            item.stopSign = when (item.orderType.type) {
                                OrderEnums.OrderType.STOP_LOSS -> if (item.isBuy) ">=" else "<="
                                OrderEnums.OrderType.STOP_LOSS_LIMIT -> if (item.isBuy) ">=" else "<="
                                OrderEnums.OrderType.TAKE_PROFIT         -> if (item.isBuy) "<=" else ">="
                                OrderEnums.OrderType.TAKE_PROFIT_LIMIT   -> if (item.isBuy) "<=" else ">="

                                OrderEnums.OrderType.TRAILING_STOP -> when (item.orderSubType?.value) {
                                    OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS       -> if (item.isBuy) ">=" else "<="
                                    OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> if (item.isBuy) ">=" else "<="
                                    OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT         -> if (item.isBuy) "<=" else ">="
                                    OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT   -> if (item.isBuy) "<=" else ">="
                                    else -> ""
                                }
                                else -> ""
                            }

                            item.isWorking = order.isWorking

                            // Same conversion as mapOrderDetail: the delta is divided by 100, and
                            // the activation price is the reply's stopPrice.
                            if (order.hasTrailingDelta()) {
                                item.trailingDelta = StringUtils.getStringValue(
                                    StringUtils.getDividedValue(
                                        StringUtils.getDoubleValue(order.trailingDelta ?: ""),
                                        100.0
                                    )
                                )
                                item.activatePrice =
                                    order.stopPrice?.let {
                                        StringUtils.getDecimalFormattedPrice(it,
                                            exchangeInfoItem.allowedPriceDecimals)
                                    } ?: ""
                                item.trailingDate = order.trailingTime ?: ""
                                if (item.trailingDate == "-1") {
                                    item.trailingDate = ""
                                }
                            }

                            // LIMIT_MAKER was mapped to LIMIT above, so post-only is recorded only
                            // as a parameter.
                            if (order.type == "LIMIT_MAKER") {
                                item.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY))
                            }

                            orders.add(item)
                        }
                    }
                }

                if (orders.size > 1) {
                    orders.sortWith(OrderTimeComparator())
                }
                Resource.Success(orders)
            }
        }
    }

    /**
     * Used by fetchTradesForOrder with spot trade replies. Unlike mapOrderTrades, no orderId
     * filter is applied, so every trade in the reply is kept, and the maker flag is read from
     * isMaker. The result is reversed, which puts the reply's last trade first.
     */
    private fun mapOrderTrades2(
        source: Resource<*>,
        request: KTOrderTradesRequest
    ): Resource<*> {
        return when (source) {

            is Resource.Failure, is Resource.Error -> source

            is Resource.Success -> {
                val trades = ArrayList<KTPartialTradeDetailItem>()
                val tradeList = source.data as ArrayList<BNCOrderTradeResponse>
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
                    trade.isTaker = !item.isMaker
                    trade.feeAmount = item.commission?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                    trade.feeAsset = item.commissionAsset ?: ""
                    trade.pnl = item.realizedPnl ?: ""
                    trades.add(trade)
                }
                Collections.reverse(trades)
                Resource.Success(trades)
            }
        }
    }

    /**
     * Used by placeOrder. The single futures order reply is built with buildFuturesOrderDetail and
     * wrapped in a one-element list. This gives callers the same list shape that the spot
     * mapBuyOrder returns.
     */
    private fun mapFuturesBuyOrder(
        source: Resource<*>,
        request: KTOrderRequest
    ): Resource<*> {
        return when (source) {
            is Resource.Failure, is Resource.Error -> source

            is Resource.Success -> {
                val orders = arrayListOf<KTOrderDetailItem>()
                val bncOrderResponse = source.data as BNCFuturesOrderDetailResponse

                val ktOrder = buildFuturesOrderDetail(bncOrderResponse, request)
                orders.add(ktOrder)

                Resource.Success(orders)
            }
        }
    }

    /**
     * Used by submitOrder. A reply with nested orders yields one item per nested order, each built
     * with buildSpotOrderDetail; otherwise the reply itself is the single order. With more than
     * one item, the OCO legs are then cross-linked.
     */
    private fun mapBuyOrder(
        source: Resource<*>,
        request: KTOrderRequest
    ): Resource<*> {

        return when (source) {

            is Resource.Failure, is Resource.Error -> source

            is Resource.Success -> {
                val orders = arrayListOf<KTOrderDetailItem>()
                val orderResponse = source.data as BNCBuyOrderResponse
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
                    // Each OCO item's relatedOrder becomes another OCO item with the same
                    // non-empty orderListId and a different orderId, and with more than two such
                    // legs the last match in list order wins. buildSpotOrderDetail fills
                    // orderListId only when the request isOco.
                    orders.forEach { item ->
                        if (item.isOcoStrategy) {
                            orders.forEach { relatedItem ->
                                if (relatedItem.isOcoStrategy && relatedItem.orderId != item.orderId) {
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

    /**
     * Used by fetchTicker24h. Besides building the item, the mapper writes the last price to
     * PriceCache under the symbol and the request's trading mode. The cache is therefore updated
     * as a side effect of mapping.
     */
    private fun mapTicker24h(
        source: Resource<*>,
        request: KTTicker24hRequest
    ): Resource<*> {
        return when (source) {

            is Resource.Failure, is Resource.Error -> source

            is Resource.Success -> {
                val bncResponse = source.data as BNCTickerResponse
                val ticker24h = KTTicker24hItem(
                    symbol = bncResponse.symbol,
                    highPrice = bncResponse.highPriceValue,
                    lowPrice = bncResponse.lowPriceValue,
                    openPrice = bncResponse.openPriceValue,
                    lastPrice = bncResponse.lastPriceValue,
                    bidPrice = bncResponse.bidPriceValue,
                    askPrice = bncResponse.askPriceValue,
                    quoteVolume = bncResponse.quoteVolumeValue,
                    volume = bncResponse.volumeValue,
                    change24 = bncResponse.priceChangePercentValue,
                    closeTime = bncResponse.closeTime
                )

                PriceCache.setRate(
                    ticker24h.symbol,
                    ticker24h.lastPrice,
                    request.infoItem.tradingMode
                )

                Resource.Success(ticker24h)
            }
        }
    }

    /**
     * Maps a futures account reply into the position of request.infoItem's symbol. The
     * FUTURES_BALANCE marker is cleared before the outcome is checked, so waiting loaders stop
     * polling on failure too. isLocal is true when fetchPositionInfoCached passes a stored reply,
     * and in that case nothing is stored again.
     */
    private fun mapPositionInfo(
        source: Resource<*>,
        request: KTGetPositionInfoRequest,
        isLocal: Boolean
    ): Resource<*> {

        val cachedRequestType = BalanceType.FUTURES_BALANCE
        removeItem(cachedRequestType)
        return when (source) {
            is Resource.Failure, is Resource.Error -> source

            is Resource.Success -> {

                if (!isLocal) {
                    cacheValue(source.data, cachedRequestType)
                }
                val responseItem = KTPositionInfoItem(request.infoItem)
                    val balance = source.data as BNCFuturesBalanceResponse

                // The isolated flag of the symbol's position decides further down whether a cross
                // margin balance is set. When there is no position for the symbol, it counts as
                // not isolated.
                val isolatedMargin =
                    balance.positions?.find { it.symbol == request.infoItem.symbol }?.isIsolated
                        ?: false

                // Every position entry of the symbol is visited, so in hedge mode the LONG and
                // SHORT entries fill separate slots.
                for (positionItem in balance.positions) {
                    if (request.infoItem.symbol == positionItem.symbol) {

                        val item = KTPositionInfoEntryItem(request.infoItem)
                        item.initialMargin = StringUtils.getStringValue(positionItem.positionInitialMargin)
                        item.maintMargin = StringUtils.getStringValue(positionItem.maintMargin)
                        item.unrealizedProfit = StringUtils.getStringValue(positionItem.unrealizedProfit)
                        item.leverage = StringUtils.getStringValue(positionItem.leverage)
                        item.entryPrice = StringUtils.getStringValue(positionItem.entryPrice)
                        item.maxNotionalValue = StringUtils.getStringValue(positionItem.maxNotional)

                        item.positionAmt = StringUtils.getStringValue(positionItem.positionAmt)

                        // A zero position amount counts as LONG.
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
                                item.marginBalance =
                                    StringUtils.getStringValue(asset.crossWalletBalance + asset.crossUnPnl)
                                item.marginModeType = KTMarginModeType(OrderEnums.MarginMode.CROSS)
                            }
                        }

                        // Entries without a position are dropped. BOTH fills the one-way slot,
                        // LONG and SHORT fill the hedge slots, and any other side is ignored.
                        // Unlike mapPositionInfo2, responseItem.hedge is not set here.
                        if (item.isHasPosition()) {
                            when (positionItem.positionSide ?: "") {
                                "BOTH" -> responseItem.positionItem = item
                                "LONG" -> {
                                    item.hedge = true
                                    responseItem.longPositionItem = item
                                }

                                "SHORT" -> {
                                    item.hedge = true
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



    /**
     * Used by fetchFuturesTickers. Tickers outside request.containsSymbol are dropped. The rest
     * are keyed by StringUtils.getMarketIdentifier of symbol and trading mode, and each last price
     * goes to PriceCache. The whole list is stored under FUTURES_ALL_MARKETS_TICKERS, which
     * fetchFuturesTickersCached returns when caching is on. No in-flight marker is involved.
     */
    private fun mapFuturesTickers(result: Resource<*>, request: KTAllTickersRequest): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> {
            val tickersList = KTAllTickersItem()
            val lastPriceDetailBaseItemList =
                (result.data as ArrayList<BNCTickerResponse>).mapNotNull {
                    val symbol = it.symbol
                    if (!request.containsSymbol(symbol)) {
                        return@mapNotNull null
                    }

                    KTTicker24hItem(
                        symbol,
                        it.highPriceValue,
                        it.lowPriceValue,
                        it.openPriceValue,
                        it.lastPriceValue,
                        it.bidPriceValue,
                        it.askPriceValue,
                        it.quoteVolumeValue,
                        it.volumeValue,
                        it.priceChangePercentValue,
                        it.closeTime
                    )
                }.also {
                    lastPriceDetailBaseItemList -> with(tickersList) {
                        for (lastPriceBaseItem in lastPriceDetailBaseItemList) {
                            putTicker24h(
                                StringUtils.getMarketIdentifier(
                                    lastPriceBaseItem.symbol,
                                    request.tradingMode
                                ),
                                lastPriceBaseItem
                            )
                            PriceCache.setRate(
                                lastPriceBaseItem.symbol,
                                lastPriceBaseItem.lastPrice,
                                request.tradingMode
                            )
                        }
                    }
                }
            cacheValue(tickersList, BalanceType.FUTURES_ALL_MARKETS_TICKERS)
            Resource.Success(tickersList)
        }
    }

    /**
     * Spot twin of mapFuturesTickers. It stores its result under SPOT_ALL_MARKETS_TICKERS for
     * fetchSpotTickersCached.
     */
    private fun mapSpotTickers(result: Resource<*>, request: KTAllTickersRequest): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> {
            val tickersList = KTAllTickersItem()
            val lastPriceDetailBaseItemList =
                (result.data as ArrayList<BNCTickerResponse>).mapNotNull {
                    val symbol = it.symbol
                    if (!request.containsSymbol(symbol)) {
                        return@mapNotNull null
                    }

                    KTTicker24hItem(
                        symbol,
                        it.highPriceValue,
                        it.lowPriceValue,
                        it.openPriceValue,
                        it.lastPriceValue,
                        it.bidPriceValue,
                        it.askPriceValue,
                        it.quoteVolumeValue,
                        it.volumeValue,
                        it.priceChangePercentValue,
                        it.closeTime
                    )
                }.also {
                    lastPriceDetailBaseItemList -> with(tickersList) {
                        for (lastPriceBaseItem in lastPriceDetailBaseItemList) {
                            putTicker24h(
                                StringUtils.getMarketIdentifier(
                                    lastPriceBaseItem.symbol,
                                    request.tradingMode
                                ),
                                lastPriceBaseItem
                            )
                            PriceCache.setRate(
                                lastPriceBaseItem.symbol,
                                lastPriceBaseItem.lastPrice,
                                request.tradingMode
                            )
                        }
                    }
                }
            cacheValue(tickersList, BalanceType.SPOT_ALL_MARKETS_TICKERS)
            Resource.Success(tickersList)
        }
    }

    /**
     * Maps a futures account reply to one leverage entry per position, keyed by symbol plus
     * "_FUTURES", so "XYZ" becomes "XYZ_FUTURES". The FUTURES_BALANCE marker is cleared first.
     * Unless callback is true for a stored reply, the reply is stored under FUTURES_BALANCE, the
     * same slot that mapPositionInfo and the balance mapper use.
     */
    private fun mapFuturesLeverages(
        result: Resource<*>,
        request: KTGetAllLeverageItemsRequest,
        callback: Boolean = false
    ): Resource<*> {
        removeItem(BalanceType.FUTURES_BALANCE)
        return when (result) {
            is Resource.Failure, is Resource.Error -> result
            is Resource.Success -> {
                if (!callback) {
                    cacheValue(result.data, BalanceType.FUTURES_BALANCE)
                }
                val leverageList = KTAllLeverageItems()
                // A reply without positions gives an empty leverage list.
                if ((result.data as BNCFuturesBalanceResponse).positions != null) {
                    for (item in (result.data as BNCFuturesBalanceResponse).positions!!) {
                        val leverageItem = KTLeverageItem()
                        leverageItem.leverage = item.leverage
                        leverageList.add(leverageItem, item.symbol + "_FUTURES")
                    }
                }
                Resource.Success(leverageList)
            }
        }
    }

    /**
     * Used by fetchIncomeHistory. An income is kept only if the repository knows its symbol in
     * FUTURES mode and toTransactionType recognises its incomeType. Others are dropped silently,
     * so the result can be shorter than the reply, or empty.
     */
    private fun mapIncomes(result: Resource<*>, requestSt: KTTransactionsRequest): Resource<*> =
        when (result) {
            is Resource.Failure, is Resource.Error -> result
            is Resource.Success -> {
                @Suppress("UNCHECKED_CAST")
                val incomesList = result.data as ArrayList<BNCIncomeResponse>
                val resultList = ArrayList<KTTransactionItem>()
                for (item in incomesList) {
                    val exchangeInfoItem = OrdersRepository.getInstance().getExchangeInfo(
                        item.symbol,
                        "FUTURES"
                    )
                    if (exchangeInfoItem != null) {
                        val transactionTypeItem = toTransactionType(item.incomeType)
                        if (transactionTypeItem != null) {
                            val transactionItem =
                                KTTransactionItem(exchangeInfoItem, transactionTypeItem).also {
                                    it.income = item.income
                                    it.asset = item.asset
                                    it.info = item.info
                                    it.ts = item.time
                                    it.tranId = item.tranId
                                    it.tradeId = item.tradeId
                                }
                            resultList.add(transactionItem)
                        }
                    }
                }
                Resource.Success(resultList)
            }
        }

    /**
     * Used by fetchLeverageBrackets and loadLeverageBrackets. It clears the MAX_LEVERAGE marker
     * and stores the raw list unless callback is true. Leverage is taken from the first element
     * only, so an empty list gives an item with an empty string.
     */
    private fun mapMaxLeverage(
        result: Resource<*>,
        request: KTGetMaxLeverageRequest,
        callback: Boolean = false
    ): Resource<*> {
        removeItem(BalanceType.MAX_LEVERAGE)
        return when (result) {
            is Resource.Failure, is Resource.Error -> result
            is Resource.Success -> {
                if (!callback) {
                    cacheValue(result.data, BalanceType.MAX_LEVERAGE)
                }
                @Suppress("UNCHECKED_CAST") val incomesList = result.data as ArrayList<BNCGetMaxLeverageResponse>
                var leverage = ""
                for (item in incomesList) {
                    leverage = item.leverage
                    break
                }
                Resource.Success(KTMaxLeverageItem(leverage))
            }
        }
    }

    /**
     * Success content is discarded and becomes KTEmptyResponse. The margin mode and position mode
     * mappers below follow the same pattern.
     */
    private fun mapUpdateLeverageResponse(
        result: Resource<*>,
        request: KTUpdateLeverageRequest
    ): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> Resource.Success(KTEmptyResponse())
    }

    private fun mapUpdateMarginModeResponse(
        result: Resource<*>,
        request: KTUpdateMarginModeRequest
    ): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> Resource.Success(KTEmptyResponse())
    }

    /**
     * Used by fetchPositionInfo and loadPositionInfo with position-risk replies. It clears the
     * FUTURES_MARGIN_POSITION marker and stores the raw list unless callback is true. Every entry
     * is mapped without filtering by symbol or by whether a position exists. A later entry with
     * the same side overwrites an earlier one.
     */
    private fun mapPositionInfo2(
        result: Resource<*>,
        request: KTGetPositionInfoRequest,
        callback: Boolean = false
    ): Resource<*> {
        removeItem(BalanceType.FUTURES_MARGIN_POSITION)
        return when (result) {
            is Resource.Failure, is Resource.Error -> result
            is Resource.Success -> {
                if (!callback) {
                    cacheValue(result.data, BalanceType.FUTURES_MARGIN_POSITION)
                }
                val resultItem = KTPositionInfoItem(request.infoItem).also {
                    it.hedge = false
                }

                @Suppress("UNCHECKED_CAST") val responseList =
                    result.data as ArrayList<BNCMarginPositionResponse>
                for (item in responseList) {
                    val entryItem = KTPositionInfoEntryItem(request.infoItem).also {
                        var type = OrderEnums.MarginMode.CROSS
                        // marginType is compared case-insensitively with "isolated". Null or any
                        // other value means CROSS.
                        if (item.marginType != null && item.marginType.equals(
                                "isolated",
                                true
                            )
                        ) {
                            type = OrderEnums.MarginMode.ISOLATED
                        }
                        it.marginModeType = KTMarginModeType(type)
                        it.entryPrice = StringUtils.getStringValue(item.entryPrice)
                        // autoAddMargin is true only for the exact string "true".
                        it.autoAddMargin = item.isAutoAddMargin == "true"
                        it.isolatedMargin = StringUtils.getStringValue(item.isolatedMargin)
                        it.leverage = StringUtils.intToString(item.leverage)
                        it.liquidationPrice = StringUtils.getStringValue(item.liquidationPrice)
                        it.markPrice = StringUtils.getStringValue(item.markPrice)
                        it.maxNotionalValue = item.maxNotionalValue ?: ""
                        it.positionAmt = StringUtils.getStringValue(item.positionAmt)
                        it.notional = item.notional ?: ""
                        it.isolatedWallet = StringUtils.getStringValue(item.isolatedWallet)
                        it.unrealizedProfit = StringUtils.getStringValue(item.unRealizedProfit)
                        // In isolated mode the position margin is the isolated margin minus
                        // unrealized profit, so 12 − 2 gives 10, and marginBalance reuses the
                        // isolated margin string. Cross entries leave both fields unset.
                        if (it.isIsolatedMode) {
                            it.positionMargin =
                                StringUtils.getStringValue(item.isolatedMargin - item.unRealizedProfit)
                            it.marginBalance = it.isolatedMargin
                        }
                        it.positionSide = if (it.positionAmtValue >= 0) {
                            KTPositionSide(OrderEnums.PositionSide.LONG)
                        } else {
                            KTPositionSide(OrderEnums.PositionSide.SHORT)
                        }
                    }
                    // BOTH fills the one-way slot. LONG or SHORT marks both the entry and the
                    // whole result as hedge; the result's hedge starts false.
                    when (item.positionSide ?: "") {
                        "BOTH" -> {
                            resultItem.positionItem = entryItem
                        }
                        "LONG" -> {
                            entryItem.hedge = true
                            resultItem.longPositionItem = entryItem
                            resultItem.hedge = true
                        }
                        "SHORT" -> {
                            entryItem.hedge = true
                            resultItem.shortPositionItem = entryItem
                            resultItem.hedge = true
                        }
                    }
                }

                Resource.Success(resultItem)
            }
        }
    }

    private fun mapUpdatePositionModeResponse(
        result: Resource<*>,
        request: KTUpdatePositionModeRequest
    ): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> Resource.Success(KTEmptyResponse())
    }

    /**
     * Used by checkCredentials. The account reply's uid becomes the uuid, paired with the API key
     * that was checked.
     */
    private fun mapApiCredentials(
        result: Resource<*>,
        request: KTCheckAPICredentialsRequest
    ): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> {
            val item = KTUserUUIDItem().also {
                it.uuid = (result.data as BNCBalanceResponse).uid
                it.apiKey = request.credentials.apiKey
            }
            Resource.Success(item)
        }
    }

    /**
     * Used by fetchKlines and fetchKlinesPage. Rows with fewer than 11 columns are skipped without
     * using up an index, so the indexes run 0, 1, 2 over the kept rows only. Each item takes
     * columns 2, 3, 1, 4, 7 and 5 as doubles, then column 0 as a long, in that constructor order.
     */
    private fun mapKlines(result: Resource<*>, request: KTKlinesRequest): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> {
            val resultList: ArrayList<KTKlineItem> = ArrayList()

            @Suppress("UNCHECKED_CAST") val klineRows = result.data as ArrayList<ArrayList<String>>
            var index = 0
            for (innerStr in klineRows) {
                if (innerStr.size < 11) {
                    continue
                }

                val item = KTKlineItem(
                    index,
                    StringUtils.getDoubleValue(innerStr[2]),
                    StringUtils.getDoubleValue(innerStr[3]),
                    StringUtils.getDoubleValue(innerStr[1]),
                    StringUtils.getDoubleValue(innerStr[4]),
                    StringUtils.getDoubleValue(innerStr[7]),
                    StringUtils.getDoubleValue(innerStr[5]),
                    StringUtils.getLongValue(innerStr[0])
                )

                resultList.add(item)
                index++
            }

            Resource.Success(KTKlinesList(resultList, request.infoItem.symbol))
        }
    }

    /**
     * Used by fetchLastTrades. Each reply trade becomes a KTLastTradeItem, and the filled list is
     * reversed so the reply's last trade comes first.
     */
    private fun mapLastTrades(result: Resource<*>): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> {
            val lastTradeList =
                (result.data as ArrayList<BNCLastTradeResponse>).map {
                    KTLastTradeItem(it.price, it.qty, it.isBuyerMaker, it.time)
                }

            val tradesList = KTLastTradesList().also {
                lastPriceDetailBaseItemList -> with(lastPriceDetailBaseItemList) {
                    for (lastTradeItem in lastTradeList) {
                        add(lastTradeItem)
                    }
                }
            }

            Collections.reverse(tradesList.items)
            Resource.Success(tradesList)
        }
    }

    /**
     * Used by fetchWalletInfo with a futures account reply. Every asset is kept with its wallet
     * and available balance, zero balances included, unlike mapWallet. An exception stops the loop
     * but keeps the assets added so far.
     */
    private fun mapWallets(result: Resource<*>): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> {
            val resultList = KTWalletItem()

            try {
                if ((result.data as BNCFuturesBalanceResponse).assets != null) {
                    for (item in (result.data as BNCFuturesBalanceResponse).assets!!) {
                        resultList.add(
                            KTMarketBalanceItem(
                                item.asset,
                                CurrenciesRepository.getInstance().getCurrencyName(item.asset),
                                item.asset.lowercase(Locale.ROOT),
                                item.walletBalance,
                                item.availableBalance
                            )
                        )
                    }
                }
            } catch (ignore: Exception) {}

            Resource.Success(resultList)
        }
    }

    /**
     * Used by fetchMarkInfo. It copies the mark-price reply's fields into KTMarkInfoItem without
     * formatting.
     */
    private fun mapMarkInfo(result: Resource<*>): Resource<*> = when (result) {
        is Resource.Failure, is Resource.Error -> result
        is Resource.Success -> {
            with ((result.data as BNCMarkPriceResponse)) {
                val item =
                    KTMarkInfoItem(symbol, markPrice, indexPrice, lastFundingRate, nextFundingTime, estimatedSettlePrice)

                Resource.Success(item)
            }
        }
    }

    // Maps exchange order responses to order detail items and balance responses to
    // wallet and futures balance results.

    // ── Order detail builders ─────────────────────────────────────────────────

    private fun buildFuturesOrderDetail(
        resource: BNCFuturesOrderDetailResponse,
        request: KTOrderRequest
    ): KTOrderDetailItem {
        // PARTIALLY_FILLED maps to OPEN here, and an unrecognised status is also treated
        // as OPEN.
        val status: KTOrderStatus = when (resource.status) {
            "NEW",
            "PARTIALLY_FILLED"           -> KTOrderStatus(OrderStatus.OPEN)
            "FILLED"                     -> KTOrderStatus(OrderStatus.FILLED)
            "CANCELED",
            "PENDING_CANCEL"             -> KTOrderStatus(OrderStatus.CANCELED)
            "REJECTED"                   -> KTOrderStatus(OrderStatus.REJECTED)
            "EXPIRED"                    -> KTOrderStatus(OrderStatus.EXPIRED)
            else                         -> KTOrderStatus(OrderStatus.OPEN)
        }
        // Same futures type table and originalType override as mapFuturesOrderDetail. The built
        // order takes its side, time in force, price decimals and parameters from the request.
        // Status, type, amounts and prices come from the reply.
        val type: KTOrderType = KTOrderType(
            when (resource.type) {
                "TAKE_PROFIT"          -> OrderType.TAKE_PROFIT_LIMIT
                "MARKET"               -> OrderType.MARKET
                "LIMIT_MAKER", "LIMIT"   -> OrderType.LIMIT
                "STOP_MARKET"          -> OrderType.STOP_LOSS
                "STOP"                 -> OrderType.STOP_LOSS_LIMIT
                "TRAILING_STOP_MARKET" -> OrderType.TRAILING_STOP
                "TAKE_PROFIT_MARKET"   -> OrderType.TAKE_PROFIT
                else                   -> OrderType.LIMIT
            }
        ).let {
            if (resource.originalType == "TRAILING_STOP_MARKET") KTOrderType(OrderType.TRAILING_STOP) else it
        }
        val subType: KTOrderSubType? = if (resource.isTrailing) KTOrderSubType(OrderSubType.TS_TYPE_TAKE_PROFIT) else null

        // The side comes from the request, not from the reply.
        val item = KTOrderDetailItem(request.infoItem, type, request.orderSide, status).apply {
            orderSubType = subType
            val allowedDecimals = request.infoItem.allowedPriceDecimals
            timeInForce  = request.timeInForce
            orderId      = resource.orderId.toString()
            amount       = resource.amount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            filledAmount = resource.filledAmount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            var orderTotal = resource.cumQuote?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            price        = resource.price?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
            if (isFilled) {
                if (priceValue > 0.0) executedPrice = price
                else executedPrice = StringUtils.getDecimalFormattedPrice(StringUtils.getStringValue(StringUtils.getDividedValue(StringUtils.getDoubleValue(orderTotal), filledAmountValue)), allowedDecimals)
            }
            stopPrice    = resource.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
            if (amount != filledAmount) {
                orderTotal = when {
                    priceValue     > 0.0 -> StringUtils.getStringValue(StringUtils.getMultipliedValue(priceValue, amountValue))
                    stopPriceValue > 0.0 -> StringUtils.getStringValue(StringUtils.getMultipliedValue(stopPriceValue, amountValue))
                    else                 -> request.total
                }
            }
            total        = orderTotal
            isReduceOnly = resource.isReduceOnly
            clientOrderId = resource.clientOrderId ?: ""
            // startDate comes from updateTime here, whereas the list mappers use time.
            startDate    = StringUtils.longToString(resource.updateTime)

            val workingType = resource.workingType ?: ""
            if (workingType == "CONTRACT_PRICE") stopTriggerType = KTTriggerType(TriggerPriceType.LAST)
            else if (workingType == "MARK_PRICE") stopTriggerType = KTTriggerType(TriggerPriceType.MARK)

            stopSign = when (orderType.type) {
                OrderType.STOP_LOSS, OrderType.STOP_LOSS_LIMIT -> if (isBuy) ">=" else "<="
                OrderType.TAKE_PROFIT, OrderType.TAKE_PROFIT_LIMIT -> if (isBuy) "<=" else ">="
                OrderType.TRAILING_STOP -> when (orderSubType?.value) {
                    OrderSubType.TS_TYPE_STOP_LOSS, OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> if (isBuy) ">=" else "<="
                    OrderSubType.TS_TYPE_TAKE_PROFIT, OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> if (isBuy) "<=" else ">="
                    else -> ""
                }
                else -> ""
            }
            if (resource.isTrailing) {
                trailingDelta = resource.trailingDelta ?: ""
                activatePrice = resource.activatePrice?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
            }
            // Every parameter of the request is copied onto the built order.
            request.parameters.forEach { addParameter(it) }
        }
        return item
    }

    /**
     * Spot builder used by mapBuyOrder for each returned order. PARTIALLY_FILLED counts as OPEN,
     * and trailing orders are recognised by their delta and take their subtype from the type. The
     * start date comes from transactTime.
     */
    private fun buildSpotOrderDetail(
        resource: BNCBuyOrderResponse,
        request: KTOrderRequest
    ): KTOrderDetailItem {
        val status: KTOrderStatus = when (resource.status) {
            "NEW", "PARTIALLY_FILLED"           -> KTOrderStatus(OrderStatus.OPEN)
            "FILLED"                            -> KTOrderStatus(OrderStatus.FILLED)
            "CANCELED", "PENDING_CANCEL"        -> KTOrderStatus(OrderStatus.CANCELED)
            "REJECTED"                          -> KTOrderStatus(OrderStatus.REJECTED)
            "EXPIRED"                           -> KTOrderStatus(OrderStatus.EXPIRED)
            else                                -> KTOrderStatus(OrderStatus.OPEN)
        }
        var subType: KTOrderSubType? = null
        // subType is assigned inside the if expression, so only the trailing branch sets it. An
        // unlisted type on that branch gives TRAILING_STOP with a null subtype.
        val type: KTOrderType = if (resource.hasTrailingDelta()) {
            subType = when (resource.type) {
                "TAKE_PROFIT"       -> KTOrderSubType(OrderSubType.TS_TYPE_TAKE_PROFIT)
                "STOP_LOSS"         -> KTOrderSubType(OrderSubType.TS_TYPE_STOP_LOSS)
                "TAKE_PROFIT_LIMIT" -> KTOrderSubType(OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT)
                "STOP_LOSS_LIMIT"   -> KTOrderSubType(OrderSubType.TS_TYPE_STOP_LOSS_LIMIT)
                else -> null
            }
            KTOrderType(OrderType.TRAILING_STOP)
        } else {
            KTOrderType(
                when (resource.type) {
                    "TAKE_PROFIT"        -> OrderType.TAKE_PROFIT
                    "MARKET"             -> OrderType.MARKET
                    "LIMIT_MAKER", "LIMIT" -> OrderType.LIMIT
                    "STOP_LOSS"          -> OrderType.STOP_LOSS
                    "TAKE_PROFIT_LIMIT"  -> OrderType.TAKE_PROFIT_LIMIT
                    "STOP_LOSS_LIMIT"    -> OrderType.STOP_LOSS_LIMIT
                    else                 -> OrderType.LIMIT
                }
            )
        }
        val item = KTOrderDetailItem(request.infoItem, type, request.orderSide, status).apply {
            orderSubType = subType
            val allowedDecimals = request.infoItem.allowedPriceDecimals
            timeInForce  = request.timeInForce
            orderId      = resource.orderId.toString()
            amount       = resource.origQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            filledAmount = resource.executedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            var orderTotal = resource.cummulativeQuoteQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            price        = resource.price?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
            if (isFilled) {
                if (priceValue > 0.0) executedPrice = price
                else executedPrice = StringUtils.getDecimalFormattedPrice(StringUtils.getStringValue(StringUtils.getDividedValue(StringUtils.getDoubleValue(orderTotal), filledAmountValue)), allowedDecimals)
            }
            stopPrice    = resource.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
            if (amount != filledAmount) {
                orderTotal = when {
                    priceValue     > 0.0 -> StringUtils.getStringValue(StringUtils.getMultipliedValue(priceValue, amountValue))
                    stopPriceValue > 0.0 -> StringUtils.getStringValue(StringUtils.getMultipliedValue(stopPriceValue, amountValue))
                    else                 -> request.total
                }
            }
            total          = orderTotal
            clientOrderId  = resource.clientOrderId ?: ""
            startDate     = StringUtils.longToString(resource.transactTime)
            stopSign = when (orderType.type) {
                OrderType.STOP_LOSS, OrderType.STOP_LOSS_LIMIT -> if (isBuy) ">=" else "<="
                OrderType.TAKE_PROFIT, OrderType.TAKE_PROFIT_LIMIT -> if (isBuy) "<=" else ">="
                OrderType.TRAILING_STOP -> when (orderSubType?.value) {
                    OrderSubType.TS_TYPE_STOP_LOSS, OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> if (isBuy) ">=" else "<="
                    OrderSubType.TS_TYPE_TAKE_PROFIT, OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> if (isBuy) "<=" else ">="
                    else -> ""
                }
                else -> ""
            }
            isWorking = resource.isWorking
            if (resource.hasTrailingDelta()) {
                // The exchange reports the trailing delta in basis points
                trailingDelta  = StringUtils.getStringValue(StringUtils.getDividedValue(StringUtils.getDoubleValue(resource.trailingDelta ?: ""), 100.0))
                activatePrice = resource.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
                trailingDate  = resource.trailingTime ?: ""
                if (trailingDate == "-1") {
                    trailingDate = ""
                }
            }
            // isOCO and orderListId are set only for OCO requests. That orderListId is what
            // mapBuyOrder's leg linking compares.
            if (request.isOco()) {
                isOCO       = true
                orderListId = resource.orderListId ?: ""
            }
            request.parameters.forEach { addParameter(it) }
        }
        return item
    }

    // ── Balance mappers ───────────────────────────────────────────────────────

    private fun mapFuturesBalance(
        resource: Resource<*>,
        request: KTMarketBalancesRequest,
        isCached: Boolean
    ): Resource<*> {
        // Used by fetchMarketBalances and fetchBalancesOrCached. It clears the FUTURES_BALANCE
        // marker and, unless isCached, stores the reply there. Only the quote currency's asset is
        // read. Its available figure is the isolated balance when the symbol's position is
        // isolated, and the available balance otherwise. The base slot of KTMarketBalancesItem
        // stays null; toMarketBalances shows the order as base, then quote.
        val balanceType = BalanceType.FUTURES_BALANCE
        removeItem(balanceType)
        return when (resource) {
            is Resource.Failure, is Resource.Error -> resource
            is Resource.Success -> {
                if (!isCached) {
                    cacheValue(resource.data, balanceType)
                }
                val quoteCurrency = request.infoItem.quoteCurrency
                // A malformed response yields no balance instead of an error
                val balance: KTMarketBalanceItem? = try {
                    val response = resource.data as BNCFuturesBalanceResponse
                    if (response.assets != null) {
                        val isIsolated = response.positions
                            .firstOrNull { it.symbol == request.infoItem.symbol }
                            ?.isIsolated ?: false
                        // The asset match is case-sensitive. When no asset matches, the balance is
                        // null inside a Success.
                        response.assets
                            .firstOrNull { it.asset.equals(quoteCurrency) }
                            ?.let { assetBalance ->
                                KTMarketBalanceItem(
                                    quoteCurrency,
                                    CurrenciesRepository.getInstance().getCurrencyName(quoteCurrency),
                                    quoteCurrency.lowercase(),
                                    assetBalance.walletBalance,
                                    if (isIsolated) assetBalance.isolatedBalance else assetBalance.availableBalance,
                                    assetBalance.marginBalance
                                )
                            }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }
                Resource.Success(KTMarketBalancesItem(null, balance))
            }
        }
    }

    /**
     * Used by fetchWalletBalance with a spot account reply. An asset is listed only when both its
     * total and free amounts are above zero, so a total of 5 with free 0 is left out. An exception
     * ends the loop and keeps the assets added before it.
     */
    private fun mapWallet(resource: Resource<*>): Resource<*> {
        return when (resource) {
            is Resource.Failure, is Resource.Error -> resource
            is Resource.Success -> {
                val wallet = KTWalletItem()
                // A malformed response keeps the balances mapped so far
                try {
                    for (currencyBalance in (resource.data as BNCBalanceResponse).balances) {
                        val asset = currencyBalance.asset
                        val name = CurrenciesRepository.getInstance().getCurrencyName(currencyBalance.asset)
                        val icon = currencyBalance.asset.lowercase()
                        val total = currencyBalance.totalValue
                        val available = currencyBalance.freeValue
                        if (total > 0.0 && available > 0.0) {
                            wallet.add(KTMarketBalanceItem(asset, name, icon, total, available))
                        }
                    }
                } catch (e: Exception) {
                }
                Resource.Success(wallet)
            }
        }
    }


    /**
     * Used by every listen-key method. A Success returns just the key string, which is empty when
     * the reply has none. A Resource that is neither Success, Failure nor Error throws
     * NoWhenBranchMatchedException.
     */
    private fun extractListenKey(resource: Resource<*>): Resource<*> {
        if (resource is Resource.Failure || resource is Resource.Error) {
            return resource
        }
        if (resource is Resource.Success) {
            val data = resource.data as BNCUserDataStreamListenKeyResponse
            return Resource.Success(data.listenKey ?: "")
        }
        throw NoWhenBranchMatchedException()
    }

    // Returns the balances of the market's base and quote currencies
    private fun toMarketBalances(resource: Resource<*>, exchangeInfo: ExchangeInfoItem, skipCache: Boolean = false): Resource<*> {
        // Used by getAccountBalances and by the cached branch of getBalancesWithDelay. It clears
        // the SPOT_BALANCE marker and stores the reply unless skipCache. The loop stops once both
        // currencies are found, and a currency that never appears stays null. If base and quote
        // are equal, only the quote slot is filled.
        removeItem(BalanceType.SPOT_BALANCE)
        when (resource) {
            is Resource.Failure, is Resource.Error -> return resource
            is Resource.Success -> {
                if (!skipCache) {
                    cacheValue(resource.data, BalanceType.SPOT_BALANCE)
                }
                val currency1 = exchangeInfo.quoteCurrency
                val currency2 = exchangeInfo.baseCurrency
                var currency1Item: KTMarketBalanceItem? = null
                var currency2Item: KTMarketBalanceItem? = null
                try {
                    for (balance in (resource.data as BNCBalanceResponse).getBalances()) {
                        when {
                            balance.asset.equals(currency1) -> {
                                currency1Item = KTMarketBalanceItem(
                                    currency1,
                                    CurrenciesRepository.getInstance().getCurrencyName(currency1),
                                    currency1.lowercase(Locale.ROOT),
                                    balance.totalValue,
                                    balance.freeValue
                                )
                            }
                            balance.asset.equals(currency2) -> {
                                currency2Item = KTMarketBalanceItem(
                                    currency2,
                                    CurrenciesRepository.getInstance().getCurrencyName(currency2),
                                    currency2.lowercase(Locale.ROOT),
                                    balance.totalValue,
                                    balance.freeValue
                                )
                            }
                        }
                        if (currency1Item != null && currency2Item != null) {
                            break
                        }
                    }
                } catch (_: Exception) {
                }
                val marketBalances = KTMarketBalancesItem(currency2Item, currency1Item)
                return Resource.Success(marketBalances)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Keys each ticker by its raw symbol, unlike the all-tickers mappers, which key by market
     * identifier. Nothing is cached and PriceCache is not touched.
     */
    internal fun toTickers(resource: Resource<*>): Resource<*> {
        when (resource) {
            is Resource.Failure, is Resource.Error -> return resource
            is Resource.Success -> {
                val tickers = KTTickersItem()
                val bncTickers = resource.data as ArrayList<BNCTickerResponse>
                for (bncTicker in bncTickers) {
                    val symbol = bncTicker.symbol
                    tickers.putTicker(symbol, KTTickerItem(bncTicker.bidPriceValue, bncTicker.askPriceValue, bncTicker.lastPriceValue))
                }
                return Resource.Success(tickers)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Success content is dropped. Used by cancelOrder and getBalancesSafe.
     */
    private fun toEmptyResponse(resource: Resource<*>): Resource<*> {
        when (resource) {
            is Resource.Failure, is Resource.Error -> return resource
            is Resource.Success -> return Resource.Success(KTEmptyResponse())
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Used by getOpenOrders for FUTURES mode. Types, triggers and trailing fields are mapped as in
     * mapClosedOrders, but PARTIALLY_FILLED stays distinct. Orders without exchange info are
     * skipped, and the list is ordered by sortOrders.
     */
    private fun toOpenOrders(resource: Resource<*>, request: KTOpenOrdersRequest): Resource<*> {
        when (resource) {
            is Resource.Failure, is Resource.Error -> return resource
            is Resource.Success -> {
                val orders = resource.data as ArrayList<BNCFuturesOrderDetailResponse>
                val orderItems = ArrayList<KTOrderDetailItem>()
                for (order in orders) {
                    var orderType = when (order.getType()) {
                        "MARKET" -> KTOrderType(OrderEnums.OrderType.MARKET)
                        "STOP" -> KTOrderType(OrderEnums.OrderType.STOP_LOSS_LIMIT)
                        "STOP_MARKET" -> KTOrderType(OrderEnums.OrderType.STOP_LOSS)
                        "TAKE_PROFIT" -> KTOrderType(OrderEnums.OrderType.TAKE_PROFIT_LIMIT)
                        "TAKE_PROFIT_MARKET" -> KTOrderType(OrderEnums.OrderType.TAKE_PROFIT)
                        "TRAILING_STOP_MARKET" -> KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
                        "LIMIT_MAKER", "LIMIT" -> KTOrderType(OrderEnums.OrderType.LIMIT)
                        else -> KTOrderType(OrderEnums.OrderType.LIMIT)
                    }
                    if (order.getOriginalType() == "TRAILING_STOP_MARKET") {
                        orderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
                    }
                    var orderSubType = if (order.isTrailing()) KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT) else null
                    val orderSide = if (order.getSide() == "BUY") KTOrderSide(OrderEnums.OrderSide.BUY) else KTOrderSide(OrderEnums.OrderSide.SELL)
                    val orderStatus = KTOrderStatus(when (order.getStatus()) {
                        "NEW" -> OrderEnums.OrderStatus.OPEN
                        "PARTIALLY_FILLED" -> OrderEnums.OrderStatus.PARTIALLY_FILLED
                        "FILLED" -> OrderEnums.OrderStatus.FILLED
                        "PENDING_CANCEL", "CANCELED" -> OrderEnums.OrderStatus.CANCELED
                        "REJECTED" -> OrderEnums.OrderStatus.REJECTED
                        "EXPIRED" -> OrderEnums.OrderStatus.EXPIRED
                        else -> OrderEnums.OrderStatus.OPEN
                    })
                    // With all symbols requested or no symbol on the request, exchange info comes
                    // from the repository by the order's symbol and trading mode. Otherwise
                    // request.infoItem serves every order.
                    val exchangeInfo = if (request.isAllSymbols || !request.infoItem.hasSymbol()) OrdersRepository.getInstance().getExchangeInfo(order.getSymbol(), request.infoItem.getTradingMode()) else request.infoItem
                    if (exchangeInfo == null) {
                        continue
                    }
                    val orderItem = KTOrderDetailItem(exchangeInfo, orderType, orderSide, orderStatus)
                    orderItem.orderSubType = orderSubType
                    orderItem.orderId = java.lang.String.valueOf(order.getOrderId())
                    orderItem.clientOrderId = order.getClientOrderId() ?: ""
                    val pricePrecision = exchangeInfo.getAllowedPriceDecimals()
                    orderItem.price = order.getPrice()?.let { StringUtils.getDecimalFormattedPrice(it, pricePrecision) } ?: ""
                    orderItem.stopPrice = order.getStopPrice()?.let { StringUtils.getDecimalFormattedPrice(it, pricePrecision) } ?: ""
                    orderItem.amount = order.getAmount()?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                    var price = orderItem.priceValue
                    var amount = orderItem.amountValue
                    // A zero price falls back to the stop price for the total, so price 0, stop 30
                    // and amount 2 give 60. A limit order with price 20 and amount 2 gives 40.
                    if (price == 0.0) {
                        price = orderItem.stopPriceValue
                    }
                    orderItem.total = StringUtils.removeTrailingZeros(StringUtils.getStringValue(price * amount))
                    orderItem.isReduceOnly = order.isReduceOnly()
                    val timeInForce = when (order.getTimeInForce()) {
                        "GTC" -> KTTimeInForceType(OrderEnums.TimeInForce.GTC)
                        "IOC" -> KTTimeInForceType(OrderEnums.TimeInForce.IOC)
                        "FOK" -> KTTimeInForceType(OrderEnums.TimeInForce.FOK)
                        else -> null
                    }
                    orderItem.timeInForce = timeInForce
                    val triggerType = order.getWorkingType() ?: ""
                    if (triggerType == "CONTRACT_PRICE") {
                        orderItem.stopTriggerType = KTTriggerType(OrderEnums.TriggerPriceType.LAST)
                    } else if (triggerType == "MARK_PRICE") {
                        orderItem.stopTriggerType = KTTriggerType(OrderEnums.TriggerPriceType.MARK)
                    }
                    orderItem.startDate = StringUtils.longToString(order.getTime())
                    orderItem.updateDate = StringUtils.longToString(order.getUpdateTime())
                    orderItem.filledAmount = order.getFilledAmount()?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                    // Comparison against the trigger price, depending on order type and side
                    var stopSign = ""
                    when (orderItem.orderType.type) {
                        OrderEnums.OrderType.STOP_LOSS_LIMIT -> stopSign = if (orderItem.isBuy) ">=" else "<="
                        OrderEnums.OrderType.STOP_LOSS -> stopSign = if (orderItem.isBuy) ">=" else "<="
                        OrderEnums.OrderType.TAKE_PROFIT_LIMIT -> stopSign = if (orderItem.isBuy) "<=" else ">="
                        OrderEnums.OrderType.TAKE_PROFIT -> stopSign = if (orderItem.isBuy) "<=" else ">="
                        OrderEnums.OrderType.TRAILING_STOP -> {
                            val type = orderItem.orderSubType?.value
                            when (type) {
                                OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS, OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> stopSign = if (orderItem.isBuy) ">=" else "<="
                                OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT, OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> stopSign = if (orderItem.isBuy) "<=" else ">="
                                else -> {}
                            }
                        }
                        else -> {}
                    }
                    orderItem.stopSign = stopSign
                    if (order.isTrailing()) {
                        orderItem.trailingDelta = order.getTrailingDelta() ?: ""
                        orderItem.activatePrice = order.getActivatePrice()?.let { StringUtils.getDecimalFormattedPrice(it, pricePrecision) } ?: ""
                    }
                    if (order.getType() == "LIMIT_MAKER") {
                        orderItem.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY))
                    }
                    orderItems.add(orderItem)
                }
                // sortOrders reorders the list in place before it is returned.
                sortOrders(orderItems)
                return Resource.Success(orderItems)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Same as toEmptyResponse. Used by cancelOrderSafe.
     */
    private fun toEmptyResponseAlt(resource: Resource<*>): Resource<*> {
        when (resource) {
            is Resource.Failure, is Resource.Error -> return resource
            is Resource.Success -> return Resource.Success(KTEmptyResponse())
            else -> throw NoWhenBranchMatchedException()
        }
    }

    companion object {
        // Newest orders first
        private fun sortOrders(orders: ArrayList<KTOrderDetailItem>) {
            // Orders compare by updateDate, with ties broken by startDate, both compared as
            // strings. After reversing, the greatest updateDate comes first.
            val comparator = compareBy<KTOrderDetailItem> { it.updateDate }.thenBy { it.startDate }
            orders.sortWith(comparator)
            orders.reverse()
        }

        /**
         * Used by mapIncomes. An incomeType not listed returns null, and mapIncomes then drops
         * that income.
         */
        private fun toTransactionType(type: String): KTTransactionTypeItem? {
            return when (type) {
                "TRANSFER" -> KTTransactionTypeItem(OrderEnums.TransactionType.TRANSFER)
                "API_REBATE" -> KTTransactionTypeItem(OrderEnums.TransactionType.API_REBATE)
                "COMMISSION" -> KTTransactionTypeItem(OrderEnums.TransactionType.COMMISSION)
                "DELIVERED_SETTELMENT" -> KTTransactionTypeItem(OrderEnums.TransactionType.DELIVERED_SETTELMENT)
                "CONTEST_REWARD" -> KTTransactionTypeItem(OrderEnums.TransactionType.CONTEST_REWARD)
                "FEE_RETURN" -> KTTransactionTypeItem(OrderEnums.TransactionType.FEE_RETURN)
                "INSURANCE_CLEAR" -> KTTransactionTypeItem(OrderEnums.TransactionType.INSURANCE_CLEAR)
                "REFERRAL_KICKBACK" -> KTTransactionTypeItem(OrderEnums.TransactionType.REFERRAL_KICKBACK)
                "COMMISSION_REBATE" -> KTTransactionTypeItem(OrderEnums.TransactionType.COMMISSION_REBATE)
                "FUNDING_FEE" -> KTTransactionTypeItem(OrderEnums.TransactionType.FUNDING_FEE)
                "WELCOME_BONUS" -> KTTransactionTypeItem(OrderEnums.TransactionType.WELCOME_BONUS)
                "POSITION_LIMIT_INCREASE_FEE" -> KTTransactionTypeItem(OrderEnums.TransactionType.POSITION_LIMIT_INCREASE_FEE)
                "STRATEGY_UMFUTURES_TRANSFER" -> KTTransactionTypeItem(OrderEnums.TransactionType.STRATEGY_UMFUTURES_TRANSFER)
                "OPTIONS_PREMIUM_FEE" -> KTTransactionTypeItem(OrderEnums.TransactionType.OPTIONS_PREMIUM_FEE)
                "AUTO_EXCHANGE" -> KTTransactionTypeItem(OrderEnums.TransactionType.AUTO_EXCHANGE)
                "OPTIONS_SETTLE_PROFIT" -> KTTransactionTypeItem(OrderEnums.TransactionType.OPTIONS_SETTLE_PROFIT)
                "COIN_SWAP_DEPOSIT" -> KTTransactionTypeItem(OrderEnums.TransactionType.COIN_SWAP_DEPOSIT)
                "REALIZED_PNL" -> KTTransactionTypeItem(OrderEnums.TransactionType.REALIZED_PNL)
                "CROSS_COLLATERAL_TRANSFER" -> KTTransactionTypeItem(OrderEnums.TransactionType.CROSS_COLLATERAL_TRANSFER)
                "COIN_SWAP_WITHDRAW" -> KTTransactionTypeItem(OrderEnums.TransactionType.COIN_SWAP_WITHDRAW)
                "INTERNAL_TRANSFER" -> KTTransactionTypeItem(OrderEnums.TransactionType.INTERNAL_TRANSFER)
                "BFUSD_REWARD" -> KTTransactionTypeItem(OrderEnums.TransactionType.BFUSD_REWARD)
                else -> null
            }
        }
    }

    // Binance requests and the mapping of their responses to the generic order models.

    // ═════════════════════════════════════════════════════════════════════════
    // Account — orders & trades
    // ═════════════════════════════════════════════════════════════════════════

    private fun mapOpenOrders(resource: Resource<*>, request: KTOpenOrdersRequest): Resource<*> {
        // Used by getOpenOrders for every mode except FUTURES. Trailing orders are found by their
        // delta, and PARTIALLY_FILLED stays distinct. Orders with an order list id are marked OCO
        // and linked to their sibling legs. The final list is the reply's order reversed, with no
        // date sort.
        return when (resource) {
            is Resource.Failure, is Resource.Error -> resource
            is Resource.Success -> {
                val binanceOrders = resource.data as ArrayList<BNCOpenOrdersResponse>
                val swData = ArrayList<KTOrderDetailItem>()

                for (bncOpenOrdersResponse in binanceOrders) {
                    val _orderType = OrderType.LIMIT
                    var orderType: KTOrderType = KTOrderType(_orderType)
                    // orderType2 only carries the trailing subtype into orderSubType, and stays
                    // unused on the non-trailing branch.
                    var orderType2: KTOrderSubType?
                    var orderSubType: KTOrderSubType? = null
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
                                "LIMIT_MAKER", "LIMIT" -> OrderType.LIMIT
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

                    if (bncOpenOrdersResponse.side == "BUY") {
                        orderSide = KTOrderSide(OrderSide.BUY)
                    } else {
                        orderSide = KTOrderSide(OrderSide.SELL)
                    }
                    val orderStatus: KTOrderStatus
                    orderStatus = when (bncOpenOrdersResponse.status) {
                        "CANCELED", "PENDING_CANCEL" -> KTOrderStatus(OrderStatus.CANCELED)
                        "EXPIRED" -> KTOrderStatus(OrderStatus.EXPIRED)
                        "FILLED" -> KTOrderStatus(OrderStatus.FILLED)
                        "NEW" -> KTOrderStatus(OrderStatus.OPEN)
                        "PARTIALLY_FILLED" -> KTOrderStatus(OrderStatus.PARTIALLY_FILLED)
                        "REJECTED" -> KTOrderStatus(OrderStatus.REJECTED)
                        else -> KTOrderStatus(OrderStatus.OPEN)
                    }
                    // request.infoItem is used directly only when the credentials are not valid
                    // and it names a symbol. Otherwise the repository lookup by the order's symbol
                    // decides, and a null result skips the order.
                    val exchangeInfoItem2: ExchangeInfoItem? =
                        if (!request.isCredentialsValid() && request.infoItem.hasSymbol()) {
                            request.infoItem
                        } else OrdersRepository.getInstance().getExchangeInfo(
                            bncOpenOrdersResponse.symbol,
                            request.infoItem.tradingMode
                        )

                    if (exchangeInfoItem2 == null) {
                        continue
                    }
                    val kTOrderDetailItem =
                        KTOrderDetailItem(exchangeInfoItem2, orderType, orderSide, orderStatus)
                    kTOrderDetailItem.orderSubType = orderSubType
                    kTOrderDetailItem.orderId = bncOpenOrdersResponse.orderId.toString()
                    kTOrderDetailItem.clientOrderId = bncOpenOrdersResponse.clientOrderId ?: ""
                    val decimalPlaces =
                        exchangeInfoItem2.allowedPriceDecimals
                    val fmtPrice: String =
                        bncOpenOrdersResponse.price?.let { StringUtils.getDecimalFormattedPrice(it, decimalPlaces) } ?: ""
                    kTOrderDetailItem.price = fmtPrice
                    kTOrderDetailItem.stopPrice =
                        bncOpenOrdersResponse.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, decimalPlaces) } ?: ""
                    kTOrderDetailItem.amount =
                        bncOpenOrdersResponse.origQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""

                    // The total is price × amount, with no stop-price fallback, unlike
                    // toOpenOrders.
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
                    // The sign starts as >= and only some branches change it. A stop-loss sell and
                    // a take-profit buy become <=, while a stop-loss buy and a take-profit sell
                    // keep >=. Trailing stops pick the sign by subtype, and other types end up
                    // empty.
                    var str = ">="
                    when (kTOrderDetailItem.orderType.type
                    ) {
                        OrderType.STOP_LOSS, OrderType.STOP_LOSS_LIMIT -> if (!kTOrderDetailItem.isBuy
                        ) str =
                            "<="

                        OrderType.TAKE_PROFIT, OrderType.TAKE_PROFIT_LIMIT -> if (kTOrderDetailItem.isBuy) str =
                            "<="

                        OrderType.TRAILING_STOP -> str =
                            when (kTOrderDetailItem.orderSubType?.value
                            ) {
                                OrderSubType.TS_TYPE_STOP_LOSS, OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> if (kTOrderDetailItem.isBuy) ">=" else "<="
                                OrderSubType.TS_TYPE_TAKE_PROFIT, OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> if (kTOrderDetailItem.isBuy) "<=" else ">="
                                else -> ""
                            }

                        else -> str = ""
                    }
                    kTOrderDetailItem.stopSign = str
                    kTOrderDetailItem.isWorking = bncOpenOrdersResponse.isWorking()
                    if (bncOpenOrdersResponse.hasTrailingDelta()) {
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
                        if (kTOrderDetailItem.trailingDate == "-1") {
                            kTOrderDetailItem.trailingDate = ""
                        }
                    }
                    // An order list id marks the order as OCO and fills orderListId, which the
                    // linking loop below matches on.
                    if (bncOpenOrdersResponse.hasOrderListId()) {
                        kTOrderDetailItem.orderListId =
                            StringUtils.longToString(bncOpenOrdersResponse.orderListId)
                        kTOrderDetailItem.isOCO = true
                    }
                    if (bncOpenOrdersResponse.type == "LIMIT_MAKER") {
                        kTOrderDetailItem.addParameter(KTOrderParameterType(OrderParameter.POST_ONLY))
                    }
                    swData.add(kTOrderDetailItem)
                }

                // Link the orders of the same OCO list to each other
                for (orderDetailItem2 in swData) {
                    // Each OCO leg is linked to another leg with the same non-empty orderListId
                    // and a different orderId. With more than two legs, the last match in list
                    // order wins.
                    if (orderDetailItem2.isOcoStrategy) {
                        for (detail in swData) {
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
                // Reversing flips the reply's order; no sort by date is applied here.
                swData.reverse()
                Resource.Success(swData)
            }
        }
    }
    // ═════════════════════════════════════════════════════════════════════════
    // Account — API credentials
    // ═════════════════════════════════════════════════════════════════════════

    suspend fun checkApiCredentials(request: KTCheckAPICredentialsRequest): Resource<*> {
        // The query holds only the signed timestamp and recvWindow. The timestamp is stamped ahead
        // by the request delay, and the coroutine then waits that delay before sending, so the
        // stamp lines up with the moment the request leaves. The API key goes to the provider
        // separately from the signed URL. The reply is mapped by mapApiPermissions.
        return this.mapApiPermissions(this.safeCall(
            action = {
                val url = "https://api.binance.com/sapi/v1/account/apiRestrictions?"

                val delayMillis = requestDelayFor("EXCHANGE")
                val queryString = buildQueryString(sortedMapOf<String, String>(), delayMillis)
                val finalUrl = url + queryString + "&signature=" + signQuery(queryString, request.credentials)
                delay(delayMillis)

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
        // The forced flag and the request go into OrderBookLambda, which safeCall runs.
        // mapOrderBook then builds the sorted book.
        return mapOrderBook(
            safeCall(action = OrderBookLambda(forced, request, this))
        )
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Futures
    // ═════════════════════════════════════════════════════════════════════════

    suspend fun fetchFuturesAccount(request: KTCheckAPICredentialsRequest): Resource<*> {
        // Signs an empty query for the futures test-network account endpoint, whatever the caller,
        // using the FUTURES request delay. The reply is mapped with the fixed-permission
        // mapFuturesBalance.
        return this.mapFuturesBalance(this.safeCall {
            val fUrl = "https://testnet.binancefuture.com/fapi/v2/account?"

            val delayMillis = requestDelayFor("FUTURES")
            val queryString = this.buildQueryString(sortedMapOf<String, String>(), delayMillis)
            val finalUrl = fUrl + queryString + "&signature=" + signQuery(queryString, request.credentials)
            delay(delayMillis)

            val provider = request.service ?: resolveProvider()
            provider.futuresSignedGet(request.credentials.apiKey, finalUrl)
        });
    }



    suspend fun submitOrder(
        submitOrderRequest: KTOrderRequest,
        customContext: Boolean
    ): Resource<*> {
        // Spot submission. mapBuyOrder returns a list of one or more orders, with OCO legs linked.
        val resource = safeCall(SubmitOrderSuspendLambda(customContext, submitOrderRequest, this@ExchangeResponseMapper))
        return mapBuyOrder(resource, submitOrderRequest)
    }

    suspend fun fetchOrderBook2(
        orderBookRequest: KTOrderBookRequest,
        customContext: Boolean
    ): Resource<*> {
        // Same mapping as fetchOrderBook with a different call object, to which customContext is
        // handed.
        val resource = safeCall(OrderBookFetchLambda(customContext, orderBookRequest, this@ExchangeResponseMapper))
        return mapOrderBook(resource)
    }

    suspend fun fetchOrderDetail(
        orderDetailRequest: KTOrderDetailRequest,
        customContext: Boolean
    ): Resource<*> {
        // Futures order refresh. The reply is merged into the request's order by
        // mapFuturesOrderDetail.
        val resource = safeCall(FuturesOrderDetailLambda(customContext, orderDetailRequest, this@ExchangeResponseMapper))
        return mapFuturesOrderDetail(resource, orderDetailRequest)
    }

    suspend fun fetchOrderStatus(
        orderDetailRequest: KTOrderDetailRequest,
        customContext: Boolean
    ): Resource<*> {
        // Spot counterpart of fetchOrderDetail, merged by mapOrderDetail.
        val resource = safeCall(SpotOrderDetailLambda(customContext, orderDetailRequest, this@ExchangeResponseMapper))
        return mapOrderDetail(resource, orderDetailRequest)
    }

    // Signed request against the testnet account endpoint to check the given credentials.
    suspend fun fetchAccountInfo(
        checkAPICredentialsRequest: KTCheckAPICredentialsRequest
    ): Resource<*> {
        val resource = safeCall {
            val params = sortedMapOf<String, String>()

            val delayMillis = requestDelayFor("EXCHANGE")
            val query = buildQueryString(params, delayMillis)
            val signedUrl = "https://testnet.binance.vision/api/v3/account?$query&signature=${signQuery(query, checkAPICredentialsRequest.credentials)}"

            delay(delayMillis)

            val api = checkAPICredentialsRequest.service ?: resolveProvider()
            api.getAccount(
                checkAPICredentialsRequest.credentials.apiKey,
                signedUrl
            )
        }
        // mapBalance returns fixed spot permissions when the signed call succeeds, and the Failure
        // or Error otherwise.
        return mapBalance(resource)
    }

    suspend fun fetchOrderTrades(
        orderTradesRequest: KTOrderTradesRequest,
        customContext: Boolean
    ): Resource<*> {
        // Futures user trades, optionally filtered to the request's order by mapOrderTrades.
        val resource = safeCall(FuturesUserTradesCall(customContext, orderTradesRequest, this@ExchangeResponseMapper))
        return mapOrderTrades(resource, orderTradesRequest)
    }

    suspend fun fetchClosedOrders(
        closedOrdersRequest: KTClosedOrdersRequest,
        customContext: Boolean
    ): Resource<*> {
        // Futures order history; mapClosedOrders keeps only filled orders.
        val resource = safeCall(FuturesAllOrdersCall(customContext, closedOrdersRequest, this@ExchangeResponseMapper))
        return mapClosedOrders(resource, closedOrdersRequest)
    }

    suspend fun fetchClosedOrderList(
        closedOrdersRequest: KTClosedOrdersRequest,
        customContext: Boolean
    ): Resource<*> {
        // Spot order history; mapClosedOrders2 keeps only filled orders.
        val resource = safeCall(SpotAllOrdersCall(customContext, closedOrdersRequest, this@ExchangeResponseMapper))
        return mapClosedOrders2(resource, closedOrdersRequest)
    }

    suspend fun fetchTradesForOrder(
        orderTradesRequest: KTOrderTradesRequest,
        customContext: Boolean
    ): Resource<*> {
        // Spot trades mapped by mapOrderTrades2, which keeps every trade of the reply.
        val resource = safeCall(SpotMyTradesCall(customContext, orderTradesRequest, this@ExchangeResponseMapper))
        return mapOrderTrades2(resource, orderTradesRequest)
    }

    suspend fun placeOrder(
        submitOrderRequest: KTOrderRequest,
        customContext: Boolean
    ): Resource<*> {
        // Futures submission. The single reply becomes a one-item list.
        val resource = safeCall(FuturesOrderSubmit(customContext, submitOrderRequest, this@ExchangeResponseMapper))
        return mapFuturesBuyOrder(resource, submitOrderRequest)
    }

    suspend fun fetchTicker24h(
        ticker24hRequest: KTTicker24hRequest,
        customContext: Boolean
    ): Resource<*> {
        // Only the exact trading mode "FUTURES" selects the futures call; any other mode goes to
        // the spot call. The mapper also updates PriceCache.
        val resource = safeCall(if (ticker24hRequest.infoItem.tradingMode == "FUTURES") FuturesTicker24hFetch(customContext, ticker24hRequest, this@ExchangeResponseMapper) else SpotTicker24hFetch(customContext, ticker24hRequest, this@ExchangeResponseMapper))
        return mapTicker24h(resource, ticker24hRequest)
    }



    suspend fun fetchFuturesTickers(
        request: KTAllTickersRequest,
        testnet: Boolean,
    ): Resource<*> = mapFuturesTickers(
        safeCall {
            // Only the live futures host is queried, without a signature. When testnet is true,
            // the call body yields null instead of a reply.
            if (testnet.not()) {
                val futuresBase = "https://fapi.binance.com/fapi/v1/"
                (request.service ?: resolveProvider()).getTickers("${futuresBase}ticker/24hr")
            } else {
                null
            }
        },
        request,
    )

    /**
     * Waits while a FUTURES_BALANCE request is in flight. When useCache is true and a stored
     * account reply exists, that reply is mapped locally. Otherwise it calls fetchPositionInfo,
     * which queries position risk and maps with mapPositionInfo2 instead of mapPositionInfo. Each
     * wait lasts retryDelayMillis and the retry is a recursive call, so it goes on as long as the
     * marker stays set.
     */
    suspend fun fetchPositionInfoCached(
        request: KTGetPositionInfoRequest,
        testnet: Boolean,
        useCache: Boolean,
    ): Resource<*> {
        return when {
            !containsItem(BalanceType.FUTURES_BALANCE) -> {
                val response = if (useCache) {
                    // A stored value of another type makes this cast throw ClassCastException;
                    // mapItem itself returns null on failure.
                    mapItem(BalanceType.FUTURES_BALANCE) as BNCFuturesBalanceResponse?
                } else {
                    null
                }
                if (response != null) {
                    mapPositionInfo(Resource.Success(response), request, true)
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

    /**
     * Returns the tickers mapFuturesTickers stored last, without checking any marker. It fetches
     * only when caching is off or nothing is stored.
     */
    suspend fun fetchFuturesTickersCached(
        request: KTAllTickersRequest,
        testnet: Boolean,
        useCache: Boolean,
    ): Resource<*> {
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
    ): Resource<*> = mapSpotTickers(
        safeCall {
            if (testnet.not()) {
                val spotBase = "https://api.binance.com/api/v3/"
                (request.service ?: resolveProvider()).fetchTicker24hr("${spotBase}ticker/24hr")
            } else {
                null
            }
        },
        request,
    )

    suspend fun fetchLeverageItems(
        request: KTGetAllLeverageItemsRequest,
        testnet: Boolean,
    ): Resource<*> = mapFuturesLeverages(
        safeCall {
            // The marker is added when safeCall runs the body, and mapFuturesLeverages clears it
            // whatever the result.
            addItem(BalanceType.FUTURES_BALANCE)
            val futuresBase = if (testnet) {
                "https://testnet.binancefuture.com/fapi/v2/"
            } else {
                "https://fapi.binance.com/fapi/v2/"
            }
            val params = sortedMapOf<String, String>()
            // The delay comes from the request's own trading mode rather than a fixed FUTURES key.
            val delayMillis = requestDelayFor(request.tradingMode)
            val requestString = buildQueryString(params, delayMillis)
            val url = "${futuresBase}account?$requestString&signature=${
                signQuery(requestString, request.credentials)
            }"
            delay(delayMillis)
            (request.service ?: resolveProvider()).futuresSignedGet(request.credentials.apiKey, url)
        },
        request,
    )

    /**
     * Spot twin of fetchFuturesTickersCached.
     */
    suspend fun fetchSpotTickersCached(
        request: KTAllTickersRequest,
        testnet: Boolean,
        useCache: Boolean,
    ): Resource<*> {
        if (useCache) {
            val cached = mapItem(BalanceType.SPOT_ALL_MARKETS_TICKERS)
            if (cached != null) {
                return Resource.Success(cached as KTAllTickersItem)
            }
        }
        return fetchSpotTickers(request, testnet)
    }

    /**
     * Shares the FUTURES_BALANCE marker and stored reply with the position and balance loaders.
     * While any of their fetches is in flight it waits, and it reuses a stored account reply when
     * lastApiResultTimestamp is true.
     */
    suspend fun fetchLeverageItemsCached(
        request: KTGetAllLeverageItemsRequest,
        testnet: Boolean,
        lastApiResultTimestamp: Boolean,
    ): Resource<*> {
        return when {
            !containsItem(BalanceType.FUTURES_BALANCE) -> {
                val response = if (lastApiResultTimestamp) {
                    mapItem(BalanceType.FUTURES_BALANCE) as BNCFuturesBalanceResponse?
                } else {
                    null
                }
                if (response != null) {
                    mapFuturesLeverages(Resource.Success(response), request)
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
    ): Resource<*> = mapIncomes(
        safeCall {
            val futuresBase = if (testnet) {
                "https://testnet.binancefuture.com/fapi/v1/"
            } else {
                "https://fapi.binance.com/fapi/v1/"
            }
            val params = sortedMapOf<String, String>()
            // The income type filter is added only when the request has one; without it, no
            // incomeType key is sent.
            request.type?.let { params["incomeType"] = it.type.toString() }
            val delayMillis = requestDelayFor("FUTURES")
            val requestString = buildQueryString(params, delayMillis)
            val url = "${futuresBase}income?$requestString&signature=${
                signQuery(requestString, request.credentials)
            }"
            delay(delayMillis)
            (request.service ?: resolveProvider()).fetchIncomeHistory(request.credentials.apiKey, url)
        },
        request,
    )





	/**
	 * Marks MAX_LEVERAGE, sends the symbol in a signed request to the leverage bracket endpoint,
	 * and maps the reply with mapMaxLeverage, which clears the marker. Because the map is sorted,
	 * the signed query lists recvWindow, symbol and timestamp in that order.
	 */
	suspend fun fetchLeverageBrackets(request: KTGetMaxLeverageRequest, isTestnet: Boolean): Resource<*> {
		val response = safeCall {
			addItem(BalanceType.MAX_LEVERAGE)

			val baseUrl = if (isTestnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
			val params = sortedMapOf<String, String>().apply {
				put("symbol", request.infoItem.symbol)
			}
			val tradingMode = request.infoItem.tradingMode
			val delayMillis = requestDelayFor(tradingMode)
			val query = buildQueryString(params, delayMillis)
			val signature = signQuery(query, request.credentials)
			val url = "${baseUrl}leverageBracket?$query&signature=$signature"
			delay(delayMillis)

			val api  = request.service ?: resolveProvider()
			api.fetchSigned(request.credentials.apiKey, url)
		}
		return mapMaxLeverage(response, request)
	}

	suspend fun updateLeverage(request: KTUpdateLeverageRequest, isTestnet: Boolean): Resource<*> {
		// Leverage change through UpdateLeverageLambda; a success yields KTEmptyResponse.
		val response = safeCall(UpdateLeverageLambda(isTestnet, request, this))

		return mapUpdateLeverageResponse(response, request)
	}

	/**
	 * Waits while a MAX_LEVERAGE fetch is marked. With loadFromCache, it then reuses the stored
	 * bracket list through mapMaxLeverage with callback true, so the list is not stored again.
	 * With no stored value, or with caching off, it fetches.
	 */
	suspend fun loadLeverageBrackets(request: KTGetMaxLeverageRequest, isTestnet: Boolean, loadFromCache: Boolean): Resource<*> {
	val requestType = BalanceType.MAX_LEVERAGE
	// A request of this type is already in progress: wait and try again
	return if (containsItem(requestType)) {
		delay(retryDelayMillis)
		loadLeverageBrackets(request, isTestnet, loadFromCache)
	} else if (loadFromCache) {
		val cachedData = mapItem(requestType)
		if (cachedData != null) {
			// The stored list is wrapped as a Success so that mapMaxLeverage reads it like a fresh
			// reply.
			val resource = Resource.Success(cachedData as ArrayList<*>)
			mapMaxLeverage(resource, request, true)
		} else {
			fetchLeverageBrackets(request, isTestnet)
		}
	} else {
		fetchLeverageBrackets(request, isTestnet)
	}
}

	suspend fun updateMarginMode(request: KTUpdateMarginModeRequest, isTestnet: Boolean): Resource<*> {
		// Margin mode change; a success yields KTEmptyResponse.
		val response = safeCall(MarginModeLambda(isTestnet, request, this) )

		return mapUpdateMarginModeResponse(response, request)
	}
	/**
	 * Delegates to the SafeApiCall default. signQuery calls this with the account secret.
	 */
	override fun sign(message: String, secret: String): String {
		return super.sign(message, secret)
	}
	/**
	 * Stores a raw reply in switchMaps under its BalanceType. A failure to store is ignored and
	 * does not affect the mapping result.
	 */
	fun cacheValue(value: Any?, type: BalanceType) {
		try {
			switchMaps.store(value, type)
		} catch (e: Exception) {
			return
		}
	}
	/**
	 * Marks FUTURES_MARGIN_POSITION and requests position risk for the request's symbol from the
	 * test or live futures host. The reply is mapped with mapPositionInfo2, which clears the
	 * marker.
	 */
	suspend fun fetchPositionInfo(request: KTGetPositionInfoRequest, isTestnet: Boolean): Resource<*> {
		val response = safeCall {
			addItem(BalanceType.FUTURES_MARGIN_POSITION)

			val baseUrl = if (isTestnet) "https://testnet.binancefuture.com/fapi/v2/" else "https://fapi.binance.com/fapi/v2/"
			val params = sortedMapOf<String, String>().apply {
				put("symbol", request.infoItem.symbol)
			}
			val tradingMode = request.infoItem.tradingMode
			val delayMillis = requestDelayFor(tradingMode)
			val query = buildQueryString(params, delayMillis)
			val signature = signQuery(query, request.credentials)
			val url = "${baseUrl}positionRisk?$query&signature=$signature"

			delay(delayMillis)

			val api  = request.service ?: resolveProvider()
			api.fetchPositionRisk(request.credentials.apiKey, url)
		}

		return mapPositionInfo2(response, request)
	}

	suspend fun updatePositionMode(request: KTUpdatePositionModeRequest, isTestnet: Boolean): Resource<*> {
		// Position mode change; a success yields KTEmptyResponse.
		val response = safeCall( PositionModeLambda(isTestnet, request, this))

		return mapUpdatePositionModeResponse(response, request)
	}
	/**
	 * Adds a marker only once, so a repeated add keeps a single entry. One removeItem then clears
	 * it even when two fetches of the same type overlap.
	 */
	fun addItem(item: BalanceType) {
		try {
			if (!items.contains(item)) {
				items.add(item)
			}
		} catch (e: Exception) {
			return
		}
	}
	/**
	 * Same wait, cache and fetch order as loadLeverageBrackets, applied to
	 * FUTURES_MARGIN_POSITION. A stored list is mapped with callback true, so it is not stored
	 * again.
	 */
	suspend fun loadPositionInfo(request: KTGetPositionInfoRequest, isTestnet: Boolean, loadFromCache: Boolean): Resource<*> {
		val requestType = BalanceType.FUTURES_MARGIN_POSITION

		// A request of this type is already in progress: wait and try again
		return if (containsItem(requestType)) {
			delay(retryDelayMillis)
			loadPositionInfo(request, isTestnet, loadFromCache)
		} else if (loadFromCache) {
			val cachedItem = mapItem(requestType)
			if (cachedItem != null) {
				val cachedResource = Resource.Success(cachedItem as ArrayList<*>)
				mapPositionInfo2(cachedResource, request, true)
			} else {
				fetchPositionInfo(request, isTestnet)
			}
		} else {
			fetchPositionInfo(request, isTestnet)
		}
	}

	/**
	 * Futures listen-key keep-alive. The returned Success holds the key string, which is empty if
	 * the reply has none.
	 */
	suspend fun keepAliveFuturesListenKey(credentials: APICredentials, url: String, isTestnet: Boolean): Resource<*> = extractListenKey(safeCall(FuturesListenKeyLambda(isTestnet, url, this, credentials)))

	/**
	 * Drops the stored replies; the in-flight markers in items stay as they are.
	 */
	fun clearCache() {
		try {
			switchMaps.clear()
		} catch (e: Exception) {
			return
		}
	}


    // Network Calls
    suspend fun keepAliveSpotListenKey(apiKey: APICredentials, url: String, isSyncCall: Boolean): Resource<*> {
        // From here on, each call object is invoked inside safeCall and its reply reduced to a
        // listen key by extractListenKey. isSyncCall is passed to the call object unchanged.
        return extractListenKey(safeCall {
            SpotListenKeyCall(isSyncCall, url, this, apiKey)()
        })
    }

    suspend fun createMarginListenKey(apiKey: APICredentials, isSyncCall: Boolean): Resource<*> {
        return extractListenKey(safeCall {
            createListenKey(isSyncCall, this, apiKey)
        })
    }

    suspend fun createFuturesListenKey(apiKey: APICredentials, isSyncCall: Boolean): Resource<*> {
        return extractListenKey(safeCall {
            FuturesListenKeyFetch(isSyncCall, this, apiKey)()
        })
    }

    suspend fun keepAliveMarginListenKey(apiKey: APICredentials, url: String, isSyncCall: Boolean): Resource<*> {
        return extractListenKey(safeCall {
            MarginListenKeyLambda(isSyncCall, url, this, apiKey)()
        })
    }

    suspend fun keepAliveIsolatedMarginListenKey(apiKey: APICredentials, url: String, isSyncCall: Boolean): Resource<*> {
        return extractListenKey(safeCall {
            IsolatedMarginListenKeyCall(isSyncCall, url, this, apiKey)()
        })
    }

    suspend fun keepAliveCoinMListenKey(apiKey: APICredentials, url: String, isSyncCall: Boolean): Resource<*> {
        return extractListenKey(safeCall {
            CoinMListenKeyLambda(isSyncCall, url, this, apiKey)()
        })
    }

    suspend fun createCoinMListenKey(apiKey: APICredentials, isSyncCall: Boolean): Resource<*> {
        return extractListenKey(safeCall {
            CoinMListenKeyFetch(isSyncCall, this, apiKey)()
        })
    }

    /**
     * fetchKlines and fetchKlinesPage differ only in the call object, UiKlinesLambda versus
     * FuturesKlinesLambda. Both map rows with mapKlines and tag the list with the request's
     * symbol.
     */
    suspend fun fetchKlines(request: KTKlinesRequest, isSyncCall: Boolean): Resource<*> {
        return mapKlines(safeCall {
            UiKlinesLambda(isSyncCall, request, this)()
        }, request)
    }

    suspend fun fetchKlinesPage(request: KTKlinesRequest, isSyncCall: Boolean): Resource<*> {
        return mapKlines(safeCall {
            FuturesKlinesLambda(isSyncCall, request, this)()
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

    /**
     * Unlike most signed calls here, this one falls back to defaultProvider rather than
     * resolveProvider. The map allows null values, which buildQueryString leaves out of the query.
     */
    suspend fun checkCredentials(request: KTCheckAPICredentialsRequest): Resource<*> {
        return mapApiCredentials(safeCall {
            val params = sortedMapOf<String, String?>()
            val delayMillis = requestDelayFor("EXCHANGE")
            val queryString = buildQueryString(params, delayMillis)
            val signedUrl = "https://api.binance.com/api/v3/account?$queryString&signature=${signQuery(queryString, request.credentials)}"

            delay(delayMillis)

            val service = request.service ?: defaultProvider()
            val apiKey = request.credentials.apiKey
            service.getAccount(
                    apiKey,
                    signedUrl
                )
        }, request)
    }

    /**
     * Enum values without a case here all map to "30m".
     */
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

    /**
     * Plain service from the NetworkManager. checkCredentials and getAccountBalances use it when
     * the request carries no service.
     */
    fun defaultProvider(): BinanceApi {
        return client.getService()
    }

    /**
     * Chooses the exchange proxy service when the app setting asks for the secondary API, and the
     * proxy service otherwise. Most signed calls use this when the request carries no service.
     */
    fun resolveProvider(): BinanceApi {
        if (AppSettings2.getInstance().useSecondaryApi()) {
            return client.getExchangeProxyService()
        }
        return client.getProxyService()
    }

    /**
     * Delay in milliseconds for a trading mode. Callers both add it to the timestamp and wait it
     * out before sending.
     */
    fun requestDelayFor(tradingMode: String): Long {
        return client.getRequestDelay(tradingMode)
    }

    // When signed, adds timestamp and recvWindow before joining the non-null entries as key=value pairs
    fun buildQueryString(params: SortedMap<String, in String>, timeOffset: Long, signed: Boolean = true): String {
        // The params map is modified in place. The timestamp is local time plus the repository's
        // server offset plus timeOffset, so 1,000,000 + (−200) + 300 gives 1,000,100. With signed
        // false only the caller's entries appear, and an empty map gives an empty string.
        if (signed) {
            params["timestamp"] = (System.currentTimeMillis() + OrdersRepository.getInstance().getServerTimeOffset() + timeOffset).toString()
            params["recvWindow"] = "30000"
        }
        var query = ""
        // SortedMap iterates in ascending key order, so with only the signed fields the query
        // reads "recvWindow=30000&timestamp=..." every time.
        for ((key, value) in params) {
            // Null values, possible when the map allows them, are skipped. Values are joined as
            // given, with no URL encoding.
            if (value != null) {
                if (query.isNotEmpty()) {
                    query += "&"
                }
                query = query + key + "=" + value
            }
        }
        return query
    }




    /**
     * Spot listen key from loadUserDataStream, with isTestnet passed through.
     */
    suspend fun createSpotListenKey(apiCredentials: APICredentials, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall { loadUserDataStream(isTestnet, apiCredentials) }
        return extractListenKey(response)
    }

    /**
     * The signature covers exactly this query string. The query must therefore reach the URL
     * unchanged, followed only by the signature parameter.
     */
    fun signQuery(queryString: String, credentials: APICredentials): String {
        return sign(queryString, credentials.apiSecret)
    }

    suspend fun fetchLastTrades(request: KTLastTradesRequest, isTestnet: Boolean): Resource<*>
    {
        // The exact mode "FUTURES" selects the futures recent-trades call, and any other mode the
        // spot one. The mapper reverses the list.
        val response = safeCall { if (request.infoItem.tradingMode == "FUTURES") FuturesRecentTradesCall(isTestnet, request, this)() else SpotRecentTradesCall(isTestnet, request, this)() }
        return mapLastTrades(response)
    }

    suspend fun createIsolatedMarginListenKey(apiCredentials: APICredentials, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall {
            loadIsolatedMarginStream(isTestnet, apiCredentials)
        }
        return extractListenKey(response)
    }

    /**
     * The when is exhaustive over the three values, so adding a TimeInForce constant stops this
     * from compiling until a case is added.
     */
    fun timeInForceValue(type: OrderEnums.TimeInForce): String {
        return when (type) {
            OrderEnums.TimeInForce.GTC -> "GTC"
            OrderEnums.TimeInForce.IOC -> "IOC"
            OrderEnums.TimeInForce.FOK -> "FOK"
        }
    }

    /**
     * Futures account wallet with all assets kept, through mapWallets.
     */
    suspend fun fetchWalletInfo(request: KTWalletRequest, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall {
            loadAccountInfo(isTestnet, request)
        }
        return mapWallets(response)
    }


    /**
     * Marks FUTURES_BALANCE and signs an empty query for the futures account endpoint. The reply
     * is mapped with mapFuturesBalance, which clears the marker and stores the reply for the
     * cached loaders.
     */
    suspend fun fetchMarketBalances(
        request: KTMarketBalancesRequest,
        isTestnet: Boolean
    ): Resource<*> {
        val response = safeCall {
            addItem(BalanceType.FUTURES_BALANCE)

            val hostUrl = if (isTestnet) {
                "https://testnet.binancefuture.com/fapi/v2/"
            } else {
                "https://fapi.binance.com/fapi/v2/"
            }
            val queryParams = sortedMapOf<String, String>()
            val delayMillis = requestDelayFor(request.infoItem.tradingMode)
            val queryString = buildQueryString(queryParams, delayMillis)

            val signature = signQuery(queryString, request.credentials)
            val fullUrl = "${hostUrl}account?$queryString&signature=$signature"

            delay(delayMillis)

            val provider = request.service ?: resolveProvider()
            provider.futuresSignedGet(request.credentials.apiKey, fullUrl)
        }
        return mapFuturesBalance(response, request, false)
    }

    /**
     * Spot account wallet through mapWallet, which keeps only assets with positive total and free
     * amounts.
     */
    suspend fun fetchWalletBalance(request: KTWalletRequest, isTestnet: Boolean)
            : Resource<*>
    {
        val response = safeCall {
            AccountLambda(isTestnet, this, request)()
        }
        return mapWallet(response)
    }

    /**
     * The premium index reply is mapped to KTMarkInfoItem.
     */
    suspend fun fetchMarkInfo(request: KTMarkInfoRequest, isTestnet: Boolean): Resource<*>
    {
        val response = safeCall { FuturesPremiumIndexFetch(isTestnet, request, this)() }
        return mapMarkInfo(response)
    }

    suspend fun fetchBalancesOrCached(
        request: KTMarketBalancesRequest,
        isTestnet: Boolean,
        isCacheEnabled: Boolean
    ): Resource<*> {
        // With no FUTURES_BALANCE fetch in flight, a stored reply is mapped with isCached true, so
        // it is not stored again. Without a stored reply, or with caching off, the balance is
        // fetched.
        return if (!containsItem(BalanceType.FUTURES_BALANCE)) {
            var cachedBalances: Resource<*>? = null
            if (isCacheEnabled) {
                val cachedValue = mapItem(BalanceType.FUTURES_BALANCE)
                if (cachedValue != null) {
                    cachedBalances = mapFuturesBalance(Resource.Success(cachedValue as BNCFuturesBalanceResponse), request, true)
                }
            }
            cachedBalances ?: fetchMarketBalances(request, isTestnet)
        } else {
            // A futures balance request is already running: wait and check again.
            delay(retryDelayMillis)
            fetchBalancesOrCached(request, isTestnet, isCacheEnabled)
        }
    }

    /**
     * Reports false if the check throws, so loaders then go ahead instead of waiting.
     */
    fun containsItem(item: BalanceType): Boolean {
        try {
            return items.contains(item)
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * Removes the single marker of that type; any error is ignored.
     */
    fun removeItem(item: BalanceType) {
        try {
            if (items.contains(item)) {
                items.remove(item)
            }
        } catch (_: Exception) {
        }
    }


    /**
     * Marks SPOT_BALANCE and signs an empty query for the spot account on the test or live host,
     * calling the request's service or defaultProvider. toMarketBalances then reduces the reply to
     * base and quote balances and clears the marker.
     */
    suspend fun getAccountBalances(
        ktMarketBalancesRequest: KTMarketBalancesRequest,
        testnet: Boolean
    ) =
        safeCall {
            addItem(BalanceType.SPOT_BALANCE)
            val baseUrl = if (testnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/"
            val parameters: SortedMap<String, String> = sortedMapOf()
            val delayMillis = requestDelayFor(ktMarketBalancesRequest.infoItem.tradingMode)
            val queryParameters = buildQueryString(parameters, delayMillis)
            val signature = signQuery(queryParameters, ktMarketBalancesRequest.credentials)
            val url = baseUrl + "account?" + queryParameters + "&signature=" + signature
            delay(delayMillis)
            val exchangeApi: BinanceApi = ktMarketBalancesRequest.service ?: defaultProvider()
            exchangeApi.getAccount(ktMarketBalancesRequest.credentials.apiKey, url)
        }.let {
            toMarketBalances(it, ktMarketBalancesRequest.infoItem)
        }

    suspend fun getBalancesSafe(testnet: Boolean): Resource<*> {
        val resource = safeCall {
            // This always fails, and the failure is passed on unchanged.
            throw NetworkException(message="API not ready", code=0)
        }
        return toEmptyResponse(resource)
    }

    suspend fun getBalancesWithDelay(
        ktMarketBalancesRequest: KTMarketBalancesRequest,
        testnet: Boolean,
        cached: Boolean
    ): Resource<*> {
        // While a spot balance request is still pending, wait and try again
        return if (containsItem(BalanceType.SPOT_BALANCE)) {
            delay(retryDelayMillis)
            getBalancesWithDelay(ktMarketBalancesRequest, testnet, cached)
        } else if (cached) {
            // A stored spot reply is mapped with skipCache true. When nothing is stored, the
            // balances are fetched.
            var response = mapItem(BalanceType.SPOT_BALANCE)
            response?.let {
                toMarketBalances(it.let { Resource.Success(it as BNCBalanceResponse) }, ktMarketBalancesRequest.infoItem, true)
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
        // The order is cancelled on its own market's order endpoint.
        val resource = safeCall(if (ktCancelOrderRequest.orderDetail.infoItem.tradingMode == "FUTURES") CancelOrderRequestLambda(testnet, ktCancelOrderRequest, this) else CancelOrderDetailLambda(testnet, ktCancelOrderRequest, this))
        // A successful cancel returns KTEmptyResponse rather than the reply.
        return toEmptyResponse(resource)
    }

    suspend fun getOpenOrders(
        ktOrderRequest: KTOpenOrdersRequest,
        testnet: Boolean
    ): Resource<*> {
        // The exact mode "FUTURES" routes to loadOpenOrders and toOpenOrders; every other mode
        // uses OpenOrdersLambda2 and mapOpenOrders.
        if (ktOrderRequest.infoItem.tradingMode == "FUTURES") {
            return toOpenOrders(safeCall { loadOpenOrders(testnet, ktOrderRequest) }, ktOrderRequest)
        }
        val resource = safeCall(OpenOrdersLambda2(testnet, ktOrderRequest, this))
        return mapOpenOrders(resource, ktOrderRequest)
    }

    suspend fun cancelOrderSafe(
        ktCancelOrderRequest: KTCancelOrderRequest,
        testnet: Boolean
    ): Resource<*> {
        val resource = safeCall {
            // No request is sent: the request's order comes back as a copy marked CANCELED.
            KTOrderDetailItem(ktCancelOrderRequest.orderDetail.infoItem).copyFrom(ktCancelOrderRequest.orderDetail).also {
                it.status = KTOrderStatus(OrderStatus.CANCELED)
            }
        }
        // On success the copied order is dropped in favour of KTEmptyResponse.
        return toEmptyResponseAlt(resource)
    }
}
