/*
 * Keeps one live market stream for the selected trading item and one user stream per trading mode
 * open over WebSockets, and turns their JSON frames into the app's generic models for registered
 * listeners. The market stream URL is built from the current ExchangeInfoItem, and each frame is
 * routed by event type and stream-name prefix to MarketStreamListener callbacks. User streams are
 * opened with a listen key. Their order reports are mapped and queued, and a 200 ms timer drains
 * the queue into UserStreamListener callbacks, while balance, position and leverage events are
 * sent out at once. Observers registered in init start and stop these streams on app foreground,
 * background and network changes, and listen keys are refreshed every 15 minutes.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import app.orders2.AccountConstants
import app.orders2.AppFeatures
import app.orders2.OrderEnums
import app.orders2.PriceCache
import app.orders2.StringUtils
import com.appunite.websocket.rx.RxWebSockets
import com.appunite.websocket.rx.messages.RxEvent
import com.appunite.websocket.rx.messages.RxEventConnected
import com.appunite.websocket.rx.messages.RxEventDisconnected
import com.appunite.websocket.rx.messages.RxEventStringMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesUserDataStreamExecutionReportResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCKLineSocketUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastTradeSocketUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTicker24hSocketUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamAccountUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamExecutionReportResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCWSBookTickerUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCWSFuturesUserAccountConfigUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCWSFuturesUserAccountUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCWSMarkPriceUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCWSOrderBookUpdateResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeValueItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPartialTradeDetailItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderParameterType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderStatus
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTimeInForceType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTriggerType
import connectivity.ConnectionChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lifecycle.AppStateObserver
import listeners.MarketStreamListener
import listeners.UserStreamListener
import network.HttpClientFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import rx.Subscription
import rx.functions.Action1
import settings.AppSettings2
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The injected repository is used only by fetchSymbolData and fetchEnabledSymbolData, for the
 * listen-key keep-alive and create calls.
 */
class WebSocketRepository(
    private val apiRepository: TradingRepository,

    ) {
    private val tickerSuffix = "@ticker"
    private val aggTradeSuffix = "@aggTrade"
    /**
     * Spot uses the 1000 ms ten-level book and futures the 500 ms one. The plain depth stream is
     * added only while fullDepthEnabled is set.
     */
    private val depth1000Suffix = "@depth10@1000ms"
    private val depth500Suffix = "@depth10@500ms"
    private val depthSuffix = "@depth"
    private val klineSuffix = "@kline_1m"
    private val markPriceSuffix = "@markPrice@1s"
    private val bookTickerSuffix = "@bookTicker"

    /**
     * 15 * 60 * 1000 = 900000 ms. It is both the delay before the first listen-key refresh and the
     * period between refreshes.
     */
    private val refreshIntervalMs = 15 * 60 * 1000L

    /**
     * Used only for FILLED details: if more details are still queued when one is dispatched, its
     * callback waits this long first.
     */
    private val queueDelayMs = 250L

    internal val retryDelayMs = 500L
    internal val idleDelayMs = 1000L
    /**
     * Each scheduler tick removes at most one detail from the queue, so at this period the queue
     * drains at up to five details a second.
     */
    private val timerPeriodMs = 200L

    /**
     * Called from changeCurrentItem through notifyExchangeInfoListeners, which drops null items,
     * so implementations receive only non-null items.
     */
    interface ExchangeInfoListener {
        fun onExchangeInfoChanged(info: ExchangeInfoItem?)
    }

    /**
     * This item decides which market streams are opened. It also filters ticker, position and
     * leverage events. changeCurrentItem sets it and resetState clears it.
     */
    private var currentInfoItem: ExchangeInfoItem? = null
    // Read on the stream and dispatch threads while the sections add and remove themselves on the main thread.
    private val marketListeners = CopyOnWriteArrayList<MarketStreamListener>()
    /**
     * Receives order, balance, position, leverage and mode-connection events. Whether it is empty
     * also decides, through hasUserListeners, whether a dropped user stream asks for a new listen
     * key.
     */
    internal val userListeners = CopyOnWriteArrayList<UserStreamListener>()
    /**
     * Only key presence is read, through isModeConnected. setModeConnected stores true for a
     * connected mode and removes the key otherwise.
     */
    private val connectedModes = hashMapOf<String, Boolean>()
    /**
     * Maps a trading mode to its listen key. The refresh timer requests a new key for a mode with
     * no entry and sends a keep-alive for a mode that has one.
     */
    internal val listenKeys = hashMapOf<String, String>()
    /**
     * Holds the user-stream subscription for each mode. connectTradingModeStream stores an entry,
     * and cancelModeSubscriptions unsubscribes and clears all of them together.
     */
    private val subscriptions = hashMapOf<String, Subscription?>()
    /**
     * A concurrent queue because the user-stream handlers add to it on the socket's thread while
     * the scheduler's Timer thread removes from it.
     */
    private val pendingOrderDetails: Queue<KTOrderDetailItem> = ConcurrentLinkedQueue()
    /**
     * An OPEN detail that is not an update reaches onOrderNew only if its client id is listed
     * here. The id is removed when used, so each tracked id announces at most one new order.
     */
    private val trackedClientOrderIds = mutableListOf<String>()
    /**
     * While non-null it marks the market stream as wanted. The disconnect and error handlers and
     * onNetworkAvailable restart only in that case, and disconnectMarkets nulls it to stop those
     * restarts.
     */
    private var marketSubscription: Subscription? = null
    /**
     * Set when the market stream reports Connected. isSocketConnected tests it, and subscribe or
     * unsubscribe messages sent while it is null are dropped.
     */
    private var webSocket: WebSocket? = null
    private var refreshTimer: Timer? = null
    private var streamConnected = false
    /**
     * When set, the plain depth stream is added both to new connection URLs and to the unsubscribe
     * list.
     */
    private var fullDepthEnabled = false
    /**
     * While true, the scheduler skips draining, so mapped order details pile up in the queue until
     * this is set back to false.
     */
    internal var userStreamReady = false
    private val exchangeInfoListeners = mutableListOf<ExchangeInfoListener>()
    private var lastUpdateTime = 0L
    /**
     * The client behind the current market stream. closeHttpClient shuts it down before
     * startMarketsUpdateWebSocket builds a replacement.
     */
    private var httpClient: OkHttpClient? = null

    /**
     * The order queue scheduler starts at once with no delay. The lifecycle and connectivity
     * observers are then registered, so from construction on, app state and network changes drive
     * the streams.
     */
    init {
        startScheduler()
        initLifecycle()
        initConnectivityListener()
    }

    /**
     * The sender is stored only by a Connected event and cleared only by disconnectMarkets, so
     * this stays false while a connection is still being set up.
     */
    private fun isSocketConnected(): Boolean = webSocket != null

    /**
     * Null items are skipped, so listeners are called only for a real selection and not when the
     * selection is cleared.
     */
    private fun notifyExchangeInfoListeners(info: ExchangeInfoItem?) {
        info ?: return
        if (exchangeInfoListeners.isEmpty()) return
        exchangeInfoListeners.forEach { it.onExchangeInfoChanged(info) }
    }

    /**
     * With a null socket the message is dropped without error, for example when enableFullDepth
     * runs before the market stream has connected.
     */
    private fun sendMessage(socket: WebSocket?, message: String) {
        socket?.send(message)
    }

    /**
     * Returns the text before the first "@": "btcusdt@depth10@1000ms" gives "btcusdt". An empty
     * stream name splits into a single empty piece and gives "".
     */
    private fun extractSymbol(stream: String): String {
        return stream.split("@").firstOrNull().orEmpty()
    }

    /**
     * The candle fields are passed by position, high, low, open, close, quote volume, volume and
     * start time, after a constant first argument, so the order must match the KTKlineItem
     * constructor.
     */
    private fun mapKline(data: BNCKLineSocketUpdateResponse): KTKlineItem {
        return KTKlineItem(
            0,
            data.highPrice,
            data.lowPrice,
            data.openPrice,
            data.closePrice,
            data.quoteVolume,
            data.volume,
            data.startTime
        )
    }

    /**
     * The price text is parsed with StringUtils. Only a positive price updates the PriceCache rate
     * for the symbol and mode, but the item is returned either way, so a 0 price still reaches
     * listeners.
     */
    private fun mapLastTrade(data: BNCLastTradeSocketUpdateResponse, tradingMode: String): KTLastTradeValueItem {
        val last = StringUtils.getDoubleValue(data.price)
        if (last > 0) {
            PriceCache.setRate(data.symbol, last, tradingMode)
        }
        return KTLastTradeValueItem(last)
    }

    private fun mapMarkPrice(data: BNCWSMarkPriceUpdateResponse): KTMarkInfoItem {
        return KTMarkInfoItem(
            data.symbol,
            data.markPrice,
            data.indexPrice,
            data.fundingRate,
            data.nextFundingTime,
            data.estimatedSettlePrice
        )
    }

    /**
     * Both sides are keyed by the price text, so entries with the same price text overwrite each
     * other. Because each list is reversed before insertion, the entry that came first in the
     * frame is the one kept.
     */
    private fun mapOrderBook(data: BNCOrderBookUpdateResponse): KTOrderBookItem {
        val asks = TreeMap<String, KTOrderBookEntryItem>()
        val bids = TreeMap<String, KTOrderBookEntryItem>()
        // reverse() changes the response's own lists in place, so the parsed response cannot be
        // reused in its original order afterwards.
        data.asks.reverse()
        data.asks.forEach { entry ->
            asks[entry[0].asString] =
                KTOrderBookEntryItem(entry[0].asDouble, entry[1].asDouble)
        }
        data.bids.reverse()
        data.bids.forEach { entry ->
            bids[entry[0].asString] =
                KTOrderBookEntryItem(entry[0].asDouble, entry[1].asDouble)
        }
        return KTOrderBookItem(asks, bids)
    }

    /**
     * Same mapping as mapOrderBook but without reversing, so when two entries share a price text
     * the later one in the frame is kept.
     */
    private fun mapWsOrderBook(data: BNCWSOrderBookUpdateResponse): KTOrderBookItem {
        val asks = TreeMap<String, KTOrderBookEntryItem>()
        val bids = TreeMap<String, KTOrderBookEntryItem>()
        data.asks.forEach { entry ->
            asks[entry[0].asString] =
                KTOrderBookEntryItem(entry[0].asDouble, entry[1].asDouble)
        }
        data.bids.forEach { entry ->
            bids[entry[0].asString] =
                KTOrderBookEntryItem(entry[0].asDouble, entry[1].asDouble)
        }
        return KTOrderBookItem(asks, bids)
    }

    // Trigger sign derived from the order type alone
    private fun triggerDirection(type: OrderEnums.OrderType?): String {
        // Example: STOP_LOSS_LIMIT gives ">=", TAKE_PROFIT gives "<=", and LIMIT, MARKET or a null
        // type give an empty sign.
        return when (type) {
            OrderEnums.OrderType.STOP_LOSS,
            OrderEnums.OrderType.STOP_LOSS_LIMIT -> ">="

            OrderEnums.OrderType.TAKE_PROFIT,
            OrderEnums.OrderType.TAKE_PROFIT_LIMIT -> "<="

            else -> ""
        }
    }

    // Trigger sign derived from the order type, trailing sub type and side
    private fun stopSignFor(order: KTOrderDetailItem): String {
        // Example: a sell STOP_LOSS gives "<=" and a buy TAKE_PROFIT_LIMIT gives "<=". A trailing
        // stop takes its sign from the sub type, so a trailing stop with no sub type, or one not
        // listed, gets an empty sign.
        return when (order.orderType.type) {
            OrderEnums.OrderType.STOP_LOSS,
            OrderEnums.OrderType.STOP_LOSS_LIMIT -> if (order.isBuy) ">=" else "<="

            OrderEnums.OrderType.TAKE_PROFIT,
            OrderEnums.OrderType.TAKE_PROFIT_LIMIT -> if (order.isBuy) "<=" else ">="

            OrderEnums.OrderType.TRAILING_STOP -> when (order.orderSubType?.value) {
                OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS,
                OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> if (order.isBuy) ">=" else "<="

                OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT,
                OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> if (order.isBuy) "<=" else ">="

                else -> ""
            }

            else -> ""
        }
    }

    /**
     * Reads the nested order object of a futures order update. It returns null when no exchange
     * info is known for the symbol in the given mode, and the caller then queues nothing.
     */
    private fun mapFuturesOrderDetail(
        message: BNCFuturesUserDataStreamExecutionReportResponse,
        tradingMode: String,
    ): KTOrderDetailItem? {
        val order = message.eventObject
        // A missing symbol becomes "" and is still looked up; a failed lookup then ends the
        // mapping with null.
        val symbol = order.symbol ?: ""
        val info = OrdersRepository.getInstance().getExchangeInfo(symbol, tradingMode)
        if (info == null) {
            return null
        }
        val decimals = info.allowedPriceDecimals
        val orderDetail = KTOrderDetailItem(info)
        orderDetail.orderId = order.orderId ?: ""
        orderDetail.clientOrderId = order.clientOrderId ?: ""
        // PENDING_CANCEL is reported as CANCELED, and any status text not listed, including null,
        // falls back to OPEN.
        orderDetail.status = KTOrderStatus(
            when (order.orderStatus) {
                "NEW" -> OrderEnums.OrderStatus.OPEN
                "PARTIALLY_FILLED" -> OrderEnums.OrderStatus.PARTIALLY_FILLED
                "FILLED" -> OrderEnums.OrderStatus.FILLED
                "CANCELED",
                "PENDING_CANCEL" -> OrderEnums.OrderStatus.CANCELED

                "REJECTED" -> OrderEnums.OrderStatus.REJECTED
                "EXPIRED" -> OrderEnums.OrderStatus.EXPIRED
                else -> OrderEnums.OrderStatus.OPEN
            }
        )
        // The market variants become the plain app types and the limit-priced variants the _LIMIT
        // ones. For example "STOP" becomes STOP_LOSS_LIMIT and "TAKE_PROFIT_MARKET" becomes
        // TAKE_PROFIT. Unknown text falls back to LIMIT.
        orderDetail.orderType = KTOrderType(
            when (order.orderType) {
                "LIMIT_MAKER", "LIMIT" -> OrderEnums.OrderType.LIMIT

                "MARKET" -> OrderEnums.OrderType.MARKET
                "STOP_MARKET" -> OrderEnums.OrderType.STOP_LOSS
                "STOP" -> OrderEnums.OrderType.STOP_LOSS_LIMIT
                "TAKE_PROFIT" -> OrderEnums.OrderType.TAKE_PROFIT_LIMIT
                "TAKE_PROFIT_MARKET" -> OrderEnums.OrderType.TAKE_PROFIT
                "TRAILING_STOP_MARKET" -> OrderEnums.OrderType.TRAILING_STOP
                else -> OrderEnums.OrderType.LIMIT
            }
        )
        // originalType wins over the current type, so an order first placed as a trailing stop is
        // still shown as one after its type text changes.
        if (order.originalType == "TRAILING_STOP_MARKET") {
            orderDetail.orderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
        }
        val isTrailingStop =
            orderDetail.orderType.type == KTOrderType(OrderEnums.OrderType.TRAILING_STOP).type
        // Futures trailing stops get the take-profit sub type, which stopSignFor turns into "<="
        // for a buy and ">=" for a sell.
        if (isTrailingStop) {
            orderDetail.orderSubType =
                KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT)
        }
        // Any side other than "BUY", null included, becomes SELL. The same rule appears in the
        // spot mapping.
        orderDetail.orderSide = KTOrderSide(
            if (order.side == "BUY") OrderEnums.OrderSide.BUY else OrderEnums.OrderSide.SELL
        )
        // Only GTC, IOC and FOK are mapped. Any other value leaves the time in force null.
        orderDetail.timeInForce = when (order.timeInForce) {
            "GTC" -> KTTimeInForceType(OrderEnums.TimeInForce.GTC)
            "IOC" -> KTTimeInForceType(OrderEnums.TimeInForce.IOC)
            "FOK" -> KTTimeInForceType(OrderEnums.TimeInForce.FOK)
            else -> null
        }
        // Numeric texts are passed through removeTrailingZeros, and missing values become ""
        // rather than "0".
        orderDetail.amount = order.quantity?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        orderDetail.filledAmount = order.filledQuantity?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        orderDetail.price = order.price?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        orderDetail.executedPrice = order.executedPrice?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        orderDetail.stopPrice = order.stopPrice?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        // A filled order's total is executed price times filled amount. Otherwise it is price
        // times amount, or stop price times amount when the price is 0. For example, a limit order
        // at 2 for 3 gives 6, and a stop-market order with price 0, stop 5 and amount 3 gives 15.
        orderDetail.total = StringUtils.getStringValue(
            if (orderDetail.isFilled) {
                StringUtils.getMultipliedValue(orderDetail.executedPriceValue, orderDetail.filledAmountValue)
            } else {
                if (orderDetail.priceValue > 0) {
                    StringUtils.getMultipliedValue(orderDetail.priceValue, orderDetail.amountValue)
                } else {
                    StringUtils.getMultipliedValue(orderDetail.stopPriceValue, orderDetail.amountValue)
                }
            }
        )
        // The event time serves as the update date. It is copied to the start date only on NEW and
        // to the finish date only on FILLED.
        orderDetail.updateDate = message.eventTime ?: ""
        if (order.orderStatus == "NEW") {
            orderDetail.startDate = message.eventTime ?: ""
        } else if (order.orderStatus == "FILLED") {
            orderDetail.finishDate = message.eventTime ?: ""
        }
        orderDetail.stopSign = triggerDirection(orderDetail.orderType.type)
        orderDetail.stopSign = stopSignFor(orderDetail)
        // For trailing stops the delta is copied as sent, without the division by 100 that the
        // spot mapping applies. The activation price is formatted to the symbol's allowed price
        // decimals.
        if (isTrailingStop) {
            orderDetail.trailingDelta = order.trailingDelta ?: ""
            orderDetail.activatePrice = order.activationPrice?.let { StringUtils.getDecimalFormattedPrice(it, decimals) } ?: ""
        }
        orderDetail.feeAmount = order.commissionAmount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        orderDetail.feeAsset = order.commissionAsset ?: ""
        // Only the exact text "false" for maker marks a taker, and only "true" marks reduce-only.
        // Missing flags give false for both.
        orderDetail.isTaker = order.maker?.let { it == "false" } ?: false
        orderDetail.isReduceOnly = order.reduceOnly?.let { it == "true" } ?: false
        // Any position side other than "LONG", including "BOTH" or null, is recorded as SHORT.
        orderDetail.positionSide = KTPositionSide(
            if (order.positionSide == "LONG") OrderEnums.PositionSide.LONG else OrderEnums.PositionSide.SHORT
        )
        // CONTRACT_PRICE maps to LAST. Any other trigger text, missing included, maps to MARK.
        orderDetail.stopTriggerType = KTTriggerType(
            if (order.triggerPriceType == "CONTRACT_PRICE") OrderEnums.TriggerPriceType.LAST else OrderEnums.TriggerPriceType.MARK
        )
        // LIMIT_MAKER was already mapped to LIMIT above, so the post-only parameter is what keeps
        // it apart from a plain limit order.
        if (order.orderType == "LIMIT_MAKER") {
            orderDetail.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY))
        }
        val tradeId: String = order.tradeId
        // An empty id or "0" means no trade. Otherwise the last fill is attached with its own
        // quantity and price, not the cumulative ones.
        if (tradeId.isNotEmpty() && tradeId != "0") {
            // The partial trade takes fee, fee asset and taker flag from the order update, and
            // uses the event time as its creation date.
            val trade = KTPartialTradeDetailItem().apply {
                this.orderId = orderDetail.orderId
                this.tradeId = tradeId
                this.orderSide = orderDetail.orderSide
                this.filledAmount = order.lastFilledQuantity?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                this.executedPrice = order.lastFilledPrice?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                this.creationDate = orderDetail.updateDate
                this.feeAmount = orderDetail.feeAmount
                this.feeAsset = orderDetail.feeAsset
                this.isTaker = orderDetail.isTaker
            }
            orderDetail.newPartialTrade = trade
        }
        return orderDetail
    }

    /**
     * Maps a spot execution report, whose fields sit at the top level of the message. It returns
     * null when no exchange info exists for the symbol in the given mode.
     */
    private fun mapSpotOrderDetail(
        message: BNCUserDataStreamExecutionReportResponse,
        tradingMode: String,
    ): KTOrderDetailItem? {
        val symbol = message.symbol ?: ""
        val info = OrdersRepository.getInstance().getExchangeInfo(symbol, tradingMode)
        if (info == null) {
            return null
        }
        val decimals = info.allowedPriceDecimals
        val orderDetail = KTOrderDetailItem(info)
        orderDetail.orderId = message.orderId ?: ""
        orderDetail.clientOrderId = message.clientOrderId ?: ""
        orderDetail.status = KTOrderStatus(
            when (message.orderStatus) {
                "NEW" -> OrderEnums.OrderStatus.OPEN
                "PARTIALLY_FILLED" -> OrderEnums.OrderStatus.PARTIALLY_FILLED
                "FILLED" -> OrderEnums.OrderStatus.FILLED
                "CANCELED",
                "PENDING_CANCEL" -> OrderEnums.OrderStatus.CANCELED

                "REJECTED" -> OrderEnums.OrderStatus.REJECTED
                "EXPIRED" -> OrderEnums.OrderStatus.EXPIRED
                else -> OrderEnums.OrderStatus.OPEN
            }
        )
        // A non-empty trailing delta marks a trailing order. Its exchange type name then becomes
        // the sub type under TRAILING_STOP. For example, STOP_LOSS_LIMIT with delta "100" gives
        // TRAILING_STOP with TS_TYPE_STOP_LOSS_LIMIT, and a name not listed gives a null sub type.
        val hasTrailing = ((message.trailingDelta ?: "").isNotEmpty())
        var exchangeOrderType = KTOrderType(OrderEnums.OrderType.LIMIT)
        var exchangeOrderSubType: KTOrderSubType? = null
        if (hasTrailing) {
            exchangeOrderType = KTOrderType(OrderEnums.OrderType.TRAILING_STOP)
            exchangeOrderSubType = when (message.orderType) {
                "STOP_LOSS" -> KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS)
                "STOP_LOSS_LIMIT" -> KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT)
                "TAKE_PROFIT" -> KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT)
                "TAKE_PROFIT_LIMIT" -> KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT)
                else -> null
            }
        } else {
            exchangeOrderType = when (message.orderType) {
                "LIMIT_MAKER", "LIMIT" -> KTOrderType(OrderEnums.OrderType.LIMIT)
                "MARKET" -> KTOrderType(OrderEnums.OrderType.MARKET)
                "STOP_LOSS" -> KTOrderType(OrderEnums.OrderType.STOP_LOSS)
                "STOP_LOSS_LIMIT" -> KTOrderType(OrderEnums.OrderType.STOP_LOSS_LIMIT)
                "TAKE_PROFIT" -> KTOrderType(OrderEnums.OrderType.TAKE_PROFIT)
                "TAKE_PROFIT_LIMIT" -> KTOrderType(OrderEnums.OrderType.TAKE_PROFIT_LIMIT)
                else -> KTOrderType(OrderEnums.OrderType.LIMIT)
            }
        }
        orderDetail.orderType = exchangeOrderType
        orderDetail.orderSubType = exchangeOrderSubType
        orderDetail.orderSide = KTOrderSide(
            if (message.side == "BUY") OrderEnums.OrderSide.BUY else OrderEnums.OrderSide.SELL
        )
        orderDetail.timeInForce = when (message.timeInForce) {
            "GTC" -> KTTimeInForceType(OrderEnums.TimeInForce.GTC)
            "IOC" -> KTTimeInForceType(OrderEnums.TimeInForce.IOC)
            "FOK" -> KTTimeInForceType(OrderEnums.TimeInForce.FOK)
            else -> null
        }
        orderDetail.amount = message.quantity?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        orderDetail.filledAmount = message.cumulativeFilledQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        orderDetail.price = message.price?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        // In exchange mode the executed price is cumulative quote quantity over cumulative filled
        // quantity, so 150 over 3 gives 50. If that result is not non-zero, as when nothing has
        // filled, the last executed price is used. Other modes use averagePrice when it is
        // non-zero.
        if (info.isExchangeMode) {
            val avgPrice = StringUtils.removeTrailingZeros(
                StringUtils.getStringValue(
                    StringUtils.getDividedValue(
                        StringUtils.getDoubleValue(message.cumulativeQuoteQty),
                        StringUtils.getDoubleValue(message.cumulativeFilledQty)
                    )
                )
            )
            orderDetail.executedPrice = avgPrice
            if (!StringUtils.isNonZero(orderDetail.executedPrice)) {
                orderDetail.executedPrice =
                    message.lastExecutedPrice?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            }
        } else {
            orderDetail.executedPrice = if (StringUtils.isNonZero(message.averagePrice)) {
                StringUtils.removeTrailingZeros(message.averagePrice)
            } else {
                message.lastExecutedPrice?.let { StringUtils.removeTrailingZeros(it) } ?: ""
            }
        }
        orderDetail.stopPrice = message.stopPrice?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        // The total starts from the last quote quantity, or last executed price times quantity
        // when that is missing. If the result parses to 0, for example lastQuoteQty "0" on a new
        // order, it falls back to price times amount, or stop price times amount when the price is
        // 0.
        orderDetail.total = message.lastQuoteQty?.let { StringUtils.removeTrailingZeros(it) }
            ?: StringUtils.getStringValue(
                StringUtils.getDoubleValue(message.lastExecutedPrice) *
                    StringUtils.getDoubleValue(message.quantity)
            )
        if (orderDetail.totalValue == 0.0) {
            if (orderDetail.priceValue > 0) {
                orderDetail.total = StringUtils.getStringValue(
                    StringUtils.getMultipliedValue(orderDetail.priceValue, orderDetail.amountValue)
                )
            } else {
                orderDetail.total = StringUtils.getStringValue(
                    StringUtils.getMultipliedValue(orderDetail.stopPriceValue, orderDetail.amountValue)
                )
            }
        }
        // Start and update dates come from the order creation and transaction times. The finish
        // date is set only for FILLED.
        orderDetail.startDate = message.orderCreationTime ?: ""
        orderDetail.updateDate = message.transactionTime ?: ""
        if (message.orderStatus == "FILLED") {
            orderDetail.finishDate = message.transactionTime ?: ""
        }
        orderDetail.stopSign = stopSignFor(orderDetail)
        orderDetail.isWorking = message.isWorking == "true"
        // The delta text is divided by 100 before storing: "250" becomes 2.5. The activation price
        // comes from the stop price, and a trailing time of "-1" is stored as an empty date.
        if (hasTrailing) {
            val percent = StringUtils.getStringValue(
                StringUtils.getDividedValue(
                    StringUtils.getDoubleValue(message.trailingDelta ?: ""),
                    100.0
                )
            )
            orderDetail.trailingDelta = percent
            orderDetail.activatePrice = message.stopPrice?.let { StringUtils.getDecimalFormattedPrice(it, decimals) } ?: ""
            orderDetail.trailingDate = message.trailingTime ?: ""
            if (orderDetail.trailingDate == "-1") {
                orderDetail.trailingDate = ""
            }
        }
        // A report whose transaction time differs from its creation time counts as an update.
        // processPendingOrders sends such OPEN details to onOrderUpdate instead of checking them
        // against the tracked client ids.
        orderDetail.isOrderUpdate = message.orderCreationTime != message.transactionTime
        orderDetail.feeAmount = message.commissionAmount?.let { StringUtils.removeTrailingZeros(it) } ?: ""
        orderDetail.feeAsset = message.commissionAsset ?: ""
        orderDetail.isTaker = message.isMaker?.let { it == "false" } ?: false
        if (message.orderType == "LIMIT_MAKER") {
            orderDetail.addParameter(KTOrderParameterType(OrderEnums.OrderParameter.POST_ONLY))
        }
        // A non-empty list id other than "-1" makes the order part of an OCO list.
        val listId = message.orderListId
        if ((listId ?: "").isNotEmpty() && listId != "-1") {
            orderDetail.orderListId = listId ?: ""
            orderDetail.isOCO = true
        }
        // For spot reports, "" or "-1" means no trade, unlike the futures mapping, which treats
        // "0" that way. Otherwise the last executed quantity and price describe the single new
        // fill.
        val tradeId: String = message.tradeId
        if (tradeId != "" && tradeId != "-1") {
            orderDetail.newPartialTrade = KTPartialTradeDetailItem().apply {
                this.orderId = orderDetail.orderId
                this.tradeId = tradeId
                this.orderSide = orderDetail.orderSide
                this.filledAmount = message.lastExecutedQty?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                this.executedPrice = message.lastExecutedPrice?.let { StringUtils.removeTrailingZeros(it) } ?: ""
                this.creationDate = orderDetail.updateDate
                this.feeAmount = orderDetail.feeAmount
                this.feeAsset = orderDetail.feeAsset
                this.isTaker = orderDetail.isTaker
            }
        }
        return orderDetail
    }

    /**
     * Maps and returns the ticker as is. A positive close price also updates the PriceCache rate
     * for the symbol in this mode.
     */
    private fun mapTicker24h(data: BNCTicker24hSocketUpdateResponse, tradingMode: String): KTTicker24hItem {
        val item = KTTicker24hItem(
            data.symbol,
            data.highPrice,
            data.lowPrice,
            data.openPrice,
            data.closePrice,
            data.lastPrice,
            data.askPrice,
            data.quoteVolume,
            data.bidPrice,
            data.priceChangePercent,
            data.eventTime
        )
        if (data.closePrice > 0) {
            PriceCache.setRate(data.symbol, data.closePrice, tradingMode)
        }
        return item
    }

    /**
     * Only symbol, best bid, best ask and event time are filled in on a default item, so the other
     * ticker fields keep the item's defaults.
     */
    private fun mapBookTicker(data: BNCWSBookTickerUpdateResponse): KTTicker24hItem {
        val item = KTTicker24hItem()
        return item.withBookTicker(data.symbol, data.bestBidPrice, data.bestAskPrice, data.eventTime)
    }

    /**
     * Total is free plus locked: free 1.5 and locked 0.5 give total 2.0 with 1.5 free. The icon id
     * is the asset code lowercased.
     */
    private fun mapSpotBalances(message: BNCUserDataStreamAccountUpdateResponse): ArrayList<KTMarketBalanceItem> {
        val list = ArrayList<KTMarketBalanceItem>()
        message.balances.forEach { balance ->
            val symbol = balance.asset
            val name = CurrenciesRepository.getInstance().getCurrencyName(symbol)
            val iconId = symbol.lowercase(Locale.ROOT)
            val free = StringUtils.getDoubleValue(balance.freeBalance)
            val total = free + StringUtils.getDoubleValue(balance.lockedBalance)
            list.add(
                KTMarketBalanceItem(symbol, name, iconId, total, free)
            )
        }
        return list
    }

    /**
     * Total is the wallet balance and free is the cross wallet balance. A message with no event
     * gives an empty list, so no balance callbacks fire.
     */
    private fun mapFuturesBalances(message: BNCWSFuturesUserAccountUpdateResponse): ArrayList<KTMarketBalanceItem> {
        val list = ArrayList<KTMarketBalanceItem>()
        val event = message.event
        if (event != null) {
            event.balances.forEach { balance ->
                val symbol = balance.asset
                val name = CurrenciesRepository.getInstance().getCurrencyName(symbol)
                val iconId = symbol.lowercase(Locale.ROOT)
                val total = StringUtils.getDoubleValue(balance.walletBalance)
                val free = StringUtils.getDoubleValue(balance.crossWalletBalance)
                list.add(KTMarketBalanceItem(symbol, name, iconId, total, free))
            }
        }
        return list
    }

    /**
     * Returns the leverage only when the config update's symbol equals the given item's symbol. A
     * missing account block or a different symbol gives null.
     */
    private fun extractAccountLeverage(
        message: BNCWSFuturesUserAccountConfigUpdateResponse,
        info: ExchangeInfoItem?,
    ): String? {
        val account = message.account
        return if (account == null || info?.symbol != account.symbol) {
            null
        } else {
            account.leverage
        }
    }

    /**
     * Each position is looked up in FUTURES exchange info and placed in the one-way, long or short
     * slot by its position side. A later position in the same slot replaces an earlier one, and
     * the returned item carries the info of the last position read, or an empty ExchangeInfoItem
     * when there are none.
     */
    private fun mapFuturesPositions(message: BNCWSFuturesUserAccountUpdateResponse): KTPositionInfoItem {
        var info = ExchangeInfoItem()
        var positionItem: KTPositionInfoEntryItem? = null
        var longPosition: KTPositionInfoEntryItem? = null
        var shortPosition: KTPositionInfoEntryItem? = null
        val event = message.event
        if (event != null) {
            event.positions.forEach { position ->
                val symbol = position.symbol ?: ""
                info = OrdersRepository.getInstance()
                    .getExchangeInfo(symbol, "FUTURES")

                val entry = KTPositionInfoEntryItem(info)
                entry.positionAmt = position.positionAmount
                entry.entryPrice = position.entryPrice
                entry.unrealizedProfit = position.unrealizedProfit
                entry.marginModeType = if (position.marginType == "isolated") {
                    KTMarginModeType(OrderEnums.MarginMode.ISOLATED)
                } else {
                    KTMarginModeType(OrderEnums.MarginMode.CROSS)
                }
                entry.isolatedMargin = position.isolatedWallet
                // The side follows the amount's sign: 0.5 gives LONG, -0.5 gives SHORT, and 0
                // gives LONG. Position sides other than BOTH, LONG and SHORT leave the entry out
                // of every slot.
                entry.positionSide = if (entry.positionAmtValue >= 0) {
                    KTPositionSide(OrderEnums.PositionSide.LONG)
                } else {
                    KTPositionSide(OrderEnums.PositionSide.SHORT)
                }
                when (position.positionSide) {
                    "BOTH" -> positionItem = entry
                    "LONG" -> longPosition = entry
                    "SHORT" -> shortPosition = entry
                }
            }
        }
        return KTPositionInfoItem(info).also { item ->
            item.positionItem = positionItem
            item.longPositionItem = longPosition
            item.shortPositionItem = shortPosition
        }
    }

    /**
     * The task runs at once and then every 200 ms on the Timer's own thread. Each run drains at
     * most one queued order detail and does nothing while the user stream is marked ready.
     */
    fun startScheduler() {
        Timer().schedule(
            object : TimerTask() {
                override fun run() {
                    if (!userStreamReady) {
                        processPendingOrders()
                    }
                }
            },
            0,
            timerPeriodMs
        )
    }

    /**
     * Takes one detail and sends it to listeners on a Default-dispatcher coroutine. OPEN updates
     * go to onOrderUpdate, OPEN new orders go to onOrderNew only when tracked, and other OPEN
     * details are dropped. Exceptions are swallowed, because an exception escaping a TimerTask
     * would end the Timer thread and stop all later draining.
     */
    fun processPendingOrders() {
        if (pendingOrderDetails.isEmpty()) return
        try {
            // Stamped each time a detail is taken off the queue.
            lastUpdateTime = System.currentTimeMillis()
            val detail = pendingOrderDetails.remove()
            when (detail.status.status) {
                OrderEnums.OrderStatus.OPEN -> {
                    if (detail.isOrderUpdate) {
                        CoroutineScope(Dispatchers.Default).launch {
                            userListeners.forEach { listener -> listener.onOrderUpdate(detail) }
                        }
                        return
                    } else if (trackedClientOrderIds.contains(detail.clientOrderId)) {
                        trackedClientOrderIds.remove(detail.clientOrderId)
                        CoroutineScope(Dispatchers.Default).launch {
                            userListeners.forEach { listener -> listener.onOrderNew(detail) }
                        }
                        return
                    }
                }
                OrderEnums.OrderStatus.FILLED -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        // The queue is checked inside the coroutine, so the 250 ms wait applies
                        // only when more details are waiting at that moment.
                        if (pendingOrderDetails.isNotEmpty()) delay(queueDelayMs)
                        sendOrderDetail(detail, this@WebSocketRepository)
                    }
                    return
                }
                OrderEnums.OrderStatus.PARTIALLY_FILLED -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        userListeners.forEach { listener -> listener.onOrderPartiallyFilled(detail) }
                    }
                    return
                }
                // Canceled, rejected and expired orders share one path to sendCanceledOrderDetail.
                // Statuses not handled in this when are dropped.
                OrderEnums.OrderStatus.CANCELED,
                OrderEnums.OrderStatus.REJECTED,
                OrderEnums.OrderStatus.EXPIRED -> {
                    CoroutineScope(Dispatchers.Default).launch {
                        sendCanceledOrderDetail(detail, this@WebSocketRepository)
                    }
                }
                else -> {
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The first run is 15 minutes after start and then every 15 minutes. For each spot and futures
     * mode, a missing key triggers a new-key request and an existing key gets a keep-alive. Each
     * call creates a new Timer, and refreshTimer keeps the most recent one.
     */
    private fun startListenKeyTimer() {
        val timer = Timer()
        val task =
            object : TimerTask() {
                override fun run() {
                    AccountConstants.exchangeAndFuturesTypes.forEach { mode ->
                        val key = listenKeys[mode]
                        if (key == null) {
                            updateCachedValue(mode)
                        } else {
                            refreshListenKey(mode, key)
                        }
                    }
                }
            }
        timer.scheduleAtFixedRate(task, refreshIntervalMs, refreshIntervalMs)
        refreshTimer = timer
    }

    /**
     * Cancels the timer but keeps the reference; resetState and resetUserStreams null it
     * afterwards.
     */
    private fun stopRefreshTimer() {
        refreshTimer?.cancel()
    }

    /**
     * Must be called before the order's OPEN report is drained from the queue, or that report is
     * not announced through onOrderNew.
     */
    fun trackClientOrder(clientOrderId: String) {
        trackedClientOrderIds.add(clientOrderId)
    }

    /**
     * The per-mode cancellations run later on coroutines, while the key map is cleared and the
     * refresh timer stopped right away, so no keep-alive is sent for the dropped keys.
     */
    fun clearListenKeys() {
        AccountConstants.exchangeAndFuturesTypes.forEach { mode ->
            val key = listenKeys[mode]
            if (key != null) {
                cancelModeSubscriptions(mode, key)
            }
        }
        listenKeys.clear()
        stopRefreshTimer()
    }

    /**
     * Nothing reaches listeners here; the scheduler hands the detail on at a later tick.
     */
    fun queueOrderDetail(item: KTOrderDetailItem) {
        pendingOrderDetails.add(item)
    }

    /**
     * Market listeners hear only about the mode of the current item, so a change on another mode's
     * stream is not passed on.
     */
    fun notifyModeConnection(tradingMode: String, connected: Boolean) {
        if (tradingMode == currentInfoItem?.tradingMode) {
            marketListeners.forEach { listener -> listener.onConnectionChanged(connected) }
        }
    }

    /**
     * Dispatches on the "e" field. Order updates are queued. Account updates send each balance to
     * every user listener, and the position only when its symbol matches the current item. Config
     * updates send the leverage. Other events and any parsing error are ignored.
     */
    fun processUserWSMessageFutures(response: String) {
        try {
            val json = JSONObject(response)
            if (json.has("e")) {
                when (json.get("e")) {
                    "ORDER_TRADE_UPDATE" -> {
                        val updateResponse = Gson().fromJson<BNCFuturesUserDataStreamExecutionReportResponse>(
                            response,
                            object : TypeToken<BNCFuturesUserDataStreamExecutionReportResponse>() {}.type
                        )
                        // Mapping returns null for symbols without exchange info, and those
                        // updates are dropped instead of queued.
                        mapFuturesOrderDetail(updateResponse, "FUTURES")?.let { queueOrderDetail(it) }
                    }
                    "ACCOUNT_UPDATE" -> {
                        val updateResponse =
                            Gson().fromJson<BNCWSFuturesUserAccountUpdateResponse>(
                                response,
                                object : TypeToken<BNCWSFuturesUserAccountUpdateResponse>() {}.type
                            )
                        val balances = mapFuturesBalances(updateResponse)
                        balances.forEach { balance ->
                            userListeners.forEach { listener -> listener.onBalance(balance) }
                        }
                        val positionItem = mapFuturesPositions(updateResponse)
                        // The position item's symbol is that of the last position in the message,
                        // so only that symbol is compared with the current item.
                        if (positionItem.infoItem.symbol == currentInfoItem?.symbol) {
                            userListeners.forEach { listener ->
                                listener.onPositionUpdate(positionItem)
                            }
                        }
                    }
                    "ACCOUNT_CONFIG_UPDATE" -> {
                        val updateResponse =
                            Gson().fromJson<BNCWSFuturesUserAccountConfigUpdateResponse>(
                                response,
                                object : TypeToken<BNCWSFuturesUserAccountConfigUpdateResponse>() {}.type
                            )
                        val leverage = extractAccountLeverage(updateResponse, currentInfoItem)
                        if (leverage != null) {
                            userListeners.forEach { listener -> listener.onAccountConfig(leverage) }
                        }
                    }
                }
            }
        } catch (exc: Exception) {
        }
    }

    /**
     * Dispatches spot events on "e": execution reports are mapped in EXCHANGE mode and queued, and
     * account positions are sent as balances right away. Unknown events and parse errors are
     * ignored.
     */
    fun processUserWSMessageSpot(response: String) {
        try {
            val json = JSONObject(response)
            if (json.has("e")) {
                when (json.get("e")) {
                    "executionReport" -> {
                        val updateResponse = Gson().fromJson<BNCUserDataStreamExecutionReportResponse>(
                            response,
                            object : TypeToken<BNCUserDataStreamExecutionReportResponse>() {}.type
                        )
                        mapSpotOrderDetail(updateResponse, "EXCHANGE")?.let { queueOrderDetail(it) }
                    }
                    "outboundAccountPosition" -> {
                        val updateResponse =
                            Gson().fromJson<BNCUserDataStreamAccountUpdateResponse>(
                                response,
                                object : TypeToken<BNCUserDataStreamAccountUpdateResponse>() {}.type
                            )
                        val balances = mapSpotBalances(updateResponse)
                        balances.forEach { balance ->
                            userListeners.forEach { listener -> listener.onBalance(balance) }
                        }
                    }
                }
            }
        } catch (exc: Exception) {
        }
    }

    /**
     * Sets the flag so future connection URLs include the full depth stream, and subscribes on the
     * open socket for the current item, if there is one.
     */
    fun enableFullDepth() {
        fullDepthEnabled = true
        currentInfoItem?.let { subscribeSymbol(it) }
    }

    /**
     * When no socket is set, the market stream is started for the current item before the listener
     * is added. A listener already present is not added a second time.
     */
    fun addMarketListener(callback: MarketStreamListener) {
        if (!isSocketConnected()) {
            reconnectMarkets(currentInfoItem)
        }
        if (!marketListeners.contains(callback)) {
            marketListeners.add(callback)
        }
    }

    fun addUserListener(callback: UserStreamListener) {
        if (!userListeners.contains(callback)) {
            userListeners.add(callback)
        }
    }

    /**
     * Removing the last market listener unsubscribes the current item's streams and closes the
     * market stream.
     */
    fun removeMarketListener(callback: MarketStreamListener) {
        marketListeners.remove(callback)
        if (marketListeners.isEmpty()) {
            disconnectMarkets(currentInfoItem)
        }
    }

    fun removeUserListener(callback: UserStreamListener) {
        userListeners.remove(callback)
    }

    fun disableFullDepth() {
        fullDepthEnabled = false
        currentInfoItem?.let { unsubscribeSymbol(it) }
    }

    /**
     * Sends {"method":"SUBSCRIBE","params":["btcusdt@depth"],"id":1} for symbol btcusdt over the
     * current socket. The message is dropped when no socket is set.
     */
    fun subscribeSymbol(infoItem: ExchangeInfoItem) {
        val symbol = infoItem.symbol.lowercase(Locale.ROOT)
        val payload = JSONObject()
        val streams = JSONArray()
        streams.put(symbol + depthSuffix)
        payload.put("method", "SUBSCRIBE")
        payload.put("params", streams)
        payload.put("id", 1)
        sendMessage(webSocket, payload.toString())
    }

    /**
     * Sends the matching UNSUBSCRIBE for the plain depth stream with the same id, so only that
     * stream is dropped and the rest of the connection stays.
     */
    fun unsubscribeSymbol(infoItem: ExchangeInfoItem) {
        val symbol = infoItem.symbol.lowercase(Locale.ROOT)
        val payload = JSONObject()
        val streams = JSONArray()
        streams.put(symbol + depthSuffix)
        payload.put("method", "UNSUBSCRIBE")
        payload.put("params", streams)
        payload.put("id", 1)
        sendMessage(webSocket, payload.toString())
    }

    /**
     * Builds the same stream list that startMarketsUpdateWebSocket puts in the URL for the item's
     * mode, and sends it as one UNSUBSCRIBE with id 2. For any other mode the list is empty.
     */
    fun unsubscribeAll(infoItem: ExchangeInfoItem) {
        val symbol = infoItem.symbol.lowercase(Locale.ROOT)
        val fiatQuote = infoItem.fiatQuoteSymbol?.lowercase(Locale.ROOT)
        val fiatExchange = infoItem.fiatExchangeSymbol?.lowercase(Locale.ROOT)
        val payload = JSONObject()
        val streams = JSONArray()
        when (infoItem.tradingMode) {
            "EXCHANGE" -> {
                streams.put(symbol + tickerSuffix)
                streams.put(symbol + depth1000Suffix)
                streams.put(symbol + klineSuffix)
                streams.put(symbol + aggTradeSuffix)
                if (!fiatQuote.isNullOrEmpty() && symbol != fiatQuote) {
                    streams.put(fiatQuote + tickerSuffix)
                }
                if (!fiatExchange.isNullOrEmpty() && symbol != fiatExchange) {
                    streams.put(fiatExchange + tickerSuffix)
                }
                if (fullDepthEnabled) {
                    streams.put(symbol + depthSuffix)
                }

            }
            "FUTURES" -> {

                streams.put(symbol + tickerSuffix)
                streams.put(symbol + bookTickerSuffix)
                streams.put(symbol + depth500Suffix)
                streams.put(symbol + klineSuffix)
                streams.put(symbol + aggTradeSuffix)
                if (!fiatQuote.isNullOrEmpty() && symbol != fiatQuote) {
                    streams.put(fiatQuote + bookTickerSuffix)
                }
                if (!fiatExchange.isNullOrEmpty() && symbol != fiatExchange) {
                    streams.put(fiatExchange + bookTickerSuffix)
                }
                if (fullDepthEnabled) {
                    streams.put(symbol + depthSuffix)
                }
                streams.put(symbol + markPriceSuffix)

            }
        }
        payload.put("method", "UNSUBSCRIBE")
        payload.put("params", streams)
        payload.put("id", 2)
        sendMessage(webSocket, payload.toString())
    }

    /**
     * Controls the scheduler's gate; see userStreamReady.
     */
    fun setUserStreamReady(ready: Boolean) {
        userStreamReady = ready
    }

    /**
     * With a socket open, the old item's streams are unsubscribed and closed and a new connection
     * for the new item is started before the field changes. Without a socket the item is only
     * stored, and its streams open later through addMarketListener or on foreground. Listeners
     * hear of non-null items only.
     */
    fun changeCurrentItem(info: ExchangeInfoItem?) {
        if (isSocketConnected()) {
            disconnectMarkets(currentInfoItem)
            reconnectMarkets(info)
        }
        currentInfoItem = info
        notifyExchangeInfoListeners(info)
    }

    /**
     * A null item starts nothing.
     */
    private fun reconnectMarkets(info: ExchangeInfoItem?) {
        info?.let { startMarketsUpdateWebSocket(it) }
    }

    /**
     * The unsubscribe must go out first, while the socket is still set. Nulling marketSubscription
     * afterwards stops the disconnect and error handlers from reconnecting, and nulling the socket
     * makes isSocketConnected false.
     */
    private fun disconnectMarkets(info: ExchangeInfoItem?) {
        info?.let { unsubscribeAll(it) }
        stopMarketStream()
        marketSubscription = null
        webSocket = null
    }

    /**
     * The answer depends only on whether any user listener is registered.
     */
    fun hasUserListeners(tradingMode: String): Boolean {
        return userListeners.isNotEmpty()
    }

    /**
     * Records the mode's state and tells every user listener, whether or not the state actually
     * changed.
     */
    fun setModeConnected(tradingMode: String, connected: Boolean) {
        if (connected) {
            connectedModes[tradingMode] = true
        } else {
            connectedModes.remove(tradingMode)
        }
        userListeners.forEach { listener ->
            listener.onModeChanged(tradingMode, connected)
        }
    }

    fun isStreamConnected(): Boolean = streamConnected

    fun isModeConnected(tradingMode: String): Boolean = connectedModes.containsKey(tradingMode)

    /**
     * On foreground, listen keys are requested for spot and futures, the refresh timer starts and
     * the market stream reopens for the current item. On background, keys and user subscriptions
     * are dropped and the market stream is unsubscribed and closed.
     */
    fun initLifecycle() {
        AppStateObserver.instance.addListener(
            object : AppStateObserver.Listener {
                override fun onAppForeground() {
                    startStreams()
                    reconnectMarkets(currentInfoItem)
                }

                override fun onAppBackground() {
                    clearListenKeys()
                    disconnectMarkets(currentInfoItem)
                }
            }
        )
    }

    /**
     * Losing the network only stops the stream and leaves marketSubscription set, so a later
     * onNetworkAvailable sees it and reconnects for the current item. After disconnectMarkets has
     * nulled it, a returning network starts nothing.
     */
    fun initConnectivityListener() {
        ConnectionChecker.getInstance().addListener(
            object : ConnectionChecker.Listener {
                override fun onNetworkChanged() {}

                override fun onNetworkAvailable() {
                    if (marketSubscription != null) {
                        currentInfoItem?.let { startMarketsUpdateWebSocket(it) }
                    }
                }

                override fun onNetworkLost() {
                    stopMarketStream()
                }
            }
        )
    }

    /**
     * disconnectMarkets runs before currentInfoItem is cleared because it needs the item to build
     * the unsubscribe list. Listeners, keys, connected modes, the refresh timer and full depth are
     * then reset.
     */
    fun resetState() {
        marketListeners.clear()
        userListeners.clear()
        disconnectMarkets(currentInfoItem)
        streamConnected = false
        clearListenKeys()
        listenKeys.clear()
        connectedModes.clear()
        currentInfoItem = null
        stopRefreshTimer()
        refreshTimer = null
        fullDepthEnabled = false
    }

    /**
     * Resets only the user side: listeners, keys, connected modes and the refresh timer. The
     * market stream and current item are left untouched.
     */
    fun resetUserStreams() {
        userListeners.clear()
        clearListenKeys()
        listenKeys.clear()
        connectedModes.clear()
        stopRefreshTimer()
        refreshTimer = null
    }

    /**
     * Null listeners and ones already registered are ignored.
     */
    fun addExchangeInfoListener(listener: ExchangeInfoListener?) {
        if (listener != null && !exchangeInfoListeners.contains(listener)) {
            exchangeInfoListeners.add(listener)
        }
    }

    /**
     * Unsubscribing keeps the reference, so code that checks marketSubscription for null still
     * treats the stream as wanted.
     */
    fun stopMarketStream() {
        marketSubscription?.unsubscribe()
        streamConnected = false
    }

    /**
     * Stops any running market stream and opens a combined stream for the item. The query lists
     * names joined by "/", for example
     * btcusdt@ticker/btcusdt@depth10@1000ms/btcusdt@kline_1m/btcusdt@aggTrade for spot. The
     * testnet setting picks the host for each mode.
     */
    fun startMarketsUpdateWebSocket(infoItem: ExchangeInfoItem) {
        stopMarketStream()
        val testnet = AppSettings2.getInstance().isTestnetEnabled
        val symbol = infoItem.symbol.lowercase(Locale.ROOT)
        val fiatQuote = infoItem.fiatQuoteSymbol?.lowercase(Locale.ROOT)
        val fiatExchange = infoItem.fiatExchangeSymbol?.lowercase(Locale.ROOT)
        // The trade stream uses this default symbol rather than the item symbol, and incoming
        // trade frames are matched against it.
        val base = infoItem.defaultSymbol?.lowercase(Locale.ROOT)
        val builder = StringBuilder()
        when (infoItem.tradingMode) {
            "EXCHANGE" -> {
                builder.append(
                    if (testnet) {
                        "wss://testnet.binance.vision/stream?streams="
                    } else {
                        "wss://stream.binance.com:9443/stream?streams="
                    }
                )
                // Spot order: ticker, 1000 ms ten-level depth, one-minute kline and trade stream,
                // then the optional fiat tickers and full depth.
                builder.append(symbol)
                    .append(tickerSuffix)
                    .append("/")
                    .append(symbol)
                    .append(depth1000Suffix)
                    .append("/")
                    .append(symbol)
                    .append(klineSuffix)
                    .append("/")
                    .append(base)
                    .append(aggTradeSuffix)
                // A fiat symbol is added only when present and different from the main symbol, so
                // the same ticker stream is not listed twice.
                if (!fiatQuote.isNullOrEmpty() && symbol != fiatQuote) {
                    builder.append("/").append(fiatQuote).append(tickerSuffix)
                }
                if (!fiatExchange.isNullOrEmpty() && symbol != fiatExchange) {
                    builder.append("/").append(fiatExchange).append(tickerSuffix)
                }
                if (fullDepthEnabled) {
                    builder.append("/").append(symbol).append(depthSuffix)
                }

            }
            "FUTURES" -> {

                builder.append(
                    if (testnet) {
                        "wss://stream.binancefuture.com/stream?streams="
                    } else {
                        "wss://fstream.binance.com/stream?streams="
                    }
                )
                builder.append(symbol)
                    .append(tickerSuffix)
                    .append("/")
                    .append(symbol)
                    .append(bookTickerSuffix)
                    .append("/")
                    .append(symbol)
                    .append(depth500Suffix)
                    .append("/")
                    .append(symbol)
                    .append(klineSuffix)
                    .append("/")
                    .append(base)
                    .append(aggTradeSuffix)
                if (!fiatQuote.isNullOrEmpty() && symbol != fiatQuote) {
                    builder.append("/").append(fiatQuote).append(bookTickerSuffix)
                }
                if (!fiatExchange.isNullOrEmpty() && symbol != fiatExchange) {
                    builder.append("/").append(fiatExchange).append(bookTickerSuffix)
                }
                if (fullDepthEnabled) {
                    builder.append("/").append(symbol).append(depthSuffix)
                }
                builder.append("/").append(symbol).append(markPriceSuffix)

            }
        }
        // Only spot and USD-M items have a market stream; an empty address is no request.
        if (builder.isEmpty()) return
        // Shuts down the previous client before a new one is built for this connection.
        closeHttpClient()
        val request: Request = Request.Builder().get().url(builder.toString()).build()
        httpClient =
            HttpClientFactory
                .newClientBuilder()
                .build()
        val binanceSocketClient =
            RxWebSockets(httpClient, request)
        val rxWebsocketObservable = binanceSocketClient.webSocketObservable()
        // The subscription is stored before any event can mark it null, so the reconnect checks in
        // both handlers see it as wanted.
        marketSubscription =
            rxWebsocketObservable.subscribe(
                Action1<RxEvent> { rxEvent ->
                    when {
                        // On disconnect the state is marked down, listeners of this mode are told,
                        // and the client is closed. The stream restarts for the same item only
                        // while AppFeatures is enabled and marketSubscription has not been nulled
                        // by disconnectMarkets.
                        rxEvent is RxEventDisconnected -> {
                            streamConnected = false
                            notifyModeConnection(infoItem.tradingMode, false)
                            marketSubscription?.unsubscribe()
                            closeHttpClient()
                            if (AppFeatures.instance.isEnabled() && marketSubscription != null) {
                                startMarketsUpdateWebSocket(infoItem)
                            }
                        }

                        // Storing the sender is what lets subscribe and unsubscribe messages go
                        // out and makes isSocketConnected true.
                        rxEvent is RxEventConnected -> {
                            webSocket = rxEvent.sender()
                            streamConnected = true
                            notifyModeConnection(infoItem.tradingMode, true)
                        }

                        // Combined frames carry a "stream" name and a "data" object. The name's
                        // prefix gives the symbol and the data's "e" picks the mapping. Frames
                        // whose event matches none of the named ones fall through to the
                        // bookTicker and depth checks on the stream name, and any parse error
                        // drops the frame.
                        rxEvent is RxEventStringMessage -> {
                            try {
                                val text = rxEvent.message()
                                val json = JSONObject(text)
                                var stream = ""
                                if (json.has("stream")) {
                                    stream = json.get("stream") as String
                                }
                                val streamName = extractSymbol(stream)
                                if (json.has("data")) {
                                    val jsonData = JSONObject(text).getJSONObject("data")
                                    var event = ""
                                    if (jsonData.has("e")) {
                                        event = jsonData.get("e") as String
                                    }
                                    // Trades are accepted only from the stream whose prefix equals
                                    // the default symbol used in the URL.
                                    if (event.equals("aggTrade")) {
                                        if (streamName.equals(
                                                base,
                                                ignoreCase = true
                                            )
                                        ) {
                                            val aggTradeResponse =
                                                Gson().fromJson<BNCLastTradeSocketUpdateResponse>(
                                                    jsonData.toString(),
                                                    object : TypeToken<BNCLastTradeSocketUpdateResponse>() {}.type
                                                )
                                            val lastTrade = mapLastTrade(aggTradeResponse, infoItem.tradingMode)
                                            marketListeners.forEach { listener ->
                                                listener.onLastTrade(lastTrade)
                                            }
                                        }

                                    } else if (event.equals("24hrTicker")) {
                                        // The ticker is mapped, and its rate cached, before the
                                        // symbol checks, so fiat tickers update PriceCache too.
                                        // The three checks are independent, so a name matching
                                        // several symbols triggers several callbacks.
                                        val tickerData =
                                            Gson().fromJson<BNCTicker24hSocketUpdateResponse>(
                                                jsonData.toString(),
                                                object : TypeToken<BNCTicker24hSocketUpdateResponse>() {}.type
                                            )

                                        val ticker =
                                            mapTicker24h(
                                                tickerData,
                                                infoItem.tradingMode
                                            )
                                        if (streamName.equals(
                                                infoItem.symbol,
                                                ignoreCase = true
                                            )
                                        ) {
                                            marketListeners.forEach { listener ->
                                                listener.onTicker(ticker)
                                            }
                                        }
                                        if (streamName.equals(
                                                infoItem.fiatQuoteSymbol,
                                                ignoreCase = true
                                            )
                                        ) {
                                            marketListeners.forEach { listener ->
                                                listener.onFiatQuoteTicker(ticker)
                                            }
                                        }
                                        if (streamName.equals(
                                                infoItem.fiatExchangeSymbol,
                                                ignoreCase = true
                                            )
                                        ) {
                                            marketListeners.forEach { listener ->
                                                listener.onFiatExchangeTicker(ticker)
                                            }
                                        }
                                    } else if (event.equals("kline")) {
                                        if (streamName.equals(
                                                infoItem.symbol,
                                                ignoreCase = true
                                            )
                                        ) {
                                            val klineResponse =
                                                Gson().fromJson<BNCKLineSocketUpdateResponse>(
                                                    jsonData.toString(),
                                                    object : TypeToken<BNCKLineSocketUpdateResponse>() {}.type
                                                )
                                            val kline = mapKline(klineResponse)
                                            marketListeners.forEach { listener ->
                                                listener.onKline(kline)
                                            }
                                        }
                                    } else if (event.equals("depthUpdate")) {
                                        if (streamName.equals(
                                                infoItem.symbol,
                                                ignoreCase = true
                                            )
                                        ) {
                                            val depthUpdateResponse =
                                                Gson().fromJson<BNCOrderBookUpdateResponse>(
                                                    jsonData.toString(),
                                                    object : TypeToken<BNCOrderBookUpdateResponse>() {}.type
                                                )

                                            // The same order book object goes first to onOrderBook
                                            // and then to onDepthUpdate.
                                            val orderbook = mapOrderBook(depthUpdateResponse)
                                            marketListeners.forEach { listener ->
                                                listener.onOrderBook(orderbook)
                                            }
                                            marketListeners.forEach { listener ->
                                                listener.onDepthUpdate(orderbook)
                                            }
                                        }
                                    } else if (event.equals("markPriceUpdate")) {
                                        if (streamName.equals(
                                                infoItem.symbol,
                                                ignoreCase = true
                                            )
                                        ) {
                                            val markPriceResponse = (Gson()
                                                .fromJson<BNCWSMarkPriceUpdateResponse>(
                                                    jsonData.toString(),
                                                    object : TypeToken<BNCWSMarkPriceUpdateResponse>() {}.type
                                                ))
                                            val markInfo = mapMarkPrice(markPriceResponse)
                                            marketListeners.forEach { listener ->
                                                listener.onMarkInfo(markInfo)
                                            }
                                        }
                                    } else if (stream.endsWith("bookTicker")) {
                                        // Book ticker frames are routed like 24h tickers: to
                                        // onTicker, onFiatQuoteTicker or onFiatExchangeTicker,
                                        // depending on which symbol the stream prefix matches.
                                        val bookTickerUpdateResponse = Gson().fromJson<BNCWSBookTickerUpdateResponse>(
                                            jsonData.toString(),
                                            object : TypeToken<BNCWSBookTickerUpdateResponse>() {}.type
                                        )
                                        val bookTicker = mapBookTicker(bookTickerUpdateResponse)
                                        run {

                                            if (streamName.equals(
                                                    infoItem.symbol,
                                                    ignoreCase = true
                                                )
                                            ) {
                                                marketListeners.forEach { listener ->
                                                    listener.onTicker(bookTicker)
                                                }
                                            }
                                            if (streamName.equals(
                                                    infoItem.fiatQuoteSymbol,
                                                    ignoreCase = true
                                                )
                                            ) {
                                                marketListeners.forEach { listener ->
                                                    listener.onFiatQuoteTicker(bookTicker)
                                                }
                                            }
                                            if (streamName.equals(
                                                    infoItem.fiatExchangeSymbol,
                                                    ignoreCase = true
                                                )
                                            ) {
                                                marketListeners.forEach { listener ->
                                                    listener.onFiatExchangeTicker(bookTicker)
                                                }
                                            }
                                        }

                                    } else if (stream.contains("depth")) {
                                        // Reached only for depth streams whose frames did not
                                        // match depthUpdate above. These go through
                                        // mapWsOrderBook, without reversing, and only to
                                        // onDepthUpdate.
                                        if (streamName.equals(
                                                infoItem.symbol,
                                                ignoreCase = true
                                            )
                                        ) {
                                            val wsDepthResponse = Gson().fromJson<BNCWSOrderBookUpdateResponse>(
                                                jsonData.toString(),
                                                object : TypeToken<BNCWSOrderBookUpdateResponse>() {}.type
                                            )
                                            val depthUpdate = mapWsOrderBook(wsDepthResponse)
                                            marketListeners.forEach { listener ->
                                                listener.onDepthUpdate(depthUpdate)
                                            }
                                        }
                                    }
                                }
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                },
                Action1<Throwable?> { throwable ->
                    streamConnected = false
                    // Stream errors follow the same path as a disconnect, with the same restart
                    // condition.
                    notifyModeConnection(infoItem.tradingMode, false)
                    closeHttpClient()
                    if (AppFeatures.instance.isEnabled() && marketSubscription != null) {
                        startMarketsUpdateWebSocket(infoItem)
                    }
                }
            )
    }

    /**
     * Stops the dispatcher's threads, drops pooled connections and closes any cache, ignoring
     * failures. The reference is kept, so calling this again on the same client is attempted
     * again.
     */
    fun closeHttpClient() {
        httpClient?.let { client ->
            try {
                client.dispatcher.executorService.shutdown()
                client.connectionPool.evictAll()
                client.cache?.close()

            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Requests a listen key for each spot and futures mode without waiting for the replies, then
     * starts the 15-minute refresh timer.
     */
    fun startStreams() {
        for (mode in AccountConstants.exchangeAndFuturesTypes) {
            updateCachedValue(mode)
        }
        startListenKeyTimer()
    }

    /**
     * Launches updateListenKey on the Default dispatcher and returns at once, so callers cannot
     * rely on a key being present afterwards.
     */
    fun updateCachedValue(tradingMode: String) {
        CoroutineScope(Dispatchers.Default).launch {
            updateListenKey(tradingMode, this@WebSocketRepository)
        }
    }

    /**
     * Sends a keep-alive for the given key and returns the response data only on Resource.Success;
     * any other result gives null.
     */
    suspend fun fetchSymbolData(mode: String, key: String): String? {
        val result = apiRepository.keepAliveListenKey(mode, key)
        return if (result is Resource.Success) result.data else null
    }

    /**
     * Creates a new listen key for the mode and returns its data only on Resource.Success,
     * otherwise null.
     */
    suspend fun fetchEnabledSymbolData(mode: String): String? {
        val result = apiRepository.createListenKey(mode)
        return if (result is Resource.Success) result.data else null
    }

    /**
     * A failed keep-alive drops the stored key and requests a new one. A successful one leaves the
     * stored key as it is.
     */
    fun refreshListenKey(tradingMode: String, listenKey: String) {
        CoroutineScope(Dispatchers.Default).launch {
            val refreshedKey = fetchSymbolData(tradingMode, listenKey)
            if (refreshedKey == null) {
                listenKeys.remove(tradingMode)
                updateCachedValue(tradingMode)
            }
        }
    }

    /**
     * Unsubscribes and clears the subscriptions of every spot and futures mode, not only this one,
     * but removes the listen key only for the given mode.
     */
    fun cancelModeSubscriptions(tradingMode: String, listenKey: String) {
        CoroutineScope(Dispatchers.Default).launch {
            AccountConstants.exchangeAndFuturesTypes.forEach { modeType ->
                subscriptions[modeType]?.unsubscribe()
            }
            subscriptions.clear()
            listenKeys.remove(tradingMode)
        }
    }

    /**
     * Marks the mode disconnected first, which notifies listeners. Margin modes use the spot host
     * and coin-margined futures their own host. Only EXCHANGE and FUTURES frames are processed;
     * messages on other modes' streams are read and ignored.
     */
    fun connectTradingModeStream(tradingMode: String, listenKey: String) {
        disconnectMode(tradingMode)
        val testnet = AppSettings2.getInstance().isTestnetEnabled
        val baseUrl = when (tradingMode) {
            "MARGIN",
            "MARGIN_ISO",
            "EXCHANGE" -> {
                if (testnet) {
                    "wss://testnet.binance.vision/ws/%1\$s"
                } else {
                    "wss://stream.binance.com:9443/ws/%1\$s"
                }
            }
            "FUTURES" -> {
                if (testnet) {
                    "wss://stream.binancefuture.com/ws/%1\$s"
                } else {
                    "wss://fstream.binance.com/ws/%1\$s"
                }
            }
            "FUT_COIN_M" -> {
                if (testnet) {
                    "wss://dstream.binancefuture.com/ws/%1\$s"
                } else {
                    "wss://dstream.binance.com/ws/%1\$s"
                }
            }
            else -> ""
        }
        // %1$s is replaced by the listen key, giving a path of the form /ws/<listenKey>.
        val url = String.format(baseUrl, listenKey)
        val request: Request = Request.Builder().get().url(url).build()
        val client =
            HttpClientFactory.newClientBuilder().build()
        val binanceSocketClient =
            RxWebSockets(client, request)
        val rxWebsocketObservable = binanceSocketClient.webSocketObservable()
        val subscription =
            rxWebsocketObservable.subscribe(
                Action1<RxEvent> { rxEvent ->
                    if (rxEvent is RxEventDisconnected) {
                        // On disconnect the mode is marked down, and a new listen key is requested
                        // only while some user listener is registered.
                        setModeConnected(tradingMode, false)
                        if (hasUserListeners(tradingMode)) {
                            updateCachedValue(tradingMode)
                        }
                    } else if (rxEvent is RxEventConnected) {
                        setModeConnected(tradingMode, true)
                    } else if (rxEvent is RxEventStringMessage) {
                        try {
                            val text = rxEvent.message()
                            if (tradingMode == "EXCHANGE") {
                                processUserWSMessageSpot(text)
                            } else if (tradingMode == "FUTURES") {
                                processUserWSMessageFutures(text)
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                },
                Action1<Throwable?> {
                    // Errors are treated like a disconnect: the mode is marked down, and a new key
                    // is requested if user listeners remain.
                    setModeConnected(tradingMode, false)
                    if (hasUserListeners(tradingMode)) {
                        updateCachedValue(tradingMode)
                    }
                }
            )

        // Replaces any earlier entry for this mode; cancelModeSubscriptions later unsubscribes
        // from the map.
        subscriptions[tradingMode] = subscription
    }

    /**
     * Only records the mode as disconnected and notifies listeners; the mode's subscription is
     * left as it is.
     */
    fun disconnectMode(tradingMode: String) {
        setModeConnected(tradingMode, false)
    }
}
