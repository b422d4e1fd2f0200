/*
 * Holds one fill of an order as strings and turns them into numbers, a total, a display date and a
 * buy check through StringUtils. An item is filled in one of three ways: from a lite trade, from
 * an order detail plus a trade id supplied by the caller, or field by field from another item.
 * Each of these returns the same instance so calls can be chained. The total prefers the stored
 * total string and falls back to amount times price when that string is empty.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.orders2.OrderEnums
import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.scalping.domain.model.SCLiteTradeItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide

class KTPartialTradeDetailItem (
    private var id: String = "",
    var tradeId: String = "",
    var orderId: String = "",
    var orderSide: KTOrderSide = KTOrderSide(OrderEnums.OrderSide.BUY),
    var filledAmount: String = "",
    var executedPrice: String = "",
    var creationDate: String = "",
    var isTaker: Boolean = false,
    private var total: String = "",
    var pnl: String = "",
)
{
    /**
     * Date pattern used with the numeric creation time, for example 05 Mar 24 14:07:09.
     */
    private val DATE_FORMAT: String = "dd MMM yy HH:mm:ss"
    /**
     * Not a constructor parameter: it starts at "0" and changes only through updateFromLiteTrade,
     * updateFromOrderDetail or copyFrom.
     */
    var feeAmount: String = "0"
    var feeAsset: String = ""

    fun getTotalForCurrency(currency: String): String
    {
        // Formats getTotalValue() for the given currency, passing 0.0 where the position code
        // passes a mark price.
        return StringUtils.getCoinAmountDecimalFormat(currency, getTotalValue(), 0.0, false)
    }

    fun getTotalValue(): Double
    {
        // A stored total wins over the product. With total "10" the result is 10 whatever the
        // amount and price are. With total "", filledAmount "2" and executedPrice "1.5" the result
        // is 3.0.
        if(StringUtils.isNotEmpty(total))
            return StringUtils.getDoubleValue(total)
        else
            return StringUtils.getMultipliedValue(StringUtils.getDoubleValue(filledAmount), StringUtils.getDoubleValue(executedPrice))
    }

    fun getFormattedDate(): String
    {
        // creationDate is read as a Long by getCreationTime, so a date that is not numeric yields
        // an empty string instead of a formatted date.
        if (StringUtils.hasNumericValue(creationDate))
            return StringUtils.getFormattedDateWithLocale(getCreationTime(), DATE_FORMAT)

        return ""
    }

    fun isBuy(): Boolean
    {
        // Compares only the enum held inside the side wrapper, so every side other than BUY counts
        // as not a buy.
        return orderSide.side == OrderEnums.OrderSide.BUY
    }

    fun getCreationTime(): Long
    {
        return StringUtils.getLongValue(creationDate)
    }

    fun hasTradeId(): Boolean
    {
        // tradeId defaults to "", so a freshly built item reports false until an update or copy
        // sets it.
        return tradeId.isNotEmpty()
    }

    fun getFilledAmountValue(): Double
    {
        return StringUtils.getDoubleValue(filledAmount)
    }

    fun getExecutedPriceValue(): Double
    {
        return StringUtils.getDoubleValue(executedPrice)
    }

    fun getFeeAmountValue(): Double
    {
        return StringUtils.getDoubleValue(feeAmount)
    }

    /**
     * Leaves id, creationDate, isTaker, total and pnl unchanged. A total left over from an earlier
     * update therefore still overrides filledAmount × executedPrice in getTotalValue.
     */
    fun updateFromLiteTrade(item: SCLiteTradeItem): KTPartialTradeDetailItem
    {
        tradeId = item.tradeId
        orderId = item.orderId
        orderSide = item.orderSide
        filledAmount = item.filledAmount
        executedPrice = item.executedPrice
        feeAmount = item.feeAmount
        feeAsset = item.feeAsset
        return this
    }

    /**
     * The trade id comes from the caller because it is not read from the order detail. The order's
     * finishDate becomes creationDate. id and pnl keep their previous values.
     */
    fun updateFromOrderDetail(tradeId: String, item: KTOrderDetailItem): KTPartialTradeDetailItem
    {
        this.tradeId = tradeId

        this.orderId = item.orderId
        this.orderSide = item.orderSide
        this.filledAmount = item.filledAmount
        this.executedPrice = item.executedPrice
        this.creationDate = item.finishDate
        this.isTaker = item.isTaker
        this.total = item.total
        this.feeAmount = item.feeAmount
        this.feeAsset = item.feeAsset
        return this
    }

    /**
     * Copies every field, including the private id and total. orderSide is assigned by reference,
     * so both items then share the same side object.
     */
    fun copyFrom(item: KTPartialTradeDetailItem): KTPartialTradeDetailItem
    {
        this.id = item.id

        this.tradeId = item.tradeId
        this.orderId = item.orderId
        this.orderSide = item.orderSide
        this.filledAmount = item.filledAmount
        this.executedPrice = item.executedPrice
        this.creationDate = item.creationDate
        this.isTaker = item.isTaker
        this.feeAmount = item.feeAmount
        this.feeAsset = item.feeAsset
        this.total = item.total
        this.pnl = item.pnl
        return this
    }
}
