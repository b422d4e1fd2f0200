package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTickerItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTransactionTypeItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOpenOrdersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository

import java.util.Locale

class ExchangeResponseMapper : SafeApiCall {

    private fun extractListenKey(resource: Resource<*>): Resource<*> {
        if (resource is Resource.Failure) {
            return resource
        }
        if (resource is Resource.Success) {
            // The data must be a BNCUserDataStreamListenKeyResponse, or the cast throws. A null
            // listenKey becomes an empty string.
            val data = resource.data as BNCUserDataStreamListenKeyResponse
            return Resource.Success(data.listenKey ?: "")
        }
        // Reached only for a Resource that is neither Success nor Failure.
        throw NoWhenBranchMatchedException()
    }

    // Returns the balances of the market's base and quote currencies
    private fun toMarketBalances(resource: Resource<*>, exchangeInfo: ExchangeInfoItem, skipCache: Boolean = false): Resource<*> {
        // The cached spot balance is cleared first, so a failed request leaves no stale balance
        // behind. On success it is re-cached unless skipCache is set.
        removeItem(BalanceType.SPOT_BALANCE)
        // The raw response is cached before parsing. A parse error caught below therefore still
        // leaves the raw balances cached.
        when (resource) {
            is Resource.Failure -> return resource
            is Resource.Success -> {
                if (!skipCache) {
                    cacheValue(resource.data, BalanceType.SPOT_BALANCE)
                }
                // currency1 is the quote currency and currency2 is the base currency.
                val currency1 = exchangeInfo.quoteCurrency
                val currency2 = exchangeInfo.baseCurrency
                var currency1Item: KTMarketBalanceItem? = null
                var currency2Item: KTMarketBalanceItem? = null
                try {
                    for (balance in (resource.data as BNCBalanceResponse).getBalances()) {
                        when {
                            // A currency missing from the response leaves its item null. The
                            // result is still a Success.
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
                        // Stops as soon as both currencies are found. If base and quote are the
                        // same code, only the first branch ever matches, so the loop runs to the
                        // end.
                        if (currency1Item != null && currency2Item != null) {
                            break
                        }
                    }
                } catch (_: Exception) {
                }
                // Arguments are in base, then quote order, the reverse of the currency1/currency2
                // numbering.
                val marketBalances = KTMarketBalancesItem(currency2Item, currency1Item)
                return Resource.Success(marketBalances)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    private fun toTickers(resource: Resource<*>): Resource<*> {
        when (resource) {
            is Resource.Failure -> return resource
            is Resource.Success -> {
                val tickers = KTTickersItem()
                // The cast is unchecked. A mismatched element type only fails when an element is
                // read inside the loop.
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

    private fun toEmptyResponse(resource: Resource<*>): Resource<*> {
        when (resource) {
            is Resource.Failure -> return resource
            is Resource.Success -> return Resource.Success(KTEmptyResponse())
            else -> throw NoWhenBranchMatchedException()
        }
    }

    private fun toOpenOrders(resource: Resource<*>, request: KTOpenOrdersRequest): Resource<*> {
        when (resource) {
            is Resource.Failure -> return resource
            is Resource.Success -> {
                // The cast is unchecked. A mismatched element type only fails when an element is
                // read inside the loop.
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
                        "LIMIT_MAKER, LIMIT" -> KTOrderType(OrderEnums.OrderType.LIMIT)
                        else -> KTOrderType(OrderEnums.OrderType.LIMIT)
                    }
                    // origType takes precedence over the type mapped above for trailing-stop
                    // orders.
                    if (order.getOriginalType() == "TRAILING_STOP_MARKET") {
                        orderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
                    }
                    // Every trailing order gets the take-profit subtype. In the stop-sign block
                    // below this gives "<=" for buys and ">=" for sells.
                    var orderSubType = if (order.isTrailing()) KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT) else null
                    // Any side other than "BUY", including null, is treated as SELL.
                    val orderSide = if (order.getSide() == "BUY") KTOrderSide(OrderEnums.OrderSide.BUY) else KTOrderSide(OrderEnums.OrderSide.SELL)
                    // Unrecognised or null statuses fall back to OPEN.
                    val orderStatus = KTOrderStatus(when (order.getStatus()) {
                        "NEW" -> OrderEnums.OrderStatus.OPEN
                        "PARTIALLY_FILLED" -> OrderEnums.OrderStatus.PARTIALLY_FILLED
                        "FILLED" -> OrderEnums.OrderStatus.FILLED
                        "PENDING_CANCEL", "CANCELED" -> OrderEnums.OrderStatus.CANCELED
                        "REJECTED" -> OrderEnums.OrderStatus.REJECTED
                        "EXPIRED" -> OrderEnums.OrderStatus.EXPIRED
                        else -> OrderEnums.OrderStatus.OPEN
                    })
                    // Exchange info is looked up per order when the request spans all symbols or
                    // carries no symbol. Otherwise the request's own info is used for every order.
                    val exchangeInfo = if (request.getIsAllSymbols() || !request.getExchangeInfo().hasSymbol()) OrdersRepository.getInstance().getExchangeInfo(order.getSymbol(), request.getExchangeInfo().getTradingMode()) else request.getExchangeInfo()
                    // Orders whose symbol has no exchange info are dropped from the result rather
                    // than failing the whole response.
                    if (exchangeInfo == null) {
                        continue
                    }
                    val orderItem = KTOrderDetailItem(exchangeInfo, orderType, orderSide, orderStatus)
                    orderItem.setOrderSubType(orderSubType)
                    orderItem.setOrderId(java.lang.String.valueOf(order.getOrderId()))
                    orderItem.setClientOrderId(order.getClientOrderId() ?: "")
                    // One precision, taken from the exchange info, formats price, stop price and
                    // activation price alike.
                    val pricePrecision = exchangeInfo.getAllowedPriceDecimals()
                    orderItem.setPrice(order.getPrice()?.let { StringUtils.getDecimalFormattedPrice(it, pricePrecision) } ?: "")
                    orderItem.setStopPrice(order.getStopPrice()?.let { StringUtils.getDecimalFormattedPrice(it, pricePrecision) } ?: "")
                    orderItem.setAmount(order.getAmount()?.let { StringUtils.removeTrailingZeros(it) } ?: "")
                    var price = orderItem.getPriceValue()
                    var amount = orderItem.getAmountValue()
                    // Market-style stop orders report a price of 0, so the total is based on the
                    // stop price instead. For example, stop 100 and amount 2 give a total of 200.
                    if (price == 0.0) {
                        price = orderItem.getStopPriceValue()
                    }
                    orderItem.setTotal(StringUtils.removeTrailingZeros(StringUtils.getStringValue(price * amount)))
                    orderItem.setReduceOnly(order.isReduceOnly())
                    // Unknown time-in-force values leave the field null.
                    val timeInForce = when (order.getTimeInForce()) {
                        "GTC" -> KTTimeInForceType(OrderEnums.TimeInForce.GTC)
                        "IOC" -> KTTimeInForceType(OrderEnums.TimeInForce.IOC)
                        "FOK" -> KTTimeInForceType(OrderEnums.TimeInForce.FOK)
                        else -> null
                    }
                    orderItem.setTimeInForce(timeInForce)
                    // A null working type is treated as empty, and then no trigger type is set.
                    val triggerType = order.getWorkingType() ?: ""
                    if (triggerType == "CONTRACT_PRICE") {
                        orderItem.setStopTriggerType(KTTriggerType(OrderEnums.TriggerPriceType.LAST))
                    } else if (triggerType == "MARK_PRICE") {
                        orderItem.setStopTriggerType(KTTriggerType(OrderEnums.TriggerPriceType.MARK))
                    }
                    orderItem.setStartDate(StringUtils.longToString(order.getTime()))
                    orderItem.setUpdateDate(StringUtils.longToString(order.getUpdateTime()))
                    orderItem.setFilledAmount(order.getFilledAmount()?.let { StringUtils.removeTrailingZeros(it) } ?: "")
                    // Comparison against the trigger price, depending on order type and side
                    var stopSign = ""
                    // Stop-loss orders trigger as the price moves against the position, so buys
                    // use ">=" and sells use "<=". Take-profit orders use the opposite signs.
                    when (orderItem.getOrderType().getValue()) {
                        OrderEnums.OrderType.STOP_LOSS_LIMIT -> stopSign = if (orderItem.getIsBuy()) ">=" else "<="
                        OrderEnums.OrderType.STOP_LOSS -> stopSign = if (orderItem.getIsBuy()) ">=" else "<="
                        OrderEnums.OrderType.TAKE_PROFIT_LIMIT -> stopSign = if (orderItem.getIsBuy()) "<=" else ">="
                        OrderEnums.OrderType.TAKE_PROFIT -> stopSign = if (orderItem.getIsBuy()) "<=" else ">="
                        // A null or unknown subtype leaves stopSign empty.
                        OrderEnums.OrderType.TRAILING_STOP -> {
                            val type = orderItem.getOrderSubType()?.getValue()
                            when (type) {
                                OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS, OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> stopSign = if (orderItem.getIsBuy()) ">=" else "<="
                                OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT, OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> stopSign = if (orderItem.getIsBuy()) "<=" else ">="
                                else -> {}
                            }
                        }
                        else -> {}
                    }
                    orderItem.setStopSign(stopSign)
                    // Trailing fields are filled only for trailing orders. Other orders keep their
                    // defaults.
                    if (order.isTrailing()) {
                        orderItem.setTrailingDelta(order.getTrailingDelta() ?: "")
                        orderItem.setActivatePrice(order.getActivatePrice()?.let { StringUtils.getDecimalFormattedPrice(it, pricePrecision) } ?: "")
                    }
                    // LIMIT_MAKER falls to the LIMIT type above. The post-only parameter is what
                    // keeps it distinct.
                    if (order.getType() == "LIMIT_MAKER") {
                        orderItem.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY))
                    }
                    orderItems.add(orderItem)
                }
                // Sorting happens after all filtering, so skipped orders never affect the order of
                // the rest.
                sortOrders(orderItems)
                return Resource.Success(orderItems)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    private fun toEmptyResponseAlt(resource: Resource<*>): Resource<*> {
        when (resource) {
            is Resource.Failure -> return resource
            is Resource.Success -> return Resource.Success(KTEmptyResponse())
            else -> throw NoWhenBranchMatchedException()
        }
    }

    companion object {
        // Newest orders first
        private fun sortOrders(orders: ArrayList<KTOrderDetailItem>) {
            // The sort is ascending by update date, with start date as the tie-break. The reverse
            // then makes it newest first.
            val comparator = compareBy<KTOrderDetailItem> { it.getUpdateDate() }.thenBy { it.getStartDate() }
            orders.sortWith(comparator)
            // Reversing a stable sort also flips ties. Orders with identical dates come out in the
            // opposite of their response order.
            orders.reverse()
        }

        /**
         * Unknown transaction types map to null rather than to a default.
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
}
