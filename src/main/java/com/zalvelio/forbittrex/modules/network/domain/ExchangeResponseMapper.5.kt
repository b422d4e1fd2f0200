package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums.OrderStatus
import app.orders2.OrderEnums.OrderSubType
import app.orders2.OrderEnums.OrderType
import app.orders2.OrderEnums.TriggerPriceType
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBuyOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTWalletItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarketBalancesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType

// Maps exchange order responses to order detail items and balance responses to
// wallet and futures balance results.
class ExchangeResponseMapper(private val exchangeApi: ExchangeApi) : SafeApiCall {

    // ── Order detail builders ─────────────────────────────────────────────────

    private fun buildFuturesOrderDetail(
        resource: BNCFuturesOrderDetailResponse,
        request: KTOrderRequest
    ): KTOrderDetailItem {
        // FILLED and PARTIALLY_FILLED map to OPEN here, and an unrecognised status is also treated
        // as OPEN.
        val status: KTOrderStatus = when (resource.status) {
            "NEW",
            "PARTIALLY_FILLED",
            "FILLED"                     -> KTOrderStatus(OrderStatus.OPEN)
            "CANCELED",
            "PENDING_CANCEL"             -> KTOrderStatus(OrderStatus.CANCELED)
            "REJECTED"                   -> KTOrderStatus(OrderStatus.REJECTED)
            "EXPIRED"                    -> KTOrderStatus(OrderStatus.EXPIRED)
            else                         -> KTOrderStatus(OrderStatus.OPEN)
        }
        val type: KTOrderType = KTOrderType(
            when (resource.type) {
                "TAKE_PROFIT"          -> OrderType.TAKE_PROFIT_LIMIT
                "MARKET"               -> OrderType.MARKET
                "LIMIT_MAKER, LIMIT"   -> OrderType.LIMIT
                "STOP_MARKET"          -> OrderType.STOP_LOSS
                "STOP"                 -> OrderType.STOP_LOSS_LIMIT
                "TRAILING_STOP_MARKET" -> OrderType.TRAILING_STOP
                "TAKE_PROFIT_MARKET"   -> OrderType.TAKE_PROFIT
                else                   -> OrderType.LIMIT
            }
        ).let {
            // An origType of TRAILING_STOP_MARKET overrides whatever the type mapping above
            // produced, so trailing orders are always typed TRAILING_STOP.
            if (resource.originalType == "TRAILING_STOP_MARKET") KTOrderType(OrderType.TRAILING_STOP) else it
        }
        // Every futures trailing stop gets the take-profit subtype, so its stopSign below follows
        // the take-profit direction: "<=" for buys and ">=" for sells.
        val subType: KTOrderSubType? = if (resource.isTrailing) KTOrderSubType(OrderSubType.TS_TYPE_TAKE_PROFIT) else null

        val item = KTOrderDetailItem(request.exchangeItem, type, request.side, status).apply {
            orderSubType = subType
            val allowedDecimals = request.exchangeItem.allowedPriceDecimals
            timeInForce  = request.timeInForce
            orderId      = resource.orderId.toString()
            amount       = resource.amount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            filledAmount = resource.filledAmount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            var orderTotal = resource.cumQuote?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            price        = resource.price?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
            if (isFilled) {
                // When price is zero, executedPrice is the average fill, cumQuote divided by
                // executedQty. For example, 150 over 3 gives 50, formatted to the pair's allowed
                // price decimals.
                if (priceValue > 0.0) executedPrice = price
                else executedPrice = StringUtils.getDecimalFormattedPrice(StringUtils.getStringValue(StringUtils.getDividedValue(StringUtils.getDoubleValue(orderTotal), filledAmountValue)), allowedDecimals)
            }
            // stopPrice must be set before the total check below, because a zero price falls back
            // to stopPrice × amount.
            stopPrice    = resource.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
            // Amounts are compared as normalized strings. If the order is not fully filled, the
            // total becomes price × amount (2.5 × 4 gives 10), else stopPrice × amount, else the
            // request's fallback amount.
            if (amount != filledAmount) {
                orderTotal = when {
                    priceValue     > 0.0 -> StringUtils.getStringValue(StringUtils.getMultipliedValue(priceValue, amountValue))
                    stopPriceValue > 0.0 -> StringUtils.getStringValue(StringUtils.getMultipliedValue(stopPriceValue, amountValue))
                    else                 -> request.fallbackAmount
                }
            }
            total        = orderTotal
            reduceOnly   = resource.isReduceOnly
            clientOrderId = resource.clientOrderId ?: ""
            startDate    = StringUtils.longToString(resource.updateTime)

            val workingType = resource.workingType ?: ""
            // Any other workingType leaves stopTriggerType as constructed.
            if (workingType == "CONTRACT_PRICE") stopTriggerType = KTTriggerType(TriggerPriceType.LAST)
            else if (workingType == "MARK_PRICE") stopTriggerType = KTTriggerType(TriggerPriceType.MARK)

            // orderType and the side come from the constructor. A buy stop fires when price rises
            // to the stop (">="), and a buy take profit fires when it falls to it ("<="). Sells
            // are the mirror image.
            stopSign = when (orderType.value) {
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
            // Request parameters are added after all response fields are set.
            request.parameters.forEach { addParameter(it) }
        }
        return item
    }

    private fun buildSpotOrderDetail(
        resource: BNCBuyOrderResponse,
        request: KTOrderRequest
    ): KTOrderDetailItem {
        val status: KTOrderStatus = when (resource.status) {
            "FILLED", "NEW", "PARTIALLY_FILLED" -> KTOrderStatus(OrderStatus.OPEN)
            "CANCELED", "PENDING_CANCEL"        -> KTOrderStatus(OrderStatus.CANCELED)
            "REJECTED"                          -> KTOrderStatus(OrderStatus.REJECTED)
            "EXPIRED"                           -> KTOrderStatus(OrderStatus.EXPIRED)
            else                                -> KTOrderStatus(OrderStatus.OPEN)
        }
        var subType: KTOrderSubType? = null
        val type: KTOrderType = if (resource.hasTrailingDelta()) {
            subType = when (resource.type) {
                "TAKE_PROFIT"       -> KTOrderSubType(OrderSubType.TS_TYPE_TAKE_PROFIT)
                "STOP_LOSS"         -> KTOrderSubType(OrderSubType.TS_TYPE_STOP_LOSS)
                "TAKE_PROFIT_LIMIT" -> KTOrderSubType(OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT)
                "STOP_LOSS_LIMIT"   -> KTOrderSubType(OrderSubType.TS_TYPE_STOP_LOSS_LIMIT)
                else -> null
            }
            // Trailing spot orders are always typed TRAILING_STOP. An unrecognised type leaves the
            // subtype null, which makes stopSign empty.
            KTOrderType(OrderType.TRAILING_STOP)
        } else {
            KTOrderType(
                when (resource.type) {
                    "TAKE_PROFIT"        -> OrderType.TAKE_PROFIT
                    "MARKET"             -> OrderType.MARKET
                    "LIMIT_MAKER, LIMIT" -> OrderType.LIMIT
                    "STOP_LOSS"          -> OrderType.STOP_LOSS
                    "TAKE_PROFIT_LIMIT"  -> OrderType.TAKE_PROFIT_LIMIT
                    "STOP_LOSS_LIMIT"    -> OrderType.STOP_LOSS_LIMIT
                    else                 -> OrderType.LIMIT
                }
            )
        }
        val item = KTOrderDetailItem(request.exchangeItem, type, request.side, status).apply {
            orderSubType = subType
            val allowedDecimals = request.exchangeItem.allowedPriceDecimals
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
            // The same total rule as the futures builder. A partially filled order's total is
            // recomputed from price or stopPrice, and a fully filled one keeps cumQuote.
            if (amount != filledAmount) {
                orderTotal = when {
                    priceValue     > 0.0 -> StringUtils.getStringValue(StringUtils.getMultipliedValue(priceValue, amountValue))
                    stopPriceValue > 0.0 -> StringUtils.getStringValue(StringUtils.getMultipliedValue(stopPriceValue, amountValue))
                    else                 -> request.fallbackAmount
                }
            }
            total          = orderTotal
            clientOrderId  = resource.clientOrderId ?: ""
            startDate     = StringUtils.longToString(resource.transactTime)
            stopSign = when (orderType.value) {
                OrderType.STOP_LOSS, OrderType.STOP_LOSS_LIMIT -> if (isBuy) ">=" else "<="
                OrderType.TAKE_PROFIT, OrderType.TAKE_PROFIT_LIMIT -> if (isBuy) "<=" else ">="
                OrderType.TRAILING_STOP -> when (orderSubType?.value) {
                    OrderSubType.TS_TYPE_STOP_LOSS, OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> if (isBuy) ">=" else "<="
                    OrderSubType.TS_TYPE_TAKE_PROFIT, OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> if (isBuy) "<=" else ">="
                    else -> ""
                }
                else -> ""
            }
            working = resource.isWorking
            if (resource.hasTrailingDelta()) {
                // The exchange reports the trailing delta in basis points
                trailingDelta  = StringUtils.getStringValue(StringUtils.getDividedValue(StringUtils.getDoubleValue(resource.trailingDelta ?: ""), 100.0))
                // For trailing spot orders the stop price is reported as the activation price.
                activatePrice = resource.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, allowedDecimals) } ?: ""
                trailingDate  = resource.trailingTime ?: ""
                // "-1" means no trailing date, and it is stored as empty.
                if (trailingDate == "-1") {
                    trailingDate = ""
                }
            }
            if (request.isOco) {
                oco         = true
                // A missing orderListId is stored as empty.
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
        val balanceType = BalanceType.FUTURES_BALANCE
        // The cached futures balance is removed before the result is inspected, so it is dropped
        // even when a Failure is returned.
        removeItem(balanceType)
        return when (resource) {
            is Resource.Failure -> resource
            is Resource.Success -> {
                // Only fresh responses are cached, so replaying a cached value never rewrites the
                // cache.
                if (!isCached) {
                    cacheValue(resource.data, balanceType)
                }
                val quoteCurrency = request.exchangeItem.quoteCurrency
                // A malformed response yields no balance instead of an error
                val balance: KTMarketBalanceItem? = try {
                    val response = resource.data as BNCFuturesBalanceResponse
                    if (response.assets != null) {
                        // With no position for this symbol, the margin is treated as cross and
                        // availableBalance is reported.
                        val isIsolated = response.positions
                            .firstOrNull { it.symbol == request.exchangeItem.symbol }
                            ?.isIsolated ?: false
                        // If no asset matches the quote currency, the balance is null rather than
                        // zero.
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
                // The result is Success whenever the call succeeded, even if the balance could not
                // be mapped.
                Resource.Success(KTMarketBalancesItem(null, balance))
            }
        }
    }

    /**
     * A Failure passes through unchanged. Only Success data is converted to a wallet.
     */
    private fun mapWallet(resource: Resource<*>): Resource<*> {
        return when (resource) {
            is Resource.Failure -> resource
            is Resource.Success -> {
                val wallet = KTWalletItem()
                // A malformed response keeps the balances mapped so far
                try {
                    // A cast or mapping failure leaves the wallet with the balances added before
                    // it.
                    for (currencyBalance in (resource.data as BNCBalanceResponse).balances) {
                        val asset = currencyBalance.asset
                        val name = CurrenciesRepository.getInstance().getCurrencyName(currencyBalance.asset)
                        val icon = currencyBalance.asset.lowercase()
                        val total = currencyBalance.totalValue
                        val available = currencyBalance.freeValue
                        // Both total and available must be positive, so assets with nothing
                        // available are left out of the wallet.
                        if (total > 0.0 && available > 0.0) {
                            wallet.addBalance(KTMarketBalanceItem(asset, name, icon, total, available))
                        }
                    }
                } catch (e: Exception) {
                }
                Resource.Success(wallet)
            }
        }
    }
}
