/*
 * Opens a Binance user-data websocket for one market type, turns each order execution event into
 * an OrderDetailResponse and hands it to every registered OrderDetailCallback. Spot, cross margin
 * and isolated margin share the spot hosts and the flat spot report format. USD-M and COIN-M
 * futures each have their own hosts and use the nested futures report, where order details sit
 * inside an event object. Each stream's Subscription goes into its own field, and a shared map
 * keyed by market type gets a connection flag on connect, disconnect and error. Events that fail
 * to parse, name an unknown pair or carry an unhandled execution type reach no listener.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;

import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesUserDataStreamExecutionReportResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamExecutionReportResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import app.orders2.OrderEnums;
import network.HttpClients;
import settings.AppSettings2;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Keeps one stream subscription per market type, plus the state that the stream handlers read back
 * through static accessors that take the repository instance. The handlers run long after
 * openUserStream returns, so any state they use must stay valid for the life of the stream.
 */
public class OrdersRepository {

    private ArrayList openOrders;
    private Map settings;
    private ArrayList pendingOrders;
    private ArrayList closedOrders;
    private Map balances;
    private Map assetMap;
    private Timer refreshTimer;
    private TickerResponse lastTicker;
    private Timer chartTimer;
    private Timer heartbeatTimer;
    private HashMap balanceCache;
    private boolean closed;
    private boolean futuresEnabled;
    private ArrayList marketItems;
    private HashMap marketSummaries;
    private String accountKey;
    private Subscription tickerSubscription;
    private Subscription balanceSubscription;
    /**
     * Subscription for the EXCHANGE (spot) user stream. Each successful open for that market type
     * overwrites it, and the spot disconnect handler cancels whatever getSpotStreamSubscription
     * returns for this repository.
     */
    private Subscription balanceSubscription2;
    /**
     * Subscription for the MARGIN user stream. Only the MARGIN branch of openUserStream assigns
     * it, and it is overwritten each time that branch subscribes again.
     */
    private Subscription balanceSubscription3;
    /**
     * Subscription for the MARGIN_ISO user stream. It is assigned only when the isolated margin
     * branch gets as far as subscribing, so it keeps its earlier value when building the request
     * throws.
     */
    private Subscription marginIsoSubscription;
    /**
     * Subscription for the USD-M FUTURES user stream. It is set by the FUTURES branch, which
     * connects to the futures hosts instead of the spot ones.
     */
    private Subscription futuresSubscription;
    /**
     * Subscription for the FUT_COIN_M user stream. It is set by the COIN-M branch, which uses the
     * delivery-style hosts and the same nested report type as USD-M futures.
     */
    private Subscription futCoinMSubscription;
    private ArrayList listeners;
    private HashMap cache;
    private ConcurrentHashMap exchangeInfoItems;
    private ConcurrentHashMap futuresItems;
    private ConcurrentHashMap coinMExchangeInfo;
    private Map currencyInfo;
    private Map balanceMap;
    private long timeOffset;
    private Map positionsMap;
    private Map accountCache;
    private Map marketSummaryMap;
    private Map tickerMap;
    /**
     * Passed to AppSettings2.getInstance to read the testnet toggle, which picks each stream's
     * host. It starts as null, and openUserStream passes it along unchanged.
     */
    private Context context = null;
    private boolean initialized = false;
    /**
     * Second-precision timestamp layout with a literal T and no zone field, so parsing and
     * formatting use the device's default time zone.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Same layout plus a fractional part written with the SS millisecond field, which is formatted
     * with at least two digits.
     */
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    /**
     * Abbreviated month name and two-digit day. No locale is passed, so month names follow the
     * device default locale.
     */
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
    /**
     * Locale-specific number formatter for OrderEnums.NumberLocale.locale. The cast relies on
     * getNumberInstance returning a DecimalFormat for that locale.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
    private String cachedApiKey = null;
    private boolean loaded = false;
    private boolean orderBookStarted = false;
    private boolean balanceStarted = false;
    boolean futuresFlag = false;
    private OrdersCallback ordersCallback;
    private OrdersCallback openOrdersCallback;
    private OrdersCallback orderHistoryCallback;

    /**
     * Receives order changes decoded from the user streams. A single stream event calls at most
     * one of these methods, with a newly built order whose open and canceled flags were set just
     * before the call.
     */
    public interface OrderDetailCallback {
        void onOrderCanceled(OrderDetailResponse orderDetailResponse);

        void onOrderFilled(OrderDetailResponse orderDetailResponse);

        void onOrderUpdated(OrderDetailResponse orderDetailResponse);
    }

    /**
     * Only the five market type strings EXCHANGE, MARGIN, MARGIN_ISO, FUTURES and FUT_COIN_M open
     * a stream, matched ignoring case; any other value returns with no effect. accessKey becomes
     * the last path segment of the socket address. The method returns as soon as it has
     * subscribed, and all later work happens in the handlers as events arrive. Calling it again
     * for the same market type opens a second socket and replaces the stored subscription.
     */
    private void openUserStream(String accessKey, String marketType, OrderDetailCallback orderDetailCallback) {
        String str2;
        // Read once per call, so changing the testnet setting later affects only streams opened
        // afterwards, not ones already running.
        boolean isTest = AppSettings2.getInstance(this.context).isTestnetEnabled();
        // Spot branch: flat execution reports on the spot hosts, with the subscription kept in
        // balanceSubscription2.
        if (marketType.equalsIgnoreCase("EXCHANGE")) {
            try {
                // Testnet and live spot hosts differ. The %1$s placeholder takes accessKey, so a
                // key abc gives an address ending in /ws/abc.
                if (isTest) {
                    str2 = "wss://testnet.binance.vision/ws/%1$s";
                } else {
                    str2 = "wss://stream.binance.com:9443/ws/%1$s";
                }
                // OkHttp's Request.Builder.url throws IllegalArgumentException for an address it
                // cannot parse. The catch at the end of this branch swallows it, leaving
                // balanceSubscription2 and the connection flag as they were.
                Request build = new Request.Builder().get().url(String.format(str2, accessKey)).build();
                // Each stream gets its own client built from the shared HttpClients builder, so
                // per-client settings never touch other streams.
                OkHttpClient build2 = HttpClients.newBuilder().build();
                // Subscribing opens the socket. The returned Subscription is stored so the
                // disconnect path can cancel this exact stream through its accessor.
                this.balanceSubscription2 = new RxWebSockets(build2, build).webSocketObservable().subscribe(new Action1<RxEvent>() {

                    @Override
                    public void call(RxEvent rxEvent) {
                        // Wraps decoding and dispatch so an exception from one message, including
                        // one thrown by a listener, is printed and the handler returns normally.
                        try {
                            // On disconnect, the stream's own subscription is cancelled and the
                            // flag for this market type turns false. Nothing here reopens the
                            // socket; another openUserStream call is needed.
                            if (rxEvent instanceof RxEventDisconnected) {
                                if (OrdersRepository.getSpotStreamSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.getSpotStreamSubscription(OrdersRepository.this).unsubscribe();
                                }
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                                return;
                            }
                            // Connect only records the flag as true. It carries no order data, so
                            // no listener is called.
                            if (rxEvent instanceof RxEventConnected) {
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.TRUE);
                                return;
                            }
                            // Only text frames are decoded; every other event kind returns without
                            // effect.
                            if (!(rxEvent instanceof RxEventStringMessage)) {
                                return;
                            }
                            // Every text frame is decoded into the execution report shape. Frames
                            // of other event kinds decode too, because Gson ignores fields the
                            // class lacks, and are then filtered out by their event type.
                            String message = ((RxEventStringMessage) rxEvent).message();
                            Type type = new TypeToken<BNCUserDataStreamExecutionReportResponse>() {
                            }.getType();
                            // Malformed JSON makes Gson throw, which sends control to the catch
                            // below. Fields missing from the JSON stay null, and the checks that
                            // follow rely on that.
                            BNCUserDataStreamExecutionReportResponse report = (BNCUserDataStreamExecutionReportResponse) new Gson().fromJson(message, type);
                            if (report == null || report.getEventType() == null) {
                                return;
                            }
                            String eventType = report.getEventType();
                            // Only executionReport events describe an order change; any other
                            // event type, or a missing one, returns here without notifying anyone.
                            if (eventType == null || !eventType.equalsIgnoreCase("executionReport")) {
                                return;
                            }
                            // With no execution type there is no rule for choosing a callback, so
                            // the event is dropped.
                            String executionType = report.getExecutionType();
                            if (executionType == null) {
                                return;
                            }
                            String symbol = report.getSymbol();
                            // getPair resolves the exchange symbol to a two-currency pair for this
                            // market type. A null result drops the event, so orders on pairs
                            // unknown to the repository never reach listeners.
                            Pair<String, String> pair = OrdersRepository.getPair(OrdersRepository.this, symbol, marketType);
                            if (pair == null) {
                                return;
                            }
                            // Each event builds a new object, so successive events for one order
                            // reach listeners as different instances that only the order and
                            // client order ids set below tie together.
                            OrderDetailResponse order = new OrderDetailResponse();
                            order.setOrderId(report.getOrderId());
                            order.setClientOrderId(report.getClientOrderId());
                            order.setMarketType(marketType);
                            order.setSymbol(report.getSymbol());
                            order.setSide(report.getSide());
                            // Double.valueOf parses the reported quantity, price, stop price and
                            // last filled price. A value it cannot parse throws and drops the
                            // whole event through the catch.
                            order.setQuantity(Double.valueOf(report.getQuantity()));
                            order.setPrice(Double.valueOf(report.getPrice()));
                            // Filled quantity is the one numeric field allowed to be absent: null
                            // becomes 0.0, so a just-placed order without it reports nothing
                            // filled.
                            order.setFilledQuantity(report.getCumulativeFilledQty() != null ? Double.valueOf(report.getCumulativeFilledQty()).doubleValue() : 0.0);
                            order.setStopPrice(Double.valueOf(report.getStopPrice()));
                            order.setLastFilledPrice(Double.valueOf(report.getLastExecutedPrice()));
                            order.setTimeInForce(report.getTimeInForce());
                            order.setTime(report.getTransactionTime());
                            String first = pair.first;
                            String second = pair.second;
                            // pair.first is stored as the market currency and pair.second as the
                            // base currency, for example first ETH and second BTC for a pair
                            // resolved from ETHBTC.
                            order.setMarketCurrency(first);
                            order.setBaseCurrency(second);
                            // Exchange info is looked up with the same two currencies and market
                            // type that produced the pair, so it describes the market the order
                            // belongs to.
                            order.setExchangeInfo(OrdersRepository.this.getExchangeInfo(first, second, marketType));
                            // Futures order types are stored under their spot names
                            String typeName = report.getOrderType();
                            if (typeName != null) {
                                if (marketType.equalsIgnoreCase("FUTURES")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                }
                            }
                            // A null order type is stored as null; only non-null names go through
                            // the renaming above.
                            order.setOrderType(typeName);
                            // Runs after every field, including the order type, is set, so
                            // anything it reads from the order already holds its final value.
                            order.computeFields();
                            // NEW marks the order open. Status NEW then sends onOrderUpdated,
                            // while a NEW execution that is already FILLED closes the order and
                            // sends onOrderFilled. Any other status, or none, notifies nobody.
                            if (executionType.equalsIgnoreCase("NEW")) {
                                order.setOpen(true);
                                String status = report.getOrderStatus();
                                if (status != null) {
                                    if (status.equalsIgnoreCase("NEW")) {
                                        // The callback collection may be null, and then no
                                        // listener is told. Otherwise every listener gets the same
                                        // order instance in iteration order, so a change made by
                                        // one listener is visible to the next.
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it2 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it2.hasNext()) {
                                                ((OrderDetailCallback) it2.next()).onOrderUpdated(order);
                                            }
                                        }
                                    } else if (status.equalsIgnoreCase("FILLED")) {
                                        // open is reset to false before dispatch, so filled
                                        // listeners never see an order that is still marked open.
                                        order.setOpen(false);
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it3 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it3.hasNext()) {
                                                ((OrderDetailCallback) it3.next()).onOrderFilled(order);
                                            }
                                        }
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("CANCELED")) {
                                // Cancellation sets the canceled flag and sends onOrderCanceled.
                                // The open flag is not touched on this path, so it keeps whatever
                                // value a new OrderDetailResponse starts with.
                                order.setCanceled(true);
                                if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                    Iterator it4 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                    while (it4.hasNext()) {
                                        ((OrderDetailCallback) it4.next()).onOrderCanceled(order);
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("TRADE")) {
                                // TRADE means a fill happened, but only a completed fill with
                                // status FILLED notifies. A partial fill, such as 0.4 of a 1.0
                                // order, reaches no listener from this spot branch.
                                order.setCanceled(false);
                                String status = report.getOrderStatus();
                                if (status != null && status.equalsIgnoreCase("FILLED")) {
                                    order.setOpen(false);
                                    if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                        Iterator it5 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                        while (it5.hasNext()) {
                                            ((OrderDetailCallback) it5.next()).onOrderFilled(order);
                                        }
                                    }
                                }
                            } else {
                                executionType.equalsIgnoreCase("EXPIRED");
                            }
                        } catch (Exception e2) {
                            // Parse and dispatch failures are only printed. The stream stays
                            // subscribed and the connection flag keeps its last value.
                            e2.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable th) {
                        // An error ends the observable. Only the flag for this market type is
                        // cleared, so balanceSubscription2 still refers to the finished
                        // subscription.
                        OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                    }
                });
            } catch (Exception ignored) {
            }
        } else if (marketType.equalsIgnoreCase("MARGIN")) {
            try {
                // Same testnet and live spot hosts as the EXCHANGE branch, chosen by the testnet
                // flag read at the top of the method.
                if (isTest) {
                    str2 = "wss://testnet.binance.vision/ws/%1$s";
                } else {
                    str2 = "wss://stream.binance.com:9443/ws/%1$s";
                }
                // An address OkHttp cannot parse throws here and is swallowed below, so no margin
                // socket opens and balanceSubscription3 keeps its earlier value.
                Request build3 = new Request.Builder().get().url(String.format(str2, accessKey)).build();
                OkHttpClient build4 = HttpClients.newBuilder().build();
                // The handler below mirrors the spot handler. It differs only in which accessor
                // the disconnect path uses to cancel the stream.
                this.balanceSubscription3 = new RxWebSockets(build4, build3).webSocketObservable().subscribe(new Action1<RxEvent>() {

                    @Override
                    public void call(RxEvent rxEvent) {
                        try {
                            // On disconnect, the subscription from getMarginStreamSubscription is
                            // cancelled and the MARGIN flag turns false. The socket is not
                            // reopened here.
                            if (rxEvent instanceof RxEventDisconnected) {
                                if (OrdersRepository.getMarginStreamSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.getMarginStreamSubscription(OrdersRepository.this).unsubscribe();
                                }
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                                return;
                            }
                            if (rxEvent instanceof RxEventConnected) {
                                // The connection flag is stored under the marketType string
                                // exactly as passed in, so a caller that used different letter
                                // case writes a separate key.
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.TRUE);
                                return;
                            }
                            if (!(rxEvent instanceof RxEventStringMessage)) {
                                return;
                            }
                            String message = ((RxEventStringMessage) rxEvent).message();
                            Type type = new TypeToken<BNCUserDataStreamExecutionReportResponse>() {
                            }.getType();
                            // Decoded with the flat spot report type; malformed JSON throws into
                            // the catch, and fields absent from the frame stay null.
                            BNCUserDataStreamExecutionReportResponse report = (BNCUserDataStreamExecutionReportResponse) new Gson().fromJson(message, type);
                            if (report == null || report.getEventType() == null) {
                                return;
                            }
                            String eventType = report.getEventType();
                            // Margin frames of any event type other than executionReport are
                            // dropped here.
                            if (eventType == null || !eventType.equalsIgnoreCase("executionReport")) {
                                return;
                            }
                            String executionType = report.getExecutionType();
                            if (executionType == null) {
                                return;
                            }
                            String symbol = report.getSymbol();
                            // The pair is resolved with MARGIN as the market type, so the lookup
                            // can differ from the spot one for the same symbol.
                            Pair<String, String> pair = OrdersRepository.getPair(OrdersRepository.this, symbol, marketType);
                            if (pair == null) {
                                return;
                            }
                            OrderDetailResponse order = new OrderDetailResponse();
                            order.setOrderId(report.getOrderId());
                            order.setClientOrderId(report.getClientOrderId());
                            order.setSymbol(report.getSymbol());
                            order.setSide(report.getSide());
                            order.setQuantity(Double.valueOf(report.getQuantity()));
                            order.setPrice(Double.valueOf(report.getPrice()));
                            // As in spot, a missing filled quantity counts as 0.0, while an
                            // unparsable one throws and drops the event.
                            order.setFilledQuantity(report.getCumulativeFilledQty() != null ? Double.valueOf(report.getCumulativeFilledQty()).doubleValue() : 0.0);
                            order.setStopPrice(Double.valueOf(report.getStopPrice()));
                            order.setLastFilledPrice(Double.valueOf(report.getLastExecutedPrice()));
                            order.setTimeInForce(report.getTimeInForce());
                            order.setTime(report.getTransactionTime());
                            String first = pair.first;
                            String second = pair.second;
                            order.setMarketCurrency(first);
                            order.setBaseCurrency(second);
                            // The lookup key matches the pair, so the order carries margin
                            // exchange info rather than spot exchange info.
                            order.setExchangeInfo(OrdersRepository.this.getExchangeInfo(first, second, marketType));
                            order.setMarketType(marketType);
                            // Futures order types are stored under their spot names
                            String typeName = report.getOrderType();
                            if (typeName != null) {
                                if (marketType.equalsIgnoreCase("FUTURES")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                }
                            }
                            order.setOrderType(typeName);
                            // All setters have run before this call, including the market type,
                            // which this branch sets after the exchange info.
                            order.computeFields();
                            // Same NEW rule as spot: status NEW sends onOrderUpdated with open
                            // true, and status FILLED closes the order and sends onOrderFilled.
                            if (executionType.equalsIgnoreCase("NEW")) {
                                order.setOpen(true);
                                String status = report.getOrderStatus();
                                if (status != null) {
                                    if (status.equalsIgnoreCase("NEW")) {
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it2 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it2.hasNext()) {
                                                ((OrderDetailCallback) it2.next()).onOrderUpdated(order);
                                            }
                                        }
                                    } else if (status.equalsIgnoreCase("FILLED")) {
                                        order.setOpen(false);
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it3 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it3.hasNext()) {
                                                ((OrderDetailCallback) it3.next()).onOrderFilled(order);
                                            }
                                        }
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("CANCELED")) {
                                // A margin cancel sends onOrderCanceled with canceled true and no
                                // other flag changed.
                                order.setCanceled(true);
                                if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                    Iterator it4 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                    while (it4.hasNext()) {
                                        ((OrderDetailCallback) it4.next()).onOrderCanceled(order);
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("TRADE")) {
                                // Only a completed trade notifies; for example, a TRADE with
                                // status PARTIALLY_FILLED sends no callback here.
                                order.setCanceled(false);
                                String status = report.getOrderStatus();
                                if (status != null && status.equalsIgnoreCase("FILLED")) {
                                    order.setOpen(false);
                                    if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                        Iterator it5 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                        while (it5.hasNext()) {
                                            ((OrderDetailCallback) it5.next()).onOrderFilled(order);
                                        }
                                    }
                                }
                            } else {
                                executionType.equalsIgnoreCase("EXPIRED");
                            }
                        } catch (Exception e2) {
                            // Exceptions from decoding or from a listener are printed, and the
                            // socket stays open.
                            e2.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable th) {
                        // An error clears only the MARGIN flag, and balanceSubscription3 keeps the
                        // ended subscription.
                        OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                    }
                });
            } catch (Exception ignored) {
            }
        } else if (marketType.equalsIgnoreCase("MARGIN_ISO")) {
            try {
                if (isTest) {
                    str2 = "wss://testnet.binance.vision/ws/%1$s";
                } else {
                    str2 = "wss://stream.binance.com:9443/ws/%1$s";
                }
                // A malformed address throws here, and the empty catch below leaves
                // marginIsoSubscription unchanged and the MARGIN_ISO flag unset.
                Request build5 = new Request.Builder().get().url(String.format(str2, accessKey)).build();
                OkHttpClient build6 = HttpClients.newBuilder().build();
                // Subscribing opens the socket immediately, and events flow to the handler below
                // until disconnect, error or cancellation.
                this.marginIsoSubscription = new RxWebSockets(build6, build5).webSocketObservable().subscribe(new Action1<RxEvent>() {

                    @Override
                    public void call(RxEvent rxEvent) {
                        try {
                            if (rxEvent instanceof RxEventDisconnected) {
                                // Disconnect cancels whatever getIsolatedMarginStreamSubscription
                                // returns and records MARGIN_ISO as disconnected.
                                if (OrdersRepository.getIsolatedMarginStreamSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.getIsolatedMarginStreamSubscription(OrdersRepository.this).unsubscribe();
                                }
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                                return;
                            }
                            if (rxEvent instanceof RxEventConnected) {
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.TRUE);
                                return;
                            }
                            if (!(rxEvent instanceof RxEventStringMessage)) {
                                return;
                            }
                            String message = ((RxEventStringMessage) rxEvent).message();
                            Type type = new TypeToken<BNCUserDataStreamExecutionReportResponse>() {
                            }.getType();
                            // Same flat report shape as spot and margin; any decode failure lands
                            // in the catch at the end of the handler.
                            BNCUserDataStreamExecutionReportResponse report = (BNCUserDataStreamExecutionReportResponse) new Gson().fromJson(message, type);
                            if (report == null || report.getEventType() == null) {
                                return;
                            }
                            String eventType = report.getEventType();
                            if (eventType == null || !eventType.equalsIgnoreCase("executionReport")) {
                                return;
                            }
                            String executionType = report.getExecutionType();
                            if (executionType == null) {
                                return;
                            }
                            String symbol = report.getSymbol();
                            // The pair is resolved under MARGIN_ISO; an unknown symbol gives null
                            // and the event is dropped before any order is built.
                            Pair<String, String> pair = OrdersRepository.getPair(OrdersRepository.this, symbol, marketType);
                            if (pair == null) {
                                return;
                            }
                            OrderDetailResponse order = new OrderDetailResponse();
                            order.setOrderId(report.getOrderId());
                            order.setClientOrderId(report.getClientOrderId());
                            order.setSymbol(report.getSymbol());
                            order.setSide(report.getSide());
                            order.setQuantity(Double.valueOf(report.getQuantity()));
                            order.setPrice(Double.valueOf(report.getPrice()));
                            // The null-to-0.0 default applies only to filled quantity; null in the
                            // other numeric fields throws and drops the event.
                            order.setFilledQuantity(report.getCumulativeFilledQty() != null ? Double.valueOf(report.getCumulativeFilledQty()).doubleValue() : 0.0);
                            order.setStopPrice(Double.valueOf(report.getStopPrice()));
                            order.setLastFilledPrice(Double.valueOf(report.getLastExecutedPrice()));
                            order.setTimeInForce(report.getTimeInForce());
                            order.setTime(report.getTransactionTime());
                            String first = pair.first;
                            String second = pair.second;
                            order.setMarketCurrency(first);
                            order.setBaseCurrency(second);
                            order.setExchangeInfo(OrdersRepository.this.getExchangeInfo(first, second, marketType));
                            order.setMarketType(marketType);
                            // Futures order types are stored under their spot names
                            String typeName = report.getOrderType();
                            if (typeName != null) {
                                if (marketType.equalsIgnoreCase("FUTURES")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                }
                            }
                            order.setOrderType(typeName);
                            // Called after every setter, so whatever it reads from the order
                            // already reflects the final order type.
                            order.computeFields();
                            // NEW opens the order; status NEW means updated, status FILLED means
                            // the order closed at once and is reported as filled.
                            if (executionType.equalsIgnoreCase("NEW")) {
                                order.setOpen(true);
                                String status = report.getOrderStatus();
                                if (status != null) {
                                    if (status.equalsIgnoreCase("NEW")) {
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it2 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it2.hasNext()) {
                                                ((OrderDetailCallback) it2.next()).onOrderUpdated(order);
                                            }
                                        }
                                    } else if (status.equalsIgnoreCase("FILLED")) {
                                        order.setOpen(false);
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it3 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it3.hasNext()) {
                                                ((OrderDetailCallback) it3.next()).onOrderFilled(order);
                                            }
                                        }
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("CANCELED")) {
                                // Cancellation notifies through onOrderCanceled only; no filled or
                                // updated call follows for the same event.
                                order.setCanceled(true);
                                if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                    Iterator it4 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                    while (it4.hasNext()) {
                                        ((OrderDetailCallback) it4.next()).onOrderCanceled(order);
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("TRADE")) {
                                // canceled is set false explicitly, and only a FILLED status
                                // reaches onOrderFilled; partial fills are not reported from this
                                // branch.
                                order.setCanceled(false);
                                String status = report.getOrderStatus();
                                if (status != null && status.equalsIgnoreCase("FILLED")) {
                                    order.setOpen(false);
                                    if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                        Iterator it5 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                        while (it5.hasNext()) {
                                            ((OrderDetailCallback) it5.next()).onOrderFilled(order);
                                        }
                                    }
                                }
                            } else {
                                executionType.equalsIgnoreCase("EXPIRED");
                            }
                        } catch (Exception e2) {
                            // Exceptions are printed and the event is skipped, leaving the
                            // connection flag as it was.
                            e2.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable th) {
                        // An error clears the MARGIN_ISO flag only; the stored subscription is not
                        // cancelled or replaced.
                        OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                    }
                });
            } catch (Exception ignored) {
            }
        } else if (marketType.equalsIgnoreCase("FUTURES")) {
            try {
                String obj;
                // Futures testnet and live hosts are both distinct from the spot ones; accessKey
                // fills the path in the same way.
                if (isTest) {
                    obj = "wss://stream.binancefuture.com/ws/%1$s";
                } else {
                    obj = "wss://fstream.binance.com/ws/%1$s";
                }
                Request build7 = new Request.Builder().get().url(String.format(obj, accessKey)).build();
                OkHttpClient build8 = HttpClients.newBuilder().build();
                // The subscription is stored in futuresSubscription, and the handler below reads
                // nested futures reports.
                this.futuresSubscription = new RxWebSockets(build8, build7).webSocketObservable().subscribe(new Action1<RxEvent>() {

                    @Override
                    public void call(RxEvent rxEvent) {
                        try {
                            if (rxEvent instanceof RxEventDisconnected) {
                                // Disconnect cancels whatever getFuturesStreamSubscription returns
                                // and marks FUTURES as disconnected.
                                if (OrdersRepository.getFuturesStreamSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.getFuturesStreamSubscription(OrdersRepository.this).unsubscribe();
                                }
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                                return;
                            }
                            if (rxEvent instanceof RxEventConnected) {
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.TRUE);
                                return;
                            }
                            if (!(rxEvent instanceof RxEventStringMessage)) {
                                return;
                            }
                            String message = ((RxEventStringMessage) rxEvent).message();
                            Type type = new TypeToken<BNCFuturesUserDataStreamExecutionReportResponse>() {
                            }.getType();
                            // Decoded into the futures report type, whose order fields come from
                            // getEventObject rather than from the top level.
                            BNCFuturesUserDataStreamExecutionReportResponse futuresReport = (BNCFuturesUserDataStreamExecutionReportResponse) new Gson().fromJson(message, type);
                            // A frame without an event object cannot describe an order, so it is
                            // dropped even before its event type is compared.
                            if (futuresReport == null || futuresReport.getEventType() == null || futuresReport.getEventObject() == null) {
                                return;
                            }
                            BNCFuturesUserDataStreamExecutionReportResponse.EventObject eventObject = futuresReport.getEventObject();
                            String eventType = futuresReport.getEventType();
                            // Only ORDER_TRADE_UPDATE carries order changes on this stream; other
                            // event types return here.
                            if (eventType == null || !eventType.equalsIgnoreCase("ORDER_TRADE_UPDATE")) {
                                return;
                            }
                            String executionType = eventObject.getExecutionType();
                            if (executionType == null) {
                                return;
                            }
                            String symbol = eventObject.getSymbol();
                            // The symbol comes from the event object and is resolved under
                            // FUTURES; an unknown symbol drops the event.
                            Pair<String, String> pair = OrdersRepository.getPair(OrdersRepository.this, symbol, marketType);
                            if (pair == null) {
                                return;
                            }
                            OrderDetailResponse order = new OrderDetailResponse();
                            order.setOrderId(eventObject.getOrderId());
                            order.setClientOrderId(eventObject.getClientOrderId());
                            order.setSymbol(eventObject.getSymbol());
                            order.setSide(eventObject.getSide());
                            order.setQuantity(Double.valueOf(eventObject.getQuantity()));
                            order.setPrice(Double.valueOf(eventObject.getPrice()));
                            // A missing filled quantity defaults to 0.0, exactly as on the spot
                            // streams.
                            order.setFilledQuantity(eventObject.getFilledQuantity() != null ? Double.valueOf(eventObject.getFilledQuantity()).doubleValue() : 0.0);
                            // Stop price is parsed in its own try, so a missing or unparsable
                            // value leaves it unset and the event still goes out. The spot
                            // branches drop such an event instead.
                            try {
                                order.setStopPrice(Double.valueOf(eventObject.getStopPrice()));
                            } catch (Exception unused) {
                            }
                            // Last filled price has no such guard, so a value that cannot be
                            // parsed still drops the whole event.
                            order.setLastFilledPrice(Double.valueOf(eventObject.getLastFilledPrice()));
                            order.setTimeInForce(eventObject.getTimeInForce());
                            order.setTime(eventObject.getTime());
                            String first = pair.first;
                            String second = pair.second;
                            order.setMarketCurrency(first);
                            order.setBaseCurrency(second);
                            order.setExchangeInfo(OrdersRepository.this.getExchangeInfo(first, second, marketType));
                            order.setMarketType(marketType);
                            // Futures order types are stored under their spot names
                            String typeName = eventObject.getOrderType();
                            if (typeName != null) {
                                if (marketType.equalsIgnoreCase("FUTURES")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                }
                            }
                            order.setOrderType(typeName);
                            // Runs after the type is renamed, so it reads the spot-style name
                            // rather than the raw futures one.
                            order.computeFields();
                            // NEW follows the spot rule: status NEW gives onOrderUpdated with open
                            // true, and status FILLED gives onOrderFilled with open false.
                            if (executionType.equalsIgnoreCase("NEW")) {
                                order.setOpen(true);
                                String status = eventObject.getOrderStatus();
                                if (status != null) {
                                    if (status.equalsIgnoreCase("NEW")) {
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it2 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it2.hasNext()) {
                                                ((OrderDetailCallback) it2.next()).onOrderUpdated(order);
                                            }
                                        }
                                    } else if (status.equalsIgnoreCase("FILLED")) {
                                        order.setOpen(false);
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it3 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it3.hasNext()) {
                                                ((OrderDetailCallback) it3.next()).onOrderFilled(order);
                                            }
                                        }
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("TRADE")) {
                                // Unlike the spot branches, every futures TRADE notifies someone.
                                // FILLED closes the order and sends onOrderFilled; any other
                                // status, such as a partial fill, keeps it open and sends
                                // onOrderUpdated.
                                if (eventObject.getOrderStatus().equalsIgnoreCase("FILLED")) {
                                    order.setOpen(false);
                                    order.setCanceled(false);
                                    if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                        Iterator it4 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                        while (it4.hasNext()) {
                                            ((OrderDetailCallback) it4.next()).onOrderFilled(order);
                                        }
                                    }
                                } else {
                                    // Partial fills are reported as updates with open true and
                                    // canceled false, so listeners can refresh the filled amount
                                    // while the order stays active.
                                    order.setOpen(true);
                                    order.setCanceled(false);
                                    if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                        Iterator it5 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                        while (it5.hasNext()) {
                                            ((OrderDetailCallback) it5.next()).onOrderUpdated(order);
                                        }
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("CANCELED")) {
                                // A futures cancel sets canceled and sends onOrderCanceled; open
                                // is not changed here.
                                order.setCanceled(true);
                                if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                    Iterator it6 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                    while (it6.hasNext()) {
                                        ((OrderDetailCallback) it6.next()).onOrderCanceled(order);
                                    }
                                }
                            } else {
                                executionType.equalsIgnoreCase("EXPIRED");
                            }
                        } catch (Exception e) {
                            // Decode or listener failures are printed, and the futures socket
                            // stays subscribed.
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable th) {
                        // An error clears only the FUTURES flag; futuresSubscription keeps the
                        // ended subscription.
                        OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                    }
                });
            } catch (Exception ignored) {
            }
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            try {
                String obj2;
                if (isTest) {
                    // Testnet and live COIN-M hosts differ from both the spot and the USD-M hosts.
                    obj2 = "wss://dstream.binancefuture.com/ws/%1$s";
                } else {
                    obj2 = "wss://dstream.binance.com/ws/%1$s";
                }
                Request build9 = new Request.Builder().get().url(String.format(obj2, accessKey)).build();
                OkHttpClient build10 = HttpClients.newBuilder().build();
                // The subscription is stored in futCoinMSubscription, which the disconnect handler
                // reaches through getCoinMStreamSubscription.
                this.futCoinMSubscription = new RxWebSockets(build10, build9).webSocketObservable().subscribe(new Action1<RxEvent>() {

                    @Override
                    public void call(RxEvent rxEvent) {
                        try {
                            if (rxEvent instanceof RxEventDisconnected) {
                                if (OrdersRepository.getCoinMStreamSubscription(OrdersRepository.this) != null) {
                                    OrdersRepository.getCoinMStreamSubscription(OrdersRepository.this).unsubscribe();
                                }
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                                return;
                            }
                            if (rxEvent instanceof RxEventConnected) {
                                OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.TRUE);
                                return;
                            }
                            if (!(rxEvent instanceof RxEventStringMessage)) {
                                return;
                            }
                            String message = ((RxEventStringMessage) rxEvent).message();
                            Type type = new TypeToken<BNCFuturesUserDataStreamExecutionReportResponse>() {
                            }.getType();
                            BNCFuturesUserDataStreamExecutionReportResponse futuresReport = (BNCFuturesUserDataStreamExecutionReportResponse) new Gson().fromJson(message, type);
                            // As with USD-M, a frame that has no event type or no event object is
                            // dropped at once.
                            if (futuresReport == null || futuresReport.getEventType() == null || futuresReport.getEventObject() == null) {
                                return;
                            }
                            BNCFuturesUserDataStreamExecutionReportResponse.EventObject eventObject = futuresReport.getEventObject();
                            String eventType = futuresReport.getEventType();
                            // Only ORDER_TRADE_UPDATE passes; every other COIN-M event type
                            // returns without effect.
                            if (eventType == null || !eventType.equalsIgnoreCase("ORDER_TRADE_UPDATE")) {
                                return;
                            }
                            String executionType = eventObject.getExecutionType();
                            if (executionType == null) {
                                return;
                            }
                            String symbol = eventObject.getSymbol();
                            // The pair is resolved under FUT_COIN_M, so the COIN-M symbol naming
                            // must be known to getPair or the event is dropped.
                            Pair<String, String> pair = OrdersRepository.getPair(OrdersRepository.this, symbol, marketType);
                            if (pair == null) {
                                return;
                            }
                            OrderDetailResponse order = new OrderDetailResponse();
                            order.setOrderId(eventObject.getOrderId());
                            order.setClientOrderId(eventObject.getClientOrderId());
                            order.setSymbol(eventObject.getSymbol());
                            order.setSide(eventObject.getSide());
                            order.setQuantity(Double.valueOf(eventObject.getQuantity()));
                            order.setPrice(Double.valueOf(eventObject.getPrice()));
                            // When a filled quantity is present it must parse as a double;
                            // otherwise the exception jumps to the catch and the event is dropped.
                            if (eventObject.getFilledQuantity() != null) {
                                Double.valueOf(eventObject.getFilledQuantity());
                            }
                            try {
                                // As in USD-M futures, a missing or unparsable stop price is
                                // tolerated and the event continues without it.
                                order.setStopPrice(Double.valueOf(eventObject.getStopPrice()));
                            } catch (Exception unused) {
                            }
                            order.setLastFilledPrice(Double.valueOf(eventObject.getLastFilledPrice()));
                            order.setTimeInForce(eventObject.getTimeInForce());
                            order.setTime(eventObject.getTime());
                            String first = pair.first;
                            String second = pair.second;
                            order.setMarketCurrency(first);
                            order.setBaseCurrency(second);
                            order.setExchangeInfo(OrdersRepository.this.getExchangeInfo(first, second, marketType));
                            order.setMarketType(marketType);
                            // Futures order types are stored under their spot names
                            String typeName = eventObject.getOrderType();
                            if (typeName != null) {
                                if (marketType.equalsIgnoreCase("FUTURES")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                    if (typeName.equalsIgnoreCase("TAKE_PROFIT_MARKET")) {
                                        typeName = "TAKE_PROFIT";
                                    } else if (typeName.equalsIgnoreCase("TAKE_PROFIT")) {
                                        typeName = "TAKE_PROFIT_LIMIT";
                                    } else if (typeName.equalsIgnoreCase("STOP_MARKET")) {
                                        typeName = "STOP_LOSS";
                                    } else if (typeName.equalsIgnoreCase("STOP")) {
                                        typeName = "STOP_LOSS_LIMIT";
                                    }
                                }
                            }
                            order.setOrderType(typeName);
                            // Called only after the mapped type and all other setters, so it sees
                            // the finished order.
                            order.computeFields();
                            // NEW opens the order; status NEW sends onOrderUpdated, and status
                            // FILLED closes the order and sends onOrderFilled.
                            if (executionType.equalsIgnoreCase("NEW")) {
                                order.setOpen(true);
                                String status = eventObject.getOrderStatus();
                                if (status != null) {
                                    if (status.equalsIgnoreCase("NEW")) {
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it2 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it2.hasNext()) {
                                                ((OrderDetailCallback) it2.next()).onOrderUpdated(order);
                                            }
                                        }
                                    } else if (status.equalsIgnoreCase("FILLED")) {
                                        order.setOpen(false);
                                        if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                            Iterator it3 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                            while (it3.hasNext()) {
                                                ((OrderDetailCallback) it3.next()).onOrderFilled(order);
                                            }
                                        }
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("TRADE")) {
                                // Every COIN-M TRADE goes to onOrderFilled, and the open flag
                                // tells listeners whether that fill was the last one. FILLED sets
                                // open false, and any other status, such as a partial fill, leaves
                                // open true.
                                if (eventObject.getOrderStatus().equalsIgnoreCase("FILLED")) {
                                    order.setOpen(false);
                                } else {
                                    order.setOpen(true);
                                }
                                order.setCanceled(false);
                                if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                    Iterator it4 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                    while (it4.hasNext()) {
                                        ((OrderDetailCallback) it4.next()).onOrderFilled(order);
                                    }
                                }
                            } else if (executionType.equalsIgnoreCase("CANCELED")) {
                                // A cancel sets canceled and sends onOrderCanceled without
                                // touching the open flag.
                                order.setCanceled(true);
                                if (OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this) != null) {
                                    Iterator it5 = OrdersRepository.getOrderDetailCallbacks(OrdersRepository.this).iterator();
                                    while (it5.hasNext()) {
                                        ((OrderDetailCallback) it5.next()).onOrderCanceled(order);
                                    }
                                }
                            } else {
                                executionType.equalsIgnoreCase("EXPIRED");
                            }
                        } catch (Exception e) {
                            // Exceptions are printed and the event is skipped, and the COIN-M
                            // socket stays subscribed.
                            e.printStackTrace();
                        }
                    }
                }, new Action1<Throwable>() {

                    @Override
                    public void call(Throwable th) {
                        // An error clears the FUT_COIN_M flag only; futCoinMSubscription keeps its
                        // ended subscription.
                        OrdersRepository.getStreamConnectionStates(OrdersRepository.this).put(marketType, Boolean.FALSE);
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

}
