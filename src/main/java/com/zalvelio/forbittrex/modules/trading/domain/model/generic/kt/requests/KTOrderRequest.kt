/*
 * Holds the editable state of one order form: text fields for prices and sizes, plus order side,
 * type, subtype, a parameter list and option flags, with predicates that classify the order type.
 * Numbers go in through the update* methods, which format a Double into its String field, and come
 * out through the *Value methods, which parse that String with StringUtils. The type predicates
 * decide which fields applyInitialPrices writes and which ones the two price resolvers read, so
 * changing orderType changes both. applyOrderDetail fills the form from an existing order, and
 * reset clears most fields but keeps orderSide, positionAction and the flags.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketParametersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Within this class infoItem is read only by isExchangeMode.
 */
class KTOrderRequest(val infoItem: ExchangeInfoItem) : KTGenericRequest() {
    /**
     * One formatter shared by every update* method; after init it keeps at most ten fraction
     * digits, rounds down and has no grouping, with separators from
     * OrderEnums.NumberLocale.locale.
     */
    private val df = NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale) as DecimalFormat

    init {
        df.roundingMode = RoundingMode.DOWN
        df.applyPattern("#.##########")
    }

    var orderSide = KTOrderSide(OrderEnums.OrderSide.BUY)
    var orderType = KTOrderType(OrderEnums.OrderType.LIMIT)
    /**
     * Other subtypes and null leave price untouched; only the two trailing subtypes overwrite it.
     */
    var orderSubType: KTOrderSubType? = null
        set(value) {
            field = value
            // Trailing take-profit / stop-loss subtypes show the market price label
            if (field?.value == OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT || field?.value == OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS) {
                price = ResourceStrings.localizedString(R.string.market_price)
            }
        }

    /**
     * Read each text field with its *Value method and write it with its update* method so
     * formatting stays uniform; applyInitialPrices fills limit only for OCO orders.
     */
    var limit: String = ""
    var price: String = ""
    var stopPrice: String = ""
    var activatePrice: String = ""
    var deltaPerc: String = ""
    var deltaValue: String = ""
    var amount: String = ""
    var total: String = ""

    var amountIsQuote: Boolean = false
    /**
     * Kept to one entry per type by addParameterIfAbsent; reset swaps in a new list, so a
     * reference taken earlier still holds the old entries.
     */
    var parameters = ArrayList<KTOrderParameterType>()
        private set

    var timeInForce: KTTimeInForceType? = null
    var stopTriggerType: KTTriggerType? = null
    var sideEffectType: KTSideEffectType? = null
        private set
    var clientOrderId: String = ""
    var secondClientOrderId: String = ""
    var tsIsDelta = false
    // Futures only: the account holds long and short positions apart (hedge mode).
    var isHedge = false
    // Options the market does not offer, left out of the order form's parameters.
    var isPostOnlyDisabled = false
    var isTimeInForceDisabled = false
    var isReduceOnlyDisabled = false

    var tpPrice: String = ""
    var slPrice: String = ""
    var positionAction: KTPositionActionType = KTPositionActionType(OrderEnums.PositionAction.POSITION_OPEN)
    var marketParametersItem: KTMarketParametersItem = KTMarketParametersItem()

    fun isExchangeMode(): Boolean {
        return infoItem.isExchangeMode
    }

    /**
     * Toggles an option by type: adds it only if no entry of that type exists, otherwise removes
     * the first entry of that type.
     */
    fun updateParameter(value: KTOrderParameterType, add: Boolean) {
        if (add) {
            addParameterIfAbsent(value)
        } else {
            removeParameter(value)
        }
    }

    /**
     * For the four market-like types this also puts the localized market-price label into price;
     * switching back to a limit type leaves the label there until something overwrites price.
     */
    fun changeOrderType(orderType: KTOrderType) {
        this.orderType = orderType

        if (orderType.type == OrderEnums.OrderType.MARKET || orderType.type == OrderEnums.OrderType.STOP_LOSS || orderType.type == OrderEnums.OrderType.TAKE_PROFIT || orderType.type == OrderEnums.OrderType.CONDITIONAL_MARKET) {
            price = ResourceStrings.localizedString(R.string.market_price)
        }
    }

    /**
     * A trailing stop counts only with a take-profit or take-profit-limit subtype, and false when
     * it has no subtype; TAKE_PROFIT, TAKE_PROFIT_LIMIT and both conditional types always count.
     */
    fun isTrailingTakeProfit(): Boolean {
        return when {
            orderType.type == OrderEnums.OrderType.TRAILING_STOP -> {
                orderSubType?.value == OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT || orderSubType?.value == OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT
            }
            orderType.type == OrderEnums.OrderType.TAKE_PROFIT || orderType.type == OrderEnums.OrderType.TAKE_PROFIT_LIMIT -> true
            isConditional() -> true
            else -> false
        }
    }

    fun isTrailingStop(): Boolean {
        return orderType.type == OrderEnums.OrderType.TRAILING_STOP
    }

    /**
     * Same as isStopLoss but also true for OCO.
     */
    fun hasStopParams(): Boolean {
        return orderType.type == OrderEnums.OrderType.STOP_LOSS || orderType.type == OrderEnums.OrderType.STOP_LOSS_LIMIT || orderType.type == OrderEnums.OrderType.OCO
    }

    fun isStopLoss(): Boolean {
        return orderType.type == OrderEnums.OrderType.STOP_LOSS || orderType.type == OrderEnums.OrderType.STOP_LOSS_LIMIT
    }

    fun isMarket(): Boolean {
        return orderType.type == OrderEnums.OrderType.MARKET
    }

    fun isConditional(): Boolean {
        return orderType.type == OrderEnums.OrderType.CONDITIONAL_LIMIT || orderType.type == OrderEnums.OrderType.CONDITIONAL_MARKET
    }

    /**
     * The same four types that get the market-price label in changeOrderType; applyInitialPrices
     * leaves price alone for them.
     */
    fun isMarketLike(): Boolean {
        return orderType.type == OrderEnums.OrderType.MARKET || orderType.type == OrderEnums.OrderType.STOP_LOSS || orderType.type == OrderEnums.OrderType.TAKE_PROFIT || orderType.type == OrderEnums.OrderType.CONDITIONAL_MARKET
    }

    fun isStopType(): Boolean {
        return orderType.type == OrderEnums.OrderType.STOP_LOSS ||
               orderType.type == OrderEnums.OrderType.TAKE_PROFIT ||
               orderType.type == OrderEnums.OrderType.STOP_LOSS_LIMIT ||
               orderType.type == OrderEnums.OrderType.TAKE_PROFIT_LIMIT ||
               orderType.type == OrderEnums.OrderType.OCO ||
               orderType.type == OrderEnums.OrderType.TRAILING_STOP ||
               orderType.type == OrderEnums.OrderType.CONDITIONAL_LIMIT ||
               orderType.type == OrderEnums.OrderType.CONDITIONAL_MARKET
    }

    fun isOco(): Boolean {
        return orderType.type == OrderEnums.OrderType.OCO
    }

    fun isLimitTpsl(): Boolean {
        return orderType.type == OrderEnums.OrderType.LIMIT_TPSL
    }

    fun isMarketParametersEnabled(): Boolean {
        return marketParametersItem.isEnabled
    }

    fun addParameterIfAbsent(value: KTOrderParameterType) {
        if (!hasParameter(value)) {
            parameters.add(value)
        }
    }

    /**
     * Iterates a filtered copy so removal does not disturb the loop; the return inside the inline
     * forEach leaves the whole method, so only the first matching entry is removed.
     */
    fun removeParameter(value: KTOrderParameterType) {
        parameters.filter { it.type == value.type }.forEach {
            parameters.remove(it)
            return
        }
    }

    /**
     * Assigns orderType directly, so changeOrderType's label logic does not run; orderSide,
     * positionAction, isHedge, tsIsDelta, the disabled flags, lastPrice and markPrice are kept.
     */
    fun reset() {
        orderType = KTOrderType(OrderEnums.OrderType.LIMIT)
        orderSubType = null
        limit = ""
        price = ""
        stopPrice = ""
        activatePrice = ""
        deltaPerc = ""
        deltaValue = ""
        amount = ""
        total = ""
        amountIsQuote = false
        parameters = ArrayList()
        timeInForce = null
        stopTriggerType = null
        sideEffectType = null
        clientOrderId = ""
        secondClientOrderId = ""
        tpPrice = ""
        slPrice = ""
        marketParametersItem = KTMarketParametersItem()
    }

    fun hasParameter(value: KTOrderParameterType): Boolean {
        return parameters.any { it.type == value.type }
    }

    fun hasPostOnly(): Boolean {
        return parameters.any { it.type == OrderEnums.OrderParameter.POST_ONLY }
    }

    fun hasReduceOnly(): Boolean {
        return parameters.any { it.type == OrderEnums.OrderParameter.REDUCE_ONLY }
    }

    fun isBuy(): Boolean {
        return orderSide.side == OrderEnums.OrderSide.BUY
    }

    fun isSell(): Boolean {
        return orderSide.side == OrderEnums.OrderSide.SELL
    }

    /**
     * Copies side, type, amount and total, forcing OCO for an OCO strategy and GTC time in force.
     * The order's parameters are appended to the current list, then REDUCE_ONLY and CLOSE are
     * added only if no entry of that type exists yet. Prices are not copied; returns this for
     * chaining.
     */
    fun applyOrderDetail(orderDetail: KTOrderDetailItem): KTOrderRequest {
        orderSide = orderDetail.orderSide
        orderType = orderDetail.orderType
        if (orderDetail.isOcoStrategy) {
            orderType = KTOrderType(OrderEnums.OrderType.OCO)
        }
        amount = orderDetail.amount
        total = orderDetail.total
        amountIsQuote = false

        timeInForce = KTTimeInForceType(OrderEnums.TimeInForce.GTC)
        stopTriggerType = orderDetail.stopTriggerType
        parameters.addAll(orderDetail.parameters)

        if (orderDetail.isReduceOnly) {
            var alreadyPresent = false
            parameters.forEach {
                if (it.type == OrderEnums.OrderParameter.REDUCE_ONLY) {
                    alreadyPresent = true
                }
            }
            if (!alreadyPresent) {
                parameters.add(KTOrderParameterType(OrderEnums.OrderParameter.REDUCE_ONLY))
            }
        }
        if (orderDetail.isClose) {
            var alreadyPresent = false
            parameters.forEach {
                if (it.type == OrderEnums.OrderParameter.CLOSE) {
                    alreadyPresent = true
                }
            }
            if (!alreadyPresent) {
                parameters.add(KTOrderParameterType(OrderEnums.OrderParameter.CLOSE))
            }
        }

        return this
    }

    /**
     * MARKET uses the ask when buying and the bid when selling; STOP_LOSS, TAKE_PROFIT and
     * CONDITIONAL_MARKET use the stop price; OCO uses price. Other types take price if positive,
     * else activatePrice if positive, else price: a trailing stop whose price parses to 0 and
     * activatePrice to 25 gives 25.
     */
    fun resolvePrice(ticker24hItem: KTTicker24hItem): Double {
        return when {
            orderType.type == OrderEnums.OrderType.MARKET -> {
                if (isBuy()) ticker24hItem.askPrice else ticker24hItem.bidPrice
            }
            orderType.type == OrderEnums.OrderType.STOP_LOSS || orderType.type == OrderEnums.OrderType.TAKE_PROFIT || orderType.type == OrderEnums.OrderType.CONDITIONAL_MARKET -> {
                stopPriceValue()
            }
            orderType.type == OrderEnums.OrderType.OCO -> {
                priceValue()
            }
            else -> {
                when {
                    priceValue() > 0 -> priceValue()
                    activatePriceValue() > 0 -> activatePriceValue()
                    else -> priceValue()
                }
            }
        }
    }

    /**
     * Differs from resolvePrice: a market buy with ask 200 gives 200.1, CONDITIONAL_MARKET falls
     * to the default branch, and activatePrice is used only when price is exactly 0.0.
     */
    fun resolveEffectivePrice(ticker24hItem: KTTicker24hItem): Double {
        return when {
            // Market buys add a small margin over the ask price
            orderType.type == OrderEnums.OrderType.MARKET -> if (isBuy()) ticker24hItem.askPrice * 1.0005 else ticker24hItem.bidPrice
            orderType.type == OrderEnums.OrderType.STOP_LOSS || orderType.type == OrderEnums.OrderType.TAKE_PROFIT -> stopPriceValue()
            orderType.type == OrderEnums.OrderType.OCO -> priceValue()
            else -> {
                val value = priceValue()
                if (value == 0.0 && activatePriceValue() > 0.0) {
                    activatePriceValue()
                } else {
                    value
                }
            }
        }
    }

    /**
     * After changeOrderType or the subtype setter, price may hold the localized market-price
     * label, and that text is what gets parsed here.
     */
    fun priceValue(): Double = StringUtils.getDoubleValue(price)

    /**
     * Zero clears the field. Otherwise the exact binary value is rounded half-down to ten
     * decimals, then df drops trailing zeros, so 0.1 becomes 0.1 and 2.50 becomes 2.5. NaN or
     * infinity makes the BigDecimal constructor throw; that is swallowed and the old text stays.
     * The other update* methods repeat these steps for their own fields.
     */
    fun updatePrice(value: Double) {
        try {
            price = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun stopPriceValue(): Double = StringUtils.getDoubleValue(stopPrice)

    fun updateStopPrice(value: Double) {
        try {
            stopPrice = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun activatePriceValue(): Double = StringUtils.getDoubleValue(activatePrice)

    fun updateActivatePrice(value: Double) {
        try {
            activatePrice = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun deltaPercValue(): Double = StringUtils.getDoubleValue(deltaPerc)

    fun updateDeltaPerc(value: Double) {
        try {
            deltaPerc = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun deltaValueValue(): Double = StringUtils.getDoubleValue(deltaValue)

    fun updateDeltaValue(value: Double) {
        try {
            deltaValue = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun amountValue(): Double = StringUtils.getDoubleValue(amount)

    fun updateAmount(value: Double) {
        try {
            amount = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun totalValue(): Double = StringUtils.getDoubleValue(total)

    fun updateTotal(value: Double) {
        try {
            total = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun limitValue(): Double = StringUtils.getDoubleValue(limit)

    fun updateLimit(value: Double) {
        try {
            limit = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun tpPriceValue(): Double = StringUtils.getDoubleValue(tpPrice)

    fun updateTpPrice(value: Double) {
        try {
            tpPrice = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun slPriceValue(): Double = StringUtils.getDoubleValue(slPrice)

    fun updateSlPrice(value: Double) {
        try {
            slPrice = if (value == 0.0) "" else df.format(BigDecimal(value).setScale(10, RoundingMode.HALF_DOWN))
        } catch (ignore: Exception) {}
    }

    fun updatePositionAction(positionAction: KTPositionActionType) {
        this.positionAction = positionAction
    }

    /**
     * MARKET sets nothing. Stop types get the stop price, plus limit for OCO and the activation
     * price for trailing stops; LIMIT_TPSL gets tp and sl. Any non-market-like type then gets
     * price, so STOP_LOSS_LIMIT sets stopPrice and price while STOP_LOSS sets only stopPrice.
     */
    fun applyInitialPrices(initPrice: Double, initStopPrice: Double, initLimitPrice: Double, initActivatePrice: Double, tpPrice: Double, slPrice: Double) {
        if (!isMarket()) {
            if (isStopType()) {
                updateStopPrice(initStopPrice)
                if (isOco()) {
                    updateLimit(initLimitPrice)
                }
                if (isTrailingStop()) {
                    updateActivatePrice(initActivatePrice)
                }
            } else if (isLimitTpsl()) {
                updateTpPrice(tpPrice)
                updateSlPrice(slPrice)
            }
            if (!isMarketLike()) {
                updatePrice(initPrice)
            }
        }
    }

    /**
     * Nothing in this class writes lastPrice or markPrice, and the price resolvers read neither.
     */
    var lastPrice: String = ""

    fun lastPriceValue(): Double = StringUtils.getDoubleValue(lastPrice)

    var markPrice: String = ""
}
