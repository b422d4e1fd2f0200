/*
 * Holds one position's figures as strings, together with the market's ExchangeInfoItem, which
 * supplies the currency, the price decimals and the quanto flag used when formatting. mergeFrom
 * overlays only the non-empty strings from a newer snapshot, so a partial update keeps earlier
 * values. recalculateRatios then derives ROE% and margin ratio from the current margin, profit and
 * balance fields, so it should run after any merge it is meant to reflect. Numeric getters parse
 * the strings on every call, and the display methods format those numbers, adding a "+" to a
 * positive PnL or ROE.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.orders2.OrderEnums
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide

class KTPositionInfoEntryItem(val infoItem: ExchangeInfoItem)
{
    var autoAddMargin: Boolean = false
    var hedge: Boolean = false
    /**
     * Isolated by default until a caller sets it; mergeFrom never changes it.
     */
    var marginModeType: KTMarginModeType = KTMarginModeType(OrderEnums.MarginMode.ISOLATED)
    var entryPrice: String = ""
    var initialMargin: String = ""
    var maintMargin: String = ""
    var positionMargin: String = ""
    var isolatedMargin: String = ""
    var leverage: String = ""
    var liquidationPrice: String = ""
    var markPrice: String = ""
    var maxNotionalValue: String = ""
    /**
     * Only its value decides isHasPosition. The sign returned by getSignedPositionAmount comes
     * from positionSide, not from this string.
     */
    var positionAmt: String = ""
    var notional: String = ""
    var isolatedWallet: String = ""
    var unrealizedProfit: String = "" //PNL UnRealized
    var positionSide: KTPositionSide = KTPositionSide(OrderEnums.PositionSide.LONG)
    /**
     * Has no public setter: it is written only by mergeFrom and recalculateRatios.
     */
    private var roePercentage: String = ""            // ROE% = unrealizedProfit / positionMargin * 100
    var marginRatio: String = ""            // Rapporto margine mantenimento / margin balance * 100
    var marginBalance: String = ""
    /**
     * Private setter: outside construction it changes only by merging from another instance.
     */
    var feeAmount: String = ""
        private set
    var feeAsset: String = ""
        private set

    /**
     * A null source returns with no change. An empty source string never erases a value: with
     * this.leverage "10" and the source's leverage "", leverage stays "10". autoAddMargin, hedge,
     * marginModeType and positionSide are not merged.
     */
    fun mergeFrom(positionItem: KTPositionInfoEntryItem?) {

        if (positionItem == null) return;

        if(StringUtils.isNotEmpty(positionItem.entryPrice))this.entryPrice = positionItem.entryPrice;
        if(StringUtils.isNotEmpty(positionItem.initialMargin))this.initialMargin = positionItem.initialMargin;
        if(StringUtils.isNotEmpty(positionItem.maintMargin))this.maintMargin = positionItem.maintMargin;
        if(StringUtils.isNotEmpty(positionItem.positionMargin))this.positionMargin = positionItem.positionMargin;
        if(StringUtils.isNotEmpty(positionItem.isolatedMargin))this.isolatedMargin = positionItem.isolatedMargin;
        if(StringUtils.isNotEmpty(positionItem.leverage))this.leverage = positionItem.leverage;
        if(StringUtils.isNotEmpty(positionItem.liquidationPrice))this.liquidationPrice = positionItem.liquidationPrice;
        if(StringUtils.isNotEmpty(positionItem.markPrice))this.markPrice = positionItem.markPrice;
        if(StringUtils.isNotEmpty(positionItem.maxNotionalValue))this.maxNotionalValue = positionItem.maxNotionalValue;
        if(StringUtils.isNotEmpty(positionItem.positionAmt))this.positionAmt = positionItem.positionAmt;
        if(StringUtils.isNotEmpty(positionItem.notional))this.notional = positionItem.notional;
        if(StringUtils.isNotEmpty(positionItem.isolatedWallet))this.isolatedWallet = positionItem.isolatedWallet;
        if(StringUtils.isNotEmpty(positionItem.unrealizedProfit))this.unrealizedProfit = positionItem.unrealizedProfit;
        if(StringUtils.isNotEmpty(positionItem.unrealizedProfit))this.unrealizedProfit = positionItem.unrealizedProfit;
        if(StringUtils.isNotEmpty(positionItem.roePercentage))this.roePercentage = positionItem.roePercentage;
        if(StringUtils.isNotEmpty(positionItem.marginRatio))this.marginRatio = positionItem.marginRatio;
        if(StringUtils.isNotEmpty(positionItem.marginBalance))this.marginBalance = positionItem.marginBalance;
        if(StringUtils.isNotEmpty(positionItem.feeAmount))this.feeAmount = positionItem.feeAmount;
        if(StringUtils.isNotEmpty(positionItem.feeAsset))this.feeAsset = positionItem.feeAsset;
    }

    /** Margine della posizione formattato nella valuta del mercato */
    fun getFormattedPositionValue(): String {
        // Non-quanto markets pass the mark price to the formatter together with the margin.
        val marginUsed = getPositionMarginValue()
        //If quanto market the mark price is not included in the computation
        val refPrice = if (infoItem.isQuanto) 0.0 else getMarkPriceValue()
        return StringUtils.getCoinAmountDecimalFormat(infoItem.settleOrTradeCurrency, marginUsed, refPrice, false)
    }

    /** Prezzo di liquidazione formattato secondo le decimali della coppia */
    fun getFormattedLiquidationPrice(): String =
        StringUtils.getDecimalFormattedPrice(liquidationPrice, infoItem.allowedPriceDecimals)

    /** Prezzo medio di entrata formattato secondo le decimali della coppia */
    fun getFormattedEntryPrice(): String =
        StringUtils.getDecimalFormattedPrice(entryPrice, infoItem.allowedPriceDecimals)

    /** Prezzo di mercato (mark price) formattato secondo le decimali della coppia */
    fun getFormattedMarkPrice(): String =
        StringUtils.getDecimalFormattedPrice(markPrice, infoItem.allowedPriceDecimals)

    /** PnL non realizzato formattato, con segno "+" se positivo */
    fun getFormattedUnrealizedPnl(): String {
        // Only a strictly positive profit gets the "+", so zero shows no sign.
        val sign = if (isProfitable()) "+" else ""
        //If quanto market the mark price is not included in the computation
        val refPrice = if (infoItem.isQuanto) 0.0 else getMarkPriceValue()
        return sign + StringUtils.getCoinAmountDecimalFormat(infoItem.settleOrTradeCurrency, getUnrealizedProfitValue(), refPrice, false)
    }

    /** ROE% formattato con segno "+" se positivo */
    fun getRoePercentageDisplay(): String =
        if(this.isRoePositive())
            "+"+StringUtils.getDecimalFormattedPrice(roePercentageValue, 2)+"%"
        else
            StringUtils.getDecimalFormattedPrice(roePercentageValue, 2)+"%"

    /** Margin Ratio come stringa percentuale */
    fun getMarginRatioDisplay(): String =
        StringUtils.getDecimalFormattedPrice(marginRatioValue, 2)+"%"

    // ── Valori numerici comuni ──────────────────────────────────────────────────

    val positionAmtValue: Double
        get() = StringUtils.getDoubleValue(positionAmt)

    /** Quantità assoluta (sempre positiva) */
    fun getAbsPositionAmt(): Double = Math.abs(StringUtils.getDoubleValue(positionAmt))

    /**
     * The magnitude comes from positionAmt and the sign from positionSide. positionAmt "-3" with a
     * LONG side gives 3, and "3" with any other side gives -3.
     */
    fun getSignedPositionAmount(): Double = if(this.isLong()) getAbsPositionAmt() else -getAbsPositionAmt();

    fun getMarkPriceValue(): Double = StringUtils.getDoubleValue(markPrice)

    fun getEntryPriceValue(): Double = StringUtils.getDoubleValue(entryPrice)

    fun getUnrealizedProfitValue(): Double = StringUtils.getDoubleValue(unrealizedProfit)

    fun getPositionMarginValue(): Double = StringUtils.getDoubleValue(positionMargin)

    fun getMaintMarginValue(): Double = StringUtils.getDoubleValue(maintMargin)

    fun getMarginBalanceValue(): Double = StringUtils.getDoubleValue(marginBalance)

    /** ROE% come valore numerico */
    val roePercentageValue: Double
        get() = StringUtils.getDoubleValue(roePercentage)

    /** Margin ratio (margin maintenance / margin balance*100) come valore numerico */
    val marginRatioValue: Double
        get() = StringUtils.getDoubleValue(marginRatio)

    // ── Booleani di stato ───────────────────────────────────────────────────────

    fun isProfitable(): Boolean = this.getUnrealizedProfitValue() > 0.0

    val isIsolatedMode: Boolean
        get() = marginModeType.value == OrderEnums.MarginMode.ISOLATED

    fun isCrossMode(): Boolean = marginModeType.value == OrderEnums.MarginMode.CROSS

    /** ROE number is profitable or not. */
    fun isRoePositive(): Boolean = roePercentageValue > 0.0

    /**
     * Exact comparison of the parsed amount with 0.0.
     */
    fun isHasPosition(): Boolean = this.positionAmtValue != 0.0

    fun isLong(): Boolean = positionSide.value == OrderEnums.PositionSide.LONG

    /**
     * Ricalcola ROE% e Margin Ratio in base ai valori correnti di unrealizedProfit,
     * positionMargin, maintMargin e marginBalance.
     */
    fun recalculateRatios() {
        // ROE is pnl / margin × 100, for example pnl 50 on margin 200 gives 25.
        val margin = this.getPositionMarginValue()
        val pnl = this.getUnrealizedProfitValue()

        // A margin of zero or below gives an ROE of 0.0 instead of dividing by it.
        val roe = StringUtils.getStringValue(if (margin > 0.0) {
            StringUtils.getMultipliedValue(StringUtils.getDividedValue(pnl, margin), 100.0)
        } else {
            0.0
        })
        roePercentage = roe

        val margBalance: Double = this.getMarginBalanceValue();
        // Margin ratio is maintMargin / marginBalance × 100, for example 5 / 250 × 100 = 2.
        marginRatio = StringUtils.getStringValue(StringUtils.getMultipliedValue(StringUtils.getDividedValue(this.getMaintMarginValue(), margBalance), 100.0));
    }
}
