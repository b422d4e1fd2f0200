/*
 * Tests OrderCalculator on one futures market with 10x leverage and a 99/101 book and ticker,
 * choosing the mark price per case. The worked cases show three things: cost adds margin (notional
 * divided by leverage) to the loss of the entry price against mark, size inverts that cost, and
 * amounts and prices are snapped to lots and ticks.
 */
package app.orders2

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketPricesInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Order sizing, cost and amount/price snapping of OrderCalculator. */
class OrderCalculatorTest {

    /**
     * The empty object subclass yields an instance with the base class's behaviour, which Kotlin
     * allows only because OrderCalculator is open or abstract.
     */
    private val calculator = object : OrderCalculator() {}

    private val market = ExchangeInfoItem().apply {
        symbol = "BTCUSDT"
        tradingMode = "FUTURES"
        allowedDecimals = 3
        allowedAmountLot = 0.001
        allowedPriceDecimals = 1
        // Amounts step by 0.001 with three decimals, and prices snap to a tick of 10.
        tickSize = 10.0
    }
    private val ticker = KTTicker24hItem(bidPrice = 99.0, askPrice = 101.0)
    private val prices = KTMarketPricesInfoItem(KTOrderBookEntryItem(99.0, 1.0), KTOrderBookEntryItem(101.0, 1.0))
    /**
     * Every notional in the cost cases is divided by 10, so 200 of notional needs 20 of margin.
     */
    private val leverage = KTLeverageItem().apply { leverage = 10.0 }

    /**
     * Only sells change the side, so buys keep the request's default, which the first cost case
     * treats as a buy.
     */
    private fun limitOrder(price: Double, buy: Boolean = true) = KTOrderRequest(market).apply {
        updatePrice(price)
        if (!buy) orderSide = KTOrderSide(app.orders2.OrderEnums.OrderSide.SELL)
    }

    /**
     * Both price fields of the mark get the same value, so the test does not depend on which one
     * the calculator reads.
     */
    private fun mark(price: Double) = KTMarkInfoItem("BTCUSDT", price, price, 0.0, 0, 0.0)

    @Test
    fun orderCostIsMarginGrowthPlusLossAgainstMark() {
        // Buying 2 at 100 with mark 98: margin 200 / 10 = 20, plus 2 × (100 - 98) = 4.
        assertEquals(24.0, calculator.calculateOrderCost(limitOrder(100.0), prices, ticker, mark(98.0), leverage, null, 2.0), 1e-9)
        // Long 1 at mark 100, selling 3 at 100: exposure grows from 100 to 200, cost 10.
        val long = KTPositionInfoItem(market).apply {
            positionItem = KTPositionInfoEntryItem(market).apply { positionAmt = "1" }
        }
        // Selling 3 against a long of 1 flips it to a short of 2, worth 2 × 100 = 200. The extra
        // 100 of exposure divided by leverage 10 gives 10.
        assertEquals(10.0, calculator.calculateOrderCost(limitOrder(100.0, buy = false), prices, ticker, mark(100.0), leverage, long, 3.0), 1e-9)
        // Selling less than the long only reduces exposure: no cost.
        assertEquals(0.0, calculator.calculateOrderCost(limitOrder(100.0, buy = false), prices, ticker, mark(100.0), leverage, long, 0.5), 1e-9)
    }

    @Test
    fun orderSizeSpendsTheAmountWithinTheAccuracyBand() {
        // Each unit costs 12 (10 margin + 2 loss against mark), so 120 buys just under 10.
        val size = calculator.calculateOrderSize(120.0, limitOrder(100.0), prices, ticker, mark(98.0), leverage, null)
        // Ten units would cost exactly 12 × 10 = 120, and the size may fall up to 0.01 below that.
        assertTrue("size $size", size in 9.99..10.0)
        // The size must be a whole multiple of the 0.001 lot.
        assertEquals(0.0, size * 1000 % 1, 1e-6)
        // A second call with the same inputs must give exactly the same size, with zero tolerance.
        assertEquals(size, calculator.calculateOrderSize(120.0, limitOrder(100.0), prices, ticker, mark(98.0), leverage, null), 0.0)
        // An amount of zero gives a size of zero.
        assertEquals(0.0, calculator.calculateOrderSize(0.0, limitOrder(100.0), prices, ticker, mark(98.0), leverage, null), 0.0)
    }

    @Test
    fun amountsSnapToLotsAndPricesToTicksAboveOne() {
        val halfLots = ExchangeInfoItem().apply { allowedDecimals = 4; allowedAmountLot = 0.5 }
        // With 0.5 lots, 1.2 holds two whole lots plus 0.2, so it comes out as 1.
        assertEquals("1", calculator.formatWithTickSize("1.2", halfLots))
        // A remainder within 0.02% of a whole lot counts as that lot.
        assertEquals("1.23", calculator.formatWithTickSize("1.229999", market.apply { allowedDecimals = 6; allowedAmountLot = 0.01 }))
        assertEquals("1.23", calculator.formatWithTickSize("1.23", market))
        // The price snaps down to the 10 tick and is written without decimals: 50007.25 becomes
        // 50000 rather than 50010.
        assertEquals("50000", calculator.formatPrice("50007.25", market))
    }
}
