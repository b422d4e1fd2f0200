/*
 * Holds one order's state, mostly as strings, with getters that parse those strings through
 * StringUtils into numbers, flags and display text. Partial trades are the main input:
 * addPartialTrade stores copies, skipping any tradeId already held, and updateFromPartialTrades
 * folds them back into filledAmount, the average executedPrice, total and fees. The status, side
 * and type wrappers drive most derived values. For example, a total is computed from fills only
 * once the status is FILLED, so set the status before calling recalculateTotal. partialTrades is a
 * CopyOnWriteArrayList, and readers iterate over snapshots so other threads can add to it.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError
import com.zalvelio.forbittrex.modules.scalping.domain.model.db.SCDBGenericItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGenericRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType
import app.orders2.FiatConverter
import app.orders2.OrderEnums
import app.orders2.PriceCache
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * infoItem is fixed for the life of the order. Type, side and status default to limit, buy and
 * open, and can be reassigned later.
 */
class KTOrderDetailItem (
    val infoItem: ExchangeInfoItem,
    var orderType: KTOrderType = KTOrderType(OrderEnums.OrderType.LIMIT),
    var orderSide: KTOrderSide = KTOrderSide(OrderEnums.OrderSide.BUY),
    var status: KTOrderStatus = KTOrderStatus(OrderEnums.OrderStatus.OPEN)
): KTGenericRequest() {

    /**
     * Pattern used by the three formattedXDate getters below.
     */
    private val DATE_FORMAT = "dd MMM yy HH:mm:ss"
    var error: GenericError? = null
    /**
     * Local id built from the current epoch milliseconds plus six random alphanumeric characters.
     * It is set apart from orderId, which starts empty.
     */
    var id = System.currentTimeMillis().toString()+ StringUtils.randomAlphanumeric(6)
    var orderId = ""
    var creationTimeTS: Long = 0
    /**
     * Prices, amounts and totals are kept as strings; the xValue getters below parse them when a
     * number is needed.
     */
    var limit = ""
    var price = ""
    var executedPrice = ""
    var stopPrice = ""
    var activatePrice = ""
    var amount = ""
    var total = ""
    private var customTotal = ""
    var leverage: LeverageItem? = null
    var timeInForce: KTTimeInForceType? = null
    /**
     * Held as a fraction, since balancePercentageText multiplies it by 100.
     */
    var balancePercentage = 0.0
    var parameters = ArrayList<KTOrderParameterType>()
    var startDate = ""
    var updateTimeTS: Long = 0
    var updateDate = ""
    var finishDate = ""
    var filledAmount = ""
    var isWorking = false
    var stopSign = ""
    private var trailingStopSign = ""
    var isOCO = false
    var isTaker = false
    var isReduceOnly = false
    var isClose = false
    var isHedge = false
    var isIsolated = false
    var isLiquidated = false
    var positionSide = KTPositionSide(OrderEnums.PositionSide.LONG)
    var stopTriggerType: KTTriggerType? = null
    var newPartialTrade: KTPartialTradeDetailItem? = null
    /**
     * Copy-on-write, so adding trades does not break iterations that are already running.
     */
    var partialTrades = CopyOnWriteArrayList<KTPartialTradeDetailItem>()
    var orderInfoItems = ArrayList<KTOrderDetailInfoItem>()
    var orderSubType: KTOrderSubType? = null

    private var secondOrderId = ""
    var clientOrderId = ""
    var secondClientOrderId = ""
    var orderListId = ""
    var feeAmount = "0"
    var feeAsset = ""
    var trailingDelta = ""
    var trailingDate = ""
    var orderInSession = false
    var relatedOrder: KTOrderDetailItem? = null
    var isOrderUpdate = false
    var numCopiers = 0
    /**
     * When true, amount and filledAmount count contracts, and amountText and filledAmountText
     * scale them by contractSize.
     */
    var amountIsContracts = false
    var contractSize = 0.0
    var orderCodified = ""
    var closeReason = ""
    var closeReasonCode = ""
    var strategy = ""
    var takeProfitPrice = ""
    var stopLossPrice = ""

    /**
     * Field-by-field copy that returns this, for chaining as
     * KTOrderDetailItem(info).copyFrom(other). Object fields are shared by reference, not cloned.
     * parameters, partialTrades and orderInfoItems are appended to with addAll, so entries already
     * in this order stay. infoItem, creationTimeTS, updateTimeTS and customTotal keep this order's
     * own values.
     */
    fun copyFrom(item: KTOrderDetailItem): KTOrderDetailItem {
        this.id = item.id
        this.orderType = item.orderType
        this.orderSide = item.orderSide
        this.status = item.status
        this.orderId = item.orderId
        this.limit = item.limit
        this.price = item.price
        this.executedPrice = item.executedPrice
        this.stopPrice = item.stopPrice
        this.activatePrice = item.activatePrice
        this.amount = item.amount
        this.total = item.total
        this.leverage = item.leverage
        this.timeInForce = item.timeInForce
        this.parameters.addAll(item.parameters)
        this.startDate = item.startDate
        this.updateDate = item.updateDate
        this.finishDate = item.finishDate
        this.filledAmount = item.filledAmount
        this.isWorking = item.isWorking
        this.stopSign = item.stopSign
        this.trailingStopSign = item.trailingStopSign
        this.isOCO = item.isOCO
        this.isTaker = item.isTaker
        this.isReduceOnly = item.isReduceOnly
        this.isClose = item.isClose
        this.isHedge = item.isHedge
        this.isIsolated = item.isIsolated
        this.isLiquidated = item.isLiquidated
        this.positionSide = item.positionSide
        this.stopTriggerType = item.stopTriggerType
        this.newPartialTrade = item.newPartialTrade
        this.orderSubType = item.orderSubType
        this.error = item.error
        this.partialTrades.addAll(item.partialTrades)
        this.orderInfoItems.addAll(item.orderInfoItems)
        this.secondOrderId = item.secondOrderId
        this.clientOrderId = item.clientOrderId
        this.secondClientOrderId = item.secondClientOrderId
        this.orderListId = item.orderListId
        this.feeAmount = item.feeAmount
        this.feeAsset = item.feeAsset
        this.trailingDelta = item.trailingDelta
        this.trailingDate = item.trailingDate
        this.orderInSession = item.orderInSession
        this.relatedOrder = item.relatedOrder
        this.isOrderUpdate = item.isOrderUpdate
        this.numCopiers = item.numCopiers
        this.balancePercentage = item.balancePercentage
        this.amountIsContracts = item.amountIsContracts
        this.contractSize = item.contractSize
        this.orderCodified = item.orderCodified
        this.closeReason = item.closeReason
        this.closeReasonCode = item.closeReasonCode
        this.strategy = item.strategy
        this.takeProfitPrice = item.takeProfitPrice
        this.stopLossPrice = item.stopLossPrice
        return this
    }

    /**
     * After this, isFilled is true, so recalculateTotal switches to executedPrice times
     * filledAmount, and partialTradeList can build an entry from the order itself.
     */
    fun markFilled(finishDate: String) {
        this.finishDate = finishDate
        this.status = KTOrderStatus(OrderEnums.OrderStatus.FILLED)
    }

    fun clearPartialTrades() {
        this.partialTrades.clear()
    }

    fun addParameter(parameter: KTOrderParameterType) {
        this.parameters.add(parameter)
    }

    /**
     * A trade whose tradeId is already present is ignored entirely, including the recalculation.
     * The stored element is a copy, so later changes to the caller's object do not reach this
     * order. Recalculation passes only tradeId, so contractSize stays 0.0 and total becomes filled
     * amount times average price.
     */
    fun addPartialTrade(partialTrade: KTPartialTradeDetailItem, recalculateOrderValue: Boolean = false) {
        if (!hasPartialTrade(partialTrade.tradeId)) {
            partialTrades.add(KTPartialTradeDetailItem().copyFrom(partialTrade))
            if (recalculateOrderValue) {
                updateFromPartialTrades(partialTrade.tradeId)
            }
        }
    }

    /**
     * Linear scan over a snapshot of the list, returning on the first equal tradeId.
     */
    fun hasPartialTrade(tradeId: String): Boolean {
        ArrayList(partialTrades).forEach {
            if (it.tradeId == tradeId) {
                return true
            }
        }
        return false
    }

    fun getCoinAmountText(currency: String): String {
        return StringUtils.getCoinAmountDecimalFormat(currency, totalValue, 0.0, false)
    }

    /**
     * Inverse instruments give filledAmount times marketFiatValue, or 0.0 when the quote currency
     * is not valid. Quanto instruments ignore marketFiatValue and multiply filledAmount by the
     * contract value and the settle currency's rate. All other instruments, futures or not, give
     * executedPrice times filledAmount times marketFiatValue: for example 2.5 × 4 × 1.1 = 11.0.
     */
    fun calculateFiatValue(marketFiatValue: Double): Double {
        val cValue = if (this.infoItem.isInverse) {
            if (this.infoItem.isQuoteCurrencyValid) {
                StringUtils.getMultipliedValue(StringUtils.getDoubleValue(filledAmount), marketFiatValue)
            } else {
                0.0
            }
        } else {
            if (this.infoItem.isQuanto) {
                val contractValue = FiatConverter.getContractValue(infoItem, StringUtils.getDoubleValue(executedPrice))
                val settleCurrency = this.infoItem.settleCurrency?.uppercase() ?: ""
                // BTC takes the best BTC rate, a stable coin counts as 1.0 and any other settle
                // currency its own rate from the cache.
                val coinMarketPrice = if (settleCurrency == "BTC") {
                    PriceCache.getBestBtcRate()
                } else if (StringUtils.isStableCoin(settleCurrency)) {
                    1.0
                } else {
                    PriceCache.getCoinRate(settleCurrency, this.infoItem.tradingMode)
                }
                StringUtils.getProductValue(StringUtils.getDoubleValue(filledAmount), contractValue, coinMarketPrice)
            } else {
                if (!this.hasInfoItem) {
                    //Regular spot
                    StringUtils.getMultipliedValue(StringUtils.getMultipliedValue(StringUtils.getDoubleValue(executedPrice), StringUtils.getDoubleValue(filledAmount)), marketFiatValue)
                } else {
                    //Futures
                    StringUtils.getMultipliedValue(StringUtils.getMultipliedValue(StringUtils.getDoubleValue(executedPrice), StringUtils.getDoubleValue(filledAmount)), marketFiatValue)
                }
            }
        }
        return cValue
    }

    val feeAmountValue: Double
        get() = StringUtils.getDoubleValue(feeAmount)

    /**
     * True as soon as one stored trade reports hasTradeId.
     */
    fun hasFlaggedPartialTrade(): Boolean {
        if (partialTrades.isNotEmpty()) {
            ArrayList(partialTrades).forEach {
                if (it.hasTradeId()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * With flagged trades, the percentage is the sum of their filled amounts over amount; for
     * example 2.5 of 4 gives 62.5, which toInt truncates to 62. Without flagged trades, only a
     * PARTIALLY_FILLED order uses filledAmount. Any other status, including FILLED, returns 0.
     */
    val filledPercentage: Int
        get() {
            val percentage: Double
            if (hasFlaggedPartialTrade()) {
                var tradedAmount = 0.0
                partialTrades.forEach {
                    tradedAmount = StringUtils.getSumValue(tradedAmount, it.getFilledAmountValue())
                }
                percentage = StringUtils.getMultipliedValue(StringUtils.getDividedValue(tradedAmount, this.amountValue), 100.0)
            } else {
                if (!this.isPartiallyFilled) {
                    return 0
                }
                percentage = StringUtils.getMultipliedValue(StringUtils.getDividedValue(this.filledAmountValue, this.amountValue), 100.0)
            }
            return percentage.toInt()
        }

    /**
     * The order's current values overwrite matching keys decoded from the stored orderCodified
     * string. Keys present only in the stored string survive, and the merged map is encoded back.
     */
    fun mergeOrderCodified() {
        val finalDict = SCDBGenericItem.getOrderValues(this)
        val initialDict = SCDBGenericItem.decodeOrderCodified(this.orderCodified)
        finalDict.entries.forEach {
            initialDict[it.key] = it.value
        }
        this.orderCodified = SCDBGenericItem.encodeOrderCodified(initialDict)
    }

    /**
     * Returns a new list, so callers cannot change this order's trades through it. With no stored
     * trades, a filled order yields one entry built from its own data, and any other order yields
     * an empty list.
     */
    val partialTradeList: CopyOnWriteArrayList<KTPartialTradeDetailItem>
        get() {
            return if (this.partialTrades.isNotEmpty()) {
                CopyOnWriteArrayList(this.partialTrades)
            } else {
                //Creates dummy PartialTradeDetail info from order overall data
                val genList = CopyOnWriteArrayList<KTPartialTradeDetailItem>()
                if (this.isFilled) {
                    genList.add(KTPartialTradeDetailItem().updateFromOrderDetail(this.orderId, this))
                }
                genList
            }
        }

    /**
     * Amounts and prices are recomputed only for instruments that are neither quanto nor inverse;
     * fees are summed for every kind. For example, trades with totals 10 and 36 and fills of 1 and
     * 3 give filledAmount 4 and an average price of 46 / 4 = 11.5. With contractSize 0.01, total
     * becomes 4 × 0.01 × 11.5 = 0.46. The tradeId argument is not read here.
     */
    fun updateFromPartialTrades(tradeId: String = "", contractSize: Double = 0.0, updateTotal: Boolean = true) {
        if (partialTrades.isNotEmpty()) {
            if (!this.infoItem.isQuanto && !this.infoItem.isInverse) {
                var totalValue = 0.0
                var amountValue = 0.0
                ArrayList(partialTrades).forEach {
                    totalValue = StringUtils.getSumValue(totalValue, it.getTotalValue())
                    amountValue = StringUtils.getSumValue(amountValue, it.getFilledAmountValue())
                }
                this.filledAmount = StringUtils.getStringValue(amountValue)
                // Reads filledAmountValue, which parses the filledAmount string assigned on the
                // line above, so those two steps must stay in this order.
                var averPrice = StringUtils.getDividedValue(totalValue, this.filledAmountValue)
                if (this.infoItem.isAvailableInExchange) {
                    //Calculate average price correctly based on allowed decimals
                    val allowedDecimals = this.infoItem.allowedPriceDecimals
                    val actualTotal = StringUtils.getStringValue(averPrice)
                    // The average is truncated only when the exchange info is available and the
                    // average has more decimals than the market allows; 11.5 with 2 allowed
                    // decimals is kept.
                    if (StringUtils.getDecimalsCount(actualTotal) > allowedDecimals) {
                        averPrice = StringUtils.getDoubleValue(StringUtils.truncateDecimals(averPrice, allowedDecimals))
                    }
                }
                this.executedPrice = StringUtils.getStringValue(averPrice)
                if (updateTotal) {
                    //With a contract size the traded amount is multiplied by it
                    if (contractSize > 0.0) {
                        val computedTotal = StringUtils.getStringValue(StringUtils.getMultipliedValue(StringUtils.getMultipliedValue(amountValue, contractSize), averPrice))
                        total = computedTotal
                    } else {
                        val computedTotal = StringUtils.getStringValue(StringUtils.getMultipliedValue(amountValue, averPrice))
                        total = computedTotal
                    }
                }
            }
            var feeAmountVal = 0.0
            ArrayList(partialTrades).forEach {
                feeAmountVal = StringUtils.getSumValue(feeAmountVal, it.getFeeAmountValue())
            }
            this.feeAmount = StringUtils.getStringValue(feeAmountVal)
            // The fee asset is taken from the first trade only, even when later trades name
            // another asset.
            this.feeAsset = partialTrades.first().feeAsset
        }
    }

    /**
     * Uses price when it holds a numeric value, otherwise stopPrice, which covers stop orders that
     * have no limit price.
     */
    val effectivePrice: Double
        get() = if (StringUtils.hasNumericValue(this.price)) {
            this.priceValue
        } else {
            this.stopPriceValue
        }

    /**
     * Adds the trailing space only when there is a sign, so an empty sign adds no gap.
     */
    val stopSignSpaced: String
        get() {
            if (stopSign.isNotEmpty()) {
                return "$stopSign "
            }
            return stopSign
        }

    val hasCloseReasonCode: Boolean
        get() = closeReasonCode != ""

    val hasNewPartialTrade: Boolean
        get() = this.newPartialTrade != null

    /**
     * Stop-loss subtypes point down for buys and up otherwise; take-profit subtypes do the
     * reverse. Any other or null subtype gives an empty string.
     */
    val trendArrow: String
        get() {
            val `val` = this.orderSubType?.value
            when (`val`) {
                OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS -> return if (this.isBuy) "▼" else "▲"
                OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> return if (this.isBuy) "▼" else "▲"
                OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT -> return if (!this.isBuy) "▼" else "▲"
                OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> return if (!this.isBuy) "▼" else "▲"
                else -> return ""
            }
        }

    val updateDateValue: Long
        get() = StringUtils.getLongValue(this.updateDate)

    val startDateValue: Long
        get() = StringUtils.getLongValue(this.startDate)

    val finishDateValue: Long
        get() = StringUtils.getLongValue(this.finishDate)

    val trailingDateTS: Long
        get() = StringUtils.getLongValue(this.trailingDate)

    val formattedUpdateDate: String
        get() {
            // An invalid or empty date string yields an empty string, not a formatted default.
            return if (StringUtils.isValidDate(this.updateDate)) StringUtils.getFormattedDateWithLocale(this.updateDateValue, DATE_FORMAT) else ""
        }
    val formattedStartDate: String
        get() {
            //Default: dd MMM yy HH:mm:ss
            return if (StringUtils.isValidDate(this.startDate)) StringUtils.getFormattedDateWithLocale(this.startDateValue, DATE_FORMAT) else ""
        }
    val formattedFinishDate: String
        get() {
            //Default: dd MMM yy HH:mm:ss
            return if (StringUtils.isValidDate(this.finishDate)) StringUtils.getFormattedDateWithLocale(this.finishDateValue, DATE_FORMAT) else ""
        }

    val hasAmount: Boolean
        get() = StringUtils.hasNumericValue(this.amount)

    val isFilled: Boolean
        get() = this.status.status == OrderEnums.OrderStatus.FILLED

    val isCanceled: Boolean
        get() = this.status.status == OrderEnums.OrderStatus.CANCELED

    val isPartiallyFilled: Boolean
        get() = this.status.status == OrderEnums.OrderStatus.PARTIALLY_FILLED

    val isOpen: Boolean
        get() = this.status.status == OrderEnums.OrderStatus.OPEN

    val isExpired: Boolean
        get() = this.status.status == OrderEnums.OrderStatus.EXPIRED

    val hasError: Boolean
        get() = this.error != null

    /**
     * Any side other than buy, sell included, gets the short title.
     */
    val sideTitle: String
        get() = if (this.isBuy) ResourceStrings.localizedString(R.string.long_title) else ResourceStrings.localizedString(R.string.short_title)

    /**
     * True exactly when infoItem.isFutures is true.
     */
    val hasInfoItem: Boolean
        get() = this.infoItem.isFutures

    val hasCombinedStrategy: Boolean
        get() {
            return isOcoStrategy || isOtocoStrategy || isOtoStrategy
        }

    val isConditionalType: Boolean
        get() {
            // Trailing stops are not counted as conditional here; isTrailingStop checks them
            // separately.
            return this.orderType.type in listOf(OrderEnums.OrderType.STOP_LOSS,
                OrderEnums.OrderType.TAKE_PROFIT,
                OrderEnums.OrderType.OCO)
        }

    /**
     * A null timeInForce gives false.
     */
    val isFokOrIoc: Boolean
        get() = this.timeInForce?.type == OrderEnums.TimeInForce.FOK || this.timeInForce?.type == OrderEnums.TimeInForce.IOC

    /**
     * Multiplied by 100 and formatted with 2 decimals, so a fraction of 0.25 shows as 25.
     */
    val balancePercentageText: String
        get() = StringUtils.getDecimalFormattedAmount(balancePercentage * 100, 2, false)

    /**
     * The order's own contractSize is used when positive; otherwise infoItem's is used. For
     * example, amount "3" with size 0.01 gives 0.03.
     */
    val amountText: String
        get() {
            return if (this.amountIsContracts) {
                val amountSize = if (this.contractSize > 0.0) this.contractSize else this.infoItem.contractSize
                val truncValue = StringUtils.getStringValue(StringUtils.getMultipliedValue(StringUtils.getDoubleValue(this.amount), amountSize))
                truncValue
            } else {
                this.amount
            }
        }

    /**
     * Same scaling rule as amountText, applied to filledAmount.
     */
    val filledAmountText: String
        get() {
            return if (this.amountIsContracts) {
                val amountSize = if (this.contractSize > 0.0) this.contractSize else this.infoItem.contractSize
                val truncValue = StringUtils.getStringValue(StringUtils.getMultipliedValue(StringUtils.getDoubleValue(this.filledAmount), amountSize))
                truncValue
            } else {
                this.filledAmount
            }
        }

    val amountValue: Double
        get() = StringUtils.getDoubleValue(this.amount)

    val priceValue: Double
        get() = StringUtils.getDoubleValue(this.price)

    val executedPriceValue: Double
        get() = StringUtils.getDoubleValue(this.executedPrice)

    val totalValue: Double
        get() = StringUtils.getDoubleValue(this.total)

    val stopPriceValue: Double
        get() = StringUtils.getDoubleValue(this.stopPrice)

    val activatePriceValue: Double
        get() = StringUtils.getDoubleValue(this.activatePrice)

    val filledAmountValue: Double
        get() = StringUtils.getDoubleValue(this.filledAmount)

    val hasFinishDate: Boolean
        get() = this.finishDate.isNotEmpty()

    /**
     * Requires a non-empty string whose parsed timestamp is not negative.
     */
    val hasValidTrailingDate: Boolean
        get() = this.trailingDate.isNotEmpty() && this.trailingDateTS >= 0

    val isSell: Boolean
        get() = this.orderSide.side == OrderEnums.OrderSide.SELL

    val isBuy: Boolean
        get() = this.orderSide.side == OrderEnums.OrderSide.BUY

    /**
     * Returns the first info item of type ORDER_IN_SESSION, or null when the order has none.
     */
    val orderInSessionInfo: KTOrderDetailInfoItem?
        get() {
            this.orderInfoItems.forEach {
                if (it.type == OrderEnums.OrderInfoType.ORDER_IN_SESSION) {
                    return it
                }
            }
            return null
        }

    /**
     * @param maxValidOpenDays Max orders open expiration days
     */
    fun isValidForDays(maxValidOpenDays: Int): Boolean {
        // Current time is in seconds, so startDate must hold epoch seconds for this comparison.
        // For example, 7 days allows 604800 seconds since start.
        val currDateTs = System.currentTimeMillis() / 1000
        return (currDateTs - this.startDateValue) <= (maxValidOpenDays * 86400)
    }

    val isTrailingStop: Boolean
        get() = this.orderType.type == OrderEnums.OrderType.TRAILING_STOP

    /**
     * Without fills, price times amount is used, falling back to stopPrice when price is not
     * positive; price 0, stop 50 and amount 2 give 100. The contract multiplier applies only when
     * amountIsContracts is set and the order's own contractSize is positive.
     */
    fun recalculateTotal() {
        var totalAmountValue = 0.0
        if (this.isFilled) {
            //Recalculate
            totalAmountValue = StringUtils.getMultipliedValue(this.executedPriceValue, this.filledAmountValue)
        } else {
            totalAmountValue = if (this.priceValue > 0) {
                StringUtils.getMultipliedValue(this.priceValue, this.amountValue)
            } else {
                StringUtils.getMultipliedValue(this.stopPriceValue, this.amountValue)
            }
        }
        if (this.amountIsContracts) {
            val amountSize = this.contractSize
            if (amountSize > 0.0) {
                totalAmountValue = StringUtils.getMultipliedValue(totalAmountValue, amountSize)
            }
        }
        this.total = StringUtils.getStringValue(totalAmountValue)
    }

    /**
     * Same base as recalculateTotal, but it always applies infoItem.contractSize when positive,
     * whether or not amountIsContracts is set.
     */
    fun recalculateTotalWithInfo() {
        var totalAmountValue = 0.0
        if (this.isFilled) {
            //Recalculate
            totalAmountValue = StringUtils.getMultipliedValue(this.executedPriceValue, this.filledAmountValue)
        } else {
            totalAmountValue = if (this.priceValue > 0) {
                StringUtils.getMultipliedValue(this.priceValue, this.amountValue)
            } else {
                StringUtils.getMultipliedValue(this.stopPriceValue, this.amountValue)
            }
        }
        if (this.infoItem.contractSize > 0) {
            //Amount size is applied from info item to total
            totalAmountValue = StringUtils.getMultipliedValue(totalAmountValue, this.infoItem.contractSize)
        }
        this.total = StringUtils.getStringValue(totalAmountValue)
    }

    /**
     * Two known codes map to localized messages; any other code falls through to the raw
     * closeReason. The result is empty when neither applies.
     */
    val closeReasonMessage: String
        get() {
            var message = ""
            if (this.closeReasonCode .isNotEmpty()) {
                if (this.closeReasonCode == "tle") {
                    message = ResourceStrings.localizedString(R.string.close_reason_message_1)
                } else if (this.closeReasonCode == "ple") {
                    message = ResourceStrings.localizedString(R.string.close_reason_message_2)
                }
            }
            //Falls back to the raw close reason when no message matches the code
            if (message.isEmpty() && this.closeReason.isNotEmpty()) {
                message = this.closeReason
            }
            return message
        }

    val isOtoStrategy: Boolean
        get() = strategy == "oto"

    val isOcoStrategy: Boolean
        get() = isOCO || strategy == "oco"

    val isOtocoStrategy: Boolean
        get() = strategy == "otoco"

    /**
     * A working order reports its price, a non-working order with a valid trailing date reports
     * its activation price, and anything else reports 0.0.
     */
    val workingValue: Double
        get() {
            if (this.isWorking) {
                return this.priceValue
            } else if (this.hasValidTrailingDate) {
                return this.activatePriceValue
            }
            return 0.0
        }

    /**
     * FILLED is not inactive, and neither is any open state; only expired, canceled and rejected
     * orders are.
     */
    val isInactive: Boolean
        get() {
            return when (this.status.status) {
                OrderEnums.OrderStatus.EXPIRED,
                OrderEnums.OrderStatus.CANCELED,
                OrderEnums.OrderStatus.REJECTED -> true
                else -> false
            }
        }

    /**
     * The flag is always set. The matching info item, if one exists, gets "true" with the red
     * attribute or "false" with the green one.
     */
    fun applyInSession(inSession: Boolean) {
        this.orderInSession = inSession
        this.orderInSessionInfo?.apply {
            if (inSession) {
                this.value = "true"
                this.colorAttr = R.attr.negativeRed
            } else {
                this.value = "false"
                this.colorAttr = R.attr.positiveGreen
            }
        }
    }

    val hasCloseReason: Boolean
        get() = this.closeReason != ""

}
