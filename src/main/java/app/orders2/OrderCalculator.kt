/*
 * Sizes, prices and formats trading orders for spot and futures markets from request, ticker,
 * mark-price, leverage and position items. For futures, the balance queries pass the available
 * quote balance to calculateOrderSize. That method first checks a one-entry cache kept in the
 * instance's private fields. On a miss it bisects a trial quantity, calling calculateOrderCost
 * each round until the cost falls just under the target, then snaps the result to decimals and lot
 * size through normalizeAmount and formatWithTickSize. calculateOrderCost adds a margin term to a
 * risk term from calculateOrderRisk, and for non-hedged positions applyPositionDelta first cuts
 * the order to the part that grows exposure. Every instance method is open, so a subclass can
 * replace any step.
 */
package app.orders2

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalancesItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketPricesInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest

import positions.PositionViewData
import app.orders2.OrderEnums.OrderType
import kotlin.math.abs

/**
 * Each instance holds the inputs and result of only its latest calculateOrderSize call, so sizing
 * two symbols alternately on one instance replaces the cache every time.
 */
abstract class OrderCalculator {
    companion object {
        /**
         * Returns the part of delta that opens or adds to exposure, given the signed position
         * amount. A long of 3 with a sell of 5 yields max(0, 5 - 3) = 2, and a sell of 2 yields 0.
         * A short of -4 with a buy of 6 yields 2. Orders in the position's own direction, and any
         * order against a zero position, pass delta through unchanged.
         */
        private fun applyPositionDelta(amount: Double, delta: Double, isBuy: Boolean): Double {
            return when {
                amount >= 0 && !isBuy -> Math.max(0.0, delta - amount)
                amount < 0 && isBuy -> Math.max(0.0, amount + delta)
                else -> delta
            }
        }

        /**
         * Charges the loss of filling at a price worse than the mark. Limit-style types use the
         * request's own price; market and stop types use the price resolved from the ticker. For a
         * buy limit at 105 with mark 100, 1 * (100 - 105) = -5, so 2 units at riskPercentage 1.0
         * cost 10. A buy at 95 gives +5, which min clips to 0.
         */
        private fun calculateOrderRisk(
            orderAmount: Double,
            orderRequest: KTOrderRequest,
            ticker24hItem: KTTicker24hItem,
            markInfoItem: KTMarkInfoItem,
            riskPercentage: Double
        ): Double {
            val markPrice = markInfoItem.markPrice
            val orderPrice = orderRequest.priceValue()
            // The sign flip lets one min expression cover both sides: a sell at 95 with mark 100
            // gives -1 * 5 = -5, a risk of 5 per unit.
            val orderFactor = if (orderRequest.isBuy()) {
                1.0
            } else {
                -1.0
            }

            // Order types outside the two lists carry no risk.
            return when (orderRequest.orderType.type) {
                OrderType.LIMIT,
                OrderType.STOP_LOSS_LIMIT,
                OrderType.TAKE_PROFIT_LIMIT -> {
                    orderAmount * riskPercentage * abs(
                        Math.min(
                            0.0,
                            orderFactor * (markPrice - orderPrice)
                        )
                    )
                }
                OrderType.MARKET,
                OrderType.STOP_LOSS,
                OrderType.TAKE_PROFIT,
                OrderType.TRAILING_STOP -> {
                    orderAmount * riskPercentage * abs(
                        Math.min(
                            0.0,
                            orderFactor * (markPrice - orderRequest.resolvePrice(ticker24hItem))
                        )
                    )
                }

                else -> 0.0
            }
        }

        /**
         * Returns the quantity of the last size calculation when all of its inputs are unchanged, otherwise 0.
         */
        private fun findCachedQuantity(
            calculator: OrderCalculator,
            amount: Double,
            orderRequest: KTOrderRequest,
            pricesInfo: KTMarketPricesInfoItem,
            ticker24hItem: KTTicker24hItem,
            markInfoItem: KTMarkInfoItem,
            leverageItem: KTLeverageItem,
            positionItem: KTPositionInfoItem?
        ): Double {
            // Each cached value must match exactly and be non-zero, and the symbol must be
            // non-empty, so a fresh instance with zero fields never hits. Because doubles are
            // compared exactly, any change in mark or reference price forces a recalculation.
            if (calculator.targetAmount == amount && calculator.targetAmount != 0.0) {
                // Floored at 1 the same way calculateOrderSize stores it, so a reported leverage
                // of 0 or 0.5 compares as 1.
                val currentLeverage = Math.max(1.0, leverageItem.leverage)
                if (calculator.leverage == currentLeverage && calculator.leverage != 0.0) {
                    val markPrice = markInfoItem.markPrice
                    if (calculator.markPrice == markPrice && calculator.markPrice != 0.0) {
                        // Goes through the overridable getReferencePrice, so the key matches what
                        // calculateOrderSize stored.
                        val referencePrice = calculator.getReferencePrice(orderRequest, ticker24hItem)
                        if (calculator.referencePrice == referencePrice && calculator.referencePrice != 0.0 &&
                            calculator.symbol == orderRequest.infoItem.symbol && !StringUtils.isNullOrEmpty(calculator.symbol) &&
                            calculator.isBuy == orderRequest.isBuy() &&
                            calculator.positionHedge == (positionItem?.hedge == true) &&
                            calculator.positionAmount == cachedPositionAmount(orderRequest, positionItem)
                        ) {
                            return calculator.quantity
                        }
                    }
                }
            }
            // 0 signals a miss. calculateOrderSize accepts only results above 0, so a cached
            // quantity of 0 is recomputed, not reused.
            return 0.0
        }

        /**
         * Passes false only for a hedged buy and true otherwise. calculateOrderCost makes the same
         * choice, and calculateOrderSize writes it as !hedge || !isBuy in its accuracy check. A
         * missing position or leg gives 0.
         */
        private fun cachedPositionAmount(orderRequest: KTOrderRequest, positionItem: KTPositionInfoItem?): Double {
            return positionItem?.getPositionItem(if (positionItem.hedge && orderRequest.isBuy()) false else true)
                ?.getSignedPositionAmount() ?: 0.0
        }
    }

    /**
     * Cache key and result of the last sizing. The zero and empty defaults mean nothing is cached,
     * because findCachedQuantity rejects zero values and an empty symbol.
     */
    private var targetAmount = 0.0
    private var leverage = 0.0
    private var markPrice = 0.0
    private var referencePrice = 0.0
    /**
     * Written only after the bisection ends, from the normalized result.
     */
    private var quantity = 0.0
    private var symbol = ""
    private var isBuy = false
    private var positionHedge = false
    private var positionAmount = 0.0

    /**
     * Market orders take the side of the book they would hit: ask for buys, bid for sells. Other
     * orders use their price, but a price of 0 with a stop price above 0 falls back to the stop
     * price, so price 0 and stop 50 give 50.
     */
    open fun getReferencePrice(orderRequest: KTOrderRequest, ticker24hItem: KTTicker24hItem): Double {
        return when {
            orderRequest.isMarket() -> {
                if (orderRequest.isBuy()) {
                    ticker24hItem.askPrice
                } else {
                    ticker24hItem.bidPrice
                }
            }
            orderRequest.priceValue() == 0.0 && orderRequest.stopPriceValue() > 0 -> {
                orderRequest.stopPriceValue()
            }
            else -> {
                orderRequest.priceValue()
            }
        }
    }

    /**
     * Buys get the same value in futures and spot: basePrice times positionSize, scaled by a
     * factor from ask and bid. Sells use contractValue times size times the price from getPrice.
     * Spot positions flagged isQuoteValue skip the price factor.
     */
    open fun calculatePositionValue(
        positionViewData: PositionViewData,
        pricesInfo: KTMarketPricesInfoItem,
        isBuy: Boolean
    ): Double {
        val positionSize = positionViewData.positionSize
        return if (positionViewData.infoItem.isFutures) {
            if (isBuy) {
                val bid = pricesInfo.bid.price
                val ask = pricesInfo.ask.price
                val baseAmount = positionViewData.basePrice * positionSize
                baseAmount * StringUtils.getDividedValue(ask, bid)
            } else {
                positionViewData.contractValue * positionViewData.getPrice(pricesInfo) * positionSize
            }
        } else {
            if (isBuy) {
                val bid = pricesInfo.bid.price
                val ask = pricesInfo.ask.price
                val baseAmount = positionViewData.basePrice * positionSize
                baseAmount * StringUtils.getDividedValue(ask, bid)
            } else {
                if (positionViewData.isQuoteValue) {
                    positionViewData.contractValue * positionSize
                } else {
                    positionViewData.contractValue * positionViewData.getPrice(pricesInfo) * positionSize
                }
            }
        }
    }

    /**
     * Calculates the order size whose estimated cost matches [amount] as closely as possible.
     */
    open fun calculateOrderSize(
        amount: Double,
        orderRequest: KTOrderRequest,
        pricesInfo: KTMarketPricesInfoItem,
        ticker24hItem: KTTicker24hItem,
        markInfoItem: KTMarkInfoItem,
        leverageItem: KTLeverageItem,
        positionItem: KTPositionInfoItem?
    ): Double {
        // A zero target returns before the cache fields are touched, so the previous cache entry
        // stays in place.
        if (amount == 0.0) {
            return 0.0
        }

        findCachedQuantity(
            this,
            amount,
            orderRequest,
            pricesInfo,
            ticker24hItem,
            markInfoItem,
            leverageItem,
            positionItem
        ).let {
            // Only a positive cached quantity ends the call early.
            if (it > 0.0) {
                return it
            }
        }

        val referencePrice = getReferencePrice(orderRequest, ticker24hItem)
        val currentLeverage =
            Math.max(1.0, leverageItem.leverage)
        // The first guess is amount over mark price, times leverage. For example, 100 at mark 50
        // with leverage 10 gives 20.
        var statQty = StringUtils.getMultipliedValue(
            StringUtils.getDividedValue(amount, markInfoItem.markPrice),
            currentLeverage
        )
        // The tolerance band widens from 0.1% to 0.5% when the chosen position leg already holds a
        // position.
        val targetAccuracy =
            if (positionItem?.getPositionItem(!positionItem.hedge || !orderRequest.isBuy())
                    ?.isHasPosition() == true
            ) {
                1.005
            } else {
                1.001
            }

        // The search bracket starts at zero up to twice the first guess.
        var statMin = 0.0
        var statMax = statQty * 2.0
        var rounds = 0
        var cycleCost = 0.0

        // The cache key is written before the loop, with the same leverage floor and leg choice
        // that findCachedQuantity compares. quantity is written after the loop.
        this.targetAmount = amount
        this.leverage = currentLeverage
        this.markPrice = markInfoItem.markPrice
        this.referencePrice = referencePrice
        this.symbol = orderRequest.infoItem.symbol
        this.isBuy = orderRequest.isBuy()
        this.positionHedge = positionItem?.hedge == true
        this.positionAmount = cachedPositionAmount(orderRequest, positionItem)

        // Bisect the quantity until the cost is within the accuracy band or 25 rounds have passed
        while (true) {
            cycleCost = calculateOrderCost(
                orderRequest,
                pricesInfo,
                ticker24hItem,
                markInfoItem,
                leverageItem,
                positionItem,
                statQty
            )
            // A trial that costs too much lowers the upper bound; one that costs too little raises
            // the lower bound. The next trial is the midpoint of the new bracket. With guess 10
            // and upper bound 20, a high cost tries 5 and a low cost tries 15. An exact match
            // breaks at once and keeps the current quantity.
            val nextQty = when {
                cycleCost > amount -> {
                    statMax = statQty
                    StringUtils.getDividedValue((statMin + statQty), 2.0)
                }

                cycleCost < amount -> {
                    statMin = statQty
                    // When the lower bound reaches the upper bound, the trial was at the top of
                    // the bracket and still too cheap, so the bracket doubles. At 20 with bound
                    // 20, the upper bound becomes 40 and the next trial is 30.
                    if (statMax == statMin) {
                        statMax = statQty * 2.0
                    }
                    StringUtils.getDividedValue((statMax + statQty), 2.0)
                }

                else -> break
            }

            // diff is amount over cost. The loop stops once the cost is at most the target and
            // within the tolerance below it. With the 1.001 band, a cost of 99.95 against 100
            // stops and 99.5 continues. Failing that, the loop stops after 25 evaluated trials,
            // whatever the cost.
            val diff = StringUtils.getDividedValue(amount, cycleCost)
            if (!(diff < 1.0 || diff > targetAccuracy) || ++rounds >= 25) {
                break
            }
            // On any break, statQty still holds the last evaluated trial rather than nextQty.
            statQty = nextQty
        }
        // Snapping to decimals and lot size happens after the search, so the stored quantity can
        // differ from the accepted trial.
        this.quantity = normalizeAmount(statQty, orderRequest.infoItem)
        return this.quantity
    }

    open fun calculateOrderCost(
        orderRequest: KTOrderRequest,
        pricesInfo: KTMarketPricesInfoItem,
        ticker24hItem: KTTicker24hItem,
        markInfoItem: KTMarkInfoItem,
        leverageItem: KTLeverageItem,
        positionItem: KTPositionInfoItem?,
        orderAmount: Double = orderRequest.amountValue()
    ): Double {
        // Hedged positions are costed without regard to the existing position. Margin is amount
        // times resolved price divided by leverage, so 2 units at 100 with leverage 10 cost 20,
        // plus the full order's risk.
        if (positionItem?.hedge == true) {
            val markPrice = markInfoItem.markPrice
            val orderPrice = orderRequest.resolvePrice(ticker24hItem)
            val isBuy = orderRequest.isBuy()
            val collateralFactor = orderPrice
            val leverageFactor = StringUtils.getDividedValue(1.0, leverageItem.leverage)
            val cost = orderAmount * collateralFactor * leverageFactor
            val risk = calculateOrderRisk(orderAmount, orderRequest, ticker24hItem, markInfoItem, 1.0)
            return cost + risk
        } else {
            val markPrice = markInfoItem.markPrice
            // Uses the same leg choice as cachedPositionAmount. Its signed amount times the mark
            // gives the current notional, sign kept.
            val positionSizeEntry = positionItem?.getPositionItem(if (positionItem.hedge && orderRequest.isBuy()) false else true)
            val positionSize = positionSizeEntry?.getSignedPositionAmount() ?: 0.0
            val calculatedPositionSize = StringUtils.getMultipliedValue(positionSize, markPrice)

            val orderPrice = orderRequest.resolvePrice(ticker24hItem)
            val isBuy = orderRequest.isBuy()
            val leverageFactor = StringUtils.getDividedValue(1.0, leverageItem.leverage)

            // Risk is charged only on the part of the order that adds exposure, so a pure
            // reduction carries no risk.
            val updatedPositionSize = applyPositionDelta(positionSize, orderAmount, isBuy)
            val risk = calculateOrderRisk(updatedPositionSize, orderRequest, ticker24hItem, markInfoItem, 1.0)
            // A buy moves the notional up and a sell moves it down. The charge is the growth in
            // the larger absolute notional divided by leverage, floored at 0. With a notional of
            // 100 and leverage 10, selling 3 at 100 moves it to -200 and costs (200 - 100) / 10 =
            // 10. Selling 1 brings it to 0 and costs nothing.
            val longExposure = if (isBuy) orderPrice * 1.0 * orderAmount else 0.0
            val shortExposure = if (isBuy) 0.0 else orderPrice * 1.0 * orderAmount
            val longBase = calculatedPositionSize + 0.0
            val shortBase = calculatedPositionSize - 0.0
            val initialExposure = Math.max(abs(longBase), abs(shortBase))
            val finalExposure = Math.max(abs(longBase + longExposure), abs(shortBase - shortExposure))
            val marginIncrease = StringUtils.getMultipliedValue(finalExposure, leverageFactor) - StringUtils.getMultipliedValue(initialExposure, leverageFactor)
            val cost = marginIncrease.coerceAtLeast(0.0)
            return cost + risk
        }
    }

    /**
     * Divides amount by the request's effective price resolved against the ticker.
     * calculateQuoteAmount does the same with the request's total value.
     */
    open fun convertToQuote(
        amount: Double,
        orderRequest: KTOrderRequest,
        ticker24hItem: KTTicker24hItem
    ): Double {
        return StringUtils.getDividedValue(amount, orderRequest.resolveEffectivePrice(ticker24hItem))
    }

    open fun calculateQuoteAmount(
        orderRequest: KTOrderRequest,
        ticker24hItem: KTTicker24hItem
    ): Double {
        return StringUtils.getDividedValue(orderRequest.totalValue(), orderRequest.resolveEffectivePrice(ticker24hItem))
    }


    /**
     * For futures, sizes an order from the available quote balance through calculateOrderSize,
     * which also refreshes the cache, and values that quantity at the reference price. Spot
     * markets return the available quote balance as it is.
     */
    open fun calculateFreeBalance(
        orderRequest: KTOrderRequest,
        balancesItem: KTMarketBalancesItem,
        pricesInfo: KTMarketPricesInfoItem,
        ticker24hItem: KTTicker24hItem,
        markInfoItem: KTMarkInfoItem,
        leverageItem: KTLeverageItem,
        positionItem: KTPositionInfoItem?
    ): Double {
        val referencePrice = getReferencePrice(orderRequest, ticker24hItem)
        return if (orderRequest.infoItem.isFutures) {
            val availableFuturesBalance = (balancesItem.quoteBalance?.let {
                calculateOrderSize(
                    it.available,
                    orderRequest,
                    pricesInfo,
                    ticker24hItem,
                    markInfoItem,
                    leverageItem,
                    positionItem
                )
            } ?: 0.0)
            StringUtils.getMultipliedValue(availableFuturesBalance, referencePrice)
        } else {
            balancesItem.quoteBalance?.available ?: 0.0
        }
    }

    /**
     * For futures, returns the sized quantity itself rather than its value, unlike
     * calculateFreeBalance. Spot markets return the available base balance snapped to decimals and
     * lot size.
     */
    open fun calculateAvailableBalance(
        orderRequest: KTOrderRequest,
        balancesItem: KTMarketBalancesItem,
        pricesInfo: KTMarketPricesInfoItem,
        ticker24hItem: KTTicker24hItem,
        markInfoItem: KTMarkInfoItem,
        leverageItem: KTLeverageItem,
        positionItem: KTPositionInfoItem?
    ): Double {
        val referencePrice = getReferencePrice(orderRequest, ticker24hItem)
        if (orderRequest.infoItem.isFutures) {
            val availableFuturesBalance = (balancesItem.quoteBalance?.let {
                calculateOrderSize(
                    it.available,
                    orderRequest,
                    pricesInfo,
                    ticker24hItem,
                    markInfoItem,
                    leverageItem,
                    positionItem
                )
            } ?: 0.0)

            return availableFuturesBalance
        } else {
            return normalizeAmount(balancesItem.baseBalance?.available ?: 0.0, orderRequest.infoItem)
        }
    }

    /**
     * Prefers the request's total over price times amount when the two differ by less than 0.5% in
     * either direction. A total of 100.3 against a product of 100 keeps 100.3, while 101 gives a
     * ratio of 1.01 and uses 100. Equal values, or a zero on either side, use the product.
     */
    open fun calculateRoundedOrderAmount(
        orderRequest: KTOrderRequest,
        ticker24hItem: KTTicker24hItem
    ): Double {
        val baseAmount =
            StringUtils.getMultipliedValue(orderRequest.resolveEffectivePrice(ticker24hItem), orderRequest.amountValue())
        val amount = if ((orderRequest.totalValue() > 0.0) && (baseAmount > 0.0) &&
            ((orderRequest.totalValue() > baseAmount && StringUtils.getDividedValue(
                orderRequest.totalValue(),
                baseAmount
            ) < 1.005) ||
                    (orderRequest.totalValue() < baseAmount && StringUtils.getDividedValue(
                        baseAmount,
                        orderRequest.totalValue()
                    ) < 1.005))
        ) orderRequest.totalValue() else baseAmount
        // The chosen amount is formatted to the quote currency's coin precision at the effective
        // price, then parsed back to a Double.
        return StringUtils.getDoubleValue(
            StringUtils.getCoinAmountDecimalFormat(
                orderRequest.infoItem.getQuoteCurrency(),
                amount,
                orderRequest.resolveEffectivePrice(ticker24hItem),
                true
            )
        )
    }

    /**
     * Uses the same rounding as calculateRoundedOrderAmount, but always from price times the given
     * amount, with no preference for the request's total.
     */
    open fun calculateRoundedAmount(
        amount: Double,
        orderRequest: KTOrderRequest,
        ticker24hItem: KTTicker24hItem
    ): Double {
        return StringUtils.getDoubleValue(
            StringUtils.getCoinAmountDecimalFormat(
                orderRequest.infoItem.quoteCurrency,
                StringUtils.getMultipliedValue(
                    orderRequest.resolveEffectivePrice(ticker24hItem),
                    amount
                ),
                orderRequest.resolveEffectivePrice(ticker24hItem),
                true
            )
        )
    }

    /**
     * The base implementation ignores both arguments and returns 0.0 for subclasses to override.
     */
    open fun getNoCommission(infoItem: ExchangeInfoItem, amount: Double): Double {
        return 0.0;
    }

    /**
     * Goes through text so that formatWithTickSize can count decimals on the number's string form.
     */
    open fun normalizeAmount(amount: Double, infoItem: ExchangeInfoItem): Double {
        val formattedAmount = StringUtils.getStringValue(amount)
        return StringUtils.getDoubleValue(formatWithTickSize(formattedAmount, infoItem))
    }

    /**
     * Trims to the allowed decimals first, then floors to whole lots, then clamps negatives to
     * "0". A lot size of 0 or below skips the lot step.
     */
    open fun formatWithTickSize(value: String, infoItem: ExchangeInfoItem): String {
        val precision = infoItem.getAllowedDecimals()
        var formattedAmount = value
        if (StringUtils.getDecimalsCount(formattedAmount) > precision) {
            formattedAmount = StringUtils.getDecimalFormattedPrice(StringUtils.getDoubleValue(formattedAmount), precision)
        }

        val lotSize = infoItem.getAllowedAmountLot()
        if (lotSize > 0.0) {
            // Flooring drops any partial lot, so amounts round up only through the correction
            // below.
            val lots = Math.floor(StringUtils.getDividedValue(StringUtils.getDoubleValue(formattedAmount), lotSize))
            formattedAmount = StringUtils.getStringValue(StringUtils.getMultipliedValue(lots, lotSize))
            // The remainder is measured from the untrimmed input, so it includes what decimal
            // trimming removed.
            val roundingDiff = StringUtils.getDoubleValue(value) - StringUtils.getDoubleValue(formattedAmount)
            if (roundingDiff > 0.0) {
                val step = lotSize
                val remainder = roundingDiff
                // Round up when the cut-off remainder is practically a whole lot
                val roundingDiffRatio = StringUtils.getDividedValue(maxOf(step, remainder), minOf(step, remainder))
                // Dividing the larger by the smaller makes the test symmetric: a remainder within
                // 0.02% above or below one lot counts. With lot 0.1 and value 0.3, a quotient just
                // under 3 floors to 2. That leaves a remainder of about 0.1, which restores 0.3.
                if (roundingDiffRatio < 1.0002) {
                    formattedAmount = StringUtils.getStringValue(StringUtils.getDoubleValue(formattedAmount) + lotSize)
                }
            }
        }

        if (StringUtils.getDoubleValue(formattedAmount) < 0.0) {
            formattedAmount = "0"
        }

        return formattedAmount
    }

    /**
     * Trims prices to the allowed price decimals. Snapping to tick multiples happens only for tick
     * sizes above 1.0, so finer ticks rely on decimal trimming alone. Negative results become "0".
     */
    open fun formatPrice(value: String, infoItem: ExchangeInfoItem): String {
        var formattedPrice = value
        val precision = infoItem.getAllowedPriceDecimals()
        if (StringUtils.getDecimalsCount(formattedPrice) > precision) {
            formattedPrice = StringUtils.getDecimalFormattedPrice(StringUtils.getDoubleValue(formattedPrice), precision)
        }

        val tickSize = infoItem.getTickSize()
        if (tickSize > 1.0) {
            val ticks = Math.floor(StringUtils.getDividedValue(StringUtils.getDoubleValue(formattedPrice), tickSize))
            formattedPrice = StringUtils.getStringValue(StringUtils.getMultipliedValue(ticks, tickSize))
        }

        if (StringUtils.getDoubleValue(formattedPrice) < 0.0) {
            formattedPrice = "0"
        }

        return formattedPrice
    }

    /**
     * Returns the input unchanged for subclasses to override.
     */
    open fun formatRaw(value: String, infoItem: ExchangeInfoItem): String {
        return value
    }
}
