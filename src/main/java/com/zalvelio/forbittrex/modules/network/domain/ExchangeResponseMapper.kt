package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAPIPermissionsItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderDetailRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import java.util.TreeMap

// Maps raw exchange responses to the app's generic trading models.
class ExchangeResponseMapper : SafeApiCall {
    private val delayMillis = 500L

    private val switchMaps = OrderSwitchMaps()

    private val client = NetworkManager()

    private val items = arrayListOf<Any>()

    /**
     * The response is only cast, never read, so a wrong data type throws ClassCastException. The
     * result is a fixed permission set with futures and deliver on, everything else off, and
     * expiration 0. A Failure is returned unchanged.
     */
    private fun mapFuturesBalance(resource: Resource<Any>): Resource<Any> {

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

            is Resource.Failure -> {
                resource
            }
        }
    }

    /**
     * Asks and bids are keyed by the price string, so a repeated price replaces the earlier entry.
     * Keys sort as strings, not numbers: "10.5" comes before "9.0". A null side yields an empty
     * map.
     */
    private fun mapOrderBook(resource: Resource<Any>): Resource<Any> {

        return when (resource) {
            is Resource.Success -> {
                val response = resource.data as BNCOrderBookResponse

                val bids = TreeMap<String,KTOrderBookEntryItem>()
                val asks = TreeMap<String,KTOrderBookEntryItem>()

                // Each raw entry is read as [price, quantity].
                response.asks?.forEach {
                    asks[it[0].asString] = KTOrderBookEntryItem(it[0].asDouble,it[1].asDouble)
                }
                response.bids?.forEach {
                    bids[it[0].asString] = KTOrderBookEntryItem(it[0].asDouble,it[1].asDouble)
                }

                // The constructor takes asks first, then bids.
                Resource.Success(KTOrderBookItem(asks,bids))
            }

            is Resource.Failure -> {
                resource
            }
        }
    }

    private fun mapApiPermissions(resource: Resource<Any>): Resource<Any> {

        return when (resource) {
            is Resource.Success -> {
                val response = resource.data as BNCAPIPermissionsResponse

                var permissionsItem = KTAPIPermissionsItem()
                // A key's restrictions have no deposit flag: deposits are never restricted.
                permissionsItem.setEnabledDeposit(true)
                permissionsItem.setEnabledWithdraw(response.isEnableWithdrawals)
                permissionsItem.setEnabledInternalTransfer(response.isEnableInternalTransfer)
                permissionsItem.setEnabledMargin(response.isEnableMargin)
                permissionsItem.setEnabledFutures(response.isEnableFutures)
                permissionsItem.setEnabledDeliver(response.isEnableFutures)
                permissionsItem.setEnabledReading(response.isEnableReading)
                permissionsItem.setExpirationTime(response.expirationTime)
                Resource.Success(permissionsItem)
            }

            is Resource.Failure -> {
                resource
            }
        }

    }

    /**
     * Starts from the requested order and overwrites its fields with what the exchange reports.
     */
    private fun mapFuturesOrderDetail(resource: Resource<Any>,orderRequest: KTOrderDetailRequest): Resource<Any> {

        return when (resource) {
            is Resource.Success -> {
                val response = resource.data as BNCFuturesOrderDetailResponse

                val mappedResponse =KTOrderDetailItem(orderRequest.getOrder().getInfoItem()).withOrder(orderRequest.getOrder())

                // Unknown types fall back to LIMIT.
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
                // originalType takes priority, so a trailing stop is still recognised when type
                // reports something else.
                if(response.originalType == "TRAILING_STOP_MARKET"){
                    mappedOrderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
                }

                mappedResponse.setOrderType(mappedOrderType)

                // The subtype is cleared to null unless this is a trailing take-profit.
                mappedResponse.setOrderSubType(when(response.isTrailing){
                    true -> KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT)
                    else -> null
                })

                // Any side other than "BUY" becomes SELL.
                mappedResponse.setSide(when (response.side) {
                    "BUY" -> KTOrderSide(OrderEnums.OrderSide.BUY)
                    else -> KTOrderSide(OrderEnums.OrderSide.SELL)
                })

                // PENDING_CANCEL already counts as CANCELED. Any unlisted status maps to OPEN.
                mappedResponse.setStatus(KTOrderStatus(when (response.status){
                    "CANCELED","PENDING_CANCEL" -> OrderEnums.OrderStatus.CANCELED
                    "EXPIRED" -> OrderEnums.OrderStatus.EXPIRED
                    "FILLED" -> OrderEnums.OrderStatus.FILLED
                    "PARTIALLY_FILLED" -> OrderEnums.OrderStatus.PARTIALLY_FILLED
                    "REJECTED" -> OrderEnums.OrderStatus.REJECTED
                    else -> OrderEnums.OrderStatus.OPEN
                }))

                // These price decimals format the price, executed price, stop price and activate
                // price.
                val decimalsPrice = orderRequest.getOrder().getInfoItem().allowedPriceDecimals
                mappedResponse.setTimeInForce(orderRequest.getOrder().getTimeInForce())
                mappedResponse.setExchangeOrderId(response.orderId.toString())
                // Null quantities become empty strings rather than zero.
                mappedResponse.setQuantity(response.amount?.let { StringUtils.removeTrailingZeros(it) } ?: "")
                mappedResponse.setExecutedQuantity(response.filledAmount?.let { StringUtils.removeTrailingZeros(it) } ?: "")
                var tempTotal = response.cumQuote?.let { StringUtils.removeTrailingZeros(it) }  ?: ""
                mappedResponse.setPrice(response.price?.let { StringUtils.getDecimalFormattedPrice(it,decimalsPrice) } ?: "")

                // This must follow setStatus and setPrice, because isFilled and priceValue read
                // them.
                if(mappedResponse.isFilled){
                    // With a price, the executed price is that price. Otherwise it comes from the
                    // total: a total of 100 with 4 executed gives 25.
                    if(mappedResponse.priceValue > 0.0){
                        mappedResponse.setExecutedPrice(mappedResponse.getPrice())
                    } else {
                        // Without a limit price the executed price is the total divided by the executed quantity
                        mappedResponse.setExecutedPrice(StringUtils.getDecimalFormattedPrice(StringUtils.getStringValue(StringUtils.getDividedValue(StringUtils.getDoubleValue(tempTotal),mappedResponse.executedQuantityValue)),decimalsPrice))
                    }
                }

                mappedResponse.setStopPrice(response.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it,decimalsPrice) } ?: "")

                // This must follow setPrice and setStopPrice. When the order isn't fully executed,
                // the total is rebuilt from price × quantity (2.5 × 4 = 10), or from stop price ×
                // quantity, or else from the requested order's total. The comparison is between
                // strings.
                if(mappedResponse.getQuantity() != mappedResponse.executedQuantity){
                    tempTotal = if(mappedResponse.priceValue > 0.0){
                        StringUtils.getStringValue(StringUtils.getMultipliedValue(mappedResponse.priceValue,mappedResponse.quantityValue))
                    } else if (mappedResponse.stopPriceValue > 0.0){
                        StringUtils.getStringValue(StringUtils.getMultipliedValue(mappedResponse.stopPriceValue,mappedResponse.quantityValue))
                    } else {
                        orderRequest.getOrder().getTotal()
                    }
                }

                mappedResponse.setTotal(tempTotal)
                mappedResponse.setClientOrderId(response.clientOrderId ?: "")
                mappedResponse.setStartDate(
                    StringUtils.longToString(response.time)
                )
                mappedResponse.setUpdateDate(
                    StringUtils.longToString(response.updateTime)
                )


                // A finish date is set only for terminal statuses. PENDING_CANCEL gets none, even
                // though it maps to CANCELED.
                when(response.status){
                    "FILLED","CANCELED","REJECTED","EXPIRED" ->
                        mappedResponse.setFinishDate( StringUtils.longToString(response.updateTime))
                }

                // Trailing delta and activate price are filled only for trailing take-profit
                // orders. For other orders they keep whatever the requested order carried.
                if(response.isTrailing){
                    mappedResponse.setTrailingDelta(response.trailingDelta ?: "")
                    mappedResponse.setActivatePrice(response.activatePrice?.let { StringUtils.getDecimalFormattedPrice(it,decimalsPrice) } ?: "")
                }

                Resource.Success(mappedResponse)
            }

            is Resource.Failure -> {

                resource
            }
        }
    }

    /**
     * The balance data is only cast, never read. Deposit, withdraw and reading are always on, the
     * rest off, with expiration 0.
     */
    private fun mapBalance(resource: Resource<Any>): Resource<Any> {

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

            is Resource.Failure -> {
                resource
            }
        }
    }

}
