/*
 * Exercises the order, trade, position and request models one rule per test, each on fresh objects
 * built by the market and trade helpers, so no state passes between tests. Order details gather
 * partial trades into a filled amount, an average price, a total and fees. Requests resolve their
 * price against a ticker, and position entries derive ratios from their margins. The market helper
 * fixes the symbol BTCUSDT, and its price decimals set how far derived prices are cut.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.orders2.OrderEnums
import com.zalvelio.forbittrex.modules.scalping.domain.model.db.SCDBGenericItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the order, trade and position models carry. */
class KTOrderModelsTest {

    /**
     * Builds the market each model is tied to; mode and price decimals are the only things the
     * tests vary, and the symbol stays BTCUSDT.
     */
    private fun market(mode: String = "EXCHANGE", priceDecimals: Int = 2) = ExchangeInfoItem().apply {
        symbol = "BTCUSDT"
        tradingMode = mode
        allowedPriceDecimals = priceDecimals
    }

    /**
     * Builds a partial trade whose fee defaults to 0 and is always in BNB, so the fee total only
     * grows when a test passes a fee.
     */
    private fun trade(id: String, amount: String, price: String, fee: String = "0") =
        KTPartialTradeDetailItem(tradeId = id, filledAmount = amount, executedPrice = price).apply { feeAmount = fee; feeAsset = "BNB" }

    @Test
    fun partialTradesGiveFilledAmountAveragePriceTotalAndFees() {
        val order = KTOrderDetailItem(market(priceDecimals = 2))
        order.amount = "8"
        // Added without recalculating; the next call's recalculation still covers this trade, so
        // the totals include both trades.
        order.addPartialTrade(trade("1", "1", "100", "0.1"))
        order.addPartialTrade(trade("2", "3", "200", "0.2"), recalculateOrderValue = true)
        // A trade id already present is ignored.
        order.addPartialTrade(trade("2", "5", "999"), recalculateOrderValue = true)
        // Trace: 1 at 100 plus 3 at 200 is 4 filled, worth 700, so the average is 700 / 4 = 175,
        // the fees are 0.1 + 0.2 = 0.3, and 4 of the 8 ordered is 50 percent.
        assertEquals("4", order.filledAmount)
        assertEquals("175", order.executedPrice)
        assertEquals("700", order.total)
        assertEquals(0.3, order.feeAmountValue, 1e-12)
        assertEquals("BNB", order.feeAsset)
        assertEquals(50, order.filledPercentage)

        // Cut, not rounded, to the market's price decimals: 100 over 3 gives 33.33.
        val thirds = KTOrderDetailItem(market(priceDecimals = 2))
        thirds.addPartialTrade(trade("1", "3", "33.3333333"), recalculateOrderValue = true)
        assertEquals("33.33", thirds.executedPrice)
    }

    @Test
    fun filledPercentageWithoutTradeIdsCountsOnlyPartiallyFilledOrders() {
        // With no partial trades the percentage comes from the amount and the filled amount: 1 of
        // 3 gives 33, with the fraction dropped rather than rounded.
        val order = KTOrderDetailItem(market(), status = KTOrderStatus(OrderEnums.OrderStatus.PARTIALLY_FILLED))
        order.amount = "3"
        order.filledAmount = "1"
        assertEquals(33, order.filledPercentage)
        // The same amounts give 0 once the status is FILLED.
        order.status = KTOrderStatus(OrderEnums.OrderStatus.FILLED)
        assertEquals(0, order.filledPercentage)
    }

    @Test
    fun totalsFiatValueAndStateFollowTheOrder() {
        val order = KTOrderDetailItem(market())
        // With no limit price the stop price serves as the effective price, so the total is 10 ×
        // 50 = 500.
        order.price = ""
        order.stopPrice = "50"
        order.amount = "10"
        order.recalculateTotal()
        assertEquals("500", order.total)
        assertEquals(50.0, order.effectivePrice, 0.0)
        // Counted in contracts, the amount is first scaled by the contract size: 10 × 0.01 × 50 =
        // 5.
        order.amountIsContracts = true
        order.contractSize = 0.01
        order.recalculateTotal()
        assertEquals("5", order.total)

        // After markFilled the order carries one partial trade, which shows the filled amount set
        // afterwards and the date passed here.
        order.markFilled("1700000000000")
        order.executedPrice = "20"
        order.filledAmount = "2"
        // 80 is 2 filled × 20 executed × the rate 2; the contract size set above does not shrink
        // this value.
        assertEquals(80.0, order.calculateFiatValue(2.0), 0.0)
        assertTrue(order.partialTradeList.single().let { it.filledAmount == "2" && it.creationDate == "1700000000000" })

        assertFalse(order.isInactive)
        // A rejected order counts as inactive, while the filled one above did not.
        order.status = KTOrderStatus(OrderEnums.OrderStatus.REJECTED)
        assertTrue(order.isInactive)
    }

    @Test
    fun stopArrowsPointByTypeAndSide() {
        val order = KTOrderDetailItem(market(), orderSide = KTOrderSide(OrderEnums.OrderSide.BUY))
        // An order without a stop sub-type shows no arrow.
        assertEquals("", order.trendArrow)
        order.orderSubType = KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS)
        assertEquals("▼", order.trendArrow)
        // Only the side changes, and the stop-loss arrow flips from down to up.
        order.orderSide = KTOrderSide(OrderEnums.OrderSide.SELL)
        assertEquals("▲", order.trendArrow)
    }

    @Test
    fun tradesSortByTradeIdAsText() {
        val trades = mutableListOf(trade("9", "1", "1"), trade("10", "1", "1"), trade("11", "1", "1"))
        // The comparator compares ids as strings, so 9 sorts after 10 and 11.
        trades.sortWith(SortTradesComparator())
        assertEquals(listOf("10", "11", "9"), trades.map { it.tradeId })
    }

    @Test
    fun orderCodingKeepsOldKeysAndTakesCurrentValues() {
        val order = KTOrderDetailItem(market())
        order.orderId = "42"
        // The stored coding holds an old order id and a key the model has no field for.
        order.orderCodified = SCDBGenericItem.encodeOrderCodified(mapOf("orderId" to "1", "note" to "kept"))
        // Merging overwrites the keys the order has values for and keeps the others. It also adds
        // the side, BUY here, since the order was made without one.
        order.mergeOrderCodified()
        val merged = SCDBGenericItem.decodeOrderCodified(order.orderCodified)
        assertEquals("42", merged["orderId"])
        assertEquals("kept", merged["note"])
        assertEquals("BUY", merged["side"])
        // Text that is not JSON decodes to an empty map instead of throwing.
        assertTrue(SCDBGenericItem.decodeOrderCodified("not json").isEmpty())
    }

    @Test
    fun orderRequestPricesAndParameters() {
        val request = KTOrderRequest(market())
        request.changeOrderType(KTOrderType(OrderEnums.OrderType.LIMIT))
        // The request writes the price with ten decimals and does not cut it to the market's two.
        request.updatePrice(1.0 / 3)
        assertEquals("0.3333333333", request.price)
        // A zero price clears the field to an empty string.
        request.updatePrice(0.0)
        assertEquals("", request.price)
        request.updateActivatePrice(150.0)
        val ticker = KTTicker24hItem(bidPrice = 199.0, askPrice = 200.0)
        // For a limit order the activation price of 150 is used instead of the ticker's bid 199 or
        // ask 200.
        assertEquals(150.0, request.resolvePrice(ticker), 0.0)

        request.orderType = KTOrderType(OrderEnums.OrderType.MARKET)
        assertEquals(200.0, request.resolvePrice(ticker), 0.0)
        // The effective price of a market buy lies above the ask, 200.1 for an ask of 200, while a
        // sell takes the bid 199 unchanged.
        assertEquals(200.1, request.resolveEffectivePrice(ticker), 1e-9)
        request.orderSide = KTOrderSide(OrderEnums.OrderSide.SELL)
        assertEquals(199.0, request.resolveEffectivePrice(ticker), 0.0)

        val postOnly = KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY)
        request.addParameterIfAbsent(postOnly)
        // Adding the same parameter twice keeps one entry.
        request.addParameterIfAbsent(postOnly)
        assertEquals(1, request.parameters.size)
        request.updateParameter(postOnly, false)
        assertFalse(request.hasPostOnly())

        val detail = KTOrderDetailItem(market(), orderSide = KTOrderSide(OrderEnums.OrderSide.BUY))
        detail.isReduceOnly = true
        detail.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.REDUCE_ONLY))
        // Applying the detail takes its BUY side and reduce-only flag and leaves the request with
        // one parameter.
        request.applyOrderDetail(detail)
        assertTrue(request.isBuy() && request.hasReduceOnly())
        assertEquals(1, request.parameters.size)
    }

    @Test
    fun tickersRequestWithoutMarketsAcceptsEverySymbol() {
        // A request made without markets accepts any symbol; once markets are given, only their
        // symbols match.
        assertTrue(KTAllTickersRequest().containsSymbol("ETHUSDT"))
        val request = KTAllTickersRequest("EXCHANGE", arrayListOf(market()))
        assertTrue(request.containsSymbol("BTCUSDT"))
        assertFalse(request.containsSymbol("ETHUSDT"))
    }

    @Test
    fun positionRatiosSideAndMerge() {
        val entry = KTPositionInfoEntryItem(market("FUTURES"))
        entry.unrealizedProfit = "5"
        entry.positionMargin = "50"
        entry.maintMargin = "10"
        entry.marginBalance = "200"
        // ROE is unrealized profit over position margin, 5 / 50 = 10 percent; the margin ratio is
        // maintenance margin over margin balance, 10 / 200 = 5 percent.
        entry.recalculateRatios()
        assertEquals(10.0, entry.roePercentageValue, 0.0)
        assertEquals(5.0, entry.marginRatioValue, 0.0)
        assertEquals("+10.00%", entry.getRoePercentageDisplay())

        entry.positionAmt = "-2"
        // Without a SHORT side the amount comes out positive even though positionAmt is negative;
        // SHORT makes it negative.
        assertEquals(2.0, entry.getSignedPositionAmount(), 0.0)
        entry.positionSide = KTPositionSide(OrderEnums.PositionSide.SHORT)
        assertEquals(-2.0, entry.getSignedPositionAmount(), 0.0)

        // Merging takes the other entry's leverage, while positionAmt, not set on the other entry,
        // stays -2 and its empty entry price is passed along.
        entry.mergeFrom(KTPositionInfoEntryItem(market("FUTURES")).apply { leverage = "20"; entryPrice = "" })
        assertEquals("20", entry.leverage)
        assertEquals("-2", entry.positionAmt)

        val position = KTPositionInfoItem(market("FUTURES"))
        position.positionItem = entry
        // With hedge off the stored item comes back; with hedge on, the call with true returns
        // null, since only this one item is set.
        assertSame(entry, position.getPositionItem(false))
        position.hedge = true
        assertNull(position.getPositionItem(true))
        // A futures position with no margin mode set reports ISOLATED.
        assertEquals(OrderEnums.MarginMode.ISOLATED, position.getMarginModeType().value)
    }
}
