package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import app.orders2.OrderEnums.MarginMode
import app.orders2.OrderEnums.OrderParameter
import app.orders2.OrderEnums.OrderSide
import app.orders2.OrderEnums.OrderStatus
import app.orders2.OrderEnums.OrderSubType
import app.orders2.OrderEnums.OrderType
import app.orders2.OrderEnums.KlineInterval
import app.orders2.OrderEnums.TimeInForce
import app.orders2.OrderEnums.TransactionType
import app.orders2.PriceCache
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.*
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.*
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository
import com.zalvelio.forbittrex.modules.trading.domain.repository.WebSocketRepository
import app.orders2.StringUtils
import kotlinx.coroutines.runBlocking
import listeners.MarketStreamListener
import listeners.UserStreamListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import settings.AppSettings2
import stubs.exchange.ExchangeStandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The Kotlin exchange client (ExchangeResponseMapper, TradingRepository, WebSocketRepository)
 * against the exchange stand-in: requests signed and sent, replies mapped to the app's models.
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeResponseMapperTest {

    /**
     * ALICE and ALICE_SECRET are the pair every signed request carries unless a test passes
     * another pair to signed().
     */
    companion object {
        const val ALICE = "standinAliceApiKey"
        const val ALICE_SECRET = "standinAliceSecretKey"

        @JvmStatic
        @BeforeClass
        fun startExchange() = ExchangeStandIn.start()
    }

    /**
     * Both are rebuilt in setUp, so no test sees another test's repository or mapper.
     */
    private lateinit var repository: OrdersRepository
    private lateinit var mapper: ExchangeResponseMapper

    @Before
    fun setUp() {
        // Resetting before the singleton is rebuilt gives every test the seeded balances, orders
        // and books, whatever order the tests run in.
        ExchangeStandIn.reset()
        // Clears the private static instance field by reflection, so the next getInstance builds a
        // new repository instead of reusing one that holds an earlier test's exchange info or
        // keys.
        OrdersRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val context = RuntimeEnvironment.getApplication()
        // The keys are stored before getInstance, so the new repository is created with the ALICE
        // pair already in settings.
        AppSettings2.getInstance(context).apply { setApiKey(ALICE); setApiSecret(ALICE_SECRET) }
        repository = OrdersRepository.getInstance(context)
        // Blocks until exchange info has loaded, for up to 20 seconds, and a timeout fails setup;
        // info() reads from this cache, so it must finish first.
        repository.loadExchangeInfo(false).timeout(20, TimeUnit.SECONDS).toBlocking().first()
        mapper = ExchangeResponseMapper()
    }

    /**
     * Looks up a symbol's exchange info in a mode, EXCHANGE for spot or FUTURES; that mode later
     * decides which endpoints place and query use.
     */
    private fun info(symbol: String, mode: String = "EXCHANGE"): ExchangeInfoItem = repository.getExchangeInfo(symbol, mode)

    /**
     * Puts new credentials on the request and returns that same request, so the call chains after
     * a constructor; tests pass another pair here to provoke a refused signature.
     */
    private fun <T : KTGenericRequest> T.signed(key: String = ALICE, secret: String = ALICE_SECRET) =
        apply { credentials = APICredentials().also { it.apiKey = key; it.apiSecret = secret } }

    /**
     * Runs one suspend mapper call to completion and returns its data cast to T. A Failure fails
     * the test with the Resource's text as the message. The cast is unchecked, so a wrong T only
     * surfaces where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ok(call: suspend () -> Resource<*>): T = runBlocking {
        val result = call()
        assertTrue("$result", result is Resource.Success<*>)
        (result as Resource.Success<*>).data as T
    }

    /**
     * Builds a signed order request; set runs last, so it can add time-in-force, stop prices or
     * parameters on top of side, type, amount and price. The empty default price suits market and
     * stop orders.
     */
    private fun order(info: ExchangeInfoItem, side: OrderSide, type: OrderType, amount: String, price: String = "",
                      set: KTOrderRequest.() -> Unit = {}) = KTOrderRequest(info).signed().apply {
        orderSide = KTOrderSide(side); orderType = KTOrderType(type); this.amount = amount; this.price = price; set()
    }

    /**
     * Spot requests go through submitOrder and futures through placeOrder; the reply is a list,
     * and its first item is the placed order.
     */
    private fun place(request: KTOrderRequest): KTOrderDetailItem = ok<ArrayList<KTOrderDetailItem>> {
        if (request.isExchangeMode()) mapper.submitOrder(request, false) else mapper.placeOrder(request, false)
    }[0]

    /**
     * Reads an order back from the exchange, choosing the spot or futures endpoint by the order's
     * own exchange info.
     */
    private fun query(order: KTOrderDetailItem): KTOrderDetailItem = ok {
        if (order.infoItem.isExchangeMode) mapper.fetchOrderStatus(KTOrderDetailRequest(order).signed(), false)
        else mapper.fetchOrderDetail(KTOrderDetailRequest(order).signed(), false)
    }

    /**
     * Spot balances are read through getAccountBalances; the futures test uses fetchMarketBalances
     * instead.
     */
    private fun balances(info: ExchangeInfoItem): KTMarketBalancesItem = ok { mapper.getAccountBalances(KTMarketBalancesRequest(info).signed(), false) }

    @Test
    fun tradesASpotLimitOrder() {
        val btc = info("BTCUSDT")
        // data/accounts.json: alice holds 1 BTC and 20000 USDT.
        val before = balances(btc)
        assertEquals(1.0, before.baseBalance!!.total, 1e-9)
        assertEquals(20000.0, before.quoteBalance!!.available, 1e-9)

        // A buy below the best ask (65010) rests and locks 600 USDT: total stays, available drops.
        val placed = place(order(btc, OrderSide.BUY, OrderType.LIMIT, "0.01", "60000"))
        assertEquals(OrderStatus.OPEN, placed.status.status)
        // 20000 − 0.01 × 60000 = 19400 available, while the total below stays at 20000.
        assertEquals(19400.0, balances(btc).quoteBalance!!.available, 1e-9)
        assertEquals(20000.0, balances(btc).quoteBalance!!.total, 1e-9)

        val open = query(placed)
        assertEquals(placed.orderId, open.orderId)
        assertEquals(OrderStatus.OPEN, open.status.status)
        assertEquals(OrderType.LIMIT, open.orderType.type)
        assertTrue(open.isBuy)
        assertEquals(60000.0, open.priceValue, 1e-9)
        // Not filled: the total is price × amount.
        assertEquals(600.0, open.totalValue, 1e-9)

        // A successful cancel maps to KTEmptyResponse rather than to an order item, so the new
        // status has to be read back with query.
        assertTrue(ok<Any> { mapper.cancelOrder(KTCancelOrderRequest(placed).signed(), false) } is KTEmptyResponse)
        val canceled = query(placed)
        assertEquals(OrderStatus.CANCELED, canceled.status.status)
        // After the cancel the order carries a finish date, and the 600 USDT lock returns to
        // available.
        assertTrue(canceled.finishDate.isNotEmpty())
        assertEquals(20000.0, balances(btc).quoteBalance!!.available, 1e-9)
    }

    @Test
    fun mapsTheSpotStatusesAndTypesTheExchangeReports() {
        val btc = info("BTCUSDT")
        // Only 0.5 BTC is bid at 64990 or better: fill-or-kill expires, a plain limit fills in part and rests.
        val fok = place(order(btc, OrderSide.SELL, OrderType.LIMIT, "0.6", "64990") { timeInForce = KTTimeInForceType(TimeInForce.FOK) })
        assertEquals(OrderStatus.EXPIRED, query(fok).status.status)
        // Selling 0.8 fills 0.5 against the bids and leaves 0.3 resting at 64990, below the seeded
        // best ask of 65010.
        val partial = query(place(order(btc, OrderSide.SELL, OrderType.LIMIT, "0.8", "64990")))
        assertEquals(OrderStatus.PARTIALLY_FILLED, partial.status.status)
        assertEquals(0.5, partial.filledAmountValue, 1e-9)

        // A market order has no price: its executed price is the quote spent over the amount (the
        // best ask is now the partial sell's rest at 64990).
        val market = query(place(order(btc, OrderSide.BUY, OrderType.MARKET, "0.01")))
        assertEquals(OrderStatus.FILLED, market.status.status)
        assertEquals(OrderType.MARKET, market.orderType.type)
        // Worked example: 0.01 × 64990 = 649.9 quote spent, and 649.9 / 0.01 = 64990.
        assertEquals(64990.0, market.executedPriceValue, 1e-9)

        // For a stop-loss limit, stopPrice is the trigger and price is the limit; the mapped item
        // keeps the trigger as stopPriceValue.
        val stop = query(place(order(btc, OrderSide.SELL, OrderType.STOP_LOSS_LIMIT, "0.1", "59900") { stopPrice = "60000" }))
        assertEquals(OrderType.STOP_LOSS_LIMIT, stop.orderType.type)
        assertEquals(60000.0, stop.stopPriceValue, 1e-9)
        // Post-only goes out as LIMIT_MAKER and comes back as a limit order.
        val maker = query(place(order(btc, OrderSide.BUY, OrderType.LIMIT, "0.01", "60000") { addParameterIfAbsent(KTOrderParameterType(OrderParameter.POST_ONLY)) }))
        assertEquals(OrderType.LIMIT, maker.orderType.type)
        assertEquals(OrderStatus.OPEN, maker.status.status)
    }

    @Test
    fun holdsAndClosesAFuturesPosition() {
        // The same symbol in FUTURES mode, so these orders go to the futures book and endpoints,
        // with their own balances.
        val btc = info("BTCUSDT", "FUTURES")
        val bought = query(place(order(btc, OrderSide.BUY, OrderType.MARKET, "0.01")))
        assertEquals(OrderStatus.FILLED, bought.status.status)
        // The USD-M book's best ask.
        assertEquals(65000.0, bought.executedPriceValue, 1e-9)

        // Leverage is set after the buy, and the position read next reports the new value.
        assertTrue(ok<Any> { mapper.updateLeverage(KTUpdateLeverageRequest(btc, 5).signed(), false) } is KTEmptyResponse)
        // positionItem is nullable, so the !! fails the test if the buy left no position.
        val position = ok<KTPositionInfoItem> { mapper.fetchPositionInfo(KTGetPositionInfoRequest(btc).signed(), false) }.positionItem!!
        assertEquals(0.01, position.positionAmtValue, 1e-9)
        assertEquals("5", position.leverage)
        // entryPrice is a string in the position model, so it is parsed before the comparison.
        assertEquals(65000.0, StringUtils.getDoubleValue(position.entryPrice), 1e-9)
        assertEquals(OrderEnums.PositionSide.LONG, position.positionSide.value)
        assertEquals(MarginMode.CROSS, position.marginModeType.value)
        // data/symbols.json: the first bracket of BTCUSDT allows 125x.
        assertEquals("125", ok<KTMaxLeverageItem> { mapper.fetchLeverageBrackets(KTGetMaxLeverageRequest(btc).signed(), false) }.leverage)
        val usdt = ok<KTMarketBalancesItem> { mapper.fetchMarketBalances(KTMarketBalancesRequest(btc).signed(), false) }.quoteBalance!!
        // The futures wallet holds 10000 USDT in total, and the open position keeps available
        // below that total.
        assertEquals(10000.0, usdt.total, 1e-9)
        assertTrue(usdt.available < usdt.total)

        // Closing at the best bid (64980) realizes (64980 - 65000) × 0.01 = -0.2.
        place(order(btc, OrderSide.SELL, OrderType.MARKET, "0.01") { addParameterIfAbsent(KTOrderParameterType(OrderParameter.REDUCE_ONLY)) })
        // After the close the income history holds exactly one entry, the realized result, with
        // nothing else recorded in between.
        val incomes = ok<ArrayList<KTTransactionItem>> { mapper.fetchIncomeHistory(KTTransactionsRequest().signed(), false) }
        assertEquals(1, incomes.size)
        assertEquals(TransactionType.REALIZED_PNL, incomes[0].type.type)
        assertEquals(-0.2, StringUtils.getDoubleValue(incomes[0].income), 1e-9)

        // Stop-loss and take-profit orders with only a trigger price map back to their own types.
        assertEquals(OrderType.STOP_LOSS, query(place(order(btc, OrderSide.SELL, OrderType.STOP_LOSS, "0.01") { stopPrice = "60000" })).orderType.type)
        assertEquals(OrderType.TAKE_PROFIT, query(place(order(btc, OrderSide.SELL, OrderType.TAKE_PROFIT, "0.01") { stopPrice = "70000" })).orderType.type)
        // A trailing stop carries an activation price and a callback percentage; it rests open and
        // maps with the take-profit trailing subtype.
        val trailing = query(place(order(btc, OrderSide.SELL, OrderType.TRAILING_STOP, "0.01") { activatePrice = "66000"; deltaPerc = "1" }))
        assertEquals(OrderType.TRAILING_STOP, trailing.orderType.type)
        assertEquals(OrderSubType.TS_TYPE_TAKE_PROFIT, trailing.orderSubType!!.value)
        assertEquals(OrderStatus.OPEN, trailing.status.status)
    }

    @Test
    fun readsTheMarketOfTheSeededBooksAndTrades() {
        val btc = info("BTCUSDT")
        // data/books.json: bids from 64990, asks from 65010; trades from 64200 (oldest) to 65000 (last).
        val ticker = ok<KTTicker24hItem> { mapper.fetchTicker24h(KTTicker24hRequest(btc).signed(), false) }
        assertEquals(65000.0, ticker.lastPrice, 1e-9)
        assertEquals(64990.0, ticker.bidPrice, 1e-9)
        assertEquals(65010.0, ticker.askPrice, 1e-9)
        assertEquals(64200.0, ticker.lowPrice, 1e-9)
        // Fetching the ticker also stored its last price in PriceCache under the symbol and the
        // EXCHANGE mode.
        assertEquals(65000.0, PriceCache.getSymbolRate("BTCUSDT", "EXCHANGE"), 1e-9)

        // The book request is not signed: the order book is read without credentials.
        val book = ok<KTOrderBookItem> { mapper.fetchOrderBook2(KTOrderBookRequest(btc), false) }
        assertEquals(4, book.asks.size)
        // asks and bids are maps, so the best levels are found by price rather than by position:
        // the lowest ask and the highest bid.
        assertEquals(65010.0, book.asks.values.minOf { it.price }, 1e-9)
        assertEquals(0.5, book.bids.values.maxByOrNull { it.price }!!.amount, 1e-9)

        // Daily candles of the six seeded trades (within the last day: one or two candles).
        val candles = ok<KTKlinesList> { mapper.fetchKlines(KTKlinesRequest(btc, KlineInterval.D1), false) }.items
        // high, low and volume are taken over every returned candle, and open and close from the
        // first and last candle. This way the checks hold whether the trades fall into one daily
        // candle or two.
        assertEquals(65000.0, candles.maxOf { it.high }, 1e-9)
        assertEquals(64200.0, candles.minOf { it.low }, 1e-9)
        assertEquals(64200.0, candles.first().open, 1e-9)
        assertEquals(65000.0, candles.last().close, 1e-9)
        assertEquals(0.402, candles.sumOf { it.volume }, 1e-9)

        // All spot tickers, kept for the requested markets only.
        val eth = info("ETHUSDT")
        // fetchAllTickers gets every spot ticker but keeps only those whose symbols are in the
        // request's list, here BTCUSDT and ETHUSDT.
        val tickers = runBlocking { TradingRepository(mapper).fetchAllTickers(KTAllTickersRequest("EXCHANGE", arrayListOf(btc, eth)), false) }
        assertEquals(setOf("BTCUSDT", "ETHUSDT"), tickers.getTickers24h().values.map { it.symbol }.toSet())
        assertEquals(3400.0, tickers.getTickers24h().values.first { it.symbol == "ETHUSDT" }.lastPrice, 1e-9)
    }

    @Test
    fun signsTheQueryItSendsAndIsRefusedOtherwise() {
        // data/accounts.json: alice may trade futures and margin but not withdraw; the reader only reads.
        val alice = ok<KTAPIPermissionsItem> { mapper.checkApiCredentials(KTCheckAPICredentialsRequest().signed()) }
        val reader = ok<KTAPIPermissionsItem> { mapper.checkApiCredentials(KTCheckAPICredentialsRequest().signed("standinReaderApiKey", "standinReaderSecretKey")) }
        // Permission flags are private fields read by reflection by name, so a renamed field fails
        // with NoSuchFieldException.
        fun flag(item: KTAPIPermissionsItem, name: String) = KTAPIPermissionsItem::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(item)
        assertEquals(listOf(false, true, true, true), listOf("enabledWithdraw", "enabledFutures", "enabledDeliver", "enabledMargin").map { flag(alice, it) })
        assertEquals(listOf(true, false, false), listOf("enabledReading", "enabledFutures", "enabledMargin").map { flag(reader, it) })

        // The ALICE key with a different secret produces a signature that does not match, and the
        // failure's error body carries -1022.
        val wrongSecret = runBlocking { mapper.checkApiCredentials(KTCheckAPICredentialsRequest().signed(secret = "notAliceSecret")) }
        assertTrue("$wrongSecret", wrongSecret is Resource.Failure && wrongSecret.errorBody!!.contains("-1022"))

        // The signature covers every parameter before it: one changed after signing is refused.
        val query = mapper.buildQueryString(sortedMapOf("symbol" to "BTCUSDT"), 0)
        val signature = mapper.signQuery(query, APICredentials().also { it.apiSecret = ALICE_SECRET })
        // Sends the query by hand with the signature computed above appended last. The call goes
        // through the same provider and safeCall wrapper the mapper uses, so the result is a
        // Resource.
        fun trades(q: String) = runBlocking {
            mapper.safeCall { mapper.resolveProvider().fetchSpotMyTrades(ALICE, "https://api.binance.com/api/v3/myTrades?$q&signature=$signature") }
        }
        assertTrue(trades(query) is Resource.Success<*>)
        // The signature stays the same while ETHUSDT replaces BTCUSDT, so the parameters no longer
        // match what was signed and the call fails.
        assertTrue(trades(query.replace("BTCUSDT", "ETHUSDT")) is Resource.Failure)
    }

    @Test
    fun streamsTheMarketAndTheAccountsOrders() {
        val eth = info("ETHUSDT")
        // Listener callbacks arrive on stream threads; these blocking queues hand them to the test
        // thread, where each poll waits up to 20 seconds.
        val tickers = LinkedBlockingQueue<KTTicker24hItem>()
        val klines = LinkedBlockingQueue<KTKlineItem>()
        val filled = LinkedBlockingQueue<KTOrderDetailItem>()
        val connectedModes = LinkedBlockingQueue<String>()
        // Records only tickers and klines; the other callbacks do nothing.
        val market = object : MarketStreamListener {
            override fun onConnectionChanged(connected: Boolean) {}
            override fun onLastTrade(lastTrade: KTLastTradeValueItem) {}
            override fun onTicker(ticker: KTTicker24hItem) { tickers.add(ticker) }
            override fun onFiatQuoteTicker(ticker: KTTicker24hItem) {}
            override fun onFiatExchangeTicker(ticker: KTTicker24hItem) {}
            override fun onKline(kline: KTKlineItem) { klines.add(kline) }
            override fun onOrderBook(orderBook: KTOrderBookItem) {}
            override fun onDepthUpdate(orderBook: KTOrderBookItem) {}
            override fun onMarkInfo(markInfo: KTMarkInfoItem) {}
        }
        // Records only filled orders and the modes whose stream reports connected.
        val user = object : UserStreamListener {
            override fun onOrderUpdate(order: KTOrderDetailItem) {}
            override fun onOrderNew(order: KTOrderDetailItem) {}
            override fun onOrderFilled(order: KTOrderDetailItem) { filled.add(order) }
            override fun onOrderPartiallyFilled(order: KTOrderDetailItem) {}
            override fun onOrderCanceled(order: KTOrderDetailItem) {}
            override fun onBalance(balance: KTMarketBalanceItem) {}
            override fun onPositionUpdate(position: KTPositionInfoItem) {}
            override fun onAccountConfig(leverage: String) {}
            override fun onModeChanged(tradingMode: String, connected: Boolean) { if (connected) connectedModes.add(tradingMode) }
        }
        val streams = WebSocketRepository(TradingRepository(mapper))
        try {
            // The current item is set before the listeners are added and the streams start, so the
            // market streams follow ETHUSDT.
            streams.changeCurrentItem(eth)
            streams.addMarketListener(market)
            streams.addUserListener(user)
            // Listen keys from the stored keys, then the user-data streams.
            streams.startStreams()
            // Takes the first ticker pushed for ETHUSDT; the !! fails the test if none arrives
            // within 20 seconds.
            val ticker = tickers.poll(20, TimeUnit.SECONDS)!!
            assertEquals(3400.0, ticker.lastPrice, 1e-9)
            assertEquals(3399.5, ticker.bidPrice, 1e-9)
            // Drains connection events until the EXCHANGE user stream reports connected, so the
            // order placed next fills while that stream is live and its fill event reaches the
            // listener.
            while (connectedModes.poll(20, TimeUnit.SECONDS)!! != "EXCHANGE") Unit

            // A market buy of 5 ETH takes 4 at 3400.50 and 1 at 3401.
            place(order(eth, OrderSide.BUY, OrderType.MARKET, "5"))
            // Executed price: (4 × 3400.5 + 1 × 3401) / 5 = (13602 + 3401) / 5 = 17003 / 5 =
            // 3400.6.
            val fill = filled.poll(20, TimeUnit.SECONDS)!!
            assertEquals(OrderStatus.FILLED, fill.status.status)
            assertEquals(5.0, fill.filledAmountValue, 1e-9)
            assertEquals(3400.6, fill.executedPriceValue, 1e-9)
            // Kline updates can arrive before the buy is included, so candles are skipped until
            // one holds at least the 5 ETH traded.
            var candle = klines.poll(20, TimeUnit.SECONDS)!!
            while (candle.volume < 5.0) candle = klines.poll(20, TimeUnit.SECONDS)!!
            assertEquals(listOf(3400.5, 3401.0, 3400.5, 3401.0), listOf(candle.open, candle.high, candle.low, candle.close))
            // The quote volume is the 17003 USDT spent on the buy.
            assertEquals(17003.0, candle.quoteVolume, 1e-9)
        } finally {
            // resetState runs even when an assertion fails, so the streams opened here do not
            // outlive the test.
            streams.resetState()
        }
    }
}
