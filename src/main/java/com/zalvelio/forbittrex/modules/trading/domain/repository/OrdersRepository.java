/*
 * Keeps one app-wide repository for exchange trading state. It builds the spot, USD-margined
 * futures and coin-margined API clients, loads exchange info from a cached file, a bundled asset
 * or the network, and resolves symbols into trading and display markets. Callers reach it through
 * getInstance(Context), which creates it once, sets its context and runs initialize. Account
 * setup runs in background subscriptions whose callbacks write results back through static
 * accessors, such as the initialized and ipBound flags and the per-account listen keys. The
 * clearOrderState, unsubscribeBalance and unsubscribeAll helpers cancel the subscriptions kept in
 * fields and clear the shared collections.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;

import androidx.core.util.Pair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.splash.presentation.ui.SplashActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem;

import java.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import clients.CoinMClientHolder;
import clients.FuturesClientHolder;
import clients.SpotClientHolder;
import app.orders2.AccountConstants;
import app.orders2.OrderEnums;
import app.orders2.ExchangeInfoCache;
import app.orders2.Logger;
import app.orders2.StringUtils;
import settings.AppSettings2;
import storage.FileCache;
import managers.SessionManager;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateFormat;
import app.orders2.AnalyticsHelper;
import app.orders2.OrderConstants;
import com.appunite.websocket.rx.RxWebSockets;
import com.appunite.websocket.rx.messages.RxEvent;
import com.appunite.websocket.rx.messages.RxEventConnected;
import com.appunite.websocket.rx.messages.RxEventDisconnected;
import com.appunite.websocket.rx.messages.RxEventStringMessage;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.NoProxyAvailableException;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIResponseBaseObject;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceItemResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBorrowBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerCustomizeUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCreateMarginIsoAccountResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesTickerSocketUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesUserDataStreamExecutionReportResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCIncomeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastPriceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastTradeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginIsoBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginIsoExchangeInfoResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarketSummariesResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarketsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMaxBorrowableResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOpenOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderTradeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCPositionModeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCRepayBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCSellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCServerTimeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerSocketUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTransferBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateLeverageResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateMarginTypeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamExecutionReportResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelAllOrdersResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CloseAllPositionsResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FundingBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.FuturesBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.InfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.PositionModeResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TransactionHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.UserMargin;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;
import favorites.FavoritesStore;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import network.RetrofitBuilder;
import network.HttpClientFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;
import rx.functions.Action1;
import rx.functions.FuncN;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class OrdersRepository {
  /**
   * Symbols are kept as one string joined by slashes, so any reader has to split on '/' to get the
   * individual pairs.
   */
  private static String tradingPairs = "AAVEBTC/AAVEUSDT/ADABTC/ADABUSD/ADAETH/ADAUSDT/ALGOBTC/ALGOBUSD/ALGOUSDT/ANKRBTC/ANKRUSDT/ANTBTC/ANTUSDT/ARPABTC/ARPAUSDT/ATOMBTC/ATOMUSDT/AVAXBTC/AVAXUSDT/BALBTC/BALUSDT/BANDBTC/BANDUSDT/BATBTC/BATUSDT/BCHBTC/BCHBUSD/BCHUSDT/BLZBTC/BLZUSDT/BNBBTC/BNBBUSD/BNBETH/BNBUSDT/BNTBTC/BNTUSDT/BTCBUSD/BTCEUR/BTCUSDT/BTTBUSD/BTTUSDT/BUSDUSDT/BZRXBTC/BZRXUSDT/CELRBTC/CELRUSDT/CHRBTC/CHRUSDT/CHZBTC/CHZUSDT/COMPBTC/COMPUSDT/COTIBTC/COTIUSDT/CRVBTC/CRVUSDT/CTSIBTC/CTSIUSDT/DASHBTC/DASHUSDT/DATABTC/DATABUSD/DATAUSDT/DGBBTC/DGBUSDT/DIABTC/DIAUSDT/DOCKBTC/DOCKUSDT/DOGEBTC/DOGEBUSD/DOGEUSDT/DOTBTC/DOTBUSD/DOTUSDT/ENJBTC/ENJUSDT/EOSBTC/EOSUSDT/ETCBTC/ETCUSDT/ETHBTC/ETHBUSD/ETHUSDT/FETBTC/FETUSDT/FILBTC/FILUSDT/FLMBTC/FLMUSDT/FTMBTC/FTMUSDT/FTTBTC/FTTUSDT/GXSBTC/GXSUSDT/HBARBTC/HBARUSDT/HIVEBTC/HIVEUSDT/ICXBTC/ICXUSDT/IOSTBTC/IOSTUSDT/IOTABTC/IOTAUSDT/IOTXBTC/IOTXUSDT/IRISBTC/IRISUSDT/JSTBTC/JSTUSDT/KAVABTC/KAVAUSDT/KMDBTC/KMDUSDT/KNCBTC/KNCUSDT/KSMBTC/KSMUSDT/LENDBTC/LENDUSDT/LINKBTC/LINKBUSD/LINKUSDT/LRCBTC/LRCUSDT/LSKBTC/LSKUSDT/LTCBTC/LTCUSDT/LUNABTC/LUNAUSDT/MANABTC/MANAUSDT/MATICBTC/MATICUSDT/MKRBTC/MKRUSDT/NANOBTC/NANOBUSD/NANOUSDT/NEARBTC/NEARUSDT/NEOBTC/NEOUSDT/NKNBTC/NKNUSDT/NMRBTC/NMRUSDT/NULSBTC/NULSUSDT/OCEANBTC/OCEANUSDT/OGNBTC/OGNUSDT/OMGBTC/OMGUSDT/ONEBTC/ONEUSDT/ONGBTC/ONGUSDT/ONTBTC/ONTUSDT/PNTBTC/PNTUSDT/QTUMBTC/QTUMUSDT/RENBTC/RENUSDT/REPBTC/REPUSDT/RLCBTC/RLCUSDT/RSRBTC/RSRBUSD/RSRUSDT/RUNEBTC/RUNEUSDT/RVNBTC/RVNUSDT/SANDBTC/SANDUSDT/SCBTC/SCUSDT/SNXBTC/SNXUSDT/SOLBTC/SOLUSDT/SRMBTC/SRMBUSD/SRMUSDT/STORJBTC/STORJBUSD/STORJUSDT/STPTBTC/STPTUSDT/STXBTC/STXUSDT/SUSHIBTC/SUSHIUSDT/SXPBTC/SXPBUSD/SXPUSDT/TCTBTC/TCTUSDT/TFUELBTC/TFUELUSDT/THETABTC/THETAUSDT/TOMOBTC/TOMOUSDT/TRBBTC/TRBUSDT/TROYBTC/TROYUSDT/TRXBTC/TRXETH/TRXUSDT/UMABTC/UMAUSDT/UNIBTC/UNIUSDT/VETBTC/VETUSDT/VITEBTC/VITEUSDT/VTHOUSDT/WANBTC/WANUSDT/WAVESBTC/WAVESUSDT/WINGBTC/WINGUSDT/WNXMBTC/WNXMUSDT/WRXBTC/WRXUSDT/WTCBTC/WTCUSDT/XEMBTC/XLMBTC/XLMUSDT/XMRBTC/XMRUSDT/XRPBTC/XRPETH/XRPUSDT/XTZBTC/XTZUSDT/XVSBTC/XVSUSDT/XZCBTC/XZCUSDT/YFIBTC/YFIBUSD/YFIIBTC/YFIIUSDT/YFIUSDT/ZECBTC/ZECUSDT/ZILBTC/ZILBUSD/ZILUSDT/ZRXBTC/ZRXUSDT";
  /**
   * The length of an API key and of its secret, 64 characters; it is exposed through
   * getApiKeyLength().
   *
   * Used by syncBrokerUsersFutures as the exact length both the key and the secret must have: a
   * 64-character key passes, a 63-character one is skipped.
   */
  private static int API_KEY_LENGTH = 64;
  /**
   * Filled on the first getInstance(Context) call; every later call returns this same object.
   *
   * isInitialized returns true exactly when this reference is non-null.
   */
  private static OrdersRepository instance;
  /**
   * Maps a normalized symbol to the spot symbol that findItemForBroker looks up when a default
   * non-futures item is requested.
   */
  private Map settings;
  private ArrayList marketItems;
  private ArrayList openOrders;
  private Map balances;
  private Map asks;
  /**
   * Non-null while periodic tasks run; startPeriodicTasks checks it to avoid scheduling a second
   * set of timers.
   */
  private Timer chartTimer;
  private TickerResponse lastTicker;
  /**
   * Non-null while polling runs. It also acts as the guard that stops startPolling from creating
   * a second timer.
   *
   * Timer that stopRefreshTimer cancels and sets to null, so null means no refresh is scheduled.
   */
  private Timer refreshTimer;
  /**
   * Created together with chartTimer and runs updateBookTickers on its own background thread.
   *
   * Both are cancelled and set to null by cancelTimers.
   */
  private Timer heartbeatTimer;
  private HashMap cache;
  /**
   * Returned by isMarketEnabled for the FUT_COIN_M market type.
   */
  private boolean closed;
  private HashMap symbolNames;
  private ArrayList symbolList;
  /**
   * Ticker source for getTickerSummary, which tries the key from getSymbolLabel first and then
   * the plain upper-case base+quote key, so entries may be stored under either form.
   *
   * Symbol-keyed map of MarketSummaryItem values read by findMarketPrice; a key may map to null,
   * so readers check the item as well as the key.
   */
  private HashMap marketSummaries;
  /**
   * Shared between generateClientOrderId calls: batch 0 builds and stores it, and positive batch
   * numbers reuse it, so all orders of one batch carry the same stem.
   */
  private String accountKey;
  /**
   * Holds the depth-stream subscription made in subscribeDepthStream, so the disconnect handler
   * can unsubscribe it.
   */
  private Subscription tickerSubscription;
  private Subscription balanceSubscription;
  private Subscription balanceSubscription1;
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
   *
   * balanceSubscription holds the live ticker WebSocket subscription. The socket's disconnect
   * handler unsubscribes it by reading the field at event time.
   */
  private Subscription futuresSubscription;
  private HashMap<String, Boolean> booleanCache;
  private Timer streamTimer;
  private WebSocket webSocket;
  private ArrayList openOrders2;
  private ArrayList streamEvents;
  private HashMap balanceMap2;
  /**
   * Returned as-is by isReady; starts false.
   */
  private boolean initialized;
  private ConcurrentHashMap symbolItems;
  /**
   * Exchange info per account type, keyed by symbol: cacheExchangeInfo writes EXCHANGE items here,
   * FUTURES items to futuresItems and FUT_COIN_M items to coinMExchangeInfo.
   *
   * Exchange info for spot pairs, keyed by pair and read by findExchangeInfoItem under market
   * type "EXCHANGE".
   *
   * While this map is null, spot lookups in getContractMultiplier skip the search and return
   * 1.0.
   *
   * Spot exchange info keyed by market symbol; getMarketsByAsset keeps only cached markets whose
   * symbol has an entry here, so a missing entry hides that market.
   *
   * Spot exchange info keyed by market plus currency in upper case, for example "BTCETH";
   * isSymbolAvailable and getPrecision look up spot, margin and isolated-margin symbols here.
   *
   * getMinQuantity2 checks this map, futuresItems or coinMExchangeInfo for null before any
   * lookup, and a null map yields a minimum of 0.
   *
   * Keyed by base currency and checked by hasMarket. This map serves EXCHANGE, MARGIN and
   * MARGIN_ISO, futuresItems serves FUTURES, and coinMExchangeInfo serves FUT_COIN_M.
   *
   * Exchange info keyed per symbol. getExchangeSymbols casts every value to ExchangeInfoItem, so
   * only such items may be stored here.
   *
   * Spot symbol metadata; the MARGIN and MARGIN_ISO lookups also read from this map, filtered by
   * each item's margin flags.
   *
   * Keyed by symbol. getCurrenciesForMarket checks a symbol is here before asking
   * findExchangeInfoItem for its margin flags.
   *
   * Spot metadata keyed by symbol string; getDefaultExchangeInfo also uses it for MARGIN and
   * MARGIN_ISO, and getItemValue consults it only when non-null.
   */
  private ConcurrentHashMap exchangeInfoItems;
  /**
   * Exchange info for USD-margined futures, keyed by pair. findExchangeInfoItem reads it for
   * "FUTURES", and getFuturesSymbols scans it for symbols.
   *
   * Futures exchange info whose keys may carry a contract suffix after an underscore;
   * getMarketsByAsset builds display names from these keys, not from the item symbols.
   *
   * USD-margined futures exchange info, keyed by whatever buildFuturesSymbol returns for a
   * currency and market.
   *
   * Symbol metadata for FUTURES mode, looked up by buildFuturesSymbol keys and iterated by
   * getMarkets("FUTURES").
   *
   * Futures metadata keyed by symbol; getItemValue skips the lookup while this is null.
   */
  private ConcurrentHashMap futuresItems;
  /**
   * Exchange info for coin-margined futures, read by findExchangeInfoItem under market type
   * "FUT_COIN_M".
   *
   * Coin-margined futures info; unlike futuresItems, getMarketsByAsset reads the contract symbol
   * from each value, so the keys are never used for labels.
   *
   * Coin-margined futures exchange info, keyed the same way as futuresItems but consulted only
   * for the FUT_COIN_M mode.
   *
   * Symbol metadata for FUT_COIN_M mode; getMarkets dereferences it directly, so it must be
   * non-null before that mode is listed.
   *
   * Holds ExchangeInfoItem values whose market names getAvailableCoins collects for
   * coin-margined futures; it is iterated without a null check, so it must be filled before that
   * call.
   *
   * Keyed by coin-margined futures symbol, with ExchangeInfoItem values. getCurrenciesForMarket
   * reads their margin asset and getCoinMFuturesPrice reads their contract value.
   *
   * Coin-M futures metadata keyed by symbol; getItemValue skips the lookup while this is null.
   */
  private ConcurrentHashMap coinMExchangeInfo;
  private Map marketSummaries2;
  private Map balanceMap;
  /**
   * Added to System.currentTimeMillis() for signed timestamps; for example, a local time of
   * 1,000,000 and an offset of -300 send 999,700.
   *
   * initialize sets this to 0 before syncServerTime runs, and other classes read it through
   * getTimeOffset.
   *
   * Milliseconds added to System.currentTimeMillis() for signed timestamps; with a clock reading
   * 1,000,000 and an offset of 1,500 the request carries 1,001,500.
   *
   * Milliseconds added to System.currentTimeMillis when the signed funding-balance payload is
   * built. With a clock reading 5,000 and an offset of -200, the timestamp sent is 4,800.
   *
   * Milliseconds added to System.currentTimeMillis() for every signed timestamp. For example, a
   * local clock of 1,000,500 with an offset of -500 sends a timestamp of 1,000,000. It starts at
   * zero, which sends the local clock unchanged.
   */
  private long timeOffset;
  private Map assetMap;
  private Map accountCache;
  private Map currencyInfo;
  /**
   * Maps a normalized symbol to the futures symbol that findItemForBroker looks up when a
   * default FUTURES item is requested.
   */
  private Map positionsMap;
  /**
   * Passed to AppSettings2.getInstance to read the testnet toggle, which picks each stream's
   * host. It starts as null, and openUserStream passes it along unchanged.
   *
   * Starts null and is the context passed to every AppSettings2.getInstance call in this class,
   * directly or through getContext.
   *
   * Read by every request through AppSettings2.getInstance and by the error paths through
   * getString, so it has to be assigned before any returned Observable is subscribed.
   *
   * Starts as null. The broker-info, exchange-info and default-symbol methods read this field
   * directly, while the Observable-based methods obtain their context through getContext.
   *
   * Every AppSettings2, OrderEventRecorder, OrderTracker and CurrenciesRepository lookup in this
   * class goes through this context.
   *
   * Read directly for settings lookups in closePosition, connectAccount and subscribeTicker.
   *
   * Passed to AppSettings2.getInstance for the stored-setting lookups below, so those lookups see
   * whatever value this field holds at call time.
   *
   * Stays null until set elsewhere; AppSettings2 and CurrenciesRepository are both reached
   * through this context.
   *
   * AppSettings2 is read through this context on every call, so changes to keys, secret, market
   * type or testnet apply from the next request.
   *
   * Passed to every singleton lookup here (AppSettings2, FavoritesStore, CurrenciesRepository,
   * getInstance(Context)). It starts null, so it has to be set before those calls are made.
   *
   * Every AppSettings2 lookup and string-resource lookup goes through this context, so it has to
   * be set before any Observable here is subscribed.
   */
  private Context context = null;
  /**
   * Set to false at the start of loadAccountData and later overwritten by the result of
   * checkNewBrokerUser in checkIpBindListLocally.
   */
  private boolean ipBound = false;
  /**
   * Second-precision timestamp layout with a literal T and no zone field, so parsing and
   * formatting use the device's default time zone.
   *
   * SimpleDateFormat keeps mutable state while it formats and parses, so these shared instances
   * must not be used from several threads at once.
   *
   * These formatters are shared with other classes through the static getters below, so any
   * pattern change affects those callers too.
   *
   * Local pattern with no zone and no milliseconds; SimpleDateFormat keeps parse state, so one
   * instance should not be used from several threads at once.
   *
   * Produces second-precision timestamps with a literal T and no zone. SimpleDateFormat keeps
   * mutable state, so these shared instances must not be used from several threads at once.
   *
   * These formatters are shared fields, and SimpleDateFormat is not thread-safe, so no two
   * threads may use one at the same time.
   *
   * These SimpleDateFormat instances get no locale argument, so they use the device default
   * locale. The patterns cover full timestamps without and with a fraction part, a compact
   * month-day and a short month name with day.
   *
   * Neither pattern has a zone field, so these formats use the default time zone. The second
   * pattern also carries the millisecond field after a dot.
   *
   * Both date formatters use the JVM default locale and time zone. SimpleDateFormat keeps
   * mutable parsing state, and these single instances are shared by every caller of this
   * repository.
   *
   * Built with the one-argument SimpleDateFormat constructor, so this and the formats below use
   * the default locale and time zone; output for the same instant changes with device settings.
   */
  private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * Same as isoDateFormat plus a fractional-second field written with at least two digits.
   *
   * Same layout plus a fractional part written with the SS millisecond field, which is formatted
   * with at least two digits.
   *
   * The two-letter fraction field sets a minimum width, not a maximum: when formatting, 5 ms
   * prints as "05" and 123 ms prints as "123".
   */
  private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
  /**
   * Formats as four digits, month then day, each padded to two digits.
   */
  private SimpleDateFormat dayFormat = new SimpleDateFormat("MMdd");
  /**
   * Abbreviated month name and two-digit day. No locale is passed, so month names follow the
   * device default locale.
   *
   * The three-letter month is the default locale's short month name, so the text depends on the
   * device language.
   */
  private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
  /**
   * The cast assumes getNumberInstance returns a DecimalFormat for the default locale; any other
   * NumberFormat subclass would throw ClassCastException when the instance is built.
   *
   * The cast works only when the locale's NumberFormat instance is a DecimalFormat; any other
   * type throws ClassCastException while the object is built.
   *
   * Locale-specific number formatter for OrderEnums.NumberLocale.locale. The cast relies on
   * getNumberInstance returning a DecimalFormat for that locale.
   *
   * initialize sets this to truncate rather than round, to print at most ten fraction digits and
   * to use no grouping. The decimal separator follows OrderEnums.NumberLocale.locale.
   *
   * Formats the borrow amount with the digit grouping, decimal separator and fraction limits of
   * the locale held in OrderEnums.NumberLocale, so the amount text depends on that locale.
   *
   * Number formatter tied to the locale in OrderEnums.NumberLocale rather than the device
   * default, so formatted amounts keep the same separators on every device.
   *
   * Number formatting is tied to OrderEnums.NumberLocale.locale instead of the device default,
   * so decimal and grouping separators do not follow the user's region.
   *
   * Formats numbers with the locale chosen in OrderEnums.NumberLocale, not the device default.
   *
   * Formats the repay amount with the fixed OrderEnums.NumberLocale.locale locale, so the
   * decimal separator in the signed query does not follow the device locale.
   *
   * Uses the locale from OrderEnums.NumberLocale, so grouping and decimal separators follow that
   * locale and not the device default.
   *
   * Number formatter bound to the app's default number locale.
   *
   * Renders transfer amounts with the separators and digit rules of OrderEnums.NumberLocale.locale.
   * The cast relies on getNumberInstance returning a DecimalFormat, which it does for the JDK's
   * built-in locales.
   *
   * Formats margin amounts for the query string using the locale from OrderEnums.NumberLocale, so
   * the separators in the sent amount follow that locale's number format.
   *
   * The cast assumes the locale's number instance is a DecimalFormat; if a locale returned
   * another NumberFormat subclass, constructing the repository would throw ClassCastException.
   */
  DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
  private String cachedApiKey = null;
  private boolean loaded = false;
  private boolean orderBookStarted = false;
  boolean balanceStarted = false;
  boolean futuresFlag = false;
  double spotWeight = 0.0;
  double futuresWeight = 0.0;
  double coinMWeight = 0.0;
  boolean streamStarted = false;
  /**
   * Chooses the source for network exchange-info requests: when true the loaders call
   * getActiveApi(), otherwise getApiService().
   *
   * Chooses which service loadExchangeInfo uses: getActiveApi() when true, getApiService()
   * otherwise.
   */
  private boolean listening = false;
  /**
   * Created in the constructor; futuresClient stays null unless futures were enabled at that
   * moment, and any of the three stays null if its creation threw.
   *
   * Three ApiService instances of the same interface; any difference between them comes only
   * from how each was built, not from the interface.
   */
  private ApiService spotClient;
  /**
   * futuresClient is created lazily by getApiService on first use with the futures flag set and
   * reused afterwards; spotClient is returned as it stands.
   */
  private ApiService futuresClient;
  private ApiService coinMClient;

  private OrdersRepository(Context context) {
    Logger.log("PERFORM-TIME", "OrdersRepository constructor start");

    try {
      // Fetched before any reset, so in Binance mode this retrofit is thrown away and the client
      // is built from the freshly reset holder instead.
      Retrofit sharedRetrofit = SpotClientHolder.getInstance().getRetrofit();
      if (SessionManager.getInstance(context).isBinanceMode()) {
        SpotClientHolder.getInstance().reset();
        spotClient = SpotClientHolder.getInstance().getRetrofit().create(ApiService.class);
      } else {
        spotClient = sharedRetrofit.create(ApiService.class);
      }

      AppSettings2 settings = AppSettings2.getInstance();
      if (settings.isFuturesEnabled()) {
        futuresClient = FuturesClientHolder.getInstance().getRetrofit().create(ApiService.class);
      }

      try {
        // Coin-margined client creation has its own try, so its failure is recorded here and never
        // reaches the outer catch.
        coinMClient = CoinMClientHolder.getInstance().getRetrofit().create(ApiService.class);
      } catch (Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        e.printStackTrace();
      }
    } catch (Exception e) {
      // Any failure above leaves the remaining clients null, but the constructor still completes
      // and the singleton is still created.
      FirebaseCrashlytics.getInstance().recordException(e);
      e.printStackTrace();
    }

    Logger.log("PERFORM-TIME", "OrdersRepository constructor finish");
  }

  /**
   * Static accessors taking the repository are what the anonymous subscribers call to read and
   * write this instance's fields, for example setIpBound and getSymbolNames.
   */
  static String getPendingRequest(OrdersRepository repository) {
    return repository.cachedApiKey;
  }

  // Serves the stored coin-margined exchange info when asked to and available, else queries the API.
  private Observable loadCoinMExchangeInfo(String symbol, boolean fileOnly) {
    if (fileOnly) {
      try {
        String cachedJson = FileCache.getInstance().readFile("dapiExchangeInfo.json");

        // The downloaded cache file takes priority; the copy bundled in the app assets is read
        // only when the cache read returns null or empty.
        if (cachedJson == null || cachedJson.isEmpty()) {
          cachedJson = StringUtils.readAsset(context, "dapiExchangeInfo.json");
        }

        if (cachedJson != null && !cachedJson.isEmpty()) {
          Type type = new TypeToken<BNCExchangeInfoResponse>() {}.getType();

          BNCExchangeInfoResponse response = new Gson().fromJson(cachedJson, type);

          if (response != null) {
            // The response is parsed once and captured, so every subscriber gets that same object
            // followed by completion, with no network call.
            return Observable.create(new Observable.OnSubscribe<BNCExchangeInfoResponse>() {
              @Override
              public void call(Subscriber<? super BNCExchangeInfoResponse> subscriber) {
                subscriber.onNext(response);
                subscriber.onCompleted();
              }
            });
          }
        }
      } catch (Exception e) {
      }
    }

    // Reached when fileOnly is false, when neither file parses to a response, or when reading or
    // parsing threw (the exception is swallowed), so a corrupt file falls back to the API.
    return listening ? getActiveApi().getExchangeInfo(symbol) : getApiService().getExchangeInfo(symbol);
  }

  static boolean isAuthenticated(OrdersRepository repository) {
    return repository.authenticated;
  }

  /**
   * A null symbol, item or type makes this a no-op. An unrecognised type skips the three local
   * maps but is still written to ExchangeInfoCache.
   */
  private void cacheExchangeInfo(String symbol, ExchangeInfoItem item, String type) {
    if (item != null && symbol != null && type != null) {
      switch (type) {
        case "EXCHANGE": exchangeInfoItems.put(symbol, item); break;
        case "FUTURES": futuresItems.put(symbol, item); break;
        case "FUT_COIN_M": coinMExchangeInfo.put(symbol, item); break;
      }

      ExchangeInfoCache.Companion.storeItem(symbol, item, type);
    }
  }

  // Serves the stored USD-margined futures exchange info when asked to and available, else queries the API.
  private Observable loadFuturesExchangeInfo(String symbol, boolean fileOnly) {
    // Same cache-file, then asset, then network order as loadCoinMExchangeInfo, but reading
    // fapiExchangeInfo.json.
    if (fileOnly) {
      try {
        String cachedJson = FileCache.getInstance().readFile("fapiExchangeInfo.json");

        if (cachedJson == null || cachedJson.isEmpty()) {
          cachedJson = StringUtils.readAsset(context, "fapiExchangeInfo.json");
        }

        if (cachedJson != null && !cachedJson.isEmpty()) {
          Type type = new TypeToken<BNCExchangeInfoResponse>() {}.getType();

          BNCExchangeInfoResponse response = new Gson().fromJson(cachedJson, type);

          if (response != null) {
            return Observable.create(new Observable.OnSubscribe<BNCExchangeInfoResponse>() {
              @Override
              public void call(Subscriber<? super BNCExchangeInfoResponse> subscriber) {
                subscriber.onNext(response);
                subscriber.onCompleted();
              }
            });
          }
        }
      } catch (Exception e) {
      }
    }

    return listening ? getActiveApi().getExchangeInfo(symbol) : getApiService().getExchangeInfo(symbol);
  }

  static Map<String, Long> getTickerTimes(OrdersRepository repository) {
    return repository.assetMap;
  }

  public static OrdersRepository getInstance() {
    return getInstance(null);
  }

  private void recreateApiService() {
    // The holder is reset before the client is built, so the new spotClient comes from a fresh
    // Retrofit rather than the one the constructor used.
    SpotClientHolder.getInstance().reset();
    spotClient = SpotClientHolder.getInstance().getRetrofit().create(ApiService.class);
  }

  static Map getAccountCache(OrdersRepository repository) {
    return repository.accountCache;
  }

  public static OrdersRepository getInstance(Context context) {
    if (instance == null) {
      // The constructor receives the caller's context, and the field is assigned before
      // initialize() runs, so it is already set during that call.
      instance = new OrdersRepository(context);
      instance.context = context;
      instance.initialize();
    }

    OrdersRepository repository = instance;

    // A null context never replaces a stored one, so getInstance() leaves the context untouched. A
    // non-null context fills an empty slot, and otherwise only the splash-to-main switch below
    // replaces it.
    if (repository.context == null) {
      repository.context = context;
    } else {
      if (context != null) {
        // The splash screen context is replaced once the main activity is available
        if (repository.context instanceof SplashActivity &&
                context instanceof MainRDActivity) {
          repository.context = context;
        }
      }
    }

    return repository;
  }

  static Subscription getBalanceSubscription(OrdersRepository repository) {
    return repository.balanceSubscription;
  }

  static WebSocket getSocket(OrdersRepository repository) {
    return repository.webSocket;
  }

  static boolean isListening(OrdersRepository repository) {
    return repository.listening;
  }

  static ArrayList getSymbolList(OrdersRepository repository) {
    return repository.symbolList;
  }

  static Subscription getFuturesStreamSubscription(OrdersRepository repository) {
    return repository.futuresSubscription;
  }

  static Subscription getCoinMStreamSubscription(OrdersRepository repository) {
    return repository.futCoinMSubscription;
  }

  // Returns the (trading market, display market) pair for a symbol of the given account type.
  private Pair resolveSymbolNames(String symbol, String accountType) {
    // Returns null when symbol or accountType is null, when no exchange info item is found for a
    // futures type, or when no quote asset matches a spot symbol.
    if (symbol != null && accountType != null) {
      String safeSym = "";
      String safeCurrency = "";

      if (accountType.equalsIgnoreCase("FUTURES")) {
        ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUTURES");

        if (item != null) {
          safeSym = item.getTradingMarket();

          // Dated contracts carry the expiry after an underscore. For example, BTCUSD_210625
          // splits into two parts, and the six-character 210625 is cut to its last four, 0625.
          // That becomes (0625) and is appended to item.getMarket(). A symbol without an
          // underscore gets no suffix.
          String[] splitted = symbol.split("_");
          String expiry = "";

          if (splitted.length == 2) {
            expiry = splitted[1];

            // An expiry of any length other than six is kept whole inside the parentheses.
            if (expiry != null && expiry.length() == 6) {
              String shortExpiry = expiry.substring(expiry.length() - 4);
              expiry = shortExpiry;
            }
          }

          if (!expiry.isEmpty()) {
            expiry = "(" + expiry + ")";
          }

          safeCurrency = item.getMarket() + expiry;
        }
      } else {
        // Coin-margined symbols get the same expiry formatting as the FUTURES branch but are
        // looked up in FUT_COIN_M exchange info.
        if (accountType.equalsIgnoreCase("FUT_COIN_M")) {
          ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUT_COIN_M");

          if (item != null) {
            safeSym = item.getTradingMarket();

            String[] splitted = symbol.split("_");
            String expiry = "";

            if (splitted.length == 2) {
              expiry = splitted[1];

              if (expiry != null && expiry.length() == 6) {
                String shortExpiry = expiry.substring(expiry.length() - 4);
                expiry = shortExpiry;
              }
            }

            if (!expiry.isEmpty()) {
              expiry = "(" + expiry + ")";
            }

            safeCurrency = item.getMarket() + expiry;
          }
        } else {
          // Any other account type is treated as spot. The first quote asset the symbol ends with
          // wins, so the order from getQuoteAssets decides between overlapping suffixes. The
          // display part is what replaceSuffix returns for the symbol with that asset.
          for (String alt : AppSettings2.getInstance(context).getQuoteAssets()) {
            if (symbol.endsWith(alt)) {
              safeSym = alt;
              safeCurrency = StringUtils.replaceSuffix(symbol, alt, "");
              break;
            }
          }
        }
      }

      // Both halves must be non-empty. For example, a futures item whose getTradingMarket() is
      // empty yields null rather than a partial pair.
      if (safeSym != null && !safeSym.isEmpty() && safeCurrency != null && !safeCurrency.isEmpty()) {
        return new Pair<>(safeSym, safeCurrency);
      }
    }

    return null;
  }

  static HashMap getStreamConnectionStates(OrdersRepository repository) {
    return repository.booleanCache;
  }

  private void loadAccountData() {
    AppSettings2 settings = AppSettings2.getInstance(context);
    String key = settings.getApiKey();
    String secret = settings.getApiSecret();

    // Both flags are cleared first, so without a stored key and secret the repository stays
    // uninitialised and not IP-bound.
    initialized = false;
    ipBound = false;

    if (key != null && !key.isEmpty() && secret != null && !secret.isEmpty()) {
      Observable<Pair<Boolean, GenericError>> observable = validateCurrentCredentials();

      if (observable != null) {
        // The subscription is not kept in any field, so none of the unsubscribe helpers cancel it;
        // onError does nothing and leaves initialized false.
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Pair<Boolean, GenericError>>() {
                  @Override
                  public void onCompleted() {

                  }

                  @Override
                  public void onError(Throwable throwable) {

                  }

                  @Override
                  public void onNext(Pair<Boolean, GenericError> booleanGenericErrorPair) {
                    // Success needs a non-null first value and no error; that first value then
                    // becomes the initialized flag.
                    if (booleanGenericErrorPair != null && booleanGenericErrorPair.first != null && booleanGenericErrorPair.second == null) {
                      OrdersRepository.setInitialized(OrdersRepository.this, booleanGenericErrorPair.first);
                    } else {
                      if (booleanGenericErrorPair != null) {
                        GenericError error = booleanGenericErrorPair.second;

                        if (error != null) {
                          // An error whose message mentions nonce triggers refreshOrders
                          // instead of marking the repository uninitialised; any other error sets
                          // initialized to false.
                          if (error.getMessage().contains("nonce")) {
                            OrdersRepository.refreshOrders(OrdersRepository.this);
                          } else {
                            OrdersRepository.setInitialized(OrdersRepository.this, false);
                          }
                        }
                      }
                    }
                  }
                });
      }
    }
  }

  static Subscription getBalanceSubscription1(OrdersRepository repository) {
    return repository.balanceSubscription1;
  }

  private void loadSymbolNames() {
    // Requests a listen key for every account type except MARGIN_ISO, stores it in symbolNames
    // under the account type, then passes it to applyPairResult.
    String[] allAccountTypes = AccountConstants.allAccountTypes;

    for (int i = 0; i < allAccountTypes.length; i++) {
      // Declared final so the anonymous subscriber can capture it as the map key for this
      // iteration's result.
      final String key = allAccountTypes[i];

      if (!key.equalsIgnoreCase("MARGIN_ISO")) {
        // A failure thrown while building one request is swallowed, so the remaining account types
        // are still requested.
        try {
          requestListenKey(key)
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Subscriber<Pair<String, GenericError>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                      FirebaseCrashlytics.getInstance().recordException(throwable);
                    }

                    @Override
                    public void onNext(Pair<String, GenericError> pair) {
                      if (pair != null && pair.first != null) {
                        String listenKey = pair.first;

                        // A key whose stream is already open (an earlier request's answer) opens no second socket.
                        if (!listenKey.equals(OrdersRepository.getSymbolNames(OrdersRepository.this).put(key, listenKey)))
                          OrdersRepository.applyPairResult(OrdersRepository.this, listenKey, key, null);
                      }
                    }
                  });
        } catch (Exception e) {

        }
      }
    }
  }

  static Subscription getIsolatedMarginStreamSubscription(OrdersRepository repository) {
    return repository.marginIsoSubscription;
  }

  static HashMap getSymbolNames(OrdersRepository repository) {
    return repository.symbolNames;
  }

  private void syncUserUuid(APICredentials credentials) {
    try {
      // Null or invalid credentials skip the request entirely, and any exception thrown while
      // setting it up is swallowed.
      if (credentials != null && credentials.isValid()) {
        Observable<KTUserUUIDItem> observable = requestUserUUID(credentials);

        if (observable != null) {
          observable
                  .subscribeOn(Schedulers.io())
                  .observeOn(Schedulers.io())
                  .subscribe(new Subscriber<KTUserUUIDItem>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(KTUserUUIDItem ktUserUUIDItem) {
                      if (ktUserUUIDItem != null && ktUserUUIDItem.isComplete()) {
                        // The UUID is saved only if credentials with this API key are still saved
                        // when the reply arrives, so a reply for credentials removed in the
                        // meantime is dropped.
                        if (AppSettings2.getInstance().isCredentialSaved(credentials.getApiKey())) {
                          AppSettings2.getInstance().saveUserUuid(ktUserUUIDItem);
                        }
                      }
                    }
                  });
        }
      }
    } catch (Exception e) {

    }
  }

  public void clearOrderState() {
    if (tickerSubscription != null) {
      tickerSubscription.unsubscribe();
    }

    // openOrders, balances and asks must already be non-null, since they are cleared without
    // checks. The ticker subscription above is cancelled, but its field keeps the old reference.
    openOrders.clear();

    balances.clear();
    asks.clear();

    loaded = false;
    orderBookStarted = false;
  }

  static Subscription getMarginStreamSubscription(OrdersRepository repository) {
    return repository.balanceSubscription3;
  }

  private void unsubscribeBalance() {
    // Handles only balanceSubscription. unsubscribeAll covers the numbered balance, margin
    // isolated and futures subscriptions but not this one.
    if (balanceSubscription != null) {
      balanceSubscription.unsubscribe();
    }
  }

  static Subscription getSpotStreamSubscription(OrdersRepository repository) {
    return repository.balanceSubscription2;
  }

  private void checkIpBindListLocally(String key, String secret) {
    // Stores the Boolean from isApiKeyIpRestricted as ipBound. An error only logs, leaving ipBound
    // as it was, which is false if loadAccountData ran first.
    isApiKeyIpRestricted(key, secret).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(new Subscriber<Boolean>() {
              @Override
              public void onCompleted() {

              }

              @Override
              public void onError(Throwable throwable) {
                Logger.log("PERFORM-TIME", "checkIPBindListForCredentialsLocally Error");
              }

              @Override
              public void onNext(Boolean aBoolean) {
                Logger.log("PERFORM-TIME", "checkIPBindListForCredentialsLocally Finish");

                OrdersRepository.setIpBound(OrdersRepository.this, aBoolean);
              }
            });
  }

  private void unsubscribeAll() {
    if (futCoinMSubscription != null) {
      futCoinMSubscription.unsubscribe();
    }
    if (balanceSubscription2 != null) {
      balanceSubscription2.unsubscribe();
    }
    if (balanceSubscription3 != null) {
      balanceSubscription3.unsubscribe();
    }
    if (marginIsoSubscription != null) {
      marginIsoSubscription.unsubscribe();
    }
    if (futuresSubscription != null) {
      futuresSubscription.unsubscribe();
    }

    // booleanCache is cleared even when none of the subscriptions above was active.
    booleanCache.clear();
  }

  static void setIpBound(OrdersRepository repository, boolean ipBound) {
    repository.ipBound = ipBound;
  }

  // True when the last key checked by checkIpBindListLocally is refused for its IP list.
  static boolean isDirty(OrdersRepository repository) {
    return repository.ipBound;
  }


  /*
   * Keeps an exchange order book for one market, then sorts and trims it and pushes it to registered
   * OrderBookCallback listeners. It also makes signed open-order requests, logs trade analytics,
   * loads market and isolated-margin info from a file cache or the API, and schedules a delayed
   * refresh. A market-type string (EXCHANGE, MARGIN, MARGIN_ISO, FUTURES, FUT_COIN_M) picks the
   * endpoint family and falls back to AppSettings2 when null or empty, and the testnet setting picks
   * test hosts. The REST snapshot and the depth stream share orderBookReady and bufferedUpdates:
   * stream messages are queued until the snapshot is ready, then applied one by one and re-published
   * through applyBookMaps. Static accessors let the anonymous subscribers read and set this shared
   * state.
     *
     * Every entry gets each rebuilt book in buildOrderBook; when this is null, no one is notified.
     *
     * After subscribeOrderBook runs, this holds exactly one callback, the most recent one.
     *
     * Listeners for order book updates. When removeOrderBookCallback takes out the last one,
     * clearOrderState runs.
     */
    private ArrayList listeners;
    private HashMap summaryCache;
    private boolean ordersReady;
    private boolean refreshInFlight;
    private HashMap openOrdersMap;
    private HashMap balancesMap;
    private String accountType;
    /**
     * Subscription for the FUT_COIN_M user stream. It is set by the COIN-M branch, which uses the
     * delivery-style hosts and the same nested report type as USD-M futures.
     */
    private Subscription futCoinMSubscription;
    private Timer refreshTimer2;
    /**
     * Receives stream updates that arrive while orderBookReady is false.
     */
    private ArrayList bufferedUpdates;
    /**
     * When true, subscribeDepthStream applies updates at once instead of buffering them.
     *
     * fetchOrderBook2 clears both flags at the start of every book load. Once orderBookStarted is
     * true, the depth callback returns without requesting a snapshot.
     */
    private boolean orderBookReady;
    /**
     * Gates hasApiKeys outside futures mode; in futures mode this flag is ignored.
     */
    private boolean active = false;
    /**
     * getWindowMs returns this value for every market type except the two futures types, which get
     * futuresWindowMs.
     */
    int defaultWindowMs = 1200;
    int futuresWindowMs = 2400;
    /**
     * 15 * 60 * 1000 = 900,000 ms, used by scheduleRefresh as a one-shot delay.
     */
    // 15 minutes
    static final int REFRESH_INTERVAL = 15 * 60 * 1000;
    /**
     * When set, futuresApi takes precedence over spotClient in getActiveApi.
     */
    private ApiService futuresApi;

    /**
     * subscribeDepthStream calls this with true for each update it buffers; the shown code never
     * passes false.
     *
     * Reports a single yes/no outcome.
     */
    public interface BooleanCallback {
        void onResult(boolean success);
    }

    /**
     * Raw Comparator: it casts both elements to OrderBookItem, so sorting a list that holds any
     * other type throws ClassCastException.
     *
     * Raw Comparator: compare casts both arguments, so passing anything but OrderBookItem throws
     * ClassCastException. It is an inner (non-static) class, so creating one needs an
     * OrdersRepository instance.
     */
    public class AscendingComparator implements Comparator {

        @Override
        public int compare(Object item1, Object item2) {
            return compareAscending((OrderBookItem) item1, (OrderBookItem) item2);
        }

        /**
         * Orders by getPrice, lowest first; for example, 1.5 vs 2.0 gives -1. A null item or an
         * equal price gives 0, and because Collections.sort is stable, such items keep their input
         * order.
         */
        public int compareAscending(OrderBookItem item1, OrderBookItem item2) {
            if (item1 == null || item2 == null) {
                return 0;
            }
            if (item1.getPrice() < item2.getPrice()) {
                return -1;
            } else if (item1.getPrice() > item2.getPrice()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Mirror of AscendingComparator, used so the best (highest) bid comes first.
     *
     * Mirror of AscendingComparator that puts the highest price first; it also casts both
     * arguments, so other types throw ClassCastException.
     */
    public class DescendingComparator implements Comparator {

        @Override
        public int compare(Object item1, Object item2) {
            return compareDescending((OrderBookItem) item1, (OrderBookItem) item2);
        }

        /**
         * Higher price first; for example, 2.0 vs 1.5 gives -1. A null item or an equal price
         * gives 0.
         */
        public int compareDescending(OrderBookItem item1, OrderBookItem item2) {
            if (item1 == null || item2 == null) {
                return 0;
            }
            if (item1.getPrice() > item2.getPrice()) {
                return -1;
            } else if (item1.getPrice() < item2.getPrice()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * buildOrderBook always passes a null error.
     *
     * In every failure path in this class, the response is null and the error is a new
     * GenericError. On success the book is handed on through buildOrderBook instead.
     *
     * The listener gets a book, or an error, through one method, so implementations must check
     * which of the two is present.
     *
     * Callback type stored in listeners. Removing a callback can reset order state if it
     * was the last one.
     *
     * Delivers an order-book result together with a GenericError in one call, so an implementation
     * receives both through the same method.
     */
    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse orderBook, GenericError error);
    }

    /**
     * Fetches a REST snapshot of up to 1000 levels per side. Futures symbols come from
     * buildFuturesSymbol; spot joins base then quote in upper case, so base "eth" and quote "btc"
     * give ETHBTC.
     */
    private void fetchOrderBook(String quoteAsset, String baseAsset, String marketType) {
        if (marketType == null || marketType.isEmpty()) {
            marketType = AppSettings2.getInstance(context).getTradingMode();
        }

        boolean testMode = AppSettings2.getInstance(context).isTestnetEnabled();

        String url;
        if (marketType.equalsIgnoreCase("FUTURES")) {
            url = String.format(testMode ? "https://testnet.binancefuture.com/fapi/v1/depth?symbol=%1$s&limit=1000"
                    : "https://fapi.binance.com/fapi/v1/depth?symbol=%1$s&limit=1000", buildFuturesSymbol(quoteAsset, baseAsset));
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            url = String.format(testMode ? "https://testnet.binancefuture.com/dapi/v1/depth?symbol=%1$s&limit=1000"
                    : "https://dapi.binance.com/dapi/v1/depth?symbol=%1$s&limit=1000", buildFuturesSymbol(quoteAsset, baseAsset));
        } else {
            url = String.format(testMode ? "https://testnet.binance.vision/api/v1/depth?symbol=%1$s%2$s&limit=1000"
                    : "https://api.binance.com/api/v1/depth?symbol=%1$s%2$s&limit=1000", baseAsset.toUpperCase(), quoteAsset.toUpperCase());
        }

        // If getApiService().getOrderBook returns null, no request is made and nothing is published.
        Observable<BNCOrderBookResponse> o = getApiService().getOrderBook(url);
        if (o != null) {
            // The request runs on the io scheduler and the result arrives on the Android main
            // thread, so applyBookMaps and the listeners run there.
            o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BNCOrderBookResponse>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onNext(BNCOrderBookResponse orderBookResponse) {
                    // Each level is a two-element array of price string and size. Keying by the
                    // price string means a repeated price keeps only the last size seen, e.g.
                    // ["0.5","2"] becomes "0.5" → 2.0.
                    if (orderBookResponse == null) {
                        return;
                    }

                    Map asksMap = new HashMap();
                    Map bidsMap = new HashMap();

                    if (orderBookResponse.getAsks() != null) {
                        for (JsonArray ask : (ArrayList<JsonArray>) orderBookResponse.getAsks()) {
                            asksMap.put(ask.get(0).getAsString(), ask.get(1).getAsDouble());
                        }
                    }

                    if (orderBookResponse.getBids() != null) {
                        for (JsonArray bid : (ArrayList<JsonArray>) orderBookResponse.getBids()) {
                            bidsMap.put(bid.get(0).getAsString(), bid.get(1).getAsDouble());
                        }
                    }

                    // Both maps go to applyBookMaps; the shown code sets no ready flag here.
                    applyBookMaps(OrdersRepository.this, asksMap, bidsMap);
                }

                // Failures are dropped, so listeners receive nothing when the snapshot request
                // fails.
                @Override
                public void onError(Throwable th) {
                }
            });
        }
    }

    static void setOrderBookReady(OrdersRepository repository, boolean ready) {
        repository.orderBookReady = ready;
    }

    // Asks are only kept up to the price that mirrors the deepest shown bid around the mid price.
    private void buildOrderBook(Map asksMap, Map bidsMap) {

        // The response is published only when both sides hold at least one level with a positive
        // size.
        OrderBookResponse orderBookResponse = new OrderBookResponse();

        ArrayList<OrderBookItem> asks = new ArrayList<>();
        ArrayList<OrderBookItem> bids = new ArrayList<>();

        if (asksMap != null) {
            for (Object o : asksMap.entrySet()) {
                Map.Entry<String, Double> askItem = (Map.Entry) o;
                String price = askItem.getKey();
                Double size = askItem.getValue();

                // A size of zero or less marks a removed level, so it is left out of the book.
                if (size > 0) {
                    OrderBookItem item = new OrderBookItem();
                    item.setRate(price);
                    // setRate keeps the raw price string, so displayed precision is unchanged,
                    // while setPrice holds the parsed double used for sorting and comparisons.
                    item.setPrice(Double.valueOf(price));
                    item.setAmount(size);
                    asks.add(item);
                }
            }
        }

        if (bidsMap != null) {
            for (Object o : bidsMap.entrySet()) {
                Map.Entry<String, Double> bidItem = (Map.Entry) o;
                String price = bidItem.getKey();
                Double size = bidItem.getValue();

                if (size > 0) {
                    OrderBookItem item = new OrderBookItem();
                    item.setRate(price);
                    item.setPrice(Double.valueOf(price));
                    item.setAmount(size);
                    bids.add(item);
                }
            }
        }

        // An empty side stops the method early, and listeners keep whatever book they last
        // received.
        if (bids.size() <= 0 || asks.size() <= 0) {
            return;
        }

        // After sorting, index 0 holds the best level on each side: the lowest ask and the highest
        // bid.
        Collections.sort(asks, new AscendingComparator());
        Collections.sort(bids, new DescendingComparator());

        ArrayList<OrderBookItem> updatedAsks = new ArrayList<>();
        ArrayList<OrderBookItem> updatedBids = new ArrayList<>();

        // Keeps at most 101 bids (indices 0 to 100). For example, 250 bids give a maxBidIndex of
        // 100, while 5 bids give 4, so all five stay.
        int maxBidIndex = Math.min(bids.size() - 1, 100);
        float totalAskSize = 0;
        float totalBidSize = 0;

        // Running totals start at the best bid and grow outward; they are held as float, so large
        // sums lose precision.
        for (int i = 0; i <= maxBidIndex; i++) {
            OrderBookItem item = bids.get(i);
            totalBidSize = (float) (totalBidSize + item.getAmount());
            item.setTotal(totalBidSize);
            updatedBids.add(item);
        }
        // After reversing, the list runs from the deepest shown bid up to the best bid, so index 0
        // is the lowest shown bid.
        Collections.reverse(updatedBids);

        // Worked example: best ask 101 and best bid 99 give an average of 100; a lowest shown bid
        // of 90 gives a threshold of 100 + (100 - 90) = 110, so asks above 110 are dropped.
        double highestBid = bids.get(0).getPrice();
        double lowestShownBid = updatedBids.get(0).getPrice();
        double averagePrice = (asks.get(0).getPrice() + highestBid) / 2d;
        double maxAskThreshold = averagePrice + (averagePrice - lowestShownBid);

        // Asks are ascending, so the first ask above the threshold ends the loop and every later
        // ask is higher too. Totals build up from the best ask.
        for (int i = 0; i < asks.size(); i++) {
            OrderBookItem item = asks.get(i);
            if (item.getPrice() <= maxAskThreshold) {
                totalAskSize = (float) (totalAskSize + item.getAmount());
                item.setTotal(totalAskSize);
                updatedAsks.add(item);
            } else {
                break;
            }
        }

        // Asks run best-first, while bids run from lowest shown up to best.
        orderBookResponse.setAsks(updatedAsks);
        orderBookResponse.setBids(updatedBids);

        // Listeners are called one after another on the current thread, all with the same response
        // object.
        if (listeners != null) {
            for (OrderBookCallback listener : (ArrayList<OrderBookCallback>) listeners) {
                listener.onOrderBook(orderBookResponse, null);
            }
        }
    }

    /**
     * Static setter; the value is added to the clock when cancelAllMarketOrders builds its
     * timestamp.
     */
    static void setTimeOffset(OrdersRepository repository, long offset) {
        repository.timeOffset = offset;
    }

    /**
     * Maps the market type to an analytics event name. EXCHANGE, null and unrecognized types all
     * give "trade_exchange". The symbol is base-dash-quote, e.g. ETH-BTC.
     */
    private void logTradeEvent(String marketType, String quoteAsset, String baseAsset, double amount, double total, String orderType) {
        String eventName = "trade_exchange";
        if (marketType == null || !marketType.equalsIgnoreCase("EXCHANGE")) {
            if (marketType != null && marketType.equalsIgnoreCase("MARGIN")) {
                eventName = "trade_margin";
            } else if (marketType != null && marketType.equalsIgnoreCase("MARGIN_ISO")) {
                eventName = "trade_margin_iso";
            } else if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
                eventName = "trade_futures";
            } else if (marketType != null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
                eventName = "trade_futures_cm";
            }
        }
        String symbol = baseAsset + "-" + quoteAsset;
        Bundle bundle = new Bundle();
        bundle.putString("symbol", symbol);
        bundle.putDouble("amount", amount);
        bundle.putDouble("total", total);
        bundle.putString("type", orderType);
        AnalyticsHelper.logEvent(context, eventName, bundle);
    }

    /**
     * Static setter for refreshInFlight; no shown method reads it.
     */
    static void setRetryDone(OrdersRepository repository, boolean inFlight) {
        repository.refreshInFlight = inFlight;
    }

    static boolean isRetryDone(OrdersRepository repository) {
        return repository.refreshInFlight;
    }

    // Requests the open orders of the market with a signed call and reports the outcome as a CancelAllOrdersResponse.
    private Observable cancelAllMarketOrders(String quoteAsset, String baseAsset, String marketType, String apiKey, String apiSecret) {
        // Nothing is sent until the Observable is subscribed, and each subscription repeats the
        // whole signed request.
        return Observable.create(new Observable.OnSubscribe<CancelAllOrdersResponse>() {
            @Override
            public void call(Subscriber<? super CancelAllOrdersResponse> resultSubscriber) {
                String type;
                if (marketType != null && !marketType.isEmpty()) {
                    type = marketType;
                } else {
                    type = AppSettings2.getInstance(getContext(OrdersRepository.this)).getTradingMode();
                }
                // The server-time correction is applied here, so setTimeOffset must run first for
                // the timestamp to include it.
                String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));
                // Spot and margin symbols join base and quote without changing case, while both
                // futures types use buildFuturesSymbol.
                String symbol = baseAsset + quoteAsset;
                if (type.equalsIgnoreCase("FUTURES")) {
                    symbol = OrdersRepository.this.buildFuturesSymbol(quoteAsset, baseAsset);
                } else if (type.equalsIgnoreCase("FUT_COIN_M")) {
                    symbol = OrdersRepository.this.buildFuturesSymbol(quoteAsset, baseAsset);
                }
                // The signature covers this exact string, so isIsolated has to be appended before
                // signing; anything added to the query afterwards, other than the signature
                // itself, would not be signed.
                String query = String.format("symbol=%1$s&recvWindow=30000&timestamp=%2$s", symbol, timestamp);
                if (type.equalsIgnoreCase("MARGIN_ISO")) {
                    query = query + "&isIsolated=true";
                }
                String signature = signHmacSha256(query, apiSecret);
                // A market type not listed here leaves the URL empty.
                String url;
                if (type.equalsIgnoreCase("EXCHANGE")) {
                    url = "https://api.binance.com/api/v3/openOrders?" + query + "&signature=" + signature;
                } else if (type.equalsIgnoreCase("MARGIN") || type.equalsIgnoreCase("MARGIN_ISO")) {
                    url = "https://api.binance.com/sapi/v1/margin/openOrders?" + query + "&signature=" + signature;
                } else if (type.equalsIgnoreCase("FUTURES")) {
                    url = "https://fapi.binance.com/fapi/v1/allOpenOrders?" + query + "&signature=" + signature;
                } else if (type.equalsIgnoreCase("FUT_COIN_M")) {
                    url = "https://dapi.binance.com/dapi/v1/allOpenOrders?" + query + "&signature=" + signature;
                } else {
                    url = "";
                }
                // delaySubscription holds the request back for the number of milliseconds
                // getOrderCount returns, counted from subscription.
                int delay = getOrderCount(OrdersRepository.this, "requestCancelAllMarketOrders", true);
                Observable observable = OrdersRepository.this.getApi(true).deleteResponse(apiKey, url)
                        .delaySubscription(delay, TimeUnit.MILLISECONDS);
                if (observable != null) {
                    observable.subscribe(new Subscriber<Response>() {
                        @Override
                        public void onError(Throwable throwable) {
                            CancelAllOrdersResponse cancelResponse = new CancelAllOrdersResponse();
                            GenericError error = new GenericError();
                            if (throwable instanceof HttpException) {
                                retrofit2.HttpException httpException = (HttpException) throwable;
                                if (httpException.code() == 400) {
                                    try {
                                        error.setMessage(new JSONObject(httpException.response().errorBody().string()).getString("msg"));
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                            cancelResponse.setGenericError(error);
                            resultSubscriber.onNext(cancelResponse);
                            resultSubscriber.onCompleted();
                        }

                        @Override
                        public void onNext(Response response) {
                            CancelAllOrdersResponse cancelResponse = new CancelAllOrdersResponse();
                            GenericError error;
                            if (response == null) {
                                error = new GenericError();
                            } else if (response.errorBody() != null) {
                                error = new GenericError();
                            } else {
                                String body = "";
                                try {
                                    // The body is read once into a string and reused by every
                                    // fallback parse below, since an OkHttp ResponseBody can be
                                    // read only once.
                                    body = ((ResponseBody) response.body()).string();
                                    Type listType = new TypeToken<ArrayList<BNCCancelAllOrdersResponse>>() {
                                    }.getType();
                                    // A null parse result counts as failure, while any non-null
                                    // list, even an empty one, counts as success.
                                    if ((ArrayList) new Gson().fromJson(body, listType) == null) {
                                        error = new GenericError();
                                    } else {
                                        error = null;
                                    }
                                } catch (Exception e) {
                                    try {
                                        Type objectType = new TypeToken<BNCAPIResponseBaseObject>() {
                                        }.getType();
                                        BNCAPIResponseBaseObject object = (BNCAPIResponseBaseObject) new Gson()
                                                .fromJson(body, objectType);
                                        if (object == null || !object.isSuccess()) {
                                            error = new GenericError();
                                        } else {
                                            error = null;
                                        }
                                    } catch (Exception e2) {
                                        error = new GenericError();
                                        try {
                                            JSONObject json = new JSONObject(body);
                                            // getString throws JSONException when "error" is
                                            // missing; that is caught below, so the error then has
                                            // no message.
                                            if (json.getString("error") != null) {
                                                error.setMessage(json.getString("error"));
                                            }
                                        } catch (JSONException e3) {
                                            e3.printStackTrace();
                                        }
                                    }
                                }
                            }
                            cancelResponse.setGenericError(error);
                            resultSubscriber.onNext(cancelResponse);
                            resultSubscriber.onCompleted();
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
                } else {
                    resultSubscriber.onError(null);
                    resultSubscriber.onCompleted();
                }
            }
        });
    }

    /**
     * A null socket is ignored and the message is dropped without any signal.
     */
    private void sendMessage(WebSocket ws, String message) {
        if (ws != null) {
            ws.send(message);
        }
    }

    /**
     * Static setter for ordersReady; no shown method reads it.
     */
    static void setTimeSynced(OrdersRepository repository, boolean ready) {
        repository.ordersReady = ready;
    }

    static void setTicker(OrdersRepository repository, TickerResponse ticker) {
        repository.lastTicker = ticker;
    }

    static void setClosed(OrdersRepository repository, boolean closed) {
        repository.closed = closed;
    }

    static void setActive(OrdersRepository repository, boolean active) {
        repository.active = active;
    }

    static void setMarketType(OrdersRepository repository, String key) {
        repository.cachedApiKey = key;
    }

    // Uses the cached exchange info when available, otherwise asks the API.
    private Observable loadIsolatedMarginInfo(String quoteAsset, String baseAsset, boolean useCache) {
        // The FileCache is tried first, then the copy bundled in the app assets.
        if (useCache) {
            try {
                String json = FileCache.getInstance().readFile("sapiIsoExchangeInfo.json");
                if (json == null || json.isEmpty()) {
                    json = StringUtils.readAsset(context, "sapiIsoExchangeInfo.json");
                }
                if (json != null && !json.isEmpty()) {
                    Type type = new TypeToken<ArrayList<BNCMarginIsoExchangeInfoResponse>>() {
                    }.getType();
                    ArrayList infoList = (ArrayList) new Gson().fromJson(json, type);
                    if (infoList != null) {
                        // The list is parsed once, and every subscriber to this Observable gets
                        // that same list instance.
                        return Observable.create(new Observable.OnSubscribe<ArrayList>() {
                            @Override
                            public void call(Subscriber<? super ArrayList> subscriber) {
                                subscriber.onNext(infoList);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached when the cache is off, empty or unreadable; it uses the same getApi(true)
        // service as the signed open-orders request.
        return getApi(true).getMarginIsoExchangeInfo(quoteAsset, baseAsset);
    }

    static void setFuturesEnabled(OrdersRepository repository, boolean enabled) {
        repository.futuresEnabled = enabled;
    }

    static void setWebSocket(OrdersRepository repository, WebSocket socket) {
        repository.webSocket = socket;
    }

    /**
     * Opens the incremental depth stream for one market; symbols are lower case, so base "eth" and
     * quote "btc" give ethbtc@depth on spot.
     */
    private void subscribeDepthStream(String quoteAsset, String baseAsset, String marketType, BooleanCallback callback) {
        if (marketType == null || marketType.isEmpty()) {
            marketType = AppSettings2.getInstance(context).getTradingMode();
        }

        boolean testMode = AppSettings2.getInstance(context).isTestnetEnabled();

        String url;
        if (marketType.equalsIgnoreCase("FUTURES")) {
            String futSymbol = buildFuturesSymbol(quoteAsset, baseAsset);
            url = String.format(testMode ? "wss://stream.binancefuture.com/ws/%1$s@depth"
                    : "wss://fstream.binance.com/ws/%1$s@depth", futSymbol != null ? futSymbol.toLowerCase() : futSymbol);
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            String futSymbol = buildFuturesSymbol(quoteAsset, baseAsset);
            url = String.format(testMode ? "wss://dstream.binancefuture.com/ws/%1$s@depth"
                    : "wss://dstream.binance.com/ws/%1$s@depth", futSymbol != null ? futSymbol.toLowerCase() : futSymbol);
        } else {
            url = String.format(testMode ? "wss://testnet.binance.vision/ws/%1$s%2$s@depth"
                    : "wss://stream.binance.com:9443/ws/%1$s%2$s@depth", baseAsset.toLowerCase(), quoteAsset.toLowerCase());
        }

        try {
            Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();

            // Each call builds a new OkHttpClient and socket; fetchOrderBook2 has closed the
            // previous stream.
            OkHttpClient client = HttpClientFactory.newClientBuilder().build();

            RxWebSockets rxWebSockets = new RxWebSockets(client, request);
            Observable<RxEvent> eventObservable = rxWebSockets.webSocketObservable();

            // Keeping the subscription in a field lets the disconnect branch cancel this same
            // stream.
            tickerSubscription = eventObservable.subscribe(new Action1<RxEvent>() {
                @Override
                public void call(RxEvent rxEvent) {
                    try {
                        // On disconnect the subscription is cancelled, and this method does not
                        // reconnect.
                        if (rxEvent instanceof RxEventDisconnected) {
                            if (getTickerSubscription(OrdersRepository.this) != null) {
                                getTickerSubscription(OrdersRepository.this).unsubscribe();
                            }
                        } else if (rxEvent instanceof RxEventConnected) {
                            // nothing to do until messages arrive
                        } else if (rxEvent instanceof RxEventStringMessage) {
                            String message = ((RxEventStringMessage) rxEvent).message();

                            Gson gson = new Gson();
                            Type type = new TypeToken<BNCOrderBookUpdateResponse>() {
                            }.getType();

                            // Each text frame is parsed on its own; a parse failure drops that
                            // frame through the catch below.
                            BNCOrderBookUpdateResponse update = gson.fromJson(message, type);

                            // Updates are buffered until the order book snapshot is ready.
                            if (!isOrderBookReady(OrdersRepository.this)) {
                                // The callback fires for every buffered update, not only the
                                // first.
                                synchronized (getBufferedUpdates(OrdersRepository.this)) {
                                    getBufferedUpdates(OrdersRepository.this).add(update);
                                }
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            } else {
                                // Once the book is ready, each update is merged into the asks and
                                // bids maps, and the whole book is rebuilt and published again.
                                applyOrderBookUpdate(OrdersRepository.this, update);
                                OrdersRepository repository = OrdersRepository.this;
                                applyBookMaps(repository, getAsks(repository),
                                        getBalances(OrdersRepository.this));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }, new Action1<Throwable>() {
                // Stream errors are ignored, so listeners keep the last book they received.
                @Override
                public void call(Throwable throwable) {
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Static reader for initialized; no shown method sets it.
     */
    static boolean isConnected(OrdersRepository repository) {
        return repository.initialized;
    }

    static void setInitialized(OrdersRepository repository, boolean initialized) {
        repository.initialized = initialized;
    }

    static void setListening(OrdersRepository repository, boolean listening) {
        repository.listening = listening;
    }

    /**
     * Cancels any pending timer first, so at most one refresh is scheduled. The task runs
     * refreshOrders once, on the Timer's own background thread after 900,000 ms, and does not
     * repeat by itself.
     */
    private void scheduleRefresh() {
        cancelRefreshTimer();
        refreshTimer2 = new Timer();
        refreshTimer2.schedule(new TimerTask() {
            @Override
            public void run() {
                OrdersRepository.this.refreshOrders();
            }
        }, REFRESH_INTERVAL);
    }

    /**
     * Returns the field itself, so callers change the repository's own map.
     */
    static HashMap getBalancesMap(OrdersRepository repository) {
        return repository.balancesMap;
    }

    /**
     * Static forwarder to loadAccountData.
     */
    static void callReloadAccount(OrdersRepository repository) {
        repository.loadAccountData();
    }

    /**
     * Reads the market type from settings on every call rather than taking it as an argument; for
     * example, FUT_COIN_M gives 2400.
     */
    private int getWindowMs() {
        int def = defaultWindowMs;
        String marketType = AppSettings2.getInstance(context).getTradingMode();
        if (marketType != null && (marketType.equalsIgnoreCase("FUTURES") || marketType.equalsIgnoreCase("FUT_COIN_M"))) {
            return futuresWindowMs;
        }
        return def;
    }

    /**
     * Returns the live map held in summaryCache.
     */
    static HashMap getSummaryCache(OrdersRepository repository) {
        return repository.summaryCache;
    }

    /**
     * Static forwarder to checkIpBindListLocally.
     */
    static void refreshOrderBook(OrdersRepository repository, String apiKey, String apiSecret) {
        repository.checkIpBindListLocally(apiKey, apiSecret);
    }

    // Uses the cached market list when available, otherwise asks the API.
    private Observable loadMarkets(String market, boolean useCache) {
        // Unlike loadIsolatedMarginInfo, this cache path has no try/catch, so a Gson parse
        // exception reaches the caller instead of falling back to the API.
        if (useCache) {
            String json = FileCache.getInstance().readFile("apiMarkets.json");
            if (json == null || json.isEmpty()) {
                json = StringUtils.readAsset(context, "apiMarkets.json");
            }
            if (json != null && !json.isEmpty()) {
                Type type = new TypeToken<ArrayList<BNCMarketsResponse>>() {
                }.getType();
                ArrayList marketList = (ArrayList) new Gson().fromJson(json, type);
                if (marketList != null) {
                    return Observable.create(new Observable.OnSubscribe<ArrayList>() {
                        @Override
                        public void call(Subscriber<? super ArrayList> subscriber) {
                            subscriber.onNext(marketList);
                            subscriber.onCompleted();
                        }
                    });
                }
            }
        }
        // Used when caching is off, the cached JSON is empty, or it parses to null.
        return getApiService().getMarkets(market);
    }

  /*
   * Opens a Binance user-data websocket for one market type, turns each order execution event into
   * an OrderDetailResponse and hands it to every registered OrderDetailCallback. Spot, cross margin
   * and isolated margin share the spot hosts and the flat spot report format. USD-M and COIN-M
   * futures each have their own hosts and use the nested futures report, where order details sit
   * inside an event object. Each stream's Subscription goes into its own field, and a shared map
   * keyed by market type gets a connection flag on connect, disconnect and error. Events that fail
   * to parse, name an unknown pair or carry an unhandled execution type reach no listener.
   */

    private ArrayList pendingOrders;
    private ArrayList closedOrders;
    private HashMap balanceCache;
    private Map marketSummaryMap;
    private Map tickerMap;

    /**
     * Receives order changes decoded from the user streams. A single stream event calls at most
     * one of these methods, with a newly built order whose open and canceled flags were set just
     * before the call.
     *
     * Receivers of order events; addOrderDetailCallback is the shown way to register one.
     *
     * Three separate entry points, so an implementation must handle each of them; none has a
     * default.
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
                OkHttpClient build2 = HttpClientFactory.newClientBuilder().build();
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
                OkHttpClient build4 = HttpClientFactory.newClientBuilder().build();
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
                OkHttpClient build6 = HttpClientFactory.newClientBuilder().build();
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
                OkHttpClient build8 = HttpClientFactory.newClientBuilder().build();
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
                OkHttpClient build10 = HttpClientFactory.newClientBuilder().build();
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
                                order.setFilledQuantity(Double.valueOf(eventObject.getFilledQuantity()));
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


  /*
   * Holds shared trading state for one exchange account in maps and lists that initialize creates,
   * and lets other classes in the package reach that state and private methods through static
   * helpers that take an instance. Order-book loading subscribes to a depth stream, and on the
   * stream's first callback it fetches a REST depth snapshot of up to 1000 levels. It then fills the
   * two price maps, replays buffered stream updates that are newer than the snapshot, and builds the
   * book. Broker account flags are written to a Firebase database, both per account and as one
   * merged status string that is also kept in AppSettings2. HMAC-SHA256 helpers return signatures as
   * lowercase hex.
   */






    private String currentKey;



    private ArrayList pendingItems;


    /**
     * Per-quote-asset lists of MarketItem for spot and margin, read by getMarketsByAsset; the key
     * is the quote asset exactly as passed, so the lookup is case-sensitive.
     *
     * isCacheLoaded counts the cache as loaded only when this map exists and holds at least one
     * entry.
     */
    // Cache to store {currency, List<MarketItem>}
    /**
     * Unlike the HashMap fields above, these ConcurrentHashMap fields reject null keys and null
     * values, so anything put into them must be non-null or the put throws NullPointerException.
     */
    private ConcurrentHashMap orderCache;



    private Map currencyDetails;





    boolean connected = false;


    /**
     * Latest ticker values from the socket. They are kept between messages because a futures event
     * carries either the last price or the ask side, and the callback merges both. Each
     * subscribeTicker call resets them to 0.
     */
    double askPrice = 0.0;
    double askTotal = 0.0;
    double lastPrice = 0.0;

    /**
     * Set to true by markAsLoaded; the loaded field is not touched there.
     *
     * Cleared by resetLoading, which does nothing else.
     *
     * When true, updateLastPrices and updateBookTickers return at once without sending any
     * request.
     */
    boolean authenticated = false;

    private boolean stopped = false;




    /**
     * Passes back a DataSnapshot from the Firebase Realtime Database library.
     */
    public interface DataSnapshotCallback {
        void onSnapshot(DataSnapshot snapshot);
    }


    /**
     * This and the static helpers like it are package-private and take the instance explicitly, so
     * other classes in the package can read its private fields and call its private methods
     * without public getters.
     */
    static boolean isLoaded(OrdersRepository repository) {
        return repository.loaded;
    }

    static int getOrderCount(OrdersRepository repository, String key, boolean flag) {
        return repository.computeDelay(key, flag);
    }

    static Context getContext(OrdersRepository repository) {
        return repository.context;
    }

    static ExchangeInfoItem fetchExchangeInfo(OrdersRepository repository, String first, String second) {
        return repository.findExchangeInfoItem(first, second);
    }

    static Map getCurrencyInfo(OrdersRepository repository) {
        return repository.currencyInfo;
    }

    static Pair getPair(OrdersRepository repository, String first, String second) {
        return repository.resolveSymbolNames(first, second);
    }

    static Map getCurrencyDetails(OrdersRepository repository) {
        return repository.currencyDetails;
    }

    static void updateExchangeInfo(OrdersRepository repository, String key, ExchangeInfoItem item, String market) {
        repository.cacheExchangeInfo(key, item, market);
    }

    static Map getSymbolRules(OrdersRepository repository) {
        return repository.balanceMap;
    }

    static void callRefreshExchangeInfo(OrdersRepository repository) {
        repository.requestExchangeInfoLocally();
    }

    /**
     * Timer.cancel discards any scheduled tasks. Setting the field to null makes a second call do
     * nothing and lets a new timer be created later.
     */
    private void cancelRefreshTimer() {
        if (refreshTimer2 != null) {
            refreshTimer2.cancel();
            refreshTimer2 = null;
        }
    }

    static ArrayList getMarketItems(OrdersRepository repository) {
        return repository.marketItems;
    }

    static Observable fetchOrderData(OrdersRepository repository, String first, String second, String third, String fourth, String fifth) {
        return repository.cancelAllMarketOrders(first, second, third, fourth, fifth);
    }

    static long getLastUpdateTime(OrdersRepository repository) {
        return repository.timeOffset;
    }

    static Observable fetchDepth(OrdersRepository repository, String key, boolean flag) {
        return repository.loadExchangeInfo(key, flag);
    }

    static ConcurrentHashMap getExchangeInfoItems(OrdersRepository repository) {
        return repository.exchangeInfoItems;
    }

    static Observable getFuturesExchangeInfo(OrdersRepository repository, String key, boolean flag) {
        return repository.loadFuturesExchangeInfo(key, flag);
    }

    /**
     * Reads the root of the broker database once and hands the result to the callback. The
     * callback runs exactly once: with the snapshot on success, or with null on cancellation or
     * when no user id is stored.
     */
    private void loadBrokerSnapshot(final DataSnapshotCallback callback) {
        String userId = AppSettings2.getInstance(context).getUserId();
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance("https://broker-info.example/");
        final DatabaseReference reference = firebaseDatabase.getReference();
        // When the user id is missing or empty, the callback runs immediately on the calling
        // thread, before any database access. Callers such as pushBrokerInfo therefore still run
        // their writes.
        if (userId == null || userId.isEmpty()) {
            if (callback != null) {
                callback.onSnapshot(null);
            }
            return;
        }
        // keepSynced asks the Firebase client to keep a local copy of the root synchronized, so
        // later reads can be served from the local cache.
        reference.keepSynced(true);
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                if (callback != null) {
                    callback.onSnapshot(null);
                }
                // The listener is removed right after its single callback, so one request never
                // produces two callbacks.
                reference.removeEventListener(this);
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (callback != null) {
                    callback.onSnapshot(snapshot);
                }
                reference.removeEventListener(this);
            }
        });
    }

    static Map getSettings(OrdersRepository repository) {
        return repository.settings;
    }

    static void authenticate(OrdersRepository repository, APICredentials credentials) {
        repository.syncUserUuid(credentials);
    }

    /**
     * Each byte is printed as two lowercase hex digits, with negative bytes taken as unsigned. For
     * example, 0x0A gives "0a" and -1 gives "ff", so n bytes always yield 2n characters.
     */
    public static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    static SimpleDateFormat getMonthDayFormat(OrdersRepository repository) {
        return repository.monthDayFormat;
    }

    static Observable getIsolatedMarginPairs(OrdersRepository repository, String first, String second, boolean flag) {
        return repository.loadIsolatedMarginInfo(first, second, flag);
    }

    static ConcurrentHashMap getCoinMExchangeInfo(OrdersRepository repository) {
        return repository.coinMExchangeInfo;
    }

    static Observable getCoinMExchangeInfo(OrdersRepository repository, String key, boolean flag) {
        return repository.loadCoinMExchangeInfo(key, flag);
    }

    static ConcurrentHashMap getFuturesItems(OrdersRepository repository) {
        return repository.futuresItems;
    }

    static Observable fetchKlines(OrdersRepository repository, String key, boolean flag) {
        return repository.loadMarkets(key, flag);
    }

    /**
     * Computes an HMAC-SHA256 of data under key and returns it as hex. The 32-byte digest becomes
     * a 64-character lowercase string.
     */
    public static String signHmacSha256(String data, String key) {
        String signature = "";
        try {
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");
            // Both key.getBytes and data.getBytes use the platform default charset. A non-ASCII
            // key or payload therefore signs differently on platforms whose default charset
            // differs.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256HMAC.init(secretKey);
            signature = toHex(sha256HMAC.doFinal(data.getBytes()));
        } catch (Exception e) {
        }
        // Any exception from getInstance, init or doFinal is caught here. The caller then gets
        // back the initial value of signature and receives no error.
        return signature;
    }

    /**
     * Does two independent jobs. The first writes one record per account under broker type,
     * category, user id and e(); this runs in the snapshot callback. The second, only when broker
     * mode is enabled, merges the accounts' flags into a status string and writes it with summary
     * flags. Usually the snapshot read is asynchronous, so the summary block runs first. With no
     * stored user id, the callback fires synchronously and the per-account writes run first.
     */
    private void pushBrokerInfo(final ArrayList<BNCBrokerNewUserResponse> brokerNewUserResponses) {

        // A null or empty list returns before either job, so neither the stored status nor the
        // summary flags change.
        if (brokerNewUserResponses == null || brokerNewUserResponses.isEmpty()) {
            return;
        }
        // The snapshot argument is never read. The callback only sequences the writes after the
        // single read ends, or after the immediate null call made when no user id is stored.
        loadBrokerSnapshot(new DataSnapshotCallback() {

            @Override
            public void onSnapshot(DataSnapshot lmSnapshot) {

                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance("https://broker-info.example/");
                final DatabaseReference reference = firebaseDatabase.getReference();

                for (BNCBrokerNewUserResponse item : brokerNewUserResponses) {
                    // getTradingMode(), lowercased, becomes the first path segment, so "SPOT" and
                    // "spot" write to the same node. Entries with an empty getTradingMode() are
                    // skipped.
                    String strBrokerType = item.getTradingMode();
                    if (strBrokerType == null || strBrokerType.isEmpty()) {
                        continue;
                    }
                    strBrokerType = strBrokerType.toLowerCase();
                    String strNewUserCandidateTxt = "newAndRebate";
                    // The initial value is always overwritten. When isNewUser() and
                    // isRebateWorking() are both true the category is newAndRebate; only
                    // isNewUser() gives newUser, only isRebateWorking() gives rebateWorking, and
                    // neither gives noRebate.
                    if (item.isNewUser() && item.isRebateWorking()) {
                        strNewUserCandidateTxt = "newAndRebate";
                    } else if (item.isNewUser()) {
                        strNewUserCandidateTxt = "newUser";
                    } else if (item.isRebateWorking()) {
                        strNewUserCandidateTxt = "rebateWorking";
                    } else {
                        strNewUserCandidateTxt = "noRebate";
                    }

                    String userIdCache = AppSettings2.getInstance(context).getUserId();
                    // Without a stored user id, records still get written, grouped under the
                    // literal segment NOT_LOGGED.
                    if (userIdCache == null || userIdCache.isEmpty()) {
                        userIdCache = "NOT_LOGGED";
                    }

                    String userName2 = item.getApiId();
                    if (userName2 == null || userName2.isEmpty()) {
                        // An empty getApiId() ends the whole loop, not just this entry, so later
                        // accounts in the list get no per-account record.
                        break;
                    }

                    Integer openCount;
                    try {
                        // For example, getTradingMode() "SPOT" with only isNewUser() true writes
                        // under spot/newUser/<user id>/<getApiId()>. Any exception inside this try
                        // skips the rest of this entry's writes, and the loop continues with the
                        // next entry.
                        DatabaseReference child = reference.child(strBrokerType).child(strNewUserCandidateTxt).child(userIdCache).child(userName2);
                        openCount = Integer.valueOf(AppSettings2.getInstance(context).getOpenCount());
                        child.child("opens").setValue(openCount);

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        String curDateTxt = simpleDateFormat.format(new Date());
                        Calendar calendar = Calendar.getInstance(Locale.getDefault());
                        // Pattern "Z" yields an RFC 822 offset such as "+0100", which becomes
                        // "GMT+0100". It is appended after the local date-time text.
                        String timeZone = "GMT" + new SimpleDateFormat("Z").format(calendar.getTime());
                        curDateTxt = curDateTxt + " " + timeZone;
                        child.child("lastAccessDate").setValue(curDateTxt);

                        // Resources.getSystem reports the device's system locale, which can differ
                        // from a locale the app sets for its own resources.
                        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
                        if (language != null) {
                            child.child("deviceLanguage").setValue(language);
                        }

                        String deviceEmail = AppSettings2.getInstance(context).getUserEmail();
                        if (deviceEmail != null && !deviceEmail.isEmpty()) {
                            child.child("email").setValue(deviceEmail);
                        }
                        String notificationToken = AppSettings2.getInstance(context).getNotifToken();
                        if (notificationToken != null && !notificationToken.isEmpty()) {
                            // two random characters are inserted after the first character of the token
                            String randomSalt = StringUtils.randomAlphanumeric(2);
                            String newToken = notificationToken.substring(0, 1) + randomSalt + notificationToken.substring(1);
                            String encodedToken = newToken;
                            child.child("notifToken").setValue(encodedToken);
                        }
                    } catch (Exception e) {

                    }
                }
            }
        });

        // Any exception in this block abandons the whole summary update. Neither the database nor
        // AppSettings2 then changes.
        if (AppSettings2.getInstance(context).isBrokerEnabled()) {
            try {
                DatabaseReference reference2 = AppSettings2.getInstance(context).getBrokerReference();
                if (reference2 != null) {

                    // Ordering by a double key puts account n at n and its futures entry at n +
                    // 0.5. Joined text therefore lists accounts in ascending order, with spot
                    // before futures for the same account.
                    TreeMap<Double, String> statusMap = new TreeMap();
                    String statusTxt = "";

                    String oldBrkStatus = AppSettings2.getInstance(context).getBrokerStatus();
                    if (oldBrkStatus != null) {
                        // Rebuilds the map from the previous stored status, so accounts absent
                        // from this call keep their earlier entries.
                        String[] oldBrkStatusArray = oldBrkStatus.split("\\|");
                        if (oldBrkStatusArray != null) {
                            for (String status : oldBrkStatusArray) {
                                try {
                                    // Everything except digits and dots is stripped. For example,
                                    // "acn12.0FutReb" becomes "12.0" and, with the futures shift,
                                    // is keyed at 12.5. A part that StringUtils.hasNumericValue rejects
                                    // is dropped.
                                    String onlyNumsStatus = status.replaceAll("[^\\d.]", "");
                                    if (StringUtils.hasNumericValue(onlyNumsStatus)) {
                                        double num = Double.valueOf(onlyNumsStatus);
                                        // futures entries sort half a step after the spot entry of the same account
                                        if (status.contains("Fut")) {
                                            num += 0.5;
                                        }
                                        statusMap.put(num, status);
                                    }
                                } catch (Exception e3) {

                                }
                            }
                        }
                    }

                    // These become true if any account in this call has isNewUser() or
                    // isRebateWorking(), respectively. Accounts kept only from the old status do
                    // not count.
                    boolean anyNew = false;
                    boolean anyRebate = false;
                    for (BNCBrokerNewUserResponse item : brokerNewUserResponses) {
                        double acn = item.getAccountIndex();
                        String acnTxt = "";
                        // Only spot and futures get a suffix. Any other getTradingMode() is keyed
                        // at getAccountIndex() unshifted with no type text, so it can replace a
                        // spot entry with the same getAccountIndex().
                        if (item.getTradingMode().equalsIgnoreCase("spot")) {
                            acnTxt = "Spt";
                        } else if (item.getTradingMode().equalsIgnoreCase("FUTURES")) {
                            acn += 0.5;
                            acnTxt = "Fut";
                        }

                        String statusItem = "";
                        if (item.isNewUser() || item.isRebateWorking()) {
                            String nwTxt = "";
                            if (item.isNewUser()) {
                                anyNew = true;
                                nwTxt = nwTxt + "New";
                            }
                            String rbTxt = "";
                            if (item.isRebateWorking()) {
                                anyRebate = true;
                                rbTxt = rbTxt + "Reb";
                            }

                            // The text uses item.getAccountIndex(), not the shifted key. Spot
                            // account 12.0 with both flags gives "acn12.0SptNewReb", and a futures
                            // account 12.0 with only isRebateWorking() gives "acn12.0FutReb" keyed
                            // at 12.5.
                            statusItem = "acn" + item.getAccountIndex() + acnTxt + nwTxt + rbTxt;
                        } else {
                            // An account that now has neither flag loses any earlier entry under
                            // the same key, so it disappears from the merged status.
                            statusMap.remove(acn);
                            statusItem = "";
                        }

                        if (!statusItem.isEmpty()) {
                            statusMap.put(acn, statusItem);
                        }
                    }
                    // Values are joined with "|" in key order. With entries at 12.0
                    // "acn12.0SptNew" and 12.5 "acn12.0FutReb", the result is
                    // "acn12.0SptNew|acn12.0FutReb".
                    for (Map.Entry<Double, String> item : statusMap.entrySet()) {
                        if (!statusTxt.isEmpty()) {
                            statusTxt = statusTxt + "|";
                        }
                        statusTxt = statusTxt + item.getValue();
                    }
                    reference2.child("brkStatus").setValue(statusTxt);
                    // Saving the merged text locally makes it the starting point that the next
                    // call parses.
                    AppSettings2.getInstance(context).setBrokerStatus(statusTxt);

                    reference2.child("brkIsNew").setValue(anyNew);
                    reference2.child("brkRbWorking").setValue(anyRebate);

                    String nowTimeStr = StringUtils.currentTimestamp();
                    reference2.child("brkLastUpdate").setValue(nowTimeStr);
                }
            } catch (Exception e) {

            }
        }
    }

    static Map getPositionsMap(OrdersRepository repository) {
        return repository.positionsMap;
    }

    static void callClearOrderState(OrdersRepository repository) {
        repository.clearOrderState();
    }

    /**
     * Creates every collection first and configures the number format, and only then calls
     * syncServerTime and requestExchangeInfoLocally. Anything those two calls read or fill
     * therefore already exists.
     */
    private void initialize() {
        Logger.log("PERFORM-TIME", "OrdersRepository init Start");
        this.symbolList = new ArrayList();
        this.pendingItems = new ArrayList();
        this.cache = new HashMap();
        this.orderCache = new ConcurrentHashMap();
        this.exchangeInfoItems = new ConcurrentHashMap();
        this.futuresItems = new ConcurrentHashMap();
        this.coinMExchangeInfo = new ConcurrentHashMap();
        this.settings = new ConcurrentHashMap();
        this.positionsMap = new ConcurrentHashMap();
        this.listeners = new ArrayList();
        this.openOrders = new ArrayList();
        this.balances = new HashMap();
        this.asks = new HashMap();
        this.assetMap = new HashMap();
        this.marketSummaries2 = new HashMap();
        this.marketSummaries = new HashMap();
        this.currencyInfo = new HashMap();
        this.currencyDetails = new HashMap();
        this.marketItems = new ArrayList();
        this.balanceMap = new HashMap();
        this.futuresEnabled = false;
        this.closed = false;
        // With this setup, 1.23456789019 prints as "1.2345678901", since extra digits are cut
        // rather than rounded, and 2.0 prints as "2".
        this.decimalFormat.setRoundingMode(RoundingMode.DOWN);
        this.decimalFormat.applyPattern("########.##########");
        this.timeOffset = 0L;
        symbolNames = new HashMap();
        bufferedUpdates = new ArrayList();
        this.booleanCache = new HashMap();
        this.balanceMap2 = new HashMap();
        syncServerTime();
        requestExchangeInfoLocally();
        Logger.log("PERFORM-TIME", "OrdersRepository init Finished");
    }

    /**
     * Starts one user-data stream per account type in AccountConstants.allAccountTypes, skipping
     * isolated margin. Each stream subscribes on the io scheduler, delivers on the main thread and
     * reports to its own ErrorRetrySubscriber.
     */
    private void subscribeMarkets() {
        String[] allAccountTypes = AccountConstants.allAccountTypes;
        for (String type : allAccountTypes) {
            if (!type.equalsIgnoreCase("MARGIN_ISO")) {
                try {
                    // A synchronous exception while building one type's stream is caught, so the
                    // remaining types still start. Errors emitted later go to the subscriber
                    // instead.
                    startUserDataStream(type)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ErrorRetrySubscriber(OrdersRepository.this, type));
                } catch (Exception e) {

                }
            }
        }
    }

    static ConcurrentHashMap getMarketPriceMap(OrdersRepository repository) {
        return repository.orderCache;
    }

    // Symbol to MarketSummaryItem, kept by the ticker and price updates.
    static HashMap<String, MarketSummaryItem> getMarketSummaries(OrdersRepository repository) {
        return repository.marketSummaries;
    }

    // Balance cache per request key, with its write time in getSymbolRules.
    static HashMap getSymbolFilters(OrdersRepository repository) {
        return repository.balanceMap2;
    }

    // Keys of the balance requests in flight.
    static ArrayList getPendingUpdates(OrdersRepository repository) {
        return repository.pendingItems;
    }

    // Ticker per request key, with its time in getTickerTimes.
    static Map<String, TickerResponse> getTickerCache(OrdersRepository repository) {
        return repository.marketSummaries2;
    }

    // Market summary lists per market type.
    static HashMap getDepthCache(OrdersRepository repository) {
        return repository.cache;
    }

    // Per market type, whether its listen key is loaded.
    static ConcurrentHashMap getTickerCacheLoaded(OrdersRepository repository) {
        return repository.tickerCache;
    }

    static void applyBookMaps(OrdersRepository repository, Map asksMap, Map bidsMap) {
        repository.buildOrderBook(asksMap, bidsMap);
    }

    /**
     * Starts a fresh book load. fetchOrderBook runs first, then the depth stream is subscribed.
     * The stream's callback requests the REST snapshot, merges it with buffered updates and builds
     * the book.
     */
    private void fetchOrderBook2(final String quote, final String base, final String futuresSuffix) {
        orderBookReady = false;
        orderBookStarted = false;
        // A new market's book starts empty: the previous stream is closed, and none of its levels
        // or buffered updates are kept.
        if (tickerSubscription != null) tickerSubscription.unsubscribe();
        bufferedUpdates.clear();
        balances.clear();
        asks.clear();
        final boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
        fetchOrderBook(quote, base, futuresSuffix);
        // The callback ignores its boolean argument. It acts on the first call made while
        // orderBookStarted is still false.
        subscribeDepthStream(quote, base, futuresSuffix, new BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                if (orderBookStarted) {
                    return;
                }
                orderBookStarted = true;
                String accountType = AppSettings2.getInstance(context).getTradingMode();
                String orderBookUrl;
                // The account type is read again inside the callback, so a change between
                // subscribing and the stream's first event decides which endpoint is used.
                if (accountType.equalsIgnoreCase("FUTURES")) {
                    // Both futures kinds build their symbol with buildFuturesSymbol and request at
                    // most 1000 levels. The only difference is the fapi or dapi path and the
                    // testnet host.
                    orderBookUrl = buildFuturesSymbol(quote, base);
                    if (isTestnet) {
                        orderBookUrl = String.format("https://testnet.binancefuture.com/fapi/v1/depth?symbol=%1$s&limit=1000", orderBookUrl);
                    } else {
                        orderBookUrl = String.format("https://fapi.binance.com/fapi/v1/depth?symbol=%1$s&limit=1000", orderBookUrl);
                    }
                } else if (accountType.equalsIgnoreCase("FUT_COIN_M")) {
                    orderBookUrl = buildFuturesSymbol(quote, base);
                    if (isTestnet) {
                        orderBookUrl = String.format("https://testnet.binancefuture.com/dapi/v1/depth?symbol=%1$s&limit=1000", orderBookUrl);
                    } else {
                        orderBookUrl = String.format("https://dapi.binance.com/dapi/v1/depth?symbol=%1$s&limit=1000", orderBookUrl);
                    }
                } else {
                    if (isTestnet) {
                        // The spot symbol is base then quote, both uppercased. For example, base
                        // "btc" and quote "usdc" give "BTCUSDC".
                        orderBookUrl = String.format("https://testnet.binance.vision/api/v1/depth?symbol=%1$s%2$s&limit=1000", base.toUpperCase(), quote.toUpperCase());
                    } else {
                        orderBookUrl = String.format("https://api.binance.com/api/v1/depth?symbol=%1$s%2$s&limit=1000", base.toUpperCase(), quote.toUpperCase());
                    }
                }

                Observable<BNCOrderBookResponse> obs = getApiService().getOrderBook(orderBookUrl);

                // When getApiService returns no Observable, nothing is requested and no pending
                // callback is notified.
                if (obs != null) {
                    obs.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<BNCOrderBookResponse>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // On a failed request, every pending OrderBookCallback
                                    // receives a null response and a new GenericError, and
                                    // clearOrderState then resets the load.
                                    if (getListeners(OrdersRepository.this) != null) {
                                        for (OrderBookCallback item : (ArrayList<OrderBookCallback>) getListeners(OrdersRepository.this)) {
                                            item.onOrderBook(null, new GenericError());
                                        }
                                    }
                                    clearOrderState();
                                }

                                @Override
                                public void onNext(BNCOrderBookResponse bncOrderBookResponse) {
                                    if (bncOrderBookResponse != null) {

                                        // Each getBids() row is keyed by its first element as a
                                        // string, with the second element parsed as a double, and
                                        // stored in balances. A repeated key keeps the last row's
                                        // amount.
                                        if (bncOrderBookResponse.getBids() != null) {
                                            for (JsonArray item : (ArrayList<JsonArray>) bncOrderBookResponse.getBids()) {
                                                String key = item.get(0).getAsString();
                                                double value = item.get(1).getAsDouble();
                                                balances.put(key, value);
                                            }
                                        }

                                        if (bncOrderBookResponse.getAsks() != null) {
                                            for (JsonArray item : (ArrayList<JsonArray>) bncOrderBookResponse.getAsks()) {
                                                String key = item.get(0).getAsString();
                                                double value = item.get(1).getAsDouble();
                                                asks.put(key, value);
                                            }
                                        }

                                        // replay buffered updates newer than the snapshot
                                        if (getBufferedUpdates(OrdersRepository.this) != null) synchronized (getBufferedUpdates(OrdersRepository.this)) {
                                            for (BNCOrderBookUpdateResponse item : (ArrayList<BNCOrderBookUpdateResponse>) getBufferedUpdates(OrdersRepository.this)) {
                                                // Only updates whose getLastUpdateId() is strictly
                                                // greater than the snapshot's getLastUpdateId() are
                                                // applied. With a snapshot at 100 and buffered
                                                // updates 99, 100 and 101, only 101 is replayed.
                                                if (item.getLastUpdateId() > bncOrderBookResponse.getLastUpdateId()) {
                                                    applyOrderBookUpdate(OrdersRepository.this, item);
                                                }
                                            }
                                        }

                                        // Building after the replay makes the first published book
                                        // include both the snapshot and the newer stream updates.
                                        buildOrderBook(asks, balances);
                                        setOrderBookReady(OrdersRepository.this, true);
                                    } else {
                                        if (getListeners(OrdersRepository.this) != null) {
                                            for (OrderBookCallback item : (ArrayList<OrderBookCallback>) getListeners(OrdersRepository.this)) {
                                                item.onOrderBook(null, new GenericError());
                                            }
                                        }
                                        clearOrderState();
                                    }
                                }
                            });
                }
            }
        });
    }

    static Map getBalances(OrdersRepository repository) {
        return repository.balances;
    }

    static void applyBidAsk(OrdersRepository repository, String first, String second, String third, double price, double amount, String fourth) {
        repository.logTradeEvent(first, second, third, price, amount, fourth);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Loads a ticker for a default pair chosen by account type. BTC/USDC is used for exchange,
     * margin and futures, and BTC(PERP)/USD for coin-margined futures. An unknown type passes
     * empty strings to fetchOrders.
     */
    private void loadTicker() {
        // If getTradingMode returns null, equalsIgnoreCase throws, and this catch ends the method
        // without calling setTicker.
        try {
            String accountType = AppSettings2.getInstance(context).getTradingMode();
            String quote = "";
            String base = "";
            if (accountType.equalsIgnoreCase("EXCHANGE")) {
                quote = "USDC";
                base = "BTC";
            } else if (accountType.equalsIgnoreCase("MARGIN")
                    || accountType.equalsIgnoreCase("MARGIN_ISO")) {
                quote = "USDC";
                base = "BTC";
            } else if (accountType.equalsIgnoreCase("FUTURES")) {
                quote = "USDC";
                base = "BTC";
            } else if (accountType.equalsIgnoreCase("FUT_COIN_M")) {
                quote = "USD";
                base = "BTC(PERP)";
            }
            fetchOrders(quote, base, true, accountType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors clear the ticker to null, so a stale ticker is not kept.
                            setTicker(OrdersRepository.this, null);
                        }

                        @Override
                        public void onNext(Object object) {
                            // Each emitted item is treated as a Pair whose first element is the
                            // TickerResponse. A null pair or a null first element clears the
                            // ticker.
                            Pair pair = (Pair) object;
                            if (pair != null && pair.first != null) {
                                setTicker(OrdersRepository.this, (TickerResponse) pair.first);
                            } else {
                                setTicker(OrdersRepository.this, null);
                            }
                        }
                    });

        } catch (Exception e) {
        }
    }

    static Map getAsks(OrdersRepository repository) {
        return repository.asks;
    }

    static void sendOverSocket(OrdersRepository repository, WebSocket socket, String message) {
        repository.sendMessage(socket, message);
    }

    /**
     * Merges one stream update into the two price maps. getBids() rows go to balances and
     * getAsks() rows go to asks, each keyed by the first element as a string with the second
     * element parsed as a double.
     */
    private void applyOrderBookUpdate(final BNCOrderBookUpdateResponse item) {

        // The null checks let an update arrive before the maps exist, or carry only one side,
        // without throwing.
        if (balances != null && item.getBids() != null) {
            for (JsonArray itemB : (ArrayList<JsonArray>) item.getBids()) {
                String key = itemB.get(0).getAsString();
                double value = itemB.get(1).getAsDouble();
                // put overwrites the level's amount. A row whose amount is 0 is stored as 0.0 here
                // rather than removed from the map.
                balances.put(key, value);
            }
        }
        if (asks != null && item.getAsks() != null) {
            for (JsonArray itemB : (ArrayList<JsonArray>) item.getAsks()) {
                String key = itemB.get(0).getAsString();
                double value = itemB.get(1).getAsDouble();
                asks.put(key, value);
            }
        }
    }

    static boolean isOrderBookStarted(OrdersRepository repository) {
        return repository.orderBookStarted;
    }

    static void applyPairResult(OrdersRepository repository, String listenKey, String marketType, OrderDetailCallback callback) {
        repository.openUserStream(listenKey, marketType, callback);
    }

    static boolean isOrderBookReady(OrdersRepository repository) {
        return repository.orderBookReady;
    }

    static void saveBrokerUsers(OrdersRepository repository, ArrayList list) {
        repository.pushBrokerInfo(list);
    }


  /*
   * Data layer for an exchange trading client: it loads exchange metadata from a local cache or the
   * network, keeps per-market lookup maps, and builds signed REST requests for broker customization
   * and leverage changes. The signed calls share one pattern: read settings, add the server time
   * offset to the clock, format a query with a 30000 ms receive window, sign it with HMAC-SHA256 and
   * post the full URL through getApi(true). Results are wrapped in Rx Observables created with
   * Observable.create, so the request work runs only when a caller subscribes. Most failures reach
   * the subscriber as a value through onNext rather than through onError. Package-level static
   * accessors expose private state to collaborating classes.
   */






    /**
     * Returns an Observable of exchange info for a market. In offline mode it first tries a
     * locally stored copy; otherwise, or if no usable copy is found, it falls back to a live
     * request.
     */
    private Observable loadExchangeInfo(String market, boolean offlineMode) {

        // Serve the locally stored exchange info when it can be read
        if (offlineMode) {
            try {
                String jsonString = null;
                try {
                    // The file cache is tried first and the bundled asset only when the cache is
                    // missing or empty. A read exception leaves jsonString null and skips straight
                    // to the network path.
                    jsonString = FileCache.getInstance().readFile("apiExchangeInfo.json");
                    if (jsonString == null || jsonString.isEmpty())
                        jsonString = StringUtils.readAsset(context, "apiExchangeInfo.json");
                } catch (Exception e) {
                }

                if (jsonString != null && !jsonString.isEmpty()) {

                    Type listType = new TypeToken<BNCExchangeInfoResponse>() {
                    }.getType();

                    // A Gson parse failure throws into the outer catch, which also falls through
                    // to the network request instead of failing the caller.
                    BNCExchangeInfoResponse response = new Gson().fromJson(jsonString, listType);
                    if (response != null) {
                        // The parsed response is captured once and replayed to each subscriber as
                        // a single onNext followed by onCompleted.
                        return Observable.create(new Observable.OnSubscribe<BNCExchangeInfoResponse>() {

                            @Override
                            public void call(Subscriber<? super BNCExchangeInfoResponse> subscriber) {
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
            }
        }
        // This point is reached when offline mode is off, no cached JSON exists, or parsing failed
        // or produced null.
        if (listening)
            return getActiveApi().getExchangeInfo(market);
        else
            return getApiService().getExchangeInfo(market);
    }

    /**
     * The static helpers below let classes in this package read private fields or trigger private
     * behaviour on a given repository instance without widening field visibility.
     */
    static Subscription getTickerSubscription(OrdersRepository repository) {
        return repository.tickerSubscription;
    }

    static void refreshOrders(OrdersRepository repository) {
        // Delegates to recreateApiService on the given repository.
        repository.recreateApiService();
    }

    static ArrayList getListeners(OrdersRepository repository) {
        return repository.listeners;
    }

    static ArrayList getBufferedUpdates(OrdersRepository repository) {
        return repository.bufferedUpdates;
    }

    static ArrayList getOrderDetailCallbacks(OrdersRepository repository) {
        return repository.orderDetailCallbacks;
    }

    static void applyOrderBookUpdate(OrdersRepository repository, BNCOrderBookUpdateResponse response) {
        // Forwards an order-book update from outside the class into the instance's own handler.
        repository.applyOrderBookUpdate(response);
    }

    static ArrayList getOpenOrderItems(OrdersRepository repository) {
        return repository.openOrders;
    }

    static int getApiKeyLength() {
        return API_KEY_LENGTH;
    }

    // The fewer milliseconds left in the window, the longer the delay
    private int computeDelay(String symbol, boolean futures) {

        // The client's used weight is subtracted from getWindowMs() to get the remaining budget
        // that picks the delay tier.
        int usedMs = futures ? FuturesClientHolder.getInstance().getUsedWeight() : SpotClientHolder.getInstance().getUsedWeight();
        int timeLeft = getWindowMs() - usedMs;
        double nt = 0;
        // Tiers are checked from the smallest remaining budget upward, so the first match wins.
        // For example, a remaining 150 fails the <20, <50 and <100 checks and matches <200, giving
        // nt = 3 and a 3000 ms delay. A negative remainder also lands in the 20-second tier.
        if (timeLeft < 20) nt = 20;
        else if (timeLeft < 50) nt = 10;
        else if (timeLeft < 100) nt = 5;
        else if (timeLeft < 200) nt = 3;
        else if (timeLeft < 300) nt = 2;
        else if (timeLeft < 400) nt = 1;
        else nt = 0;

        // nt is in seconds; multiplying by 1000 converts it to the millisecond value returned.
        return (int) (nt * 1000);
    }

    static SimpleDateFormat getDateTimeMillisFormat(OrdersRepository repository) {
        return repository.isoDateMillisFormat;
    }

    static String getDefaultLabel() {
        return tradingPairs;
    }

    static SimpleDateFormat getDayFormat(OrdersRepository repository) {
        return repository.dayFormat;
    }

    /**
     * Looks up exchange info for a pair in the map that matches the market type. A null argument,
     * an unknown market type or a missing pair all return null.
     */
    private ExchangeInfoItem findExchangeInfoItem(String pair, String marketType) {
        if (pair == null || marketType == null)
            return null;

        switch (marketType) {
            case "FUTURES":
                // containsKey is checked before get so that an absent pair falls through to the
                // shared null return.
                if (futuresItems.containsKey(pair))
                    return (ExchangeInfoItem) futuresItems.get(pair);
                break;
            case "FUT_COIN_M":
                if (coinMExchangeInfo.containsKey(pair))
                    return (ExchangeInfoItem) coinMExchangeInfo.get(pair);
                break;
            // Cross and isolated margin trade the spot symbols.
            case "MARGIN":
            case "MARGIN_ISO":
            case "EXCHANGE":
                if (exchangeInfoItems.containsKey(pair))
                    return (ExchangeInfoItem) exchangeInfoItems.get(pair);
                break;
        }

        return null;
    }


    /**
     * Reports whether both the primary key and secret are set and non-empty. In futures mode that
     * alone decides the result; in other modes the active flag must also be true.
     */
    public boolean hasApiKeys() {

        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        boolean apiKeysAvailable = true;

        if (apiKey == null || apiKey.isEmpty())
            apiKeysAvailable = false;
        if (apiSecret == null || apiSecret.isEmpty())
            apiKeysAvailable = false;
        if (AppSettings2.getInstance(context).isFuturesMode())
            return apiKeysAvailable;
        else return active && apiKeysAvailable;
    }

    /**
     * Collects the distinct, non-empty symbols of all futures exchange-info items. It returns an
     * empty list when the map is null or empty.
     */
    public ArrayList getFuturesSymbols() {

        ArrayList futuresSymbols = new ArrayList<String>();
        if (futuresItems != null) {

            Set set = futuresItems.entrySet();
            for (Object entryObject : set) {
                Map.Entry entry = (Map.Entry) entryObject;
                ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                String key = item.getSymbol();
                // Several map keys can hold items with the same symbol; the contains check keeps
                // each symbol once and keeps insertion order from the map's iteration.
                if (StringUtils.isNotEmpty(key))
                    if (!futuresSymbols.contains(key))
                        futuresSymbols.add(key);
            }
        }
        return futuresSymbols;
    }

    // True while the stored key or secret is missing, so nothing signed can be sent.
    public boolean checkCredentials() {

        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        return apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty();
    }

    /**
     * Registers a customer id with the broker through the futures user-customization endpoint.
     * Key, secret and customer id are given by the caller; the broker id and testnet flag come
     * from settings at subscription time.
     */
    public Observable customizeBrokerUser(String apiKey, String apiSecret, final String customerId) {
        return Observable.create(new Observable.OnSubscribe<BNCBrokerCustomizeUserResponse>() {
            @Override
            public void call(final Subscriber<? super BNCBrokerCustomizeUserResponse> subscriber) {

                boolean tn = AppSettings2.getInstance(context).isTestnetEnabled();

                // The stored time offset aligns the local clock with the server's, since the
                // request is rejected when the timestamp falls outside the 30000 ms receive
                // window.
                String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));
                String brokerId = AppSettings2.getInstance(context).getBrokerId();

                // The signature is computed over exactly this string, so the parameter order and
                // values here must match the query sent in fullUrl byte for byte.
                String queryString = String.format("customerId=%1$s&brokerId=%2$s&recvWindow=%3$s&timestamp=%4$s", customerId, brokerId, "30000", timestamp);

                String signatureKey = signHmacSha256(queryString, apiSecret);

                // The testnet flag from settings decides between the test and live futures hosts.
                String apiBaseUrl = tn ? "https://testnet.binancefuture.com/fapi/v1" : "https://fapi.binance.com/fapi/v1";
                String path = "/apiReferral/userCustomization";

                String fullUrl = apiBaseUrl + path + "?" + queryString + "&" + "signature=" + signatureKey;

                Observable bObs = getApi(true).postBrokerUserUpdate(apiKey, fullUrl);
                if (bObs != null) {
                    bObs.subscribe(new Subscriber<BNCBrokerCustomizeUserResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Every error path emits a response carrying just the customer id, so
                            // subscribers cannot tell an existing id, a rejected key or a network
                            // error apart by this value alone.
                            BNCBrokerCustomizeUserResponse bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);

                            if (e instanceof HttpException) {
                                String errorBodyText = null;

                                // A 400 whose message says the id already exists or was used, and
                                // any 401, each produce the same customer-id-only response.
                                if (((retrofit2.HttpException) e).code() == 400) {
                                    try {
                                        JSONObject jObjError = new JSONObject(errorBodyText = ((HttpException) e).response().errorBody().string());
                                        String errorStr = jObjError.getString("msg");

                                        if (errorStr.contains("APIAGENT_CUSTOMERID_IS_EXIST")) {
                                            bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);
                                        } else if (errorStr.contains("The customer id has been used")) {
                                            bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);
                                        }
                                    } catch (Exception ex) {
                                    }
                                } else if (((retrofit2.HttpException) e).code() == 401) {
                                    bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                                    bncBrokerCustomizeUserResponse.setCustomerId(customerId);
                                }

                                try {
                                    // The error body is parsed again looking for the
                                    // timestamp-window message. When it is found, syncServerTime()
                                    // is called so that later requests use a fresh offset.
                                    JSONObject jObjError = new JSONObject(errorBodyText != null ? errorBodyText : ((HttpException) e).response().errorBody().string());
                                    String errorStr = jObjError.getString("msg");
                                    if (errorStr.contains("Timestamp for this request is outside")) {
                                        syncServerTime();
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            // The error is converted into a normal value followed by completion,
                            // so subscribers to this Observable never see onError from a failed
                            // request.
                            subscriber.onNext(bncBrokerCustomizeUserResponse);
                            subscriber.onCompleted();

                        }

                        @Override
                        public void onNext(BNCBrokerCustomizeUserResponse response) {
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public boolean isLoading() {
        return false;
    }

    public ArrayList getOrderList() {
        return new ArrayList();
    }

    /**
     * Same flow as customizeBrokerUser, but it signs with the API agent code from settings and
     * posts to the spot user-customization endpoint on the spot hosts. Only the existing-id
     * message is matched on a 400; 401 gets no special case.
     */
    public Observable customizeBrokerAgent(String apiKey, String apiSecret, final String customerId) {
        return Observable.create(new Observable.OnSubscribe<BNCBrokerCustomizeUserResponse>() {
            @Override
            public void call(final Subscriber<? super BNCBrokerCustomizeUserResponse> subscriber) {

                boolean tn = AppSettings2.getInstance(context).isTestnetEnabled();

                String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));
                String apiAgentFullCode = AppSettings2.getInstance(context).getApiAgentCode();

                // customerId, apiAgentCode, recvWindow and timestamp are the signed parameters;
                // the signature is appended after them and is not part of the signed text.
                String queryString = String.format("customerId=%1$s&apiAgentCode=%2$s&recvWindow=%3$s&timestamp=%4$s", customerId, apiAgentFullCode, "30000", timestamp);

                String signatureKey = signHmacSha256(queryString, apiSecret);

                String apiBaseUrl = tn ? "https://testnet.binance.vision/sapi/v1" : "https://api.binance.com/sapi/v1";
                String path = "/apiReferral/userCustomization";

                String fullUrl = apiBaseUrl + path + "?" + queryString + "&" + "signature=" + signatureKey;

                Observable bObs = getApi(true).postBrokerCustomizeUser(apiKey, fullUrl);
                if (bObs != null) {
                    bObs.subscribe(new Subscriber<BNCBrokerCustomizeUserResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            BNCBrokerCustomizeUserResponse bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);

                            if (e instanceof HttpException) {
                                String errorBodyText = null;

                                if (((retrofit2.HttpException) e).code() == 400) {
                                    try {
                                        JSONObject jObjError = new JSONObject(errorBodyText = ((HttpException) e).response().errorBody().string());
                                        String errorStr = jObjError.getString("msg");

                                        if (errorStr.contains("APIAGENT_CUSTOMERID_IS_EXIST")) {
                                            bncBrokerCustomizeUserResponse = new BNCBrokerCustomizeUserResponse();
                                            bncBrokerCustomizeUserResponse.setCustomerId(customerId);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                                try {
                                    JSONObject jObjError = new JSONObject(errorBodyText != null ? errorBodyText : ((HttpException) e).response().errorBody().string());
                                    String errorStr = jObjError.getString("msg");
                                    if (errorStr.contains("Timestamp for this request is outside")) {
                                        syncServerTime();
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            // As with the broker variant, any failure becomes a customer-id-only
                            // response delivered through onNext.
                            subscriber.onNext(bncBrokerCustomizeUserResponse);
                            subscriber.onCompleted();

                        }

                        @Override
                        public void onNext(BNCBrokerCustomizeUserResponse response) {
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Emits exactly one APIKeyStatus for the given key id and operation type. A null or empty
     * operationType falls back to the one stored in settings, and that resolved value is echoed in
     * every status.
     */
    public Observable checkApiKeyStatus(final int apiKeyID, final String operationType, String apiKey, String apiSecret, final String property) {

        return Observable.create(new Observable.OnSubscribe<APIKeyStatus>() {

            @Override
            public void call(Subscriber<? super APIKeyStatus> subscriber) {

                String defaultOperationType;
                if (operationType == null || operationType.isEmpty()) {
                    defaultOperationType = AppSettings2.getInstance(context).getTradingMode();
                } else
                    defaultOperationType = operationType;

                // Missing key or secret yields an invalid status with no network call.
                if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
                    subscriber.onNext(new APIKeyStatus(apiKeyID, defaultOperationType, false));
                    subscriber.onCompleted();
                } else {
                    // checkCredentials is trusted for the verdict. Its errors and a null
                    // Observable both map to an invalid status rather than an error.
                    Observable<Pair<Boolean, Date>> retObs = checkCredentials(apiKey, apiSecret, defaultOperationType);
                    if (retObs != null) {
                        retObs.subscribe(new Subscriber<Pair<Boolean, Date>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onNext(new APIKeyStatus(apiKeyID, defaultOperationType, false));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Pair<Boolean, Date> result) {
                                // A non-null result counts as valid unless its first element says
                                // otherwise. A null first keeps true, and a null result gives
                                // false.
                                Boolean isValidApiKey = false;
                                if (result != null)
                                    isValidApiKey = true;
                                if (result != null) {

                                    if (result.first != null)
                                        isValidApiKey = result.first;
                                }
                                subscriber.onNext(new APIKeyStatus(apiKeyID, defaultOperationType, isValidApiKey));
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onNext(new APIKeyStatus(apiKeyID, defaultOperationType, false));
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * Argument positions map onto createOrdersObservable as follows: allOrders fills the futures
     * slot, getPrice the refresh-from-exchange slot, and pairName the allOrdersFrom slot, with no
     * explicit credentials.
     */
    public Observable getOrdersForSymbol(int limit, boolean allOrders, boolean getPrice, String pairName) {
        return createOrdersObservable(limit, allOrders, getPrice, pairName, null);
    }

    /**
     * Reads the primary key and secret from settings at call time. The last argument is passed
     * into setLeverageRequest's final parameter, which that method treats as the operation type.
     */
    public Observable setLeverageWithCredentials(String leverageValue, String baseAsset, String quoteAsset, String futuresType, String isCrossMode, String marginAsset) {

        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        return setLeverageRequest(leverageValue, baseAsset, quoteAsset, futuresType, isCrossMode, apiKey, apiSecret, null, null, marginAsset);
    }

    public Observable getAccountInfo() {

        // Checks the selected account's key pair, the one the settings screen has just stored.
        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        return getEmptyAccount(apiKey, apiSecret);
    }

    public void refreshOrders() {
        // symbolNames must be non-null here. An empty map resets the streams, otherwise markets are
        // resubscribed, and a refresh is scheduled in both cases.
        if (symbolNames.isEmpty()) {
            loadSymbolNames();
        } else
            subscribeMarkets();

        scheduleRefresh();
    }

    public Observable createOrdersObservable(int maximum, boolean futures, boolean refreshFromExchange, String allOrdersFrom, APICredentials credentialsFromExchange) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {

            }
        });
    }

    /**
     * Uses the operation type stored in settings, so the leverage request targets whichever
     * futures family the app is set to.
     */
    public Observable setLeverage(String leverageValue, String baseAsset, String quoteAsset, String futuresType, String isCrossMode, String customApiKey, String customApiSecret, String apiFromExchange, String apiSecretFromExchange) {
        return setLeverageRequest(leverageValue, baseAsset, quoteAsset, futuresType, isCrossMode, customApiKey, customApiSecret, apiFromExchange, apiSecretFromExchange, AppSettings2.getInstance(context).getTradingMode());
    }

    // Checks the key pair against the exchange: one Pair of (valid, GenericError).
    public Observable getEmptyAccount(final String key, String secret) {
        return validateCredentials(key, secret);
    }

    /**
     * Turns a base asset and a quote asset that may carry a parenthesised suffix into a futures
     * symbol, placing quote before base. For example, base "USDT" with quote "BTC(PERP)" gives
     * "BTCUSDT_PERP", and a quote with no parentheses gives just quote + base.
     */
    public String buildFuturesSymbol(String baseAsset, String quoteAsset) {

        String finalSymbol = "";
        try {

            String dateStr = "";
            String base = baseAsset;
            String quote = quoteAsset;

            // Only a split into exactly two parts is treated as a suffix; any other shape keeps
            // the whole quote text and adds no suffix.
            if (quoteAsset.contains("(") == true) {
                String[] parts = quoteAsset.split("\\(");
                if (parts.length == 2) {
                    quote = parts[0];
                    dateStr = parts[1].replace(")", "");
                }
            }
            if (dateStr != null) {

                if (dateStr.equalsIgnoreCase("PERP"))
                    finalSymbol = quote + base + "_" + dateStr;
                else {
                    finalSymbol = quote + base;
                    if (!dateStr.isEmpty()) {
                        // For a numeric MMdd suffix, the two-digit current year is prefixed. When
                        // today's MMdd is already past the suffix, the next year is used instead.
                        // For example, today 0701 with suffix 0628 adds 1 to the year, while
                        // suffix 0927 keeps it.
                        Integer currentYear = Integer.valueOf((String) DateFormat.format("yy", new Date()));
                        Integer mmdd = Integer.valueOf((String) DateFormat.format("MMdd", new Date()));
                        // A non-numeric suffix other than PERP throws here and is caught.
                        // finalSymbol has already been set to quote + base, so that is returned
                        // without any suffix. A null quoteAsset throws earlier and returns the
                        // empty string.
                        Integer expiryDateStr = Integer.valueOf(dateStr);
                        if (mmdd > expiryDateStr) {
                            currentYear += 1;
                        }
                        finalSymbol += "_" + currentYear + dateStr;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return finalSymbol;
    }

    public void initSpotApi() {
        futuresClient = SpotClientHolder.getInstance().getRetrofit().create(ApiService.class);
    }

    public Observable getOrdersWithCredentials(boolean getPrice, APICredentials credentials) {

        // The orders limit is read from settings per mode: the futures limit in futures mode, the
        // spot limit otherwise.
        boolean futures = AppSettings2.getInstance(context).isFuturesMode();
        AppSettings2 settings = AppSettings2.getInstance(context);
        return createOrdersObservable(futures ? settings.getFuturesOrdersLimit() : settings.getSpotOrdersLimit(), futures, getPrice, null, credentials);
    }

    /**
     * Sends a leverage change for the pair and emits one GenericError-typed value. null means
     * success; a GenericError, possibly carrying the server's msg, means failure.
     */
    public Observable setLeverageRequest(String leverageValue, String baseAsset, String quoteAsset, String futuresType, String isCrossMode, String customApiKey, String customApiSecret, String apiFromExchange, String apiSecretFromExchange, String optionalParam) {

        return Observable.create(new Observable.OnSubscribe<GenericError>() {

            @Override
            public void call(Subscriber<? super GenericError> subscriber) {

                String operationType = null;
                // A null or empty optionalParam falls back to the operation type in settings; only
                // "FUTURES" and "FUT_COIN_M" (case-insensitive) send a request.
                if (optionalParam == null || optionalParam.isEmpty()) {
                    operationType = AppSettings2.getInstance(context).getTradingMode();
                } else
                    operationType = optionalParam;

                boolean tn = AppSettings2.getInstance(context).isTestnetEnabled();

                if (operationType.equalsIgnoreCase("FUTURES")) {
                    String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));
                    // The leverage is parsed as a double and truncated, so "12.7" is sent as 12. A
                    // non-numeric value throws inside the subscription. The symbol comes from
                    // buildFuturesSymbol.
                    String queryString = String.format("symbol=%1$s&leverage=%2$s&recvWindow=%3$s&timestamp=%4$s", buildFuturesSymbol(baseAsset, quoteAsset), String.valueOf(Double.valueOf(leverageValue).intValue()), "30000", timestamp);

                    String signatureKey = signHmacSha256(queryString, customApiSecret);

                    String apiBaseUrl = tn ? "https://testnet.binancefuture.com/fapi/v1" : "https://fapi.binance.com/fapi/v1";
                    String path = "/leverage";

                    String fullUrl = apiBaseUrl + path + "?" + queryString + "&" + "signature=" + signatureKey;
                    Observable bObs = getApi(true).postLeverage(customApiKey, fullUrl);
                    if (bObs != null) {
                        bObs.subscribe(new Subscriber<BNCUpdateLeverageResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures are reported through onNext as a GenericError. Its
                                // message is set only when the HTTP error body has a msg field.
                                GenericError gError = new GenericError();
                                try {
                                    if (e instanceof HttpException) {
                                        JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                                        String errorStr = jObjError.getString("msg");
                                        gError.setMessage(errorStr);
                                    }
                                } catch (Exception ex) {
                                }
                                subscriber.onNext(gError);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCUpdateLeverageResponse genericResponse) {
                                // A non-null response emits null, meaning success; a null response
                                // emits an empty GenericError.
                                GenericError gError = null;
                                if (genericResponse == null) {
                                    gError = new GenericError();
                                }
                                subscriber.onNext(gError);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (operationType.equalsIgnoreCase("FUT_COIN_M")) {

                    // Identical to the USD-margined branch except for the coin-margined host
                    // family, so any change to signing or parsing must be made in both branches.
                    String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));
                    String queryString = String.format("symbol=%1$s&leverage=%2$s&recvWindow=%3$s&timestamp=%4$s", buildFuturesSymbol(baseAsset, quoteAsset), String.valueOf(Double.valueOf(leverageValue).intValue()), "30000", timestamp);

                    String signatureKey = signHmacSha256(queryString, customApiSecret);

                    String apiBaseUrl = tn ? "https://testnet.binancefuture.com/dapi/v1" : "https://dapi.binance.com/dapi/v1";
                    String path = "/leverage";

                    String fullUrl = apiBaseUrl + path + "?" + queryString + "&" + "signature=" + signatureKey;
                    Observable bObs = getApi(true).postLeverage(customApiKey, fullUrl);
                    if (bObs != null) {
                        bObs.subscribe(new Subscriber<BNCUpdateLeverageResponse>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                GenericError gError = new GenericError();
                                try {
                                    if (e instanceof HttpException) {
                                        JSONObject jObjError = new JSONObject(((HttpException) e).response().errorBody().string());
                                        String errorStr = jObjError.getString("msg");
                                        gError.setMessage(errorStr);
                                    }
                                } catch (Exception ex) {
                                }
                                subscriber.onNext(gError);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCUpdateLeverageResponse genericResponse) {
                                GenericError gError = null;
                                if (genericResponse == null) {
                                    gError = new GenericError();
                                }
                                subscriber.onNext(gError);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else {
                    // Any other operation type gets an empty GenericError with no request sent.
                    GenericError gError = new GenericError();
                    subscriber.onNext(gError);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * The work of this Observable is done by CredentialsChecker, built with this repository, the
     * credentials string, the symbol and the maximum.
     */
    public Observable getOrderHistory(String symbolID, String credentials, String from, int maximum) {

        return Observable.create(new CredentialsChecker(this, credentials, symbolID, maximum));
    }

    public ArrayList getOpenOrders(String setupForOperationType, String from, boolean maximum) {
        return new ArrayList<>();
    }

    public void initFuturesApi() {
        // Builds the service from the futures client's Retrofit instance and stores it in
        // futuresApi.
        futuresApi = FuturesClientHolder.getInstance().getRetrofit().create(ApiService.class);
    }

    public Observable placeOrder(String buyPrice, String sellPrice, String quantity) {

        // Primary key and secret are read from settings when this method is called, not when the
        // returned Observable is subscribed.
        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        return getOrderTradeValue(buyPrice, sellPrice, quantity, apiKey, apiSecret, null, null);
    }

    public Observable setMarginType(String marginType, String market, String coin) {

        // Primary key and secret come from settings at call time. The exchange-specific credential
        // argument is passed as null.
        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String apiSecret = AppSettings2.getInstance(context).getApiSecret();

        return setMarginType(marginType, market, coin, apiKey, apiSecret, null);
    }

    // Checks the key pair just stored in a slot against the exchange: one Pair of (valid, GenericError).
    public Observable getEmptyOrderStatus(final String symbolID, String apiKey, final String operationType, final int positionSide) {
        return validateCredentials(symbolID, apiKey);
    }

  /*
   * Keeps trading state for the app and builds signed REST requests for spot, margin, USD-margined
   * futures and coin-margined futures. Most public methods return cold Rx Observables made with
   * Observable.create, so nothing is sent until something subscribes. At that point each one reads
   * the market type, testnet flag and credentials from AppSettings2. Each query carries a timestamp
   * shifted by the repository's time offset, is signed with the API secret and is appended to a base
   * URL chosen by market type and testnet. Most failures are emitted as a GenericError value
   * followed by onCompleted rather than sent through onError. The per-market exchange-info maps feed
   * the contract multiplier lookup.
   */
    private ArrayList ordersList;
    private ArrayList positionsList;
    private String selectedSymbol;
    private ArrayList marketsList;
    /**
     * Tickers keyed concurrently, next to the three exchange-info maps below, one per market type;
     * getContractMultiplier only reads the map that matches the requested market type.
     */
    private ConcurrentHashMap tickersMap;
    private Map pricesMap;

    /**
     * Returns the contract multiplier for a pair, or 1.0 when the market type's map is null or
     * holds no matching item. FUTURES and FUT_COIN_M take their symbol from getFuturesSymbol. Any
     * other market type, including null, is treated as spot. For example, marketType "spot", coin
     * "btc" and market "usdt" looks up "BTCUSDT" under "EXCHANGE".
     */
    public double getContractMultiplier(String market, String coin, String marketType) {
        double multiplier = 1.0;
        // The null check comes first so that a null marketType falls through to the spot branch
        // instead of throwing.
        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            if (futuresItems != null) {
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(market, coin), "FUTURES");
                if (item != null) {
                    multiplier = item.getMultiplier();
                }
            }
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
            // Same as the FUTURES branch, but searches the coin-margined map under the
            // "FUT_COIN_M" key.
            if (coinMExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(market, coin), "FUT_COIN_M");
                if (item != null) {
                    multiplier = item.getMultiplier();
                }
            }
        } else if (exchangeInfoItems != null) {
            // Spot symbols are written as coin followed by market, e.g. BTCUSDT
            ExchangeInfoItem item = findExchangeInfoItem(coin.toUpperCase() + market.toUpperCase(), "EXCHANGE");
            if (item != null) {
                multiplier = item.getMultiplier();
            }
        }
        return multiplier;
    }

    /**
     * For every saved account that has credentials, queues requestAccountOrders (spot) and then
     * getAccountInfo (futures). The zip below therefore receives results in pairs, in account order.
     * Accounts without credentials are skipped, and when no account has any, nothing is
     * subscribed.
     */
    public void registerBrokerUsers() {
        ArrayList accounts = AppSettings2.getInstance(context).getAccounts();
        if (accounts != null) {
            List requests = new ArrayList<>();
            for (InfoAccountItem item : (ArrayList<InfoAccountItem>) accounts) {
                APICredentials credentials = AppSettings2.getInstance(context).getCredentials(item.getId());
                if (credentials != null) {
                    requests.add(requestAccountOrders(credentials));
                    requests.add(getAccountInfo(credentials));
                }
            }
            if (!requests.isEmpty()) {
                // Rx zip waits until every queued request has emitted once, then passes all
                // results to call in the order they were queued. If any request fails, the whole
                // zip ends in onError.
                Observable.zip(requests, new FuncN() {
                    @Override
                    public ArrayList call(Object... results) {
                        ArrayList responses = new ArrayList<>();
                        for (Object result : results) {
                            responses.add((BNCBrokerNewUserResponse) result);
                        }
                        return responses;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                    public void onResults(ArrayList responses) {
                        // Null responses are dropped before saving. If every response was null, an
                        // empty list is still passed to saveBrokerUsers.
                        ArrayList validResponses = new ArrayList<>();
                        if (responses != null) {
                            for (BNCBrokerNewUserResponse response : (ArrayList<BNCBrokerNewUserResponse>) responses) {
                                if (response != null) {
                                    validResponses.add(response);
                                }
                            }
                        }
                        OrdersRepository.saveBrokerUsers(OrdersRepository.this, validResponses);
                    }

                    @Override
                    public void onNext(Object value) {
                        onResults((ArrayList) value);
                    }

                    @Override
                    public void onCompleted() {}

                    // An error from any request ends here with nothing logged, and saveBrokerUsers
                    // is not called.
                    @Override
                    public void onError(Throwable throwable) {}
                });
            }
        }
    }

    /**
     * Emits one Pair of (price, error) for an order, taking the average price of the account's
     * trades of the symbol with a matching orderId. EXCHANGE uses the spot trades path, and MARGIN and
     * MARGIN_ISO use the margin trades path. FUTURES and FUT_COIN_M use their futures hosts. Any
     * other market type builds an empty URL. A null or empty coin returns (null, GenericError)
     * without making a request.
     */
    public Observable getOrderTradeValue(String market, String coin, String orderId, String apiKey, String apiSecret, String side, String type) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handle(Subscriber subscriber) {
                String coinName = coin;
                if (coinName != null && !coinName.isEmpty()) {
                    String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                    boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                    // Local epoch milliseconds plus getTimeOffset. For example, 1700000000000 with
                    // an offset of -250 is sent as "1699999999750", together with
                    // recvWindow=30000.
                    String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));
                    // Coin then market, both upper-cased: coin "eth" and market "btc" give
                    // "ETHBTC". Neither value may be null here.
                    String symbol = coin.toUpperCase() + market.toUpperCase();
                    String query = String.format("symbol=%1$s&recvWindow=30000&timestamp=%2$s", symbol, timestamp);
                    // The isolated flag is added before signing, so the signature covers it.
                    if (marketType.equalsIgnoreCase("MARGIN_ISO")) {
                        query = query + "&isIsolated=true&symbol=" + symbol;
                    }
                    // Signing has to happen after the query is final, because the signature is
                    // appended as the last parameter and covers exactly this string.
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    // Nested choice: EXCHANGE is tested first. Any type that is neither MARGIN nor
                    // MARGIN_ISO is then tried as FUTURES or FUT_COIN_M. The last branch serves
                    // both margin types.
                    String url = marketType.equalsIgnoreCase("EXCHANGE")
                            ? new StringBuilder()
                            .append(testnet ? "https://testnet.binance.vision/api/v3/myTrades"
                            : "https://api.binance.com/api/v3/myTrades").append("?").append(query).append("&signature=")
                            .append(signature).toString()
                            : !marketType.equalsIgnoreCase("MARGIN") && !marketType.equalsIgnoreCase("MARGIN_ISO")
                            ? marketType.equalsIgnoreCase("FUTURES")
                            ? new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/fapi/v1/userTrades"
                            : "https://fapi.binance.com/fapi/v1/allOrders").append("?").append(query).append("&signature=")
                            .append(signature).toString()
                            : marketType.equalsIgnoreCase("FUT_COIN_M")
                            ? new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/dapi/v1/userTrades"
                            : "https://dapi.binance.com/dapi/v1/allOrders").append("?").append(query).append("&signature=")
                            .append(signature).toString() : ""
                            : new StringBuilder()
                            .append(testnet ? "https://testnet.binance.vision/sapi/v1/margin/myTrades"
                            : "https://api.binance.com/sapi/v1/margin/myTrades").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    // The API key travels as a separate argument, not in the URL. A null
                    // observable from the service is reported through onError instead of as an
                    // emitted Pair.
                    Observable observable = OrdersRepository.this.getApi(true).getOrderTrades(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onTrades(ArrayList trades) {
                                Double value = null;
                                GenericError error;
                                // Any non-null list counts as success, even an empty one or one
                                // with no matching trade. In that case the Pair is (null, null).
                                if (trades != null) {
                                    value = null;
                                    double quantity = 0, cost = 0;
                                    // The order's trades give their quantity-weighted average price
                                    for (BNCOrderTradeResponse response : (ArrayList<BNCOrderTradeResponse>) trades) {
                                        // Order ids are compared as strings, ignoring case. For
                                        // example, trades for orders "7", "9" and "9" at prices
                                        // 10.5, 10.55 and 10.6 of 1, 1 and 3, with orderId "9",
                                        // yield (10.55 + 3 * 10.6) / 4 = 10.5875.
                                        // The futures hosts' allOrders items are whole orders: their executed
                                        // quantity at their average price.
                                        if (response.getOrderId().equalsIgnoreCase(orderId)) {
                                            boolean order = response.getQty() == null;
                                            double filled = StringUtils.getDoubleValue(order ? response.getExecutedQty() : response.getQty());
                                            quantity += filled;
                                            cost += filled * StringUtils.getDoubleValue(order ? response.getAvgPrice() : response.getPrice());
                                        }
                                    }
                                    // Rounded to the pair's price decimals once its exchange info is in:
                                    // 3399.8421 at 2 decimals gives 3399.84.
                                    ExchangeInfoItem info = findExchangeInfoItem(symbol, marketType);
                                    if (quantity > 0) value = info == null ? cost / quantity : StringUtils.getDoubleValue(StringUtils.getDecimalFormattedPrice(cost / quantity, info.getAllowedPriceDecimals()));
                                    error = null;
                                } else {
                                    error = new GenericError();
                                }
                                subscriber.onNext(new Pair<>(value, error));
                                subscriber.onCompleted();
                            }

                            // Turns failures into coded errors. A missing proxy becomes
                            // ERROR_CODE_5000. HTTP 429 and 418 get the too-many-requests text
                            // with the status in parentheses, and 503 gets the unavailable text.
                            // Any other HTTP status becomes ERROR_CODE_0000. Other throwables keep
                            // the plain GenericError.
                            @Override
                            public void onError(Throwable throwable) {
                                GenericError error = new GenericError();
                                if (throwable instanceof NoProxyAvailableException) {
                                    error = new GenericError("ERROR_CODE_5000");
                                    error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                            .getString(com.zalvelio.forbittrex.R.string.servers_not_available_error_text));
                                } else if (throwable instanceof HttpException) {
                                    retrofit2.HttpException httpException = (HttpException) throwable;
                                    // A 200 status keeps the plain GenericError created above.
                                    if (httpException.code() != 200) {
                                        if (httpException.code() == 429) {
                                            error = new GenericError("ERROR_CODE_0429");
                                            error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                                    .getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text)
                                                    + "(429)");
                                        } else if (httpException.code() == 418) {
                                            error = new GenericError("ERROR_CODE_0418");
                                            error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                                    .getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text)
                                                    + "(418)");
                                        } else if (httpException.code() == 503) {
                                            error = new GenericError("ERROR_CODE_0503");
                                            error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                                    .getString(com.zalvelio.forbittrex.R.string.unavailable_api_requests_error_text));
                                        } else {
                                            error = new GenericError("ERROR_CODE_0000");
                                        }
                                    }
                                }
                                // Failures are emitted as (null, error) and then completed, so
                                // callers check the second value instead of handling onError.
                                subscriber.onNext(new Pair<>(null, error));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onTrades((ArrayList) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                    return;
                }
                // Reached only when coin is null or empty.
                subscriber.onNext(new Pair<>(null, new GenericError()));
                subscriber.onCompleted();
            }

            @Override
            public void call(Object value) {
                // OnSubscribe entry point: it forwards to handle, so the request is built on
                // whichever thread subscribes.
                handle((Subscriber) value);
            }
        });
    }

    /**
     * For FUTURES and FUT_COIN_M, sets the symbol's margin type and emits null on success or a
     * GenericError on failure. The two branches differ only in host and path. For any other market
     * type the subscriber receives neither a value nor onCompleted.
     */
    public Observable setMarginType(String marginType, String market, String coin, String apiKey, String apiSecret, String positionSide) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handle(Subscriber subscriber) {
                String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                boolean isFutures = marketType.equalsIgnoreCase("FUTURES");
                // Default value, sent when the request is "CROSS" in any case. "ISOLATED" maps to
                // ISOLATED, and any other value, or null, sends an empty marginType.
                String binanceMarginType = "CROSSED";
                if (isFutures) {
                    String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));
                    String symbol = OrdersRepository.this.buildFuturesSymbol(market, coin);
                    String requestedType = marginType;
                    if (requestedType != null) {
                        if (requestedType.equalsIgnoreCase("ISOLATED")) {
                            binanceMarginType = "ISOLATED";
                        } else if (!marginType.equalsIgnoreCase("CROSS")) {
                            binanceMarginType = "";
                        }
                    } else {
                        binanceMarginType = "";
                    }
                    // The parameter order is symbol, marginType, recvWindow, timestamp, and the
                    // signature is computed over exactly this string.
                    String query = String.format("symbol=%1$s&marginType=%2$s&recvWindow=30000&timestamp=%3$s", symbol, binanceMarginType, timestamp);
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    String url = new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/fapi/v1/marginType"
                            : "https://fapi.binance.com/fapi/v1/marginType").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    Observable observable = OrdersRepository.this.getApi(true).postMarginType(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onMarginTypeResponse(BNCUpdateMarginTypeResponse response) {
                                // A null body counts as failure, and any non-null response counts
                                // as success.
                                GenericError error = response == null ? new GenericError() : null;
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        // Reads the error body as JSON with a msg field. If
                                        // reading or parsing throws, the exception is dropped and
                                        // a plain GenericError is emitted.
                                        JSONObject object = new JSONObject(httpException.response().errorBody().string());
                                        // The margin type is already the requested one
                                        if (object.getString("msg").contains("No need to change")) {
                                            // Emits null exactly as on success, so asking for the
                                            // margin type already in place is not reported as an
                                            // error.
                                            subscriber.onNext(null);
                                            subscriber.onCompleted();
                                            return;
                                        }
                                        error.setMessage(object.getString("msg"));
                                    }
                                } catch (Exception ignored) {}
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onMarginTypeResponse((BNCUpdateMarginTypeResponse) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    // Same margin-type mapping and query as the FUTURES branch; only the
                    // coin-margined host and path differ.
                    String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));
                    String symbol = OrdersRepository.this.buildFuturesSymbol(market, coin);
                    String requestedType = marginType;
                    if (requestedType != null) {
                        if (requestedType.equalsIgnoreCase("ISOLATED")) {
                            binanceMarginType = "ISOLATED";
                        } else if (!marginType.equalsIgnoreCase("CROSS")) {
                            binanceMarginType = "";
                        }
                    } else {
                        binanceMarginType = "";
                    }
                    String query = String.format("symbol=%1$s&marginType=%2$s&recvWindow=30000&timestamp=%3$s", symbol, binanceMarginType, timestamp);
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    String url = new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/dapi/v1/marginType"
                            : "https://dapi.binance.com/dapi/v1/marginType").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    Observable observable = OrdersRepository.this.getApi(true).postMarginType(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onMarginTypeResponse(BNCUpdateMarginTypeResponse response) {
                                // As in the FUTURES branch, any non-null body is success and a
                                // null body is failure.
                                GenericError error = response == null ? new GenericError() : null;
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        JSONObject object = new JSONObject(httpException.response().errorBody().string());
                                        // The margin type is already the requested one
                                        if (object.getString("msg").contains("No need to change")) {
                                            subscriber.onNext(null);
                                            subscriber.onCompleted();
                                            return;
                                        }
                                        error.setMessage(object.getString("msg"));
                                    }
                                } catch (Exception ignored) {}
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onMarginTypeResponse((BNCUpdateMarginTypeResponse) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                }
            }

            @Override
            public void call(Object value) {
                handle((Subscriber) value);
            }
        });
    }

    /**
     * The stored key and secret are read when this method is called, not when the returned
     * Observable is subscribed.
     */
    public Observable validateCurrentCredentials() {
        return validateCredentials(AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret());
    }

    /**
     * Returns 0.0 until a ticker has been stored, so a zero result can also mean that no ticker
     * exists yet.
     */
    public double getLastPrice() {
        TickerResponse response = lastTicker;
        return response != null ? response.getLast() : 0.0;
    }

    /**
     * Always passes secondary as false.
     */
    public Observable fetchExchangeInfo(String marketType, boolean refresh) {
        return requestExchangeInfo(marketType, refresh, false);
    }

    /**
     * Fetches spot, FUTURES and FUT_COIN_M exchange info together, with refresh on, and emits a
     * single null once all three have emitted. An error in any of them produces the same null
     * emission, so the subscriber only learns that loading ended, not whether it succeeded.
     */
    public Observable fetchAllExchangeInfo() {
        return Observable.create(new Observable.OnSubscribe() {
            // zip needs a combiner, and the per-market results are discarded here.
            private static Void ignoreResults(Object[] results) {
                return null;
            }

            public void subscribeAll(Subscriber subscriber) {
                List requests = new ArrayList<>();
                requests.add(OrdersRepository.this.fetchExchangeInfo("EXCHANGE", true));
                requests.add(OrdersRepository.this.fetchExchangeInfo("FUTURES", true));
                requests.add(OrdersRepository.this.fetchExchangeInfo("FUT_COIN_M", true));
                // In Rx, zip completes without emitting if any source completes without a value.
                // In that case onDone is never reached, and the outer subscriber gets nothing,
                // because onCompleted below is empty.
                Observable.zip(requests, results -> ignoreResults(results)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(new Subscriber() {
                    public void onDone(Void result) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onNext(Object value) {
                        onDone((Void) value);
                    }

                    @Override
                    public void onCompleted() {}
                });
            }

            @Override
            public void call(Object value) {
                subscribeAll((Subscriber) value);
            }
        });
    }

    /**
     * Switches the position mode between one-way and hedge for the current futures market type,
     * using the stored credentials, and emits null or a GenericError. ONE_SIDED sends
     * dualSidePosition=false and HEDGE sends true. Any other value, or null, sends an empty value.
     * Only FUTURES and FUT_COIN_M send a request; for other types nothing is emitted.
     */
    public Observable setPositionMode(String positionMode) {
        return Observable.create(new Observable.OnSubscribe() {
            public void handle(Subscriber subscriber) {
                String apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiKey();
                String apiSecret = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiSecret();
                String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                // The same offset-adjusted timestamp used by the other signed requests, computed
                // once before the market-type branch.
                String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));
                String requestedMode = positionMode;
                String dualSidePosition;
                if (requestedMode != null) {
                    if (requestedMode.equalsIgnoreCase("ONE_SIDED")) {
                        dualSidePosition = "false";
                    } else if (positionMode.equalsIgnoreCase("HEDGE")) {
                        dualSidePosition = "true";
                    } else {
                        dualSidePosition = "";
                    }
                } else {
                    dualSidePosition = "";
                }
                if (marketType.equalsIgnoreCase("FUTURES")) {
                    String query = String.format("dualSidePosition=%1$s&recvWindow=30000&timestamp=%2$s", dualSidePosition, timestamp);
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    String url = new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/fapi/v1/positionSide/dual"
                            : "https://fapi.binance.com/fapi/v1/positionSide/dual").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    Observable observable = OrdersRepository.this.getApi(true).postApiResponse(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onPositionModeResponse(BNCAPIResponseBaseObject object) {
                                GenericError error = object == null ? new GenericError() : null;
                                // The local hedge flag follows the requested mode even when the
                                // body is null. Any mode other than HEDGE, in any case, stores
                                // false.
                                if (positionMode.equalsIgnoreCase("HEDGE")) {
                                    OrdersRepository.setFuturesHedgeMode(OrdersRepository.this, true);
                                } else {
                                    OrdersRepository.setFuturesHedgeMode(OrdersRepository.this, false);
                                }
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // On failure the hedge flag is left unchanged. Unlike
                                // updateMarginType, no server message is treated as success, and
                                // the message is copied only when the body parses as JSON.
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        error.setMessage(new JSONObject(httpException.response().errorBody().string()).getString("msg"));
                                    }
                                } catch (Exception ignored) {}
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onPositionModeResponse((BNCAPIResponseBaseObject) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    String query = String.format("dualSidePosition=%1$s&recvWindow=30000&timestamp=%2$s", dualSidePosition, timestamp);
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    String url = new StringBuilder()
                            .append(testnet ? "https://testnet.binancefuture.com/dapi/v1/positionSide/dual"
                            : "https://dapi.binance.com/dapi/v1/positionSide/dual").append("?").append(query)
                            .append("&signature=").append(signature).toString();
                    Observable observable = OrdersRepository.this.getApi(true).postApiResponse(apiKey, url);
                    if (observable != null) {
                        observable.subscribe(new Subscriber() {
                            public void onPositionModeResponse(BNCAPIResponseBaseObject object) {
                                GenericError error = object == null ? new GenericError() : null;
                                // Same as the FUTURES branch, but records the coin-margined hedge
                                // flag instead.
                                if (positionMode.equalsIgnoreCase("HEDGE")) {
                                    OrdersRepository.setCoinMHedgeMode(OrdersRepository.this, true);
                                } else {
                                    OrdersRepository.setCoinMHedgeMode(OrdersRepository.this, false);
                                }
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Same error handling as the FUTURES branch.
                                GenericError error = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        retrofit2.HttpException httpException = (HttpException) throwable;
                                        error.setMessage(new JSONObject(httpException.response().errorBody().string()).getString("msg"));
                                    }
                                } catch (Exception ignored) {}
                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object value) {
                                onPositionModeResponse((BNCAPIResponseBaseObject) value);
                            }

                            @Override
                            public void onCompleted() {}
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                }
            }

            @Override
            public void call(Object value) {
                handle((Subscriber) value);
            }
        });
    }

    /**
     * The work is done in CredentialsCheck, which receives this repository and
     * both keys; nothing runs until subscription.
     */
    public Observable validateCredentials(String apiKey, String apiSecret) {
        return Observable.create(new CredentialsCheck(this, apiKey, apiSecret));
    }

    public Observable requestExchangeInfo(String marketType, boolean refresh, boolean secondary) {
        // Each subscription runs ExchangeInfoOnSubscribe again with this repository and refresh;
        // it loads every market type.
        return Observable.create(new ExchangeInfoOnSubscribe(this, refresh));
    }

    public Observable loadOrdersForCurrentAccount(String symbol) {
        // The stored key and secret are read at call time and passed on to fetchPositionMode.
        return fetchPositionMode(symbol, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret());
    }

    public Observable submitOrder(double amount, double price, double stopPrice, String market, String coin, String side, String type) {
        // Never emits
        return Observable.create(new Observable.OnSubscribe() {
            // None of onNext, onCompleted or onError is ever called, so operators that wait for
            // completion, such as zip or toList, never finish on this Observable.
            public void handle(Subscriber subscriber) {}

            @Override
            public void call(Object value) {
                handle((Subscriber) value);
            }
        });
    }

    public ExchangeInfoItem getExchangeInfo(String market, String coin) {
        // market is the symbol and coin the trading mode, as findExchangeInfoItem takes them.
        return findExchangeInfoItem(market, coin);
    }

    public Observable observeMarketPair(String market, String coin) {
        // Never emits
        return Observable.create(new Observable.OnSubscribe() {
            // As with submitOrder, the subscriber never completes, so anything that waits for the
            // end of this stream waits indefinitely.
            public void handle(Subscriber subscriber) {}

            @Override
            public void call(Object value) {
                handle((Subscriber) value);
            }
        });
    }

  /*
   * Builds signed Binance REST requests for futures position mode, user-data-stream listen keys and
   * margin loans, and wraps each one in an RxJava Observable whose work runs only when it is
   * subscribed. Each request reads the API key, market type and testnet flag from AppSettings2, then
   * picks the spot, margin, fapi or dapi host for that market. Signed endpoints get an HMAC-SHA256
   * signature of their query string. Most inner-call failures are turned into ordinary onNext values
   * (null, or a GenericError with a code and localized message) followed by onCompleted, so callers
   * must inspect the emitted value instead of relying on onError. Position-mode results and
   * listen-key failures are also written into shared repository state.
   */
    private Timer timer;
    private ArrayList list;
    private HashMap map;
    private String text;
    private ArrayList items;


    // Hedge (dual side) position mode of each futures account, as last read or set.
    private boolean futuresDualSidePosition;
    private boolean coinMarginedDualSidePosition;

    static void setFuturesHedgeMode(OrdersRepository repository, boolean hedge) {
        repository.futuresDualSidePosition = hedge;
    }

    static void setCoinMHedgeMode(OrdersRepository repository, boolean hedge) {
        repository.coinMarginedDualSidePosition = hedge;
    }

    // Whether orders of this market type take a position side: its account is in hedge mode.
    public boolean isTradableSymbol(String marketType) {
        if ("FUTURES".equalsIgnoreCase(marketType)) return futuresDualSidePosition;
        return "FUT_COIN_M".equalsIgnoreCase(marketType) && coinMarginedDualSidePosition;
    }

    /**
     * Emits a PositionModeResponse, or null on any failure, and then completes; only FUTURES and
     * FUT_COIN_M are handled, and any other market type emits nothing and never completes.
     */
    public Observable fetchPositionMode(final String marketType, final String apiKey, final String apiSecret) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                runRequest((Subscriber) obj);
            }

            public void runRequest(final Subscriber subscriber) {
                // Settings are read inside the subscription, so each subscribe sees the current
                // market type and testnet flag, not the values at the time the Observable was
                // built.
                String marketTypeAux = AppSettings2.getInstance(context).getTradingMode();
                // A non-empty marketType argument overrides the stored one; null or "" falls back
                // to settings.
                if (marketType != null && !marketType.isEmpty()) {
                    marketTypeAux = marketType;
                }
                boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
                if (marketTypeAux.equalsIgnoreCase("FUTURES")) {
                    // The timestamp is the local clock plus timeOffset, so with timeOffset
                    // = -500 the server receives a time 500 ms behind the device clock;
                    // recvWindow=30000 lets Binance accept it within a 30 s window.
                    String query = String.format("recvWindow=30000&timestamp=%1$s",
                            String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset));
                    // The signature covers exactly this query string, so any parameter added later
                    // would have to be added before signing.
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    String urlPositionSide = (isTestnet ? "https://testnet.binancefuture.com/fapi/v1/positionSide/dual" : "https://fapi.binance.com/fapi/v1/positionSide/dual") + "?" + query + "&signature=" + signature;

                    // The apiKey goes in as its own argument while the signature is embedded in
                    // the full URL.
                    Observable<BNCPositionModeResponse> call = OrdersRepository.this.getApi(true).getPositionMode(apiKey, urlPositionSide);
                    if (call != null) {
                        call.subscribe(new Subscriber<BNCPositionModeResponse>() {
                            @Override
                            public void onNext(BNCPositionModeResponse response) {
                                PositionModeResponse positionModeResponse = null;
                                if (response != null) {
                                    positionModeResponse = new PositionModeResponse();
                                    positionModeResponse.setDualSidePosition(response.isDualSidePosition());
                                    // Caches the account's hedge-mode flag for USDⓈ-M futures in
                                    // repository state; a null response leaves the previous cached
                                    // value unchanged.
                                    OrdersRepository.this.futuresDualSidePosition = response.isDualSidePosition();
                                }
                                subscriber.onNext(positionModeResponse);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors from the inner call are not forwarded, so the caller sees
                                // the same null it would get from an empty response and cannot
                                // tell the two apart.
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
                        return;
                    }
                    subscriber.onError((Throwable) null);
                    subscriber.onCompleted();
                } else if (marketTypeAux.equalsIgnoreCase("FUT_COIN_M")) {
                    String query = String.format("recvWindow=30000&timestamp=%1$s",
                            String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset));
                    String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                    String urlPositionSide = (isTestnet ? "https://testnet.binancefuture.com/dapi/v1/positionSide/dual" : "https://dapi.binance.com/dapi/v1/positionSide/dual") + "?" + query + "&signature=" + signature;

                    Observable<BNCPositionModeResponse> call = OrdersRepository.this.getApi(true).getPositionMode(apiKey, urlPositionSide);
                    if (call != null) {
                        call.subscribe(new Subscriber<BNCPositionModeResponse>() {
                            @Override
                            public void onNext(BNCPositionModeResponse response) {
                                PositionModeResponse positionModeResponse = null;
                                if (response != null) {
                                    positionModeResponse = new PositionModeResponse();
                                    positionModeResponse.setDualSidePosition(response.isDualSidePosition());
                                    // Updates only the coin-margined flag; the USDⓈ-M flag is left
                                    // untouched.
                                    OrdersRepository.this.coinMarginedDualSidePosition = response.isDualSidePosition();
                                }
                                subscriber.onNext(positionModeResponse);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        });
                        return;
                    }
                    subscriber.onError((Throwable) null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Emits a Pair of listen key and GenericError: (key, null) on success and (null, error)
     * otherwise, always followed by onCompleted; the request is unsigned and needs only the API
     * key.
     */
    public Observable requestListenKey(final String marketType) {
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                runRequest((Subscriber) obj);
            }

            public void runRequest(final Subscriber subscriber) {
                String apiKey = AppSettings2.getInstance(context).getApiKey();
                // Without a stored key no request is sent; the caller gets (null, plain
                // GenericError) and the marketType argument is marked false in tickerCache.
                if (apiKey == null || apiKey.isEmpty()) {
                    tickerCache.put(marketType, false);
                    GenericError genericError = new GenericError();
                    subscriber.onNext(new Pair(null, genericError));
                    subscriber.onCompleted();
                } else {
                    String urlListenKey;
                    // A null or empty argument falls back to the stored market type, but
                    // tickerCache is always keyed by the original argument, which may be null.
                    String marketTypeAux = (marketType == null || marketType.isEmpty()) ? AppSettings2.getInstance(context).getTradingMode() : marketType;
                    final boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
                    if (marketTypeAux.equalsIgnoreCase("EXCHANGE")) {
                        urlListenKey = isTestnet ? "https://testnet.binance.vision/api/v3/userDataStream" : "https://api.binance.com/api/v3/userDataStream";
                    } else if (marketTypeAux.equalsIgnoreCase("MARGIN")) {
                        urlListenKey = isTestnet ? "https://testnet.binance.vision/sapi/v1/userDataStream" : "https://api.binance.com/sapi/v1/userDataStream";
                    } else if (marketTypeAux.equalsIgnoreCase("MARGIN_ISO")) {
                        urlListenKey = isTestnet ? "https://testnet.binance.vision/sapi/v1/userDataStream/isolated" : "https://api.binance.com/sapi/v1/userDataStream/isolated";
                    } else if (marketTypeAux.equalsIgnoreCase("FUTURES")) {
                        urlListenKey = isTestnet ? "https://testnet.binancefuture.com/fapi/v1/listenKey" : "https://fapi.binance.com/fapi/v1/listenKey";
                    } else {
                        // FUT_COIN_M uses the dapi listenKey path; any other unrecognized market
                        // type leaves the URL as the empty string.
                        urlListenKey = marketTypeAux.equalsIgnoreCase("FUT_COIN_M") ? isTestnet ? "https://testnet.binancefuture.com/dapi/v1/listenKey" : "https://dapi.binance.com/dapi/v1/listenKey" : "";
                    }

                    // Spot and margin use the userDataStream paths, while the futures types use
                    // listenKey paths on their own hosts.
                    Observable<BNCUserDataStreamListenKeyResponse> call = getApi(true).postListenKey(apiKey, urlListenKey);
                    if (call != null) {
                        call.subscribe(new Subscriber<BNCUserDataStreamListenKeyResponse>() {
                            @Override
                            public void onNext(BNCUserDataStreamListenKeyResponse result) {
                                String listenKey = null;
                                GenericError genericError;
                                if (result != null) {
                                    listenKey = result.getListenKey();
                                    genericError = null;
                                } else {
                                    genericError = new GenericError();
                                    // A null body counts as a failure and marks this market type
                                    // false in tickerCache, just as the error path does.
                                    tickerCache.put(marketType, false);
                                }
                                subscriber.onNext(new Pair(listenKey, genericError));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A plain GenericError is kept for any failure that is neither a
                                // proxy error nor an HttpException, and also for an HttpException
                                // that carries code 200.
                                GenericError genericError2 = new GenericError();

                                // detecta si hay error de proxy
                                if (e instanceof NoProxyAvailableException) {
                                    // Code 5000 is used for NoProxyAvailableException, ahead of
                                    // and apart from any HTTP status handling.
                                    genericError2 = new GenericError("ERROR_CODE_5000");
                                    genericError2.setMessage(context.getString(R.string.servers_not_available_error_text));
                                } else if (e instanceof HttpException) {
                                    HttpException httpError = (HttpException) e;
                                    // 429 and 418 both map to the too-many-requests text with the
                                    // status appended, for example a 418 gives that text followed
                                    // by "(418)"; 503 gets the unavailable text and no suffix.
                                    if (httpError.code() != 200) {

                                        // ERROR 429
                                        if (httpError.code() == 429) {
                                            genericError2 = new GenericError("ERROR_CODE_0429");
                                            genericError2.setMessage(context.getString(R.string.too_many_api_requests_error_text) + "(429)");
                                        }
                                        // ERROR 418
                                        else if (httpError.code() == 418) {
                                            genericError2 = new GenericError("ERROR_CODE_0418");
                                            genericError2.setMessage(context.getString(R.string.too_many_api_requests_error_text) + "(418)");
                                        }
                                        // ERROR 503
                                        else if (httpError.code() == 503) {
                                            genericError2 = new GenericError("ERROR_CODE_0503");
                                            genericError2.setMessage(context.getString(R.string.unavailable_api_requests_error_text));
                                        } else {
                                            // Every other HTTP status gets code 0000 and no
                                            // message.
                                            genericError2 = new GenericError("ERROR_CODE_0000");
                                        }
                                    }
                                }

                                // Every failure reaching here clears this market type's
                                // tickerCache entry before the error pair is emitted.
                                tickerCache.put(marketType, false);
                                subscriber.onNext(new Pair(null, genericError2));
                                subscriber.onCompleted();
                            }
                        });
                        return;
                    }
                    subscriber.onError((Throwable) null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Credentials and market type are read when this method is called, not on subscription, so
     * settings changed afterwards do not affect the returned Observable.
     */
    public Observable fetchWithStoredCredentials() {
        String apiKeyFromSettings = AppSettings2.getInstance(context).getApiKey();
        String apiSecretFromSettings = AppSettings2.getInstance(context).getApiSecret();
        String marketTypeFromSettings = AppSettings2.getInstance(context).getTradingMode();
        return checkCredentials(apiKeyFromSettings, apiSecretFromSettings, marketTypeFromSettings);
    }

    /**
     * Delegates with the two boolean flags fixed at false and true.
     */
    public ExchangeInfoItem getExchangeInfo(String symbol, String marketType, String quoteAsset) {
        return getExchangeInfoItem(symbol, marketType, quoteAsset, false, true);
    }

    /**
     * Borrows asset through the margin loan endpoint; emits null on success, or a GenericError on
     * failure, then completes; the asset, amount and symbol are copied into final locals for the
     * anonymous class.
     */
    public Observable borrowAsset(double positionBalance, String asset, String symbolName) {
        final String str = asset;
        final double d = positionBalance;
        final String str2 = symbolName;
        return Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object obj) {
                runRequest((Subscriber) obj);
            }

            public void runRequest(final Subscriber subscriber) {
                String apiKey = AppSettings2.getInstance(context).getApiKey();
                String apiSecret = AppSettings2.getInstance(context).getApiSecret();
                String marketType = AppSettings2.getInstance(context).getTradingMode();
                boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
                // Built on each subscription, so a re-subscription signs a fresh timestamp instead
                // of reusing a stale one.
                String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset);
                // The sign of positionBalance is dropped; new BigDecimal(0.1) holds the exact
                // binary value 0.1000000000000000055…, which setScale(10, HALF_DOWN) cuts to
                // 0.1000000000 before the locale format is applied.
                String data = String.format("asset=%1$s&amount=%2$s&recvWindow=30000&timestamp=%3$s", new Object[]{str.toUpperCase(), decimalFormat.format(new BigDecimal(Math.abs(d)).setScale(10, RoundingMode.HALF_DOWN)), timestamp});
                // Only MARGIN_ISO adds isIsolated=true and the upper-cased symbol; a null
                // symbolName adds an empty symbol value.
                String query = marketType.equalsIgnoreCase("MARGIN_ISO") ? data + "&isIsolated=true&symbol=" + (str2 != null ? str2.toUpperCase() : "") : data;
                // Signed after the isolation parameters are appended, so they are covered by the
                // signature.
                String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                String urlLoan = (isTestnet ? "https://testnet.binance.vision/sapi/v1/margin/loan" : "https://api.binance.com/sapi/v1/margin/loan") + "?" + query + "&signature=" + signature;

                // The loan endpoint is called with POST semantics through postBorrowBalance, with the
                // key passed apart from the signed URL.
                Observable<BNCBorrowBalanceResponse> call = OrdersRepository.this.getApi(true).postBorrowBalance(apiKey, urlLoan);
                if (call != null) {
                    call.subscribe(new Subscriber<BNCBorrowBalanceResponse>() {
                        private void handleResponse(BNCBorrowBalanceResponse response) {
                            BNCBorrowBalanceResponse bNCBorrowBalanceResponse = response;
                            // A non-null body is treated as success regardless of its contents,
                            // and null is what tells the caller the loan went through.
                            GenericError genericError = bNCBorrowBalanceResponse == null ? new GenericError() : null;
                            subscriber.onNext(genericError);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCBorrowBalanceResponse response) {
                            handleResponse((BNCBorrowBalanceResponse) response);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The error is emitted through onNext instead of onError, so
                            // subscribers handle failures in the same callback as success.
                            GenericError genericError = new GenericError();
                            if (e instanceof NoProxyAvailableException) {
                                genericError = new GenericError("ERROR_CODE_5000");
                                genericError.setMessage(context.getString(R.string.servers_not_available_error_text));
                            } else if (e instanceof HttpException) {
                                HttpException httpError = (HttpException) e;
                                String errorBodyText = null;
                                if (httpError.code() != 200) {
                                    // For 400 the message is the msg field of Binance's JSON error
                                    // body; if the body cannot be read or parsed, the GenericError
                                    // keeps no message.
                                    if (httpError.code() == 400) {
                                        try {
                                            genericError.setMessage(new JSONObject(errorBodyText = httpError.response().errorBody().string()).getString("msg"));
                                        } catch (Exception e1) {
                                        }
                                    } else if (httpError.code() == 401) {
                                        try {
                                            JSONObject json = new JSONObject(httpError.response().errorBody().string());
                                            // A 401 whose msg mentions API-key gets a fixed
                                            // invalid-keys message; any other 401 passes Binance's
                                            // msg through unchanged.
                                            if (json.getString("msg").contains("API-key")) {
                                                genericError.setMessage("Error: Invalid API KEYS");
                                            } else {
                                                genericError.setMessage(json.getString("msg"));
                                            }
                                        } catch (Exception e2) {
                                        }
                                    } else if (httpError.code() == 429) {
                                        genericError = new GenericError("ERROR_CODE_0429");
                                        genericError.setMessage(context.getString(R.string.too_many_api_requests_error_text) + "(429)");
                                    } else if (httpError.code() == 418) {
                                        genericError = new GenericError("ERROR_CODE_0418");
                                        genericError.setMessage(context.getString(R.string.too_many_api_requests_error_text) + "(418)");
                                    } else if (httpError.code() == 503) {
                                        genericError = new GenericError("ERROR_CODE_0503");
                                        genericError.setMessage(context.getString(R.string.unavailable_api_requests_error_text));
                                    } else {
                                        // Statuses not matched above become code 0000; 400 and 401
                                        // keep the plain GenericError created earlier, carrying
                                        // only their message.
                                        genericError = new GenericError("ERROR_CODE_0000");
                                    }
                                    // Resynchronise the server time offset when the request timestamp was rejected
                                    try {
                                        // Runs for every non-200 HttpException after the status
                                        // mapping, so a rejected timestamp starts a server time
                                        // resync while the error is still reported to the caller.
                                        JSONObject json2 = new JSONObject(errorBodyText != null ? errorBodyText : httpError.response().errorBody().string());
                                        if (json2.getString("msg").contains("Timestamp for this request is outside")) {
                                            OrdersRepository.this.syncServerTime();
                                        }
                                    } catch (Exception e3) {
                                    }
                                }
                            }
                            // Always emits exactly one value then completes, so each subscription
                            // ends with a single result.
                            subscriber.onNext(genericError);
                            subscriber.onCompleted();
                        }
                    });
                    return;
                }
                subscriber.onError(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Subscribes on the io scheduler and only logs whether the call finished or failed; the
     * emitted value is ignored and the Subscription is not kept, so it cannot be cancelled from
     * here.
     */
    public void logPositionMode(String symbol) {
        this.loadOrdersForCurrentAccount(symbol).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber<PositionModeResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Both outcomes log under the PERFORM-TIME tag, with the message telling an error
                // apart from a finish.
                Logger.log("PERFORM-TIME", "requestGetPositionMode Error");
            }

            @Override
            public void onNext(PositionModeResponse positionModeResponse) {
                Logger.log("PERFORM-TIME", "requestGetPositionMode Finish");
            }
        });
    }

  /*
   * Wraps the exchange's signed REST calls for trading accounts. It validates API keys, fetches the
   * account's user id, loads broker user info for a stored account and reads income history, and it
   * also looks up exchange market items. Every signed request follows one path: build a query with
   * recvWindow and a timestamp equal to the local clock plus getLastUpdateTime, sign it with
   * HMAC-SHA256 using the secret, append the signature to the full URL, then call an ApiService with
   * the key and URL after a delay of getOrderCount milliseconds. Results reach callers as RxJava 1
   * Observables that emit one value, often a Pair of result and GenericError, or through a
   * BrokerInfoCallback. Testnet mode, trading mode and stored keys come from AppSettings2, and
   * broker data is read back from AppSettings2.
   */
    private Timer updatePricesTimer;

    /**
     * Receives the result of loadBrokerInfo. It gets null when the stored key or secret is not 64
     * characters or when either broker request fails. Otherwise it gets the BrokerInfoItem stored
     * for the account's API key, which can itself be null.
     */
    public interface BrokerInfoCallback {
        void onBrokerInfo(BrokerInfoItem item);
    }

    /**
     * Emits a Pair of (Boolean valid, GenericError). Length problems produce (false, error)
     * without any network call. Network failures arrive through onError instead. Only a parsed
     * response can make the pair true.
     */
    public Observable checkCredentials(final String apiKey, final String apiSecret, final String broker) {
        return Observable.create(new Observable.OnSubscribe()  {
            @Override
            public void call(Object o) {
                final Subscriber subscriber = (Subscriber) o;
                // The key is checked first. A null key, or one whose length differs from
                // getApiKeyLength(), is rejected here before the secret is examined, so the key
                // error wins even when both are wrong.
                if (apiKey == null || apiKey.length() != getApiKeyLength()) {
                    GenericError error = new GenericError();
                    error.setMessage(getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_key_length_error));
                    subscriber.onNext(new Pair(false, error));
                    subscriber.onCompleted();
                } else if (apiSecret != null && apiSecret.length() == getApiKeyLength()) {
                    if (AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled()) {
                        // On the testnet the keys are checked by requesting the account of the current trading mode
                        String assetType = AppSettings2.getInstance(getContext(OrdersRepository.this)).getTradingMode();
                        // Only EXCHANGE, MARGIN and FUTURES are matched, ignoring case. Each mode
                        // queries its own account endpoint, and each endpoint's response is parsed
                        // as a different response type.
                        if (assetType.equalsIgnoreCase("EXCHANGE")) {
                            // The timestamp is the local clock plus getLastUpdateTime. With a
                            // clock of 1000 and an offset of 250, the query becomes
                            // recvWindow=30000&timestamp=1250. The recvWindow parameter lets the
                            // server accept the request up to 30000 ms after that timestamp.
                            String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(( System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                            // The signature covers exactly this query text. Any new parameter must
                            // go into transactionCheckQuery before signing; text added to the URL
                            // after signing would not be covered.
                            String transactionCheckSignature = signHmacSha256(transactionCheckQuery, apiSecret);
                            String transactionCheckUrl = "https://testnet.binance.vision/api/v3/account?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                            // The value returned by getOrderCount becomes the delay, in
                            // milliseconds, before the request is subscribed. The same delay step
                            // is repeated for every signed call below.
                            int orderCount = getOrderCount(OrdersRepository.this, "checkCurrentCredentials", true);
                            Observable obBalance = getApi(true).getBalance(apiKey, transactionCheckUrl);
                            // The request and the delivery to the outer subscriber both run on the
                            // io scheduler. Callers that update UI must switch to the main thread
                            // themselves.
                            obBalance.delaySubscription(orderCount, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                                @Override
                                public void onCompleted() {
                                }
                                @Override
                                public void onError(Throwable throwable) {
                                    // HTTP and network failures are forwarded as errors rather
                                    // than as a (false, error) pair. Subscribers must therefore
                                    // handle onError to learn that a key was rejected.
                                    subscriber.onError(throwable);
                                    subscriber.onCompleted();
                                }
                                public void onNext(Object value) {
                                    BNCBalanceResponse response = (BNCBalanceResponse) value;
                                    // On the testnet, any non-null parsed account counts as valid;
                                    // no permission or expiry checks are made.
                                    boolean valid = response != null ? true : false;
                                    subscriber.onNext(new Pair(valid, null));
                                    subscriber.onCompleted();
                                }
                            });
                        } else if (assetType.equalsIgnoreCase("MARGIN")) {
                            String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                            String transactionCheckSignature = signHmacSha256(transactionCheckQuery, apiSecret);
                            String transactionCheckUrl = "https://testnet.binance.vision/sapi/v1/margin/account?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                            int orderCount = getOrderCount(OrdersRepository.this, "checkCurrentCredentials", true);
                            Observable obBalance2 = getApi(true).getMarginBalance(apiKey, transactionCheckUrl);
                            obBalance2.delaySubscription(orderCount, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                                @Override
                                public void onCompleted() {
                                }
                                @Override
                                public void onError(Throwable throwable) {
                                    subscriber.onError(throwable);
                                    subscriber.onCompleted();
                                }
                                public void onNext(Object value) {
                                    // The margin endpoint is judged the same way: a non-null
                                    // parsed margin account means the key pair works.
                                    BNCMarginBalanceResponse response = (BNCMarginBalanceResponse) value;
                                    boolean valid = response != null ? true : false;
                                    subscriber.onNext(new Pair(valid, null));
                                    subscriber.onCompleted();
                                }
                            });
                        } else if (assetType.equalsIgnoreCase("FUTURES")) {
                            String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                            String transactionCheckSignature = signHmacSha256(transactionCheckQuery, apiSecret);
                            String transactionCheckUrl = "https://testnet.binancefuture.com/fapi/v2/account?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                            int orderCount = getOrderCount(OrdersRepository.this, "checkCurrentCredentials", true);
                            Observable obBalance3 = getApi(true).getFuturesBalance(apiKey, transactionCheckUrl);
                            obBalance3.delaySubscription(orderCount, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                                @Override
                                public void onCompleted() {
                                }
                                @Override
                                public void onError(Throwable throwable) {
                                    subscriber.onError(throwable);
                                    subscriber.onCompleted();
                                }
                                public void onNext(Object value) {
                                    // The futures account is judged the same way: a non-null
                                    // parsed futures balance is enough.
                                    BNCFuturesBalanceResponse response5 = (BNCFuturesBalanceResponse) value;
                                    boolean valid = response5 != null ? true : false;
                                    subscriber.onNext(new Pair(valid, null));
                                    subscriber.onCompleted();
                                }
                            });
                        }
                    } else {
                        // On the live network the key's restrictions are queried instead of an
                        // account. This allows the reading permission and the expiry time to be
                        // checked explicitly.
                        String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                        String transactionCheckSignature = signHmacSha256(transactionCheckQuery, apiSecret);
                        String transactionCheckUrl = "https://api.binance.com/sapi/v1/account/apiRestrictions?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                        int orderCount5 = getOrderCount(OrdersRepository.this, "checkCurrentCredentials", true);
                        Observable obPermissions = getApi(true).getApiPermissions(apiKey, transactionCheckUrl);
                        obPermissions.delaySubscription(orderCount5, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }
                            @Override
                            public void onError(Throwable throwable) {
                                subscriber.onError(throwable);
                                subscriber.onCompleted();
                            }
                            public void onNext(Object value) {
                                BNCAPIPermissionsResponse response = (BNCAPIPermissionsResponse) value;
                                GenericError error = null;
                                boolean valid = false;
                                String message = "";
                                if (response != null) {
                                    // Missing read access is reported first. Expiry is only
                                    // checked for keys that can read.
                                    if (!response.isEnableReading()) {
                                        message = getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_keys_read_permission_error);
                                    } else if (response.getExpirationTime() > 0 && response.getExpirationTime() < System.currentTimeMillis()) {
                                        message = getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_keys_expired_error);
                                    } else {
                                        valid = true;
                                    }
                                }
                                // A null response leaves valid false and the message empty, so it
                                // yields (false, null) with no error object.
                                if (message != null && !message.isEmpty()) {
                                    error = new GenericError();
                                    error.setMessage(message);
                                }
                                subscriber.onNext(new Pair(valid, error));
                                subscriber.onCompleted();
                            }
                        });
                    }
                } else {
                    // Reached for a null secret or one whose length differs from
                    // getApiKeyLength(), once the key itself has passed its length check.
                    GenericError error2 = new GenericError();
                    error2.setMessage(getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_secret_length_error));
                    subscriber.onNext(new Pair(false, error2));
                    subscriber.onCompleted();
                }
            }
        });
    }


    /**
     * Always asks loadBrokerInfo to save the fetched broker users.
     */
    public void requestBrokerInfo(int index, BrokerInfoCallback callback) {
        loadBrokerInfo(index, callback, true);
    }

    /**
     * Emits exactly one KTUserUUIDItem and never an error. An empty item is emitted for null
     * credentials, testnet mode, a null service from createApiService, or a failed request.
     */
    public Observable requestUserUUID(final APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object o) {
                final Subscriber subscriber = (Subscriber) o;
                if (credentials == null) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                } else if (AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled()) {
                    subscriber.onNext(new KTUserUUIDItem());
                    subscriber.onCompleted();
                } else {
                    String apiKeyValue = credentials.getApiKey();
                    String secretValue = credentials.getApiSecret();
                    ApiService apiService = createApiService(credentials);
                    if (apiService == null) {
                        subscriber.onNext(new KTUserUUIDItem());
                        subscriber.onCompleted();
                    } else {
                        String transactionCheckQuery = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                        String transactionCheckSignature = signHmacSha256(transactionCheckQuery, secretValue);
                        String transactionCheckUrl = "https://api.binance.com/api/v3/account?" + transactionCheckQuery + "&signature=" + transactionCheckSignature;
                        int orderCount = getOrderCount(OrdersRepository.this, "requestGetUUID", true);
                        Observable obBalance = apiService.getAccountBalance(apiKeyValue, transactionCheckUrl);
                        // No subscribeOn is set here. delaySubscription uses RxJava's computation
                        // scheduler by default, so the request is started from that scheduler.
                        obBalance.delaySubscription(orderCount, TimeUnit.MILLISECONDS).subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }
                            @Override
                            public void onError(Throwable throwable) {
                                // The empty item is emitted first; the error text is then logged
                                // under the account id.
                                subscriber.onNext(new KTUserUUIDItem());
                                subscriber.onCompleted();
                                AppSettings2.getInstance().saveUuidLog(credentials.getAccountId(), "Throwable error: " + throwable.getLocalizedMessage());
                            }
                            public void onNext(Object value) {
                                BNCBalanceResponse response = (BNCBalanceResponse) value;
                                KTUserUUIDItem uuidItem = new KTUserUUIDItem();
                                if (response != null) {
                                    uuidItem.setUuid(response.getUid());
                                }
                                // The item's apiKey is set to the account id, not to the raw key.
                                // That id is the value passed to needsUuidUpdate and stored by
                                // saveUserUuid.
                                uuidItem.setApiKey(credentials.getAccountId());
                                // A non-empty response message is logged for the account even when
                                // a uid was also returned.
                                if (response != null && StringUtils.isNotEmpty(response.getMsg())) {
                                    AppSettings2.getInstance().saveUuidLog(credentials.getAccountId(), response.getMsg());
                                }
                                // The uuid is persisted only when the item reports itself complete
                                // and preferences report that this account needs an update. In
                                // every case the item is still emitted to the subscriber.
                                if (uuidItem.isComplete() && AppSettings2.getInstance().needsUuidUpdate(uuidItem.getApiKey())) {
                                    AppSettings2.getInstance().saveUserUuid(uuidItem);
                                }
                                subscriber.onNext(uuidItem);
                                subscriber.onCompleted();
                            }
                        });
                    }
                }
            }
        });
    }


    public void resetState() {
    }

    /**
     * Looks up the futures symbol built from asset and baseAsset on the given exchange; a null
     * argument skips this lookup. If nothing matches and fallback is allowed, the exchange's
     * default item is returned, which may be for another symbol. The favorite flag is written onto
     * the returned object itself.
     */
    public ExchangeInfoItem getExchangeInfoItem(String asset, String baseAsset, String exchange, boolean adjustFavoriteFlag, boolean fallbackToDefaultExchangeType) {
        ExchangeInfoItem matchingItem = null;
        if (asset != null && baseAsset != null && exchange != null) {
            matchingItem = getExchangeInfo(buildFuturesSymbol(asset, baseAsset), exchange);
        }

        if (matchingItem == null && fallbackToDefaultExchangeType) {
            matchingItem = getDefaultExchangeInfo(exchange);
        }
        if (adjustFavoriteFlag && matchingItem != null) {
            matchingItem.setFavorite(FavoritesStore.getInstance(context).isFavorite(matchingItem, exchange));
        }
        return matchingItem;
    }

    /**
     * The default symbol and quote are read from preferences when this method is called, not when
     * the Observable is subscribed.
     */
    public Observable subscribeDefaultSymbols() {
        return emptyObservable(AppSettings2.getInstance(context).getDefaultSymbol(), AppSettings2.getInstance(context).getDefaultQuote());
    }

    /**
     * Fetches spot and futures broker users for the stored account at index. It can save them,
     * then reports through callback on the main thread.
     */
    public void loadBrokerInfo(int index, final BrokerInfoCallback callback, final boolean saveUsers) {
        // In testnet mode it returns at once, and the callback is never invoked.
        if (AppSettings2.getInstance(context).isTestnetEnabled()) {
            return;
        }
        List requests = new ArrayList();
        final String brokerApiKey = AppSettings2.getInstance(context).getAccountApiKey(index);
        String brokerApiSecret = AppSettings2.getInstance(context).getAccountApiSecret(index);
        // Both the key and the secret must be exactly 64 characters. Otherwise the callback
        // receives null and no request is made.
        if (brokerApiKey == null || brokerApiKey.length() != API_KEY_LENGTH) {
            if (callback != null) {
                callback.onBrokerInfo(null);
            }
            return;
        }
        if (brokerApiSecret == null || brokerApiSecret.length() != API_KEY_LENGTH) {
            if (callback != null) {
                callback.onBrokerInfo(null);
            }
            return;
        }
        // The spot request is added first, so the zipped results arrive in spot-then-futures
        // order.
        requests.add(checkBrokerNewUserByKeys(brokerApiKey, brokerApiSecret, index));
        requests.add(getAccountSnapshot(brokerApiKey, brokerApiSecret, index));
        // zip waits for both requests. If either one fails, the whole zip fails and onError hands
        // null to the callback.
        Observable.zip(requests, new FuncN() {
            @Override
            public ArrayList call(Object... results) {
                ArrayList responses = new ArrayList();
                for (Object result : results) {
                    responses.add((BNCBrokerNewUserResponse) result);
                }
                return responses;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {
            }
            @Override
            public void onError(Throwable throwable) {
                BrokerInfoCallback brokerCallback = callback;
                if (brokerCallback != null) {
                    brokerCallback.onBrokerInfo(null);
                }
            }
            public void onNext(Object value) {
                ArrayList responses = (ArrayList) value;
                ArrayList validResponses = new ArrayList();
                if (responses != null) {
                    // Null responses are dropped. A single valid response is enough to trigger
                    // saving.
                    for (BNCBrokerNewUserResponse response : (ArrayList<BNCBrokerNewUserResponse>) responses) {
                        if (response != null) {
                            validResponses.add(response);
                        }
                    }
                }
                // Users are saved first, then accounts and then balances are refreshed, in that
                // order. With saveUsers false, nothing is written and only the lookup below runs.
                if (!validResponses.isEmpty() && saveUsers) {
                    saveBrokerUsers(OrdersRepository.this, validResponses);
                    OrdersRepository.this.syncBrokerUsersSpot();
                    OrdersRepository.this.syncBrokerUsersFutures();
                }
                if (callback != null) {
                    // The item passed to the callback is read from AppSettings2 by API key
                    // after the save step, not built from the raw responses.
                    BrokerInfoItem brokerInfo = AppSettings2.getInstance(getContext(OrdersRepository.this)).getBrokerInfo(brokerApiKey);
                    callback.onBrokerInfo(brokerInfo);
                }
            }
        });
    }

    public Observable emptyObservable(final String first, final String second) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object o) {
                Subscriber subscriber = (Subscriber) o;

            }
        });
    }

    /**
     * Passing an empty broker means the UP/DOWN token filter in findItemForBroker never applies.
     */
    public ExchangeInfoItem findExchangeItem(String type, String symbol, boolean showDefault) {
        return findItemForBroker(type, symbol, showDefault, "");
    }

    /**
     * Going by the code, type carries the symbol text and symbol carries the market kind. FUTURES
     * selects the futures lookup, and any other value selects EXCHANGE.
     */
    public ExchangeInfoItem findItemForBroker(String type, String symbol, boolean showDefault, String broker) {
        boolean isValid = true;
        // Example: a non-empty broker other than BNC, with type normalizing to something ending in
        // DOWNUSDT, yields null without any lookup.
        if (broker != null && !broker.isEmpty() && !broker.equalsIgnoreCase("BNC") && type != null) {
            String normalized = StringUtils.normalizeSymbol(type);
            // Leveraged UP/DOWN tokens are not offered outside the main broker
            if (normalized.toUpperCase().endsWith("UPUSDT") || normalized.toUpperCase().endsWith("DOWNUSDT")) {
                isValid = false;
            }
        }

        ExchangeInfoItem result = null;
        if ( isValid ) {
            if( type != null) {
                String key = StringUtils.normalizeSymbol(type);
                if( symbol.equalsIgnoreCase("FUTURES") ) {
                    // With showDefault, the normalized symbol is mapped through positionsMap for
                    // futures or settings for spot to get the symbol to look up. Without
                    // showDefault, type is used exactly as given.
                    result = findExchangeInfoItem(showDefault ? (String)positionsMap.get(key) : type, "FUTURES");
                } else {
                    result = findExchangeInfoItem(showDefault ? (String)settings.get(key) : type, "EXCHANGE");
                }
                // If the first lookup finds nothing and showDefault is set, getExchangeInfo is
                // tried with the raw type and the market kind.
                if (result == null && showDefault) {
                    result = getExchangeInfo(type, symbol);
                }
            }
        }
        return result;
    }

    /**
     * Uses the selected account index, so like requestBrokerInfo it saves the fetched users.
     */
    public void requestDefaultBrokerInfo(BrokerInfoCallback callback) {
        requestBrokerInfo(AppSettings2.getInstance(context).getSelectedAccount(), callback);
    }

    /**
     * Only builds the Observable; KlinesOnSubscribe does the work on subscription. Its constructor
     * takes intervalMinutes before types, unlike this signature's order.
     */
    public Observable fetchOrders(final String types, final String symbol, final String series, final String intervalMinutes, final String start) {
        return Observable.create(new KlinesOnSubscribe(this, intervalMinutes, types, symbol, series, start));
    }

    /**
     * An empty string is passed as the second argument to getMarketsByAsset.
     */
    public ArrayList getItemsFor(String symbol) {
        return getMarketsByAsset(symbol, "");
    }

    /**
     * Uses the current key and secret from preferences and passes null, null and -1 for
     * placeOrder's trailing arguments.
     */
    public Observable placeBuyOrder(final String symbol, final String side, final double quantity, final double price, final boolean postOnly, final String orderType, final String timeInForce, final HashMap customId) {
        return placeOrder(symbol, side, quantity, price, postOnly, orderType, timeInForce, customId, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null, -1);
    }

    /**
     * Emits one Pair of (list of TransactionHistoryResponse, GenericError). After an HTTP failure
     * the list is null, and the error carries a message when one could be derived.
     */
    public Observable fetchIncomeHistory(final String assetType, final String userIdentifier) {
        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object o) {
                final Subscriber subscriber = (Subscriber) o;
                // The key and secret are read at subscription time, so each new subscription uses
                // whichever account is current then.
                String apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiKey();
                String apiSecret = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiSecret();
                String type = "";
                // A null or empty assetType falls back to the current trading mode.
                if (assetType != null && !assetType.isEmpty()) {
                    type = assetType;
                } else {
                    type = AppSettings2.getInstance(getContext(OrdersRepository.this)).getTradingMode();
                }
                boolean isTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();
                // limit=1000 asks for up to 1000 records, and only this single page is requested.
                String incomeQuery = String.format("limit=1000&recvWindow=30000&timestamp=%1$s", String.valueOf((System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this))));
                String incomeSignature = signHmacSha256(incomeQuery, apiSecret);
                String incomeUrl = "";
                // FUTURES uses the fapi path and FUT_COIN_M the dapi path; the testnet flag picks
                // the host for each.
                if (type.equalsIgnoreCase("FUTURES")) {
                    incomeUrl = (isTestnet ? "https://testnet.binancefuture.com/fapi/v1/income" : "https://fapi.binance.com/fapi/v1/income") + "?" + incomeQuery + "&signature=" + incomeSignature;
                } else if (type.equalsIgnoreCase("FUT_COIN_M")) {
                    incomeUrl = (isTestnet ? "https://testnet.binancefuture.com/dapi/v1/income" : "https://dapi.binance.com/dapi/v1/income") + "?" + incomeQuery + "&signature=" + incomeSignature;
                }
                Observable incomeObservable = getApi(true).getIncome(apiKey, incomeUrl);
                if (incomeObservable != null) {
                    incomeObservable.subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }
                        @Override
                        public void onError(Throwable throwable) {
                            // Failures are delivered as a normal value rather than through
                            // onError, so subscribers read the error from the pair.
                            GenericError error = new GenericError();
                            try {
                                if (throwable instanceof HttpException) {
                                    HttpException httpException = (HttpException) throwable;
                                    // The error body is parsed as JSON with a msg field. If the
                                    // throwable is not an HttpException, or parsing fails, the
                                    // error is emitted with no message.
                                    JSONObject jsonObject = new JSONObject(httpException.response().errorBody().string());
                                    // A rejected timestamp triggers syncServerTime, and no message
                                    // is set for this case.
                                    if (jsonObject.getString("msg").contains("Timestamp for this request is outside")) {
                                        OrdersRepository.this.syncServerTime();
                                    } else if (jsonObject.getString("msg").contains("Invalid API")) {
                                        // For an Invalid API reply, isDirty chooses between the
                                        // IP-list message and the futures-account-missing message.
                                        if (isDirty(OrdersRepository.this)) {
                                            error.setMessage(getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.api_key_ip_list_error));
                                        } else {
                                            error.setMessage(getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.futures_account_not_exist_message_error));
                                        }
                                    } else {
                                        error.setMessage(jsonObject.getString("msg"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                            subscriber.onNext(new Pair(null, error));
                            subscriber.onCompleted();
                        }
                        public void onNext(Object value) {
                            ArrayList<BNCIncomeResponse> incomes = (ArrayList) value;
                            GenericError error = null;
                            ArrayList result = new ArrayList();
                            if (incomes != null) {
                                for (BNCIncomeResponse income : incomes) {
                                    // Each record is copied field by field. A record that throws
                                    // while being read is skipped, and the rest are kept.
                                    try {
                                        TransactionHistoryResponse historyItem = new TransactionHistoryResponse();
                                        historyItem.setTime(income.getTime());
                                        historyItem.setType(income.getIncomeType());
                                        historyItem.setAmount(income.getIncome());
                                        historyItem.setAsset(income.getAsset());
                                        historyItem.setSymbol(income.getSymbol());
                                        historyItem.setTransactionId(income.getTranId());
                                        result.add(historyItem);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                // A null list produces an error with no message, alongside an
                                // empty result list.
                                error = new GenericError();
                            }
                            // The list is emitted in the reverse of the order the server sent it.
                            Collections.reverse(result);
                            subscriber.onNext(new Pair(result, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

  /*
   * Serves exchange data and account calls for the trading screens against the Binance REST API. It
   * filters and labels market lists for each account type (spot, margin, isolated margin, FUTURES
   * and FUT_COIN_M), and reads minimum and maximum quantities and ticker data from in-memory maps.
   * It also builds signed requests for the margin balance and for a check of the key's IP
   * restriction. Other code fills orderCache, exchangeInfoItems, futuresItems, coinMExchangeInfo and
   * marketSummaries, and this code only reads them, so lookups return empty lists, empty strings or
   * null tickers until those maps are filled. Network methods return cold Observables built with
   * Observable.create, so no request is sent until a caller subscribes, and most failures arrive as
   * a Pair whose second element is a GenericError rather than through onError. Order placement,
   * order loading, trades and history are handed to OrderPlacer, CancelAllOrdersDelayedOnSubscribe, TradesLoader and
   * OrderHistorySource, which receive this repository.
   */

    private ArrayList sortedOpenOrders;





    /**
     * Sorts markets by display name with String.compareTo, which is case-sensitive, so "ETH" sorts
     * before "ETH(PERP)" because a shorter prefix comes first.
     */
    public class DisplayNameComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return this.compareBySymbol((MarketItem) first, (MarketItem) second);
        }

        public int compareBySymbol(MarketItem first, MarketItem second) {
            // When either item or either display name is null, the first argument is reported as
            // smaller, whichever argument is null.
            if (first == null || first.getMarketName() == null || second == null || second.getMarketName() == null) {
                return -1;
            }

            return first.getMarketName().compareTo(second.getMarketName());
        }
    }

    /**
     * Sorts the "BASE-QUOTE" strings from getMarginIsolatedSymbols in plain lexicographic order; a
     * null on either side makes the first argument count as smaller.
     *
     * Casts both arguments to String.
     */
    public class StringComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return this.compareStrings((String) first, (String) second);
        }

        public int compareStrings(String first, String second) {
            if (first == null || second == null) {
                return -1;
            }

            return first.compareTo(second);
        }
    }

    /**
     * Emits true only when Binance rejects the key with 401 because of its IP restriction.
     */
    public Observable isApiKeyIpRestricted(final String apiKey, final String apiSecret) {
        // Work runs only on subscription: a signed referral query is built, and the HTTP outcome
        // decides the Boolean, so a caller must subscribe to run the check.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                // The timestamp is the local clock plus the value from getTimeOffset, so the
                // request can track server time; recvWindow=30000 gives the server a 30 000 ms
                // tolerance.
                String timestamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));
                String query = String.format("brokerId=%1$s&recvWindow=30000&timestamp=%2$s",
                        AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getBrokerId(), timestamp);
                // The signature from signHmacSha256 covers exactly the query text built above and
                // is appended last, so adding or reordering parameters after signing would give a
                // signature that no longer matches.
                String url = "https://fapi.binance.com/fapi/v1/apiReferral/ifNewUser?" + query + "&signature="
                        + OrdersRepository.signHmacSha256(query, apiSecret);
                Observable observable = OrdersRepository.this.getApi(true).getBrokerNewUser(apiKey, url);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCBrokerNewUserResponse>() {
                        @Override
                        public void onNext(BNCBrokerNewUserResponse response) {
                            // Any parsed response means the key was accepted for this call, so it
                            // is reported as not IP-restricted.
                            subscriber.onNext(Boolean.FALSE);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable error) {
                            if (error instanceof HttpException) {
                                retrofit2.HttpException httpError = (HttpException) error;
                                // The restriction is checked only for a logged-in account and
                                // status 401; every other status falls through to FALSE.
                                if (AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isUserLoggedIn()
                                        && httpError.code() != 200 && httpError.code() == 401) {
                                    try {
                                        // The error body is parsed as JSON and its "msg" is
                                        // searched for the substring "request ip"; a body that
                                        // cannot be parsed or lacks "msg" is swallowed and ends as
                                        // FALSE.
                                        if (new JSONObject(httpError.response().errorBody().string()).getString("msg")
                                                .contains("request ip")) {
                                            subscriber.onNext(Boolean.TRUE);
                                            return;
                                        }
                                    } catch (Exception ignored) {}
                                }
                                // Reached for every HTTP failure that is not the IP case,
                                // including 401s with other messages.
                                subscriber.onNext(Boolean.FALSE);
                            }
                        }

                        @Override
                        public void onCompleted() {}
                    });
                } else {
                    // With no request Observable there is nothing to check, so FALSE is emitted
                    // and the stream completes.
                    subscriber.onNext(Boolean.FALSE);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Builds the market list for one quote asset: spot and margin come from orderCache filtered by
     * exchange info, while FUTURES and FUT_COIN_M are built fresh from their info maps and sorted
     * by display name.
     */
    public ArrayList getMarketsByAsset(final String quoteAsset, String accountType) {
        ArrayList result = new ArrayList();
        ArrayList items = new ArrayList();
        MarketItem marketItem;
        // A null or empty account type falls back to the type selected in AppSettings2, so the
        // filters below always have a value to compare against.
        if (accountType == null || accountType.isEmpty()) {
            accountType = AppSettings2.getInstance(context).getTradingMode();
        }

        boolean isMargin = false;
        if (accountType.equalsIgnoreCase("MARGIN") || accountType.equalsIgnoreCase("MARGIN_ISO")) {
            isMargin = true;
        }
        boolean isFutures = accountType.equalsIgnoreCase("FUTURES");
        boolean isCoinFutures = accountType.equalsIgnoreCase("FUT_COIN_M");
        // The cache path is used only for non-futures types whose quote asset is already cached; a
        // spot or margin request without a cache entry matches neither futures branch and returns
        // an empty list.
        if (this.orderCache != null && this.orderCache.containsKey(quoteAsset) && !isFutures && !isCoinFutures) {
            try {
                // The cached list is iterated directly; if it changes during the loop, the
                // ConcurrentModificationException is swallowed and the markets collected so far
                // are returned.
                items = (ArrayList) orderCache.get(quoteAsset);
                Iterator iterator = items.iterator();

                while (iterator.hasNext()) {
                    MarketItem market = (MarketItem) iterator.next();
                    if (this.exchangeInfoItems.containsKey(market.getSymbol())) {
                        if (isMargin) {
                            // For margin, the spot info found through findExchangeInfoItem is
                            // attached to the cached MarketItem itself, so the cached object
                            // changes for every later caller.
                            ExchangeInfoItem info = this.findExchangeInfoItem(market.getSymbol(), "EXCHANGE");
                            if (info != null) {
                                market.setInfoItem(info);
                                // MARGIN_ISO keeps markets that allow isolated margin, and MARGIN
                                // keeps those that allow cross margin; a market with no info is
                                // dropped.
                                if (accountType.equalsIgnoreCase("MARGIN_ISO")) {
                                    if (info.isIsoMarginTradingAllowed()) {
                                        result.add(market);
                                    }
                                } else if (info.isMarginTradingAllowed()) {
                                    result.add(market);
                                }
                            }
                        } else {
                            // Plain spot accounts keep every cached market that has an exchange
                            // info entry, without checking any margin flags.
                            result.add(market);
                        }
                    }
                }
            } catch (ConcurrentModificationException ignored) {
            }
        } else {
            ExchangeInfoItem info;
            Map.Entry entry;
            String key;
            if (isFutures) {
                // Each futures entry whose quote asset matches, ignoring case, becomes a new
                // MarketItem, so nothing from orderCache is reused here.
                Set entrySetFuturesItems = this.futuresItems.entrySet();
                Iterator iterFuturesItems = entrySetFuturesItems.iterator();

                while (iterFuturesItems.hasNext()) {
                    entry = (Map.Entry) iterFuturesItems.next();
                    info = (ExchangeInfoItem) entry.getValue();
                    if (info != null && info.getQuoteCurrency().equalsIgnoreCase(quoteAsset)) {
                        marketItem = new MarketItem();
                        marketItem.setInfoItem(info);
                        key = (String) entry.getKey();
                        if (key != null) {
                            // Delivery contracts are keyed as SYMBOL_YYMMDD; show the last four digits
                            String[] split = key.split("_");
                            String suffix = "";
                            // Example: key "ETHUSD_PERP" splits into two parts, and the
                            // four-character suffix is kept whole, giving "ETH(PERP)"; key
                            // "BTCUSDT" has no underscore, so there is no suffix and the name is
                            // "BTC".
                            if (split.length == 2) {
                                suffix = split[1];
                                if (suffix != null && suffix.length() == 6) {
                                    suffix = suffix.substring(suffix.length() - 4);
                                }
                            }

                            if (!suffix.isEmpty()) {
                                suffix = "(" + suffix + ")";
                            }

                            marketItem.setMarketName(info.getBaseCurrency() + suffix);
                            marketItem.setBaseCurrency(quoteAsset);
                            result.add(marketItem);
                        }
                    }
                }
                // Sorted because ConcurrentHashMap iteration order is not stable.
                Collections.sort(result, new DisplayNameComparator());
            } else if (isCoinFutures) {
                // Coin-margined entries take their suffix from info.getSymbol() and also record
                // the contract symbol and the coin-margined flag, which the USDT futures branch
                // does not set.
                Set entrySetCoinMExchange = this.coinMExchangeInfo.entrySet();
                Iterator iterCoinMExchange = entrySetCoinMExchange.iterator();

                while (iterCoinMExchange.hasNext()) {
                    entry = (Map.Entry) iterCoinMExchange.next();
                    info = (ExchangeInfoItem) entry.getValue();
                    if (info != null && info.getQuoteCurrency().equalsIgnoreCase(quoteAsset)) {
                        marketItem = new MarketItem();
                        marketItem.setInfoItem(info);
                        key = info.getSymbol();
                        if (key != null) {
                            // Example: symbol "ETHUSD_123456" has a six-character suffix, so only
                            // "3456" is kept and the name is "ETH(3456)"; a symbol with more than
                            // one underscore gets no suffix.
                            String[] split = key.split("_");
                            key = "";
                            if (split.length == 2) {
                                key = split[1];
                                if (key != null && key.length() == 6) {
                                    key = key.substring(key.length() - 4);
                                }
                            }

                            if (!key.isEmpty()) {
                                key = "(" + key + ")";
                            }

                            marketItem.setMarketName(info.getBaseCurrency() + key);
                            marketItem.setBaseCurrency(quoteAsset);
                            marketItem.setSymbol(info.getSymbol());
                            marketItem.setCoinMargined(true);
                            result.add(marketItem);
                        }
                    }
                }

                Collections.sort(result, new DisplayNameComparator());
            }
        }

        return result;
    }

    /**
     * Returns a cold Observable whose OrderPlacer runs the placement with this repository, the
     * order map, quantity, price, symbols, test mode, type, the account's key pair and attempt
     * count (its account index) only when subscribed.
     */
    public Observable placeOrder(String symbol, String market, double quantity, double price, boolean testMode, String orderType, String side, HashMap orderInfo, String apiKey, String apiSecret, String stopPrice, String clientOrderId, int attempts) {
        return Observable.create(new OrderPlacer(this, orderInfo, quantity, price, market, symbol, testMode, orderType, apiKey, attempts, apiSecret));
    }

    /**
     * Stops market updates first and balance updates second.
     */
    public void stopUpdates() {
        unsubscribeBalance();
        unsubscribeAll();
    }

    /**
     * Closes the user-data streams and stops their 15-minute refresh. The listen keys are dropped
     * with them, so the next refreshOrders asks for the keys again and opens each stream anew.
     */
    public void pauseUpdates() {
        stopUpdates();
        cancelRefreshTimer();
        symbolNames.clear();
    }

    /**
     * True only when spot exchange info has been loaded; futures maps are not checked here.
     */
    public boolean hasExchangeInfo() {
        if (this.exchangeInfoItems == null) {
            return false;
        } else {
            return !this.exchangeInfoItems.isEmpty();
        }
    }

    /**
     * Lists isolated-margin pairs that include the asset on either side; any account type other
     * than MARGIN_ISO returns an empty list.
     */
    public ArrayList getMarginIsolatedSymbols(String asset, String accountType) {
        ArrayList result = new ArrayList();
        if (accountType.equalsIgnoreCase("MARGIN_ISO")) {
            Set entries = this.exchangeInfoItems.entrySet();
            Iterator iterator = entries.iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                // A pair matches when the asset equals its base or its quote, ignoring case, so
                // "USDT" returns every isolated pair quoted in it and every pair based on it.
                if (item != null && item.isIsoMarginTradingAllowed() && (item.getQuoteCurrency().equalsIgnoreCase(asset) || item.getBaseCurrency().equalsIgnoreCase(asset))) {
                    // Example: base "BTC" and quote "USDT" give "BTC-USDT"; the contains check
                    // stops a pair from appearing twice when several info entries share the same
                    // assets.
                    String symbol = item.getBaseCurrency() + "-" + item.getQuoteCurrency();
                    if (!result.contains(symbol)) {
                        result.add(symbol);
                    }
                }
            }
        }

        if (!result.isEmpty()) {
            Collections.sort(result, new StringComparator());
        }

        return result;
    }

    /**
     * Answers from marketSummaries alone with no network call, copying last, bid and ask into a
     * new TickerResponse.
     */
    public Observable getTickerSummary(final String baseAsset, final String quoteAsset, final String accountType) {
        return Observable.create(new Observable.OnSubscribe<Pair<TickerResponse, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<TickerResponse, GenericError>> subscriber) {
                MarketSummaryItem summary;
                if (OrdersRepository.getMarketSummaries(OrdersRepository.this) != null && baseAsset != null && quoteAsset != null) {
                    // Example: base "btc" with quote "usdt" tries the getSymbolLabel key first and
                    // then "BTCUSDT"; if neither is present the ticker is null.
                    String labelKey = OrdersRepository.this.getSymbolLabel(baseAsset, quoteAsset, accountType);
                    String plainKey = baseAsset.toUpperCase() + quoteAsset.toUpperCase();
                    if (OrdersRepository.getMarketSummaries(OrdersRepository.this).containsKey(labelKey)) {
                        summary = (MarketSummaryItem) OrdersRepository.getMarketSummaries(OrdersRepository.this).get(labelKey);
                    } else if (OrdersRepository.getMarketSummaries(OrdersRepository.this).containsKey(plainKey)) {
                        summary = (MarketSummaryItem) OrdersRepository.getMarketSummaries(OrdersRepository.this).get(plainKey);
                    } else {
                        summary = null;
                    }
                } else {
                    summary = null;
                }
                TickerResponse ticker;
                if (summary != null) {
                    ticker = new TickerResponse();
                    ticker.setLast(summary.getLast());
                    ticker.setBid(summary.getBid());
                    ticker.setAsk(summary.getAsk());
                    // Change is always set to 0.0 because the summary value is not copied here.
                    ticker.setChange(0.0);
                } else {
                    ticker = null;
                }
                // The error element is always null, so a missing market shows up only as a null
                // ticker, which callers must check.
                subscriber.onNext(new Pair<>(ticker, null));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Trades for one market are loaded by TradesLoader when a caller subscribes.
     */
    public Observable getOrders(String quoteAsset, String baseAsset, String accountType) {
        return Observable.create(new TradesLoader(this, accountType, quoteAsset, baseAsset));
    }

    /**
     * True only when both spot and futures info are loaded and non-empty; coin-margined info is
     * ignored.
     */
    public boolean hasMarketData() {
        if (this.exchangeInfoItems == null) {
            return false;
        } else if (this.exchangeInfoItems.isEmpty()) {
            return false;
        } else if (this.futuresItems == null) {
            return false;
        } else {
            return !this.futuresItems.isEmpty();
        }
    }

    /**
     * Picks the info map by account type; a null account type uses the spot path, and an empty
     * string is returned when the map is null or the symbol is not found.
     */
    public String getMinQuantity(String quoteAsset, String baseAsset, String accountType) {
        String qty = "";
        if ((accountType != null && accountType.equalsIgnoreCase("FUTURES"))) {
            if (this.futuresItems != null) {
                // Futures symbols come from buildFuturesSymbol and not from plain concatenation,
                // so they can differ from spot symbols.
                String symbol = this.buildFuturesSymbol(quoteAsset, baseAsset);
                ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "FUTURES");
                if (item != null) {
                    qty = item.getMinTrade();
                }
            }

        } else if (accountType != null && accountType.equalsIgnoreCase("FUT_COIN_M")) {
            if (this.coinMExchangeInfo != null) {
                String symbol = this.buildFuturesSymbol(quoteAsset, baseAsset);
                ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "FUT_COIN_M");
                if (item != null) {
                    qty = item.getMinTrade();
                }
            }
        } else if (this.exchangeInfoItems != null) {
            // Example: base "eth" and quote "btc" give "ETHBTC", which is looked up as an EXCHANGE
            // item.
            String symbol = baseAsset.toUpperCase() + quoteAsset.toUpperCase();
            ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null) {
                qty = item.getMinTrade();
            }
        }
        return qty;
    }

    /**
     * With no credentials, the key and secret stored in AppSettings2 are used; both paths call
     * fetchOrder with refresh false and empty start and end times.
     */
    public Observable loadItemTrades(ExchangeInfoItem item, APICredentials credentials, String accountType) {
        String apiKey;
        String apiSecret;
        if (credentials != null) {
            apiKey = credentials.getApiKey();
            apiSecret = credentials.getApiSecret();
            return this.fetchOrder(item.getQuoteCurrency(), item.getBaseCurrency(), accountType, apiKey, apiSecret, false, "", "");
        } else {
            apiKey = AppSettings2.getInstance(this.context).getApiKey();
            apiSecret = AppSettings2.getInstance(this.context).getApiSecret();
            return this.fetchOrder(item.getQuoteCurrency(), item.getBaseCurrency(), accountType, apiKey, apiSecret, false, "", "");
        }
    }

    /**
     * Passes null credentials, so fetchMarginBalance reads the key pair for accountIndex from
     * settings.
     */
    public Observable getMarginBalance(int accountIndex, boolean useBrokerAccount, boolean hideZeroBalances, boolean forceRefresh, String origin) {
        return this.fetchMarginBalance(accountIndex, useBrokerAccount, hideZeroBalances, forceRefresh, origin, null);
    }

    /**
     * History is loaded by OrderHistorySource when a caller subscribes, with the refresh flag
     * handed on to it.
     */
    public Observable fetchOrderHistory(String quoteAsset, String baseAsset, String orderId, boolean refresh, String accountType) {
        return Observable.create(new OrderHistorySource(this, quoteAsset, baseAsset, orderId, refresh, accountType));
    }

    /**
     * Same account-type routing and empty-string default as getMinQuantity, but it reads the
     * maximum quantity.
     */
    public String getMaxQuantity(String quoteAsset, String baseAsset, String accountType) {
        String qty = "";
        if ((accountType != null && accountType.equalsIgnoreCase("FUTURES"))) {
            if (this.futuresItems != null) {
                String symbol = this.buildFuturesSymbol(quoteAsset, baseAsset);
                ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "FUTURES");
                if (item != null) {
                    qty = String.valueOf(item.getMaxOrderQty());
                }
            }

        } else if (accountType != null && accountType.equalsIgnoreCase("FUT_COIN_M")) {
            if (this.coinMExchangeInfo != null) {
                String symbol = this.buildFuturesSymbol(quoteAsset, baseAsset);
                ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "FUT_COIN_M");
                if (item != null) {
                    qty = String.valueOf(item.getMaxOrderQty());
                }
            }
        } else if (this.exchangeInfoItems != null) {
            String symbol = baseAsset.toUpperCase() + quoteAsset.toUpperCase();
            ExchangeInfoItem item = this.findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null) {
                qty = String.valueOf(item.getMaxOrderQty());
            }
        }


        return qty;
    }

    /**
     * Reads the cross-margin account, turns each asset into a CurrencyBalanceItem and emits a
     * single Pair; failures are emitted as a Pair with a GenericError instead of through onError.
     */
    public Observable fetchMarginBalance(final int accountIndex, final boolean useBrokerAccount, final boolean hideZeroBalances, final boolean forceRefresh, String origin, final APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<MarginBalanceResponse, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<MarginBalanceResponse, GenericError>> subscriber) {
                // Chooses the testnet host or the live host for the URL built below.
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                String apiKey;
                String apiSecret;
                ApiService service;
                // Explicit credentials get their own service from createApiService; if none can be
                // made, an empty GenericError is emitted before any request.
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    apiSecret = credentials.getApiSecret();
                    service = OrdersRepository.this.createApiService(credentials);
                    if (service == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // Without credentials, accountIndex selects either a broker key pair or an
                    // account key pair, and the key and secret always come from the same kind of
                    // account.
                    if (useBrokerAccount) {
                        apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getBrokerApiKey(accountIndex);
                    } else {
                        apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountApiKey(accountIndex);
                    }
                    apiSecret = useBrokerAccount
                            ? AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getBrokerApiSecret(accountIndex)
                            : AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountApiSecret(accountIndex);
                    service = OrdersRepository.this.getApi(true);
                }
                // A missing key stops the call with the code "ERROR_CODE_1002" before anything is
                // signed.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair<>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }
                // The time comes from the same clock-plus-offset formula as the IP check, so a
                // fresh offset after syncServerTime affects later calls.
                String query = String.format("recvWindow=30000&timestamp=%1$s",
                        String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this)));
                String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                String url = new StringBuilder()
                        .append(testnet ? "https://testnet.binance.vision/sapi/v1/margin/account"
                        : "https://api.binance.com/sapi/v1/margin/account").append("?").append(query).append("&signature=")
                        .append(signature).toString();
                // Subscription is delayed by the milliseconds that getOrderCount returns for
                // "requestMarginBalance".
                int delay = OrdersRepository.getOrderCount(OrdersRepository.this, "requestMarginBalance", true);
                Observable observable = service.getMarginBalance(apiKey, url).delaySubscription(delay, TimeUnit.MILLISECONDS);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCMarginBalanceResponse>() {
                        @Override
                        public void onNext(BNCMarginBalanceResponse response) {
                            MarginBalanceResponse balance = null;
                            GenericError error;
                            if (response != null) {
                                balance = new MarginBalanceResponse();
                                ArrayList list = new ArrayList<>();
                                if (response.getUserAssets() != null) {
                                    for (BNCMarginBalanceResponse.CurrencyBalanceResponseObject asset : (ArrayList<BNCMarginBalanceResponse.CurrencyBalanceResponseObject>) response.getUserAssets()) {
                                        // Values are parsed with Double.valueOf; a null or
                                        // malformed field throws, and the catch skips that one
                                        // asset without failing the whole balance.
                                        try {
                                            // Example: free "1.5" and locked "0.5" give a balance
                                            // of 2.0 with 1.5 available.
                                            double total = Double.valueOf(asset.getFree()) + Double.valueOf(asset.getLocked());
                                            // With hideZeroBalances, any asset whose total is not
                                            // greater than zero is skipped, and a NaN total is
                                            // skipped too.
                                            if (!(total > 0.0) && hideZeroBalances) {
                                                continue;
                                            }
                                            CurrencyBalanceItem item = new CurrencyBalanceItem();
                                            item.setCurrencyLong(CurrenciesRepository.getInstance(OrdersRepository.getContext(OrdersRepository.this))
                                                    .getCurrencyName(asset.getAsset()));
                                            item.setCurrency(asset.getAsset());
                                            item.setBalance(Double.valueOf(total));
                                            item.setAvailable(Double.valueOf(asset.getFree()));
                                            item.setBorrowed(Double.valueOf(asset.getBorrowed()));
                                            item.setInterest(Double.valueOf(asset.getInterest()));
                                            item.setNetAsset(Double.valueOf(asset.getNetAsset()));
                                            item.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_MARGIN);
                                            list.add(item);
                                        } catch (Exception ignored) {}
                                    }
                                }
                                balance.setBalances(list);
                                // Account totals are copied from the BTC-valued response fields;
                                // unrealized profit and margin balance are set to zero.
                                balance.setTotalAssetOfBtc(response.getTotalAssetOfBtc());
                                balance.setTotalLiabilityOfBtc(response.getTotalLiabilityOfBtc());
                                balance.setTotalNetAssetOfBtc(response.getTotalNetAssetOfBtc());
                                balance.setMarginLevel(response.getMarginLevel());
                                balance.setUnrealizedProfit(0.0);
                                balance.setMarginBalance(0.0);
                                balance.setAccountName(AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountName("MARGIN"));
                                balance.setBaseCurrency(AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getBaseCurrency());
                                // Total debt repeats the total liability value.
                                balance.setTotalDebt(response.getTotalLiabilityOfBtc());
                                balance.setAccountType("MARGIN");
                                error = null;
                            } else {
                                error = new GenericError();
                            }
                            // A null response gives a null balance with an empty GenericError.
                            subscriber.onNext(new Pair<>(balance, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Error bodies are read as JSON; if the body cannot be read, the
                            // GenericError keeps no message.
                            GenericError error = new GenericError();
                            try {
                                if (throwable instanceof HttpException) {
                                    retrofit2.HttpException httpError = (HttpException) throwable;
                                    JSONObject body = new JSONObject(httpError.response().errorBody().string());
                                    // A timestamp rejection starts syncServerTime and emits an
                                    // error with no message, so a later call uses the new offset.
                                    if (body.getString("msg").contains("Timestamp for this request is outside")) {
                                        OrdersRepository.this.syncServerTime();
                                    } else if (body.getString("msg").contains("Margin account does not exist")) {
                                        error.setMessage(OrdersRepository.getContext(OrdersRepository.this)
                                                .getString(com.zalvelio.forbittrex.R.string.margin_account_not_exist_message_error));
                                    } else {
                                        error.setMessage(body.getString("msg"));
                                    }
                                }
                            } catch (Exception ignored) {}
                            // Errors reach the caller through onNext as a Pair, so the outer
                            // stream completes normally.
                            subscriber.onNext(new Pair<>(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onCompleted() {}
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Emits true when the order is still active and has an unfilled remainder.
     */
    public Observable isOrderFilled(final String quoteAsset, final String baseAsset, final String orderId, final boolean refresh, final String accountType) {
        return Observable.create(new Observable.OnSubscribe<Pair<Boolean, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<Boolean, GenericError>> subscriber) {
                // Delegates to getOrdersWithAccount and maps its Pair to a Boolean while passing its
                // error through unchanged.
                Observable observable = OrdersRepository.this.getOrdersWithAccount(quoteAsset, baseAsset, orderId, refresh, accountType);
                if (observable != null) {
                    observable.subscribe(new Subscriber<Pair>() {
                        @Override
                        public void onNext(Pair pair) {
                            if (pair != null) {
                                Boolean filled = Boolean.FALSE;
                                Object first = pair.first;
                                if (first != null) {
                                    OrderDetailResponse response = (OrderDetailResponse) first;
                                    // Example: quantity 10 and executed 4 leave 6, so an active
                                    // order gives TRUE; executed 10 leaves 0 and gives FALSE.
                                    double remaining = response.getQuantity() - response.getFilledQuantity();
                                    if (response.isActive() && remaining > 0.0) {
                                        filled = Boolean.TRUE;
                                    }
                                }
                                // The detail error is passed on even when a Boolean was computed,
                                // so callers should check both elements.
                                GenericError second = (GenericError) pair.second;
                                subscriber.onNext(new Pair<>(filled, second));
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(null);
                                subscriber.onCompleted();
                            }
                        }

                        @Override
                        public void onError(Throwable error) {
                            // Errors from the detail request go to the caller unchanged.
                            subscriber.onError(error);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onCompleted() {}
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public double getFee(ExchangeInfoItem item) {
        return 0.0D;
    }

    /**
     * Returns a cold Observable whose CancelAllOrdersDelayedOnSubscribe gets the assets, account type, key pair and
     * refresh flag.
     */
    public Observable fetchOrder(String quoteAsset, String baseAsset, String accountType, String apiKey, String apiSecret, boolean refresh, String startTime, String endTime) {
        return Observable.create(new CancelAllOrdersDelayedOnSubscribe(this, quoteAsset, baseAsset, refresh, accountType, apiKey, apiSecret));
    }

    /**
     * Chooses the broker or personal account index from settings; any given credentials override
     * the keys stored for that index.
     */
    public Observable fetchAccountBalance(boolean hideZeroBalances, boolean forceRefresh, APICredentials credentials) {
        boolean useBrokerAccount = AppSettings2.getInstance(this.context).isBrokerAccountSelected();
        AppSettings2 appSettings = AppSettings2.getInstance(this.context);
        return this.fetchMarginBalance(useBrokerAccount ? appSettings.getSelectedBrokerAccount() : appSettings.getSelectedAccount(), useBrokerAccount, hideZeroBalances, forceRefresh, null, credentials);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

  /*
   * Answers questions about tradable symbols and fetches isolated-margin balances. Symbol keys are
   * built from the market and currency strings, or by buildFuturesSymbol for futures, and looked up
   * in one of three cached exchange-info maps chosen by the trading mode string.
   * fetchMarginIsoBalance signs a timestamped query and sends it to the isolated-margin account
   * endpoint. It maps the raw reply into a MarginBalanceResponse and emits it to the subscriber as a
   * Pair of (response, error); HTTP failures come back the same way instead of through onError.
   * verifyAssetInBalance builds on that fetch to confirm a pair once per API key, and records each
   * confirmation in AppSettings2 so later calls need no request.
   */




    // ============================================================
    // Symbol availability
    // ============================================================

    public boolean isSymbolAvailable(String currency, String market, String tradingMode) {
        // A null argument of any kind answers false before any map is touched.
        if (currency == null || market == null || tradingMode == null) return false;
        // Spot-style key: market first, then currency, both upper-cased. For example, currency
        // "eth" and market "btc" give "BTCETH".
        String symbol = market.toUpperCase() + currency.toUpperCase();
        if (tradingMode.equalsIgnoreCase("EXCHANGE")) {
            if (!exchangeInfoItems.containsKey(symbol)) return false;
        } else if (tradingMode.equalsIgnoreCase("MARGIN")) {
            if (!exchangeInfoItems.containsKey(symbol)) return false;
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item == null || !item.isMarginTradingAllowed()) return false;
        } else if (tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            if (!exchangeInfoItems.containsKey(symbol)) return false;
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item == null || !item.isIsoMarginTradingAllowed()) return false;
        } else if (tradingMode.equalsIgnoreCase("FUTURES")) {
            // Futures symbols are not built by concatenation here; buildFuturesSymbol forms the
            // key for the futures map.
            String futSymbol = buildFuturesSymbol(currency, market);
            if (!futuresItems.containsKey(futSymbol)) return false;
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            String futSymbol = buildFuturesSymbol(currency, market);
            if (!coinMExchangeInfo.containsKey(futSymbol)) return false;
        } else {
            // A mode string outside the five known ones is never treated as tradable.
            return false;
        }
        return true;
    }

    // ============================================================
    // Price filters & precision
    // ============================================================

    public int getPrecision(String currency, String market, double price, String tradingMode) {
        // Stays 0 when the matching map is null or holds no item for the symbol, so callers get
        // whole-number pricing rather than an exception.
        int precision = 0;
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            if (futuresItems != null) {
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(currency, market), "FUTURES");
                if (item != null) precision = item.getAllowedPriceDecimals();
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            if (coinMExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(currency, market), "FUT_COIN_M");
                if (item != null) precision = item.getAllowedPriceDecimals();
            }
        } else {
            if (exchangeInfoItems != null) {
                ExchangeInfoItem item = findExchangeInfoItem(market.toUpperCase() + currency.toUpperCase(), "EXCHANGE");
                if (item != null) precision = item.getAllowedPriceDecimals();
            }
        }
        return precision;
    }

    public double getMinimumPrice(String currency, String market, String tradingMode) {
        return 0f;
    }

    // ============================================================
    // Open orders fetch
    // ============================================================

    public Observable fetchOpenOrders(String apiKey, String apiSecret, String currency, String market, String tradingMode, boolean preferred, String id, String userAccountId) {
        // Wraps the CancelAllOrdersOnSubscribe action in a cold Observable, so nothing runs until
        // a caller subscribes. Of the arguments, only the key, secret, preferred flag, currency,
        // market and mode are handed on.
        return Observable.create(new CancelAllOrdersOnSubscribe(this, apiKey, apiSecret, preferred, currency, market, tradingMode));
    }


    /**
     * Uses the stored settings credentials, since it passes null as APICredentials to
     * fetchMarginIsoBalance.
     */
    public Observable getMarginIsoBalance(int selectedWallet, boolean margin, boolean fiat) {
        return fetchMarginIsoBalance(selectedWallet, margin, fiat, null);
    }

    public void setFetchingEnabled(boolean enabled) {
        AppSettings2.getInstance(context).setFetchingEnabled(enabled);
    }

    /**
     * Emits exactly one Boolean and then completes. True means the pair is usable, false means it
     * was not found or no API key is stored. The wallet and key are read from AppSettings2 on each
     * subscription, so a switch between margin and normal mode takes effect on the next subscribe.
     */
    public Observable verifyAssetInBalance(String currency, String market) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                boolean margin = AppSettings2.getInstance(context).isMarginMode();
                int selectedWallet;
                if (margin) selectedWallet = AppSettings2.getInstance(context).getMarginSelectedAccount();
                else selectedWallet = AppSettings2.getInstance(context).getSelectedAccount();
                String apiKey;
                if (margin) apiKey = AppSettings2.getInstance(context).getMarginApiKey(selectedWallet);
                else apiKey = AppSettings2.getInstance(context).getAccountApiKey(selectedWallet);
                // The key is matched against balance items built as item currency plus trading
                // market. For example, market "BTC" and currency "ETH" give "BTCETH", which
                // matches an item whose currency is BTC and whose trading market is ETH.
                String symbol = market.toUpperCase() + currency.toUpperCase();
                if (apiKey != null) {
                    // Symbols already confirmed for this API key need no balance request
                    if (!AppSettings2.getInstance(context).hasVerifiedSymbol(apiKey, symbol)) {
                        // The balance request runs on the io scheduler and its results arrive on
                        // the main thread, so the outer subscriber is signalled from the main
                        // thread in this branch.
                        getMarginIsoBalance(selectedWallet, margin, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed balance request counts as verified (true), so a network
                                // or server error does not block the user; nothing is saved to
                                // AppSettings2 in this case.
                                subscriber.onNext(true);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(Object o) {
                                Pair response = (Pair) o;
                                if (response != null) {
                                    GenericBalanceResponse balanceResponse = (GenericBalanceResponse) response.first;
                                    if (balanceResponse != null) {
                                        ArrayList balances = balanceResponse.getBalances();
                                        if (balances != null) {
                                            for (Object item : balances) {
                                                CurrencyBalanceItem itemHere = (CurrencyBalanceItem) item;
                                                String balanceSymbol = itemHere.getCurrency().toUpperCase() + itemHere.getTradingMarket().toUpperCase();
                                                if (symbol.equalsIgnoreCase(balanceSymbol)) {
                                                    // The match is stored against this API key before
                                                    // true is emitted, so the next call for the same key
                                                    // and symbol takes the early true branch without a
                                                    // request.
                                                    AppSettings2.getInstance(context).addVerifiedSymbol(apiKey, symbol);
                                                    subscriber.onNext(true);
                                                    subscriber.onCompleted();
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Also reached when the Pair or its balance list is null, for
                                // example when fetchMarginIsoBalance reports an error through the
                                // Pair.
                                subscriber.onNext(false);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                } else {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public void subscribeOrderBook(String currency, String market, String tradingMode, OrderBookCallback callback) {
        // Nothing happens while listeners is null. Otherwise the old callbacks are dropped, so the
        // size check right after the add is always 1 and fetchOrderBook2 starts a fetch on every
        // call.
        if (listeners != null) {
            listeners.clear();
            listeners.add(callback);
            if (listeners.size() == 1) {
                fetchOrderBook2(currency, market, tradingMode);
            }
        }
    }

    public Observable fetchOrderHistory2(String currency, String market, String status, boolean margin, String limit) {
        // Delegates to cancelOrder with the key and secret stored in AppSettings2, read at call
        // time, and passes null for the last two arguments.
        return cancelOrder(currency, market, status, margin, limit,
                AppSettings2.getInstance(context).getApiKey(),
                AppSettings2.getInstance(context).getApiSecret(), null, null);
    }

    public Observable fetchMarginIsoBalance(int selectedWallet, boolean margin, boolean fiat, APICredentials credentials) {
        // Deferred: settings, signing and the request all run when the Observable is subscribed,
        // on the subscriber's thread, not when it is created.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                boolean testNet = AppSettings2.getInstance(context).isTestnetEnabled();

                String apiKey;
                String apiSecret = null;
                ApiService apiService = null;
                // Explicit credentials take priority over the saved ones and get their own service
                // from createApiService. When no service can be built, the subscriber receives
                // Pair(null, error) and the method returns before any request.
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    apiSecret = credentials.getApiSecret();
                    apiService = createApiService(credentials);
                    if (apiService == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    if (margin)
                        apiKey = AppSettings2.getInstance(context).getMarginApiKey(selectedWallet);
                    else
                        apiKey = AppSettings2.getInstance(context).getAccountApiKey(selectedWallet);
                    if (margin)
                        apiSecret = AppSettings2.getInstance(context).getMarginApiSecret(selectedWallet);
                    else
                        apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(selectedWallet);
                    // Without explicit credentials, the key and secret come from the margin or
                    // normal account slot in AppSettings2, and the shared service comes from
                    // getApi(true).
                    apiService = getApi(true);
                }

                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                }

                // The timestamp is the local clock plus the value from getLastUpdateTime. The
                // recvWindow of 30000 ms bounds how far the server will accept that timestamp
                // being off.
                String params = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this)));
                // The signature covers exactly this params string, so the query below must append
                // the same text in the same order, with the signature added last.
                String sign = signHmacSha256(params, apiSecret);
                String url;
                // The testnet flag from settings picks between the test and live base URLs; the
                // path and query are the same for both.
                url = testNet ? "https://testnet.binance.vision/sapi/v1/":"https://api.binance.com/sapi/v1/";
                url += "margin/isolated/account" + "?" + params + "&signature=" + sign;
                // The value from getOrderCount is used as a delay in milliseconds before the
                // request is subscribed, so consecutive requests are staggered.
                int orderCount = getOrderCount(OrdersRepository.this, "requestMarginIsoBalance", true);
                Observable apiOutput = apiService.getMarginIsoBalance(apiKey, url).delaySubscription(orderCount, TimeUnit.MILLISECONDS);

                if (apiOutput != null) {
                    apiOutput.subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            try {
                                if (e instanceof HttpException) {
                                    HttpException httpError = (HttpException) e;
                                    int errorCode = httpError.code();
                                    // HTTP 500 maps to a fixed localised message; any other status
                                    // is explained by the "msg" field of the JSON error body.
                                    if (errorCode == 500)
                                        error.setMessage(context.getString(R.string.wallet_not_available_error));
                                    else {
                                        JSONObject jsonObject = new JSONObject(((HttpException) e).response().errorBody().string());
                                        // A timestamp rejection triggers syncServerTime and leaves
                                        // the error without a message, so the caller gets an empty
                                        // error and may retry once time is resynchronised.
                                        if (jsonObject.getString("msg").contains("Timestamp for this request is outside"))
                                            syncServerTime();
                                        else if (jsonObject.getString("msg").contains("Margin account does not exist"))
                                            error.setMessage(context.getString(R.string.margin_account_not_exist_message_error));
                                        else
                                            error.setMessage(jsonObject.getString("msg"));
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            subscriber.onNext(new Pair(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(Object response) {
                            // A null response gives Pair(null, new GenericError()); otherwise the
                            // error half stays null.
                            MarginBalanceResponse balanceResponse = null;
                            GenericError error = null;
                            if (response != null) {
                                BNCMarginIsoBalanceResponse balanceResponseRaw = (BNCMarginIsoBalanceResponse) response;
                                balanceResponse = new MarginBalanceResponse();
                                ArrayList balances = new ArrayList();
                                if (balanceResponseRaw.getAssets() != null) {
                                    // Each raw entry describes one isolated pair with a base asset
                                    // and a quote asset, and becomes one CurrencyBalanceItem
                                    // carrying both sides.
                                    for (Object item : balanceResponseRaw.getAssets()) {
                                        BNCMarginIsoBalanceResponse.CurrencyBalanceIsoResponseObject itemRaw = (BNCMarginIsoBalanceResponse.CurrencyBalanceIsoResponseObject) item;
                                        try {
                                            CurrencyBalanceItem balanceItem = new CurrencyBalanceItem();
                                            BNCMarginIsoBalanceResponse.BalanceIsoAssetObject baseAsset = itemRaw.getBaseAsset();
                                            // Defaults apply when an asset object is absent: an
                                            // empty name and zero amounts for that side, yet the
                                            // pair is still added.
                                            String currency = "";
                                            double currencyBalance = 0f;
                                            double currencyAvailable = 0f;
                                            double currencyBorrowed = 0f;
                                            double equityValue = 0f;
                                            double interest = 0f;
                                            // Pairs with unreadable asset values are skipped
                                            if (baseAsset != null) {
                                                try {
                                                    currency = baseAsset.getAsset();
                                                    // The amounts arrive as text and are parsed with
                                                    // Double.valueOf. A null or non-numeric value
                                                    // throws, and the continue below drops the whole
                                                    // pair, so the list can be shorter than the raw
                                                    // asset list.
                                                    currencyBalance = (Double.valueOf(baseAsset.getTotalAsset()));
                                                    currencyAvailable = (Double.valueOf(baseAsset.getFree()));
                                                    currencyBorrowed = (Double.valueOf(baseAsset.getBorrowed()));
                                                    equityValue = (Double.valueOf(baseAsset.getNetAsset()));
                                                    interest = (Double.valueOf(baseAsset.getInterest()));
                                                } catch (Exception ex) {
                                                    continue;
                                                }
                                            }

                                            double tradingMarketBalance = 0f;
                                            double tradingMarketAvailable = 0f;
                                            double trMarketBorrowed = 0f;
                                            double trMarketEquityValue = 0f;

                                            String tradingMarket = "";
                                            double trInterest = 0f;

                                            // The quote side follows the same rule as the base
                                            // side: it is read only when present, and a parse
                                            // failure skips the pair.
                                            BNCMarginIsoBalanceResponse.BalanceIsoAssetObject quoteAsset = itemRaw.getQuoteAsset();

                                            if (quoteAsset != null) {
                                                try {
                                                    tradingMarket = quoteAsset.getAsset();

                                                    tradingMarketBalance = (Double.valueOf(quoteAsset.getTotalAsset()));
                                                    tradingMarketAvailable = (Double.valueOf(quoteAsset.getFree()));
                                                    trMarketBorrowed = (Double.valueOf(quoteAsset.getBorrowed()));
                                                    trMarketEquityValue = (Double.valueOf(quoteAsset.getNetAsset()));
                                                    trInterest = (Double.valueOf(quoteAsset.getInterest()));
                                                } catch (Exception ex) {
                                                    continue;
                                                }
                                            }
                                            try {
                                                balanceItem.setBalance(currencyBalance);
                                                balanceItem.setAvailable(currencyAvailable);
                                                balanceItem.setBorrowed(currencyBorrowed);
                                                balanceItem.setEquityValue(equityValue);
                                                balanceItem.setInterest(interest);
                                                balanceItem.setTradingMarketBalance(tradingMarketBalance);
                                                balanceItem.setTradingMarketAvailable(tradingMarketAvailable);
                                                balanceItem.setTrMarketBorrowed(trMarketBorrowed);
                                                balanceItem.setTrMarketEquityValue(trMarketEquityValue);
                                                balanceItem.setTrInterest(trInterest);


                                                // Long names are looked up by asset code in
                                                // CurrenciesRepository; an empty code from a missing
                                                // asset object is looked up as is.
                                                balanceItem.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(currency));
                                                balanceItem.setCurrency(currency);
                                                balanceItem.setWithTradingMarket(true);
                                                balanceItem.setTradingMarket(tradingMarket);
                                                balanceItem.setTradingMarketLong(CurrenciesRepository.getInstance(context).getCurrencyName(tradingMarket));
                                                // Margin level is parsed last, so if it is
                                                // unreadable the exception is swallowed and this
                                                // pair is left out after all its other fields were
                                                // set.
                                                balanceItem.setMarginLevel(Double.valueOf(itemRaw.getMarginLevel()));
                                                balances.add(balanceItem);
                                            } catch (Exception ex) {
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                                // Totals are copied from the raw reply without conversion, and
                                // TotalValue reuses totalAssetOfBtc. The two fiat totals are fixed
                                // at 0 here rather than computed.
                                balanceResponse.setTotalAssetOfBtc(balanceResponseRaw.getTotalAssetOfBtc());
                                balanceResponse.setTotalLiabilityOfBtc(balanceResponseRaw.getTotalLiabilityOfBtc());
                                balanceResponse.setTotalNetAssetOfBtc(balanceResponseRaw.getTotalNetAssetOfBtc());
                                balanceResponse.setTotalLiabilityOfBtcFiat(0f);
                                balanceResponse.setTotalNetAssetOfBtcFiat(0f);
                                balanceResponse.setBalances(balances);
                                // The wallet total currency is read for the "MARGIN" key even
                                // though the response is tagged as MARGIN_ISO.
                                balanceResponse.setWalletTotalCurrency(AppSettings2.getInstance(context).getWalletTotalCurrency("MARGIN"));
                                balanceResponse.setFiatSymbol(AppSettings2.getInstance(context).getFiatSymbol());
                                balanceResponse.setTotalValue(balanceResponseRaw.getTotalAssetOfBtc());
                                balanceResponse.setTradingMode("MARGIN_ISO");
                            } else {
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair(balanceResponse, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    public void setNetworkEnabled(boolean b) {
    }

    /**
     * FUTURES and FUT_COIN_M each check their own map. MARGIN, MARGIN_ISO, null and any other mode
     * all check the spot map, so those branches give the same answer as the final return.
     */
    public boolean hasCachedData(String tradingMode) {
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            return futuresItems != null && !futuresItems.isEmpty();
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            return coinMExchangeInfo != null && !coinMExchangeInfo.isEmpty();
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
            return exchangeInfoItems != null && !exchangeInfoItems.isEmpty();
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            return exchangeInfoItems != null && !exchangeInfoItems.isEmpty();
        }
        return exchangeInfoItems != null && !exchangeInfoItems.isEmpty();
    }

  /*
   * Sends signed and public requests to exchange REST endpoints and turns the replies into the app's
   * own response models, choosing spot, margin, isolated margin, USD-M futures or coin-M futures by
   * a market-type string. Each request method returns an Observable that does no work until it is
   * subscribed, then reads the market type and testnet flag from AppSettings2 and picks the matching
   * host and path. Most failures reach the caller as ordinary emitted values, such as a response
   * holding a GenericError or a null item, not through onError. The class also holds timers for
   * periodic price and book-ticker updates, exchange-info maps used for quantity lookups, and a
   * clock offset that every signed timestamp depends on.
   */

    private String currentSymbol;
    private Subscription ordersSubscription;
    private HashMap bookTickers;
    private ArrayList pairOrderBook;
    /**
     * Returned by isMarketEnabled for the FUTURES market type.
     */
    boolean futuresEnabled = false;

    // Cancels an order on the Binance endpoint of the market type; failures are reported inside the response.
    public Observable cancelOrder(final String baseCurrency, final String market, final String orderId, final boolean isLive, String inmarket, String apiKey1, String apiSecret1, String passphrase, String orderQuantity) {
        // Each subscription sends its own cancel request, so subscribing twice cancels twice; the
        // only path that reaches onError is a null API observable.
        return Observable.create(new Observable.OnSubscribe<CancelOrderResponse>() {
            @Override
            public void call(final Subscriber<? super CancelOrderResponse> subscriber) {
                // A null or empty inmarket falls back to the market type chosen in settings. The
                // branches below compare it case-insensitively with EXCHANGE, MARGIN, MARGIN_ISO,
                // FUTURES and FUT_COIN_M.
                String method = inmarket != null && inmarket.isEmpty() == false ? inmarket : AppSettings2.getInstance(context).getTradingMode();
                boolean testNet = AppSettings2.getInstance(context).isTestnetEnabled();
                // The offset is applied here so the signed timestamp follows the corrected clock
                // rather than the raw device time.
                String timestamp = String.valueOf(System.currentTimeMillis() + timeOffset);

                // Spot and margin symbols are market followed by baseCurrency, without any change
                // of case; for example market "ETH" and baseCurrency "BTC" give "ETHBTC". Both
                // futures types replace this with the result of buildFuturesSymbol.
                String bnc_instrument = market + baseCurrency;
                if (method.equalsIgnoreCase("FUTURES")) {
                    bnc_instrument = buildFuturesSymbol(baseCurrency, market);
                } else if (method.equalsIgnoreCase("FUT_COIN_M")) {
                    bnc_instrument = buildFuturesSymbol(baseCurrency, market);
                }
                // Every cancel sends a 30000 ms recvWindow. When StringUtils.isClientOrderId
                // accepts the id, the whole string is rebuilt so the same id goes out as
                // origClientOrderId instead of orderId.
                String options = String.format("symbol=%1$s&orderId=%2$s&recvWindow=30000&timestamp=%3$s", bnc_instrument, orderId, timestamp);
                if (StringUtils.isClientOrderId(orderId)) {
                    options = String.format("symbol=%1$s&origClientOrderId=%2$s&recvWindow=30000&timestamp=%3$s", bnc_instrument, orderId, timestamp);
                }
                // Appended before signing so that the isolated flag is covered by the signature; a
                // parameter added after the signature step would be sent unsigned.
                if (method.equalsIgnoreCase("MARGIN_ISO")) {
                    options = options + "&isIsolated=true";
                }
                // The signature is computed over exactly the query string built so far, then
                // appended last. The whole string travels in the URL query, not in a request body.
                String requestBody = options + "&signature=" + signHmacSha256(options, apiSecret1);

                String exchangeUrl = "";
                // The testnet flag picks the test or live host for each market type. MARGIN and
                // MARGIN_ISO share one path and differ only by the isIsolated parameter added
                // above.
                if (method.equalsIgnoreCase("EXCHANGE")) {
                    exchangeUrl = testNet ? "https://testnet.binance.vision/api/v3/order?" + requestBody : "https://api.binance.com/api/v3/order?" + requestBody;

                } else if (method.equalsIgnoreCase("MARGIN") || method.equalsIgnoreCase("MARGIN_ISO")) {
                    exchangeUrl = testNet ? "https://testnet.binance.vision/sapi/v1/margin/order?" + requestBody : "https://api.binance.com/sapi/v1/margin/order?" + requestBody;

                } else if (method.equalsIgnoreCase("FUTURES")) {
                    exchangeUrl = testNet ? "https://testnet.binancefuture.com/fapi/v1/order?" + requestBody : "https://fapi.binance.com/fapi/v1/order?" + requestBody;

                } else if (method.equalsIgnoreCase("FUT_COIN_M")) {
                    exchangeUrl = testNet ? "https://testnet.binancefuture.com/dapi/v1/order?" + requestBody : "https://dapi.binance.com/dapi/v1/order?" + requestBody;
                }
                // The returned count delays the subscription by that many milliseconds, which
                // spaces out successive requestCancelOrder calls; a count of 0 sends at once.
                int orderCount = OrdersRepository.getOrderCount(OrdersRepository.this, "requestCancelOrder", true);
                // apiKey1 is passed to the API call separately from the URL. apiSecret1 is used
                // here only for the signature step.
                Observable<BNCCancelOrderResponse> response = getApi(true).cancelOrder(apiKey1, exchangeUrl).delaySubscription(orderCount, TimeUnit.MILLISECONDS);
                if (response != null) {
                    response.subscribe(new Subscriber<BNCCancelOrderResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable exception) {
                            CancelOrderResponse response = new CancelOrderResponse();
                            GenericError error = new GenericError();
                            // Only HTTP 400 replies have their JSON body read for the msg field.
                            // Other status codes, network failures and bodies that fail to parse
                            // leave the GenericError without a message.
                            if (exception instanceof HttpException) {
                                HttpException httpException = (HttpException) exception;
                                try {
                                    if (httpException.code() == 400) {
                                        JSONObject jsonObject = new JSONObject(httpException.response().errorBody().string());
                                        String msg = jsonObject.getString("msg");
                                        error.setMessage(msg);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // The error goes out as a normal item followed by completion, so
                            // callers must inspect the response's error rather than wait for
                            // onError.
                            response.setGenericError(error);
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCCancelOrderResponse model) {
                            CancelOrderResponse result = new CancelOrderResponse();
                            // A null body counts as a failure and gets an empty GenericError. Any
                            // non-null body counts as success, and none of its fields are copied
                            // into the result.
                            if (model == null) {
                                result.setGenericError(new GenericError());
                            }
                            // The caller is notified before the local bookkeeping below runs, so
                            // the removals happen after onCompleted.
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                            // Recorded orders are removed only for EXCHANGE and FUTURES cancels,
                            // and only when sync and order recording are both on. Tracked orders
                            // are removed for every market type when sync and tracking are on.
                            // Both run only after a successful cancel, so a failed cancel keeps
                            // its local records.
                            if (AppSettings2.getInstance(context).isSyncEnabled() && AppSettings2.getInstance(context).isOrderEventRecordingEnabled()) {
                                if (method.equalsIgnoreCase("EXCHANGE") || method.equalsIgnoreCase("FUTURES")) {
                                    OrderEventRecorder.getInstance(context).removeOrder(orderId);
                                }
                            }
                            if (AppSettings2.getInstance(context).isOrderTrackingEnabled() && AppSettings2.getInstance(context).isSyncEnabled()) {
                                OrderTracker.getInstance(context).removeOrder(orderId);
                            }
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Uses the isolated-margin account index when isolated margin is selected in settings and the
     * selected account otherwise. It passes that flag, the index, withLoadingState and keys to
     * fetchMarginIsoBalance and returns that observable unchanged.
     */
    public Observable fetchAccountInfo(final boolean withLoadingState, APICredentials keys) {
        boolean isIsolatedMarginConfig = AppSettings2.getInstance(context).isIsolatedMarginSelected();
        int biinanceAccount = isIsolatedMarginConfig ? AppSettings2.getInstance(context).getIsolatedMarginAccount() : AppSettings2.getInstance(context).getSelectedAccount();
        return fetchMarginIsoBalance(biinanceAccount, isIsolatedMarginConfig, withLoadingState, keys);
    }

    /**
     * Schedules updateLastPrices every 2 s after a 5 s delay and updateBookTickers every 2 s after
     * a 2 s delay, each on its own Timer thread rather than the main thread. Because a non-null
     * chartTimer turns repeat calls into no-ops, chartTimer must be cancelled and set back to null
     * before the tasks can be restarted.
     */
    public void startPeriodicTasks() {
        if (chartTimer != null) {
            return;
        }
        cancelTimers();
        chartTimer = new Timer();
        chartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateLastPrices();
            }
        }, 5000, 2000);

        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateBookTickers();
            }
        }, 2000, 2000);
    }

    /**
     * An allocated but empty orderCache reports false, the same as a missing one.
     */
    public boolean isCacheLoaded() {
        return orderCache != null && !orderCache.isEmpty();
    }

    public int getPricePrecision(String market, String currency, double price) {
        return 0;
    }

    /**
     * Reads the current API key and secret from settings; closePositions accepts explicit
     * credentials instead.
     */
    public Observable closeAllPositions(final ArrayList<ClosePositionRequest> models, String inmarket) {
        return closePositions(models, inmarket, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret());
    }

    public void markAsLoaded() {
        authenticated = true;
    }

    /**
     * Stores the session's key-validity result in active. When the keys are not marked valid but
     * the selected account has both a non-empty key and a non-empty secret stored, it calls
     * loadAccountData. When the keys are already valid, or either value is null or empty, nothing
     * else happens.
     */
    public void checkCredentialsLocally() {
        active = SessionManager.getInstance(context).areApiKeysValid();
        Logger.log("PERFORM-TIME", "checkIfShouldCheckCredentialsLocally - API Valid: " + active);
        if (!active) {
            Logger.log("PERFORM-TIME", "mApiKeysAreValid not valid check locally");
            int biinanceAccount = AppSettings2.getInstance(context).getSelectedAccount();
            String apiKey = AppSettings2.getInstance(context).getAccountApiKey(biinanceAccount);
            String apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(biinanceAccount);
            if ((apiKey != null && !apiKey.isEmpty()) && apiSecret != null && !apiSecret.isEmpty()) {
                loadAccountData();
                return;
            }
        }
    }

    /**
     * Returns the minimum order quantity from exchange info, choosing the lookup by inmarket.
     * FUTURES and FUT_COIN_M build a futures symbol, and anything else, including null, uses the
     * upper-cased spot symbol market+currency. For example currency "btc", market "usdt" and a
     * null inmarket look up "USDTBTC". A result of 0.0 means no answer: either the map for that
     * market type is null or no item matched.
     */
    public double getMinQuantity2(String currency, String market, String inmarket) {
        double minQuantity = 0.0d;
        if (inmarket != null && inmarket.equalsIgnoreCase("FUTURES")) {
            // This map is only checked for null here; the lookup itself goes through
            // findExchangeInfoItem with the market-type tag.
            if (futuresItems != null) {
                String symbol = buildFuturesSymbol(currency, market);
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUTURES");
                if (item != null) {
                    return StringUtils.getDoubleValue(item.getMinTrade());
                }
            }
            return 0.0d;
        }
        if (inmarket != null && inmarket.equalsIgnoreCase("FUT_COIN_M")) {
            if (coinMExchangeInfo != null) {
                String symbol = buildFuturesSymbol(currency, market);
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "FUT_COIN_M");
                if (item != null) {
                    return StringUtils.getDoubleValue(item.getMinTrade());
                }
            }
            return 0.0d;
        }
        if (exchangeInfoItems != null) {
            String symbol = market.toUpperCase() + currency.toUpperCase();
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null) {
                return StringUtils.getDoubleValue(item.getMinTrade());
            }
        }
        return 0.0d;
    }

    /**
     * Closes every position through closePosition and zips the per-position results into one list,
     * which zip keeps in the same order as models. It emits a CloseAllPositionsResponse when the
     * batch succeeds and a null item on any failure, so callers test the emitted value for null
     * rather than handle onError.
     */
    public Observable closePositions(final ArrayList<ClosePositionRequest> models, final String inmarket, final String apiKey, final String apiSecret) {
        return Observable.create(new Observable.OnSubscribe<CloseAllPositionsResponse>() {
            @Override
            public void call(final Subscriber<? super CloseAllPositionsResponse> subscriber) {
                try {
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions");
                    // Holds the zip subscription so it can be released once an error has been
                    // reported.
                    CompositeSubscription subscriptions = new CompositeSubscription();
                    List<Observable<Pair>> requests = new ArrayList<>();
                    int count = 0;
                    // requests are spaced 250 ms apart
                    for (ClosePositionRequest model : models) {
                        // Each request's start is delayed by its position times 250 ms, so three
                        // models start at 0, 250 and 500 ms.
                        Observable<Pair> request = closePosition(model).delaySubscription(count * 250, TimeUnit.MILLISECONDS);
                        requests.add(request);
                        count++;
                    }
                    // zip calls this with one value per request, in request order, and each value
                    // must be a Pair or the cast fails.
                    FuncN<ArrayList<Pair>> combineFunction = new FuncN<ArrayList<Pair>>() {
                        @Override
                        public ArrayList<Pair> call(Object... args) {
                            ArrayList<Pair> results = new ArrayList<>();
                            for (Object arg : args) {
                                results.add((Pair) arg);
                            }
                            return results;
                        }
                    };
                    // The requests run on the io scheduler and the results are delivered on the
                    // Android main thread, so the outer subscriber is called on the main thread.
                    subscriptions.add(Observable.zip(requests, combineFunction).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<Pair>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable exception) {
                            new GenericError();
                            boolean isHttpError = exception instanceof HttpException;
                            // Any failure, whether HTTP or not, becomes a null item followed by
                            // completion, and then the collected subscription is unsubscribed.
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                            subscriptions.unsubscribe();
                        }

                        @Override
                        public void onNext(ArrayList<Pair> results) {
                            if (results != null) {
                                for (Pair result : results) {
                                    if(result.second != null) {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                    }
                                }
                                // The response is created empty; no data from the individual
                                // results is copied into it.
                                CloseAllPositionsResponse response = new CloseAllPositionsResponse();
                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }else{
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            }
                        }
                    }));
                } catch (Exception exception) {
                    // Setup failures, such as a null models list breaking the loop, are logged and
                    // recorded to Crashlytics and reported as a null item.
                    FirebaseCrashlytics.getInstance().log("OrdersRepository requestCloseAllPositions Exception");
                    FirebaseCrashlytics.getInstance().recordException(exception);
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    // Emits a Pair of the market summaries quoted in the given market and a null error.
    public Observable getMarketSummaries(final String market, String inmarket) {
        // There are three branches, FUTURES, FUT_COIN_M and spot for anything else. Each fetches
        // the 24-hour ticker list from the matching host, maps it to MarketSummaryItem and keeps
        // only the items that pass its filter. A transport error from the ticker call is passed
        // straight to onError.
        return Observable.create(new Observable.OnSubscribe<Pair>() {
            @Override
            public void call(final Subscriber<? super Pair> subscriber) {
                // A null or empty inmarket falls back to the market type selected in settings, and
                // the testnet flag switches every branch to its test host.
                String method = inmarket != null && inmarket.isEmpty() == false ? inmarket : AppSettings2.getInstance(context).getTradingMode();
                boolean testNet = AppSettings2.getInstance(context).isTestnetEnabled();
                if (method != null && method.equalsIgnoreCase("FUTURES")) {
                    String exchangeUrl = testNet ? "https://testnet.binancefuture.com/fapi/v1/ticker/24hr" : "https://fapi.binance.com/fapi/v1/ticker/24hr";
                    Observable<ArrayList<BNCMarketSummariesResponse>> response = getApiService().getMarketSummaries(exchangeUrl);
                    if (response != null) {
                        response.subscribe(new Subscriber<ArrayList<BNCMarketSummariesResponse>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<BNCMarketSummariesResponse> tickers) {
                                if (tickers != null) {
                                    ArrayList<MarketSummaryItem> items = new ArrayList<>();
                                    for (BNCMarketSummariesResponse binanceTicker : tickers) {
                                        MarketSummaryItem item = new MarketSummaryItem();
                                        String name = binanceTicker.getSymbol();
                                        // The full ticker symbol is looked up in futures exchange
                                        // info. A ticker with no info item is dropped, and so is
                                        // one whose info trading market does not end with the
                                        // requested market.
                                        ExchangeInfoItem infoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, name, "FUTURES");
                                        if (infoItem != null) {
                                            item.setInfoItem(infoItem);
                                            if (infoItem.getTradingMarket().endsWith(market)) {
                                                // delivery contracts carry a date after '_', shown by its last four characters
                                                String[] parts = name.split("_");
                                                String deliveryDate;
                                                // Example: "XYZUSD_123456" splits into two parts,
                                                // and the six-character "123456" becomes "3456",
                                                // giving the display name info market + "(3456)". A
                                                // symbol without an underscore gets no suffix, and a
                                                // date part that is not six characters long is kept
                                                // whole.
                                                if (parts.length == 2) {
                                                    deliveryDate = parts[1];
                                                    if (deliveryDate != null && deliveryDate.length() == 6) {
                                                        deliveryDate = deliveryDate.substring(deliveryDate.length() - 4);
                                                    }
                                                } else {
                                                    deliveryDate = "";
                                                }
                                                String suffix = !deliveryDate.isEmpty() ? "(" + deliveryDate + ")" : "";
                                                // The display name is built from the info item's
                                                // market, not from the raw symbol, and the same
                                                // string is also used as the currency and for the
                                                // long-name lookup.
                                                String base = infoItem.getMarket() + suffix;
                                                item.setMarketName(base);
                                                item.setHigh(Double.valueOf(binanceTicker.getHighPrice()));
                                                item.setLow(Double.valueOf(binanceTicker.getLowPrice()));
                                                item.setVolume(Double.valueOf(binanceTicker.getVolume()));
                                                item.setLast(Double.valueOf(binanceTicker.getLastPrice()));
                                                // Base volume here is taken from the ticker's quote
                                                // volume, while the coin-M branch uses the ticker's
                                                // base volume.
                                                item.setBaseVolume(Double.valueOf(binanceTicker.getQuoteVolume()));
                                                item.setTimestamp("");
                                                // Bid and ask are not taken from futures tickers, so
                                                // both are 0, which is why the keep test below
                                                // checks volume instead of ask.
                                                item.setBid(0.0);
                                                item.setAsk(0.0);
                                                item.setOpenBuyOrders(0);
                                                item.setOpenSellOrders(0);
                                                item.setPrevDay(Double.valueOf(binanceTicker.getOpenPrice()));
                                                item.setCreated("");
                                                item.setCurrency(base);
                                                item.setTradingMarket(market);
                                                item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(base));
                                                item.setFiatValue(0.0);
                                                // priceIncrement receives the 24-hour percentage
                                                // change, not a price step.
                                                item.setPriceIncrement(Double.valueOf(binanceTicker.getPriceChangePercent()));
                                                // Only tickers with a positive last price and a
                                                // positive volume are kept; a symbol reporting a
                                                // last price of 0 is skipped.
                                                if (item.getLast() > 0.0 && item.getVolume() > 0.0) {
                                                    items.add(item);
                                                }
                                            }
                                        }
                                    }
                                    // On success the second Pair element is always null, and the
                                    // list can be empty when no ticker passes the filters.
                                    subscriber.onNext(new Pair<>(items, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (method != null && method.equalsIgnoreCase("FUT_COIN_M")) {
                    String exchangeUrl = testNet ? "https://testnet.binancefuture.com/dapi/v1/ticker/24hr" : "https://dapi.binance.com/dapi/v1/ticker/24hr";
                    Observable<ArrayList<BNCMarketSummariesResponse>> response = getApiService().getMarketSummaries(exchangeUrl);
                    if (response != null) {
                        response.subscribe(new Subscriber<ArrayList<BNCMarketSummariesResponse>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<BNCMarketSummariesResponse> tickers) {
                                if (tickers != null) {
                                    ArrayList<MarketSummaryItem> items = new ArrayList<>();
                                    for (BNCMarketSummariesResponse binanceTicker : tickers) {
                                        MarketSummaryItem item = new MarketSummaryItem();
                                        String name = binanceTicker.getSymbol();
                                        ArrayList<String> perpetuals = AppSettings2.getInstance(context).getQuoteAssets();
                                        for (String key : perpetuals) {
                                            if (name.endsWith(key)) {
                                                StringUtils.replaceSuffix(name, key, "");
                                                break;
                                            }
                                        }
                                        // Exchange info is looked up with the FUT_COIN_M tag.
                                        // Tickers without an item, or whose trading market does
                                        // not end with market, are dropped just as in the USD-M
                                        // branch.
                                        ExchangeInfoItem infoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, name, "FUT_COIN_M");
                                        if (infoItem != null) {
                                            item.setInfoItem(infoItem);
                                            if (infoItem.getTradingMarket().endsWith(market)) {
                                                // delivery contracts carry a date after '_', shown by its last four characters
                                                String[] parts = name.split("_");
                                                String deliveryDate;
                                                if (parts.length == 2) {
                                                    deliveryDate = parts[1];
                                                    if (deliveryDate != null && deliveryDate.length() == 6) {
                                                        deliveryDate = deliveryDate.substring(deliveryDate.length() - 4);
                                                    }
                                                } else {
                                                    deliveryDate = "";
                                                }
                                                String suffix = !deliveryDate.isEmpty() ? "(" + deliveryDate + ")" : "";
                                                String base = infoItem.getMarket() + suffix;
                                                item.setMarketName(base);
                                                item.setHigh(Double.valueOf(binanceTicker.getHighPrice()));
                                                item.setLow(Double.valueOf(binanceTicker.getLowPrice()));
                                                item.setVolume(Double.valueOf(binanceTicker.getVolume()));
                                                item.setLast(Double.valueOf(binanceTicker.getLastPrice()));
                                                // This branch takes base volume from the ticker's
                                                // own base-volume field.
                                                item.setBaseVolume(Double.valueOf(binanceTicker.getBaseVolume()));
                                                item.setTimestamp("");
                                                item.setBid(0.0);
                                                item.setAsk(0.0);
                                                item.setOpenBuyOrders(0);
                                                item.setOpenSellOrders(0);
                                                item.setPrevDay(Double.valueOf(binanceTicker.getOpenPrice()));
                                                item.setCreated("");
                                                item.setCurrency(base);
                                                item.setTradingMarket(market);
                                                // Stores the raw ticker symbol as the instrument id,
                                                // which the USD-M branch never sets, so the exact
                                                // contract remains available after the display name
                                                // is shortened.
                                                item.setInstrumentId(binanceTicker.getSymbol());
                                                item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(base));
                                                item.setFiatValue(0.0);
                                                item.setPriceIncrement(Double.valueOf(binanceTicker.getPriceChangePercent()));
                                                // Uses the same keep test as the USD-M branch: a
                                                // positive last price and a positive volume.
                                                if (item.getLast() > 0.0 && item.getVolume() > 0.0) {
                                                    items.add(item);
                                                }
                                            }
                                        }
                                    }
                                    subscriber.onNext(new Pair<>(items, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else {
                    // Spot branch, used for EXCHANGE, the margin types and any unrecognised or
                    // null market type.
                    String exchangeUrl = testNet ? "https://testnet.binance.vision/api/v3/ticker/24hr" : "https://api.binance.com/api/v3/ticker/24hr";
                    Observable<ArrayList<BNCMarketSummariesResponse>> response = getApiService().getMarketSummaries(exchangeUrl);
                    if (response != null) {
                        response.subscribe(new Subscriber<ArrayList<BNCMarketSummariesResponse>>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                subscriber.onError(e);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<BNCMarketSummariesResponse> tickers) {
                                if (tickers != null) {
                                    ArrayList<MarketSummaryItem> items = new ArrayList<>();
                                    for (BNCMarketSummariesResponse binanceTicker : tickers) {
                                        MarketSummaryItem item = new MarketSummaryItem();
                                        String name = binanceTicker.getSymbol();
                                        String base = "";
                                        // The base asset comes from the first configured quote
                                        // currency, in list order, that the symbol ends with,
                                        // removed through StringUtils.replaceSuffix. With quotes [USDT,
                                        // BTC], "ETHUSDT" gives "ETH". When no quote matches, base
                                        // stays empty.
                                        ArrayList<String> currencies2 = AppSettings2.getInstance(context).getQuoteAssets();
                                        for (String key : currencies2) {
                                            if (name.endsWith(key)) {
                                                base = StringUtils.replaceSuffix(name, key, "");
                                                break;
                                            }
                                        }
                                        // The filter uses the raw symbol ending with market,
                                        // independent of which quote matched above. The
                                        // exchange-info item may be null and is stored as it is,
                                        // without dropping the ticker.
                                        if (binanceTicker.getSymbol().endsWith(market)) {
                                            item.setInfoItem(OrdersRepository.fetchExchangeInfo(OrdersRepository.this, name, "EXCHANGE"));
                                            item.setMarketName(base);
                                            item.setHigh(Double.valueOf(binanceTicker.getHighPrice()));
                                            item.setLow(Double.valueOf(binanceTicker.getLowPrice()));
                                            item.setVolume(Double.valueOf(binanceTicker.getVolume()));
                                            item.setLast(Double.valueOf(binanceTicker.getLastPrice()));
                                            item.setBaseVolume(Double.valueOf(binanceTicker.getQuoteVolume()));
                                            item.setTimestamp("");
                                            // Spot tickers supply bid and ask, so the keep test
                                            // below requires a positive ask instead of a positive
                                            // volume.
                                            item.setBid(Double.valueOf(binanceTicker.getBidPrice()));
                                            item.setAsk(Double.valueOf(binanceTicker.getAskPrice()));
                                            item.setOpenBuyOrders(0);
                                            item.setOpenSellOrders(0);
                                            item.setPrevDay(Double.valueOf(binanceTicker.getOpenPrice()));
                                            item.setCreated("");
                                            item.setCurrency(base);
                                            item.setTradingMarket(market);
                                            item.setCurrencyLong(CurrenciesRepository.getInstance(context).getCurrencyName(base));
                                            item.setFiatValue(0.0);
                                            item.setPriceIncrement(Double.valueOf(binanceTicker.getPriceChangePercent()));
                                            if (item.getLast() > 0.0 && item.getAsk() > 0.0) {
                                                items.add(item);
                                            }
                                        }
                                    }
                                    // An empty list is emitted normally when no spot ticker ends
                                    // with market or none has a positive last price and ask.
                                    subscriber.onNext(new Pair<>(items, null));
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(null);
                                    subscriber.onCompleted();
                                }
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

  /*
   * Connects a trading app to exchange REST and WebSocket endpoints. It turns stored or scanned API
   * credentials into account requests, loads every symbol price into lists keyed by quote asset,
   * streams live ticker values and creates isolated margin accounts. Most public methods return cold
   * RxJava Observables built with Observable.create, so no network work starts until a caller
   * subscribes. Each result is usually pushed as one onNext, often a Pair or a GenericError,
   * followed by onCompleted. Credentials and the testnet flag are read from AppSettings2 when a call
   * is made or subscribed. Ticker values and the socket subscription sit in instance fields shared
   * with the socket callback, and subscribeTicker overwrites them on every call.
   */


    private ArrayList itemList;
    private HashMap itemMap;
    private Map primaryMap;
    private Map secondaryMap;

    /**
     * Receives merged ticker values from subscribeTicker, always on the UI thread, and only when
     * ask total, ask price and last price are all above zero.
     */
    public interface TickerCallback {
        void onTicker(TickerResponse ticker);
    }

    public void startPolling() {
        // A second call while a timer exists returns here, so repeated calls never stack two
        // timers running loadTicker.
        if (refreshTimer != null) {
            return;
        }

        stopRefreshTimer();
        refreshTimer = new Timer();
        // Runs loadTicker on the Timer's own background thread, first at once and then with a
        // fixed 5000 ms delay between runs. A call at t=0 therefore fires at about 0, 5 and 10
        // seconds.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadTicker();
            }
        }, 0, 5000);
    }

    /**
     * marketType is matched ignoring case, so "futures" and "FUTURES" both look in futuresItems. A
     * null argument, or an unknown type such as "OPTIONS", gives false.
     */
    public boolean hasMarket(String baseCurrency, String marketType ) {

        if (baseCurrency != null && marketType != null) {
            // Spot and both margin types share exchangeInfoItems, so a base currency listed there
            // counts as available for all three.
            if (marketType.equalsIgnoreCase("EXCHANGE")) {
                return exchangeInfoItems.containsKey(baseCurrency);
            } else if (marketType.equalsIgnoreCase("MARGIN")) {
                return exchangeInfoItems.containsKey(baseCurrency);
            } else if (marketType.equalsIgnoreCase("MARGIN_ISO")) {
                return exchangeInfoItems.containsKey(baseCurrency);
            } else if (marketType.equalsIgnoreCase("FUTURES")) {
                return futuresItems.containsKey(baseCurrency);
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                return coinMExchangeInfo.containsKey(baseCurrency);
            }
        }

        return false;
    }

    /**
     * The futures client wins whenever one is set. spotClient is returned only while futuresApi is
     * null.
     */
    public ApiService getActiveApi() {
        if (futuresApi != null) {
            return futuresApi;
        } else {
            return spotClient;
        }
    }

    /**
     * Credentials come from the current AppSettings2 values when this method is called, not when
     * the result is subscribed. marketType -1 and two null extras go on to closePositionAsync.
     */
    public Observable closePosition(ClosePositionRequest request) {
        String apiKey = AppSettings2.getInstance(context).getApiKey();
        String secretKey = AppSettings2.getInstance(context).getApiSecret();

        return closePositionAsync(request, apiKey, secretKey, null, null, -1);
    }

    /**
     * Used by fetchAllPrices to order each quote list by symbol with String.compareTo. The order
     * is case-sensitive and lexicographic, so "ADABTC" comes before "ETHBTC".
     *
     * Orders markets by their market currency string, case-sensitively, through String.compareTo.
     */
    public class MarketItemComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareBySymbol((MarketItem) obj1, (MarketItem) obj2);
        }

        /**
         * Returns -1 whenever either item or either symbol is null, whatever the argument order.
         */
        public int compareBySymbol(MarketItem marketItem1, MarketItem marketItem2) {
            if (marketItem1 != null && marketItem1.getSymbol() != null && marketItem2 != null && marketItem2.getSymbol() != null) {
                return marketItem1.getSymbol().compareTo(marketItem2.getSymbol());
            } else {
                return -1;
            }
        }
    }

    /**
     * Nothing connects until subscription. TickerSubscribe gets this repository, the interval and
     * both symbols, and does its work on each subscribe.
     */
    public Observable streamTicker(final String assetSymbol, final String marketSymbol, final String chartIntervalName) {
        return Observable.create(new TickerSubscribe(this, chartIntervalName, assetSymbol, marketSymbol));
    }

    /**
     * Expects JSON object text with apiKey and secretKey string fields and an optional comment.
     * Only when both keys are read does it return getEmptyAccount with them. Otherwise the
     * returned Observable emits Pair(false, GenericError) and completes.
     */
    public Observable loginWithCredentials(final String keys) {
        boolean comple = false;
        String apiKey = "";
        String secretKey = "";
        try {
            // Invalid JSON throws JSONException here. The catch below handles it and comple stays
            // false, so the caller gets the failure Pair instead of an error.
            JSONObject objQrCode = new JSONObject(keys);
            boolean isCodeWebLogin = false;

            // The contains checks scan the raw text, so a key name found anywhere, even inside a
            // value, passes. getString still needs the real field, and a missing one throws
            // JSONException before comple is set.
            if (keys.contains("comment")) {
                String a = objQrCode.getString("comment");
                if (a != null && a.equalsIgnoreCase("qr_web")) {
                    isCodeWebLogin = true;
                }
            }

            // comple becomes true only after both getString calls succeed, so a half-read pair
            // never reaches getEmptyAccount.
            if (keys.contains("apiKey") && keys.contains("secretKey")) {
                apiKey = objQrCode.getString("apiKey");
                secretKey = objQrCode.getString("secretKey");
                comple = true;

                // Claves del QR web: rotadas e invertidas
                if (isCodeWebLogin) {
                    // Keys from a "qr_web" code are restored by moving the last 6 characters of
                    // apiKey to the front and then reversing. "ABCDEFGHIJ" becomes "EFGHIJABCD",
                    // then "DCBAJIHGFE". A key shorter than 6 characters makes substring throw
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    String part1 = apiKey.substring(apiKey.length() - 6);
                    String part2 = apiKey.substring(0, apiKey.length() - 6);
                    apiKey = part1 + part2;
                    StringBuffer buffer = new StringBuffer(apiKey);
                    buffer.reverse();
                    apiKey = buffer.toString();

                    // The same restore is applied to secretKey but rotates the last 8 characters.
                    // "ABCDEFGHIJ" becomes "CDEFGHIJAB", then "BAJIHGFEDC".
                    part1 = secretKey.substring(secretKey.length() - 8);
                    part2 = secretKey.substring(0, secretKey.length() - 8);
                    secretKey = part1 + part2;
                    buffer = new StringBuffer(secretKey);
                    buffer.reverse();
                    secretKey = buffer.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The Observable from getEmptyAccount is returned as is, so its emissions define the
        // success result.
        if (comple) {
            return getEmptyAccount(apiKey, secretKey);
        } else {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber subscriber) {
                    // The failure path never calls onError. Subscribers always receive a value and
                    // then completion.
                    Pair<Boolean, GenericError> pair = new Pair<>(false, new GenericError());
                    subscriber.onNext(pair);
                    subscriber.onCompleted();
                }
            });
        }
    }

    public String buildRequestUrl(String date) {
        return generateClientOrderId("", date, -1);
    }

    public Observable closePositionAsync(ClosePositionRequest request, String apiKey, String secretKey, String extra1, String extra2, int marketType) {
        return Observable.create(new ClosePositionSubscribe(this, request, apiKey, marketType, secretKey));
    }

    // --- CONNECT ACCOUNT (SOLO GUARDAR SI ÉXITO) ---
    public Observable connectAccount(final String encodedKeys, final int marketType) {
        // Parses encodedKeys exactly as loginWithCredentials does, including the qr_web rotations
        // of 6 and 8 characters. On success it stores both keys in AppSettings2 under marketType,
        // then returns getOrderHistory with those keys.
        boolean comple = false;
        String apiKey = "";
        String secretKey = "";
        try {
            JSONObject objQrCode = new JSONObject(encodedKeys);
            boolean isCodeWebLogin = false;

            if (encodedKeys.contains("comment")) {
                String a = objQrCode.getString("comment");
                if (a != null && a.equalsIgnoreCase("qr_web")) {
                    isCodeWebLogin = true;
                }
            }

            if (encodedKeys.contains("apiKey") && encodedKeys.contains("secretKey")) {
                apiKey = objQrCode.getString("apiKey");
                secretKey = objQrCode.getString("secretKey");
                comple = true;

                // Claves del QR web: rotadas e invertidas
                if (isCodeWebLogin) {
                    String part1 = apiKey.substring(apiKey.length() - 6);
                    String part2 = apiKey.substring(0, apiKey.length() - 6);
                    apiKey = part1 + part2;
                    StringBuffer buffer = new StringBuffer(apiKey);
                    buffer.reverse();
                    apiKey = buffer.toString();

                    part1 = secretKey.substring(secretKey.length() - 8);
                    part2 = secretKey.substring(0, secretKey.length() - 8);
                    secretKey = part1 + part2;
                    buffer = new StringBuffer(secretKey);
                    buffer.reverse();
                    secretKey = buffer.toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (comple) {
            // Solo guardamos si el JSON es válido
            AppSettings2.getInstance(context).setApiKey(apiKey, marketType);
            AppSettings2.getInstance(context).setSecretKey(secretKey, marketType);
        } else {
            return Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber subscriber) {
                    // Unlike loginWithCredentials, the failure Pair here carries null rather than
                    // false as its first value.
                    Pair<String, GenericError> pair = new Pair<>(null, new GenericError());
                    subscriber.onNext(pair);
                    subscriber.onCompleted();
                }
            });
        }

        return getOrderHistory(apiKey, secretKey, null, marketType);
    }

    /**
     * Parameters come quote first, but the signed query lists base first.
     * createIsolatedMargin("USDT", "BTC") yields a query starting "base=BTC&quote=USDT". The
     * Observable emits null when the account was created or already exists, otherwise a
     * GenericError, then completes.
     */
    public Observable createIsolatedMargin(final String quoteAsset, final String baseAsset) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber subscriber) {
                final String apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiKey();
                final String secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiSecret();
                final boolean isTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();
                // The timestamp is the local clock plus the getLastUpdateTime offset, read at
                // subscribe time. With a clock of 1000000 and an offset of -250, the query carries
                // 999750.
                final long requestTimestamp = System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this);
                // The recvWindow of 30000 ms goes into the query text and so into the signed text.
                final int maxRequestWindow = 30000;

                String queryString = String.format(
                        "base=%1$s&quote=%2$s&recvWindow=%3$s&timestamp=%4$s",
                        baseAsset,
                        quoteAsset,
                        maxRequestWindow,
                        "" + requestTimestamp);

                // signHmacSha256 runs over the exact query string with the secret. Its result is
                // appended after the signed parameters, so that text must not change once signed.
                String signature = signHmacSha256(queryString, secretKey);
                String urlBase = isTestnet ? "https://testnet.binance.vision/sapi/v1/margin/isolated/create" : "https://api.binance.com/sapi/v1/margin/isolated/create";
                String url = urlBase + "?" + queryString + "&signature=" + signature;

                // createMarginIsoAccount takes the apiKey separately from the full signed URL. A
                // null Observable sends control to the else branch.
                Observable observable = getApi(true).createMarginIsoAccount(apiKey, url);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCCreateMarginIsoAccountResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Starts as a blank GenericError, so any non-HTTP failure still
                            // reaches the caller as an error value.
                            GenericError err = new GenericError();
                            try {
                                if (throwable instanceof retrofit2.adapter.rxjava.HttpException) {
                                    retrofit2.adapter.rxjava.HttpException httpError = (retrofit2.adapter.rxjava.HttpException) throwable;
                                    // Failures while reading the error body or parsing its JSON
                                    // are swallowed by the catch below, and err keeps its blank
                                    // state.
                                    String errBody = httpError.response().errorBody().string();
                                    String msg = new JSONObject(errBody).getString("msg");
                                    // An HTTP error whose msg mentions "account exists" counts as
                                    // success and emits null. Callers therefore get the same
                                    // result for a new account and an existing one.
                                    if (msg != null && msg.contains("account exists")) {
                                        err = null;
                                    } else {
                                        err.setMessage(msg);
                                    }
                                }
                            } catch (Exception httpException) {
                            }

                            subscriber.onNext(err);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCCreateMarginIsoAccountResponse response) {
                            GenericError err = null;
                            // A null body, or one whose success flag is false, becomes a blank
                            // GenericError. Only a successful response yields null.
                            if (response == null || !response.isAccountCreated()) {
                                err = new GenericError();
                            }
                            subscriber.onNext(err);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // With no upstream Observable, the subscriber gets onError with a null
                    // Throwable instead of an emitted value.
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Takes the path that allows cached data.
     */
    public Observable getAllPrices() { return fetchAllPrices(false); }

    /**
     * Fetches every symbol's price row and sorts the rows into lists keyed by quote asset in the
     * shared map from getMarketPriceMap. It then emits Pair(map, null). skipCache goes straight to
     * fetchKlines, and the testnet setting picks the host.
     */
    public Observable fetchAllPrices(final boolean skipCache) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber subscriber) {
                boolean isTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();
                String url = isTestnet ? "https://testnet.binance.vision/api/v1/ticker/allPrices" : "https://api.binance.com/api/v1/ticker/allPrices";
                Observable observable = fetchKlines(OrdersRepository.this, url, skipCache);

                if (observable != null) {
                    observable.subscribe(new Subscriber<ArrayList<BNCMarketsResponse>>() {
                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable throwable) {
                            // Upstream errors are forwarded as onError, unlike most other methods
                            // here, which emit an error value.
                            subscriber.onError(throwable);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(ArrayList<BNCMarketsResponse> allMarkets) {
                            if (allMarkets != null) {
                                // The map is cleared and reseeded on every successful fetch.
                                // Symbols from an earlier fetch disappear, and every configured
                                // quote asset gets a list even if no symbol matches it.
                                getMarketPriceMap(OrdersRepository.this).clear();
                                ArrayList<String> pairs = AppSettings2.getInstance(getContext(OrdersRepository.this)).getQuoteAssets();

                                for (String pair : pairs) {
                                    getMarketPriceMap(OrdersRepository.this).put(pair, new ArrayList<MarketItem>());
                                }

                                for (BNCMarketsResponse marketResponse : allMarkets) {
                                    MarketItem item = new MarketItem();
                                    String symbol = marketResponse.getSymbol();

                                    String quoteCurrency = "";
                                    String mainCurrency = "";

                                    // The first quote asset, in settings order, that ends the
                                    // symbol wins. With assets ["BTC", "USDT"], "ETHBTC" yields
                                    // quote BTC and main ETH. Order matters when one asset is a
                                    // suffix of another.
                                    for (String pair : pairs) {
                                        if (symbol.endsWith(pair)) {
                                            quoteCurrency = pair;
                                            mainCurrency = StringUtils.replaceSuffix(symbol, quoteCurrency, "");
                                            break;
                                        }
                                    }

                                    item.setMarketCurrency(mainCurrency);
                                    item.setBaseCurrency(quoteCurrency);
                                    item.setMarketCurrencyLong("");
                                    item.setBaseCurrencyLong(quoteCurrency);
                                    // Price is left at 0. The rows built here carry only symbols
                                    // and currency names.
                                    item.setPrice(0);
                                    item.setNotice("");
                                    item.setActive(true);
                                    item.setDescription("");
                                    item.setSymbol(symbol);

                                    // A symbol that ends in no configured quote asset keeps an
                                    // empty quoteCurrency and is built but never stored.
                                    if (!quoteCurrency.isEmpty()) {
                                        if (getMarketPriceMap(OrdersRepository.this).containsKey(quoteCurrency)) {
                                            ArrayList<MarketItem> list = (ArrayList<MarketItem>) getMarketPriceMap(OrdersRepository.this).get(quoteCurrency);
                                            list.add(item);
                                        }
                                    }
                                }

                                // If sorting throws, one more identical pass runs. A second
                                // failure is ignored, and the lists keep whatever order they have.
                                try {
                                    for (String pair : pairs) {
                                        Collections.sort((List) getMarketPriceMap(OrdersRepository.this).get(pair), new MarketItemComparator());
                                    }
                                } catch (Exception e) {
                                    try {
                                        for (String pair : pairs) {
                                            Collections.sort((List) getMarketPriceMap(OrdersRepository.this).get(pair), new MarketItemComparator());
                                        }
                                    } catch (Exception e2) {}
                                }
                            }
                            // Emitted even when allMarkets is null. In that case the map still
                            // holds the previous fetch's contents.
                            subscriber.onNext(new Pair(getMarketPriceMap(OrdersRepository.this), null));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // When fetchKlines returns null, the subscriber receives null as the value.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Opens one ticker WebSocket for the given pair and pushes merged TickerResponse values to
     * callback on the UI thread. unsubscribeBalance runs first, and balanceSubscription is then
     * replaced by the new socket subscription.
     */
    public void subscribeTicker(final String ticker, final String currencyPair, String tradingMode, final TickerCallback callback) {
        unsubscribeBalance();
        String wsUrl = "";
        // A null or empty tradingMode falls back to the mode stored in AppSettings2.
        if (tradingMode == null || tradingMode.isEmpty()) {
            tradingMode = AppSettings2.getInstance(context).getTradingMode();
        }
        boolean isTestnet = AppSettings2.getInstance(context).isTestnetEnabled();
        String futuresSymbol = "";
        // FUTURES and FUT_COIN_M use a lowercase symbol from buildFuturesSymbol on their own
        // futures hosts. Every other mode joins currencyPair and then ticker, lowercased, on the
        // spot host. currencyPair "ETH" with ticker "BTC" gives the stream "ethbtc@ticker".
        if (tradingMode.equalsIgnoreCase("FUTURES")) {
            futuresSymbol = buildFuturesSymbol(ticker, currencyPair);
            if (futuresSymbol != null)
                futuresSymbol = futuresSymbol.toLowerCase();
            wsUrl = String.format(isTestnet ? "wss://stream.binancefuture.com/ws/%1$s@ticker" : "wss://fstream.binance.com/ws/%1$s@ticker", futuresSymbol);
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            futuresSymbol = buildFuturesSymbol(ticker, currencyPair);
            if (futuresSymbol != null)
                futuresSymbol = futuresSymbol.toLowerCase();
            wsUrl = String.format(isTestnet ? "wss://dstream.binancefuture.com/ws/%1$s@ticker" : "wss://dstream.binance.com/ws/%1$s@ticker", futuresSymbol);
        } else {
            wsUrl = String.format(isTestnet ? "wss://testnet.binance.vision/ws/%1$s%2$s@ticker" : "wss://stream.binance.com:9443/ws/%1$s%2$s@ticker", currencyPair.toLowerCase(), ticker.toLowerCase());
        }
        // Resets the shared values so a new futures stream cannot mix in the previous pair's ask
        // or last price before its own events arrive.
        askPrice= 0;
        askTotal= 0;
        lastPrice = 0;

        try {
            final String finalFuturesSymbol = futuresSymbol;
            final String finalTradingMode1 = tradingMode;
            Request rWs = new Request.Builder().get().url(wsUrl).build();
            // A fresh OkHttpClient from HttpClientFactory is built on each call.
            OkHttpClient client = HttpClientFactory.newClientBuilder().build();

            balanceSubscription = new RxWebSockets(client, rWs).
                    webSocketObservable().
                    subscribe(new Action1<RxEvent>() {
                        @Override
                        public void call(RxEvent event) {
                            try {
                                // Unsubscribes whatever subscription the field holds when the
                                // disconnect event arrives.
                                if (event instanceof RxEventDisconnected) {
                                    if (getBalanceSubscription(OrdersRepository.this) != null)
                                        getBalanceSubscription(OrdersRepository.this).unsubscribe();
                                } else if (event instanceof RxEventConnected) {
                                    RxEventConnected rxEvent = (RxEventConnected) event;
                                    // The sender is stored so that sendOverSocket can write to
                                    // this connection.
                                    OrdersRepository.setWebSocket(OrdersRepository.this, rxEvent.sender());
                                    // Si es futuros, enviar SUBSCRIBE a bookTicker
                                    if (finalTradingMode1.equalsIgnoreCase("FUTURES")) {
                                        // The URL carries only the 24hrTicker stream, so FUTURES
                                        // also sends a SUBSCRIBE request for the bookTicker
                                        // stream. For symbol "btcusdt" the message has method
                                        // SUBSCRIBE, params ["btcusdt@bookTicker"] and id 1.
                                        org.json.JSONObject subscribeObj = new org.json.JSONObject();
                                        try {
                                            org.json.JSONArray params = new org.json.JSONArray();
                                            params.put(finalFuturesSymbol + "@bookTicker");

                                            subscribeObj.put("method", "SUBSCRIBE");
                                            subscribeObj.put("params", params);
                                            subscribeObj.put("id", 1);
                                        } catch (Exception ex) {
                                        }
                                        String cs = subscribeObj.toString();
                                        OrdersRepository.sendOverSocket(OrdersRepository.this, OrdersRepository.getSocket(OrdersRepository.this), cs);
                                    } else if (finalTradingMode1.equalsIgnoreCase("FUT_COIN_M")) {
                                        // The same bookTicker SUBSCRIBE is sent for FUT_COIN_M, so
                                        // both futures modes receive ask updates as well.
                                        org.json.JSONObject subscribeObj = new org.json.JSONObject();
                                        try {
                                            org.json.JSONArray params = new org.json.JSONArray();
                                            params.put(finalFuturesSymbol + "@bookTicker");

                                            subscribeObj.put("method", "SUBSCRIBE");
                                            subscribeObj.put("params", params);
                                            subscribeObj.put("id", 1);
                                        } catch (Exception ex) {
                                        }
                                        String cs = subscribeObj.toString();
                                        OrdersRepository.sendOverSocket(OrdersRepository.this, OrdersRepository.getSocket(OrdersRepository.this), cs);
                                    }
                                } else if (event instanceof RxEventStringMessage) {
                                    // Locals start from the stored values, so a futures event that
                                    // carries only one side still gives a complete set. A
                                    // 24hrTicker with last 100 and zero asks fires no callback. A
                                    // later bookTicker with ask 100.5 and total 2 keeps last 100,
                                    // and the callback fires.
                                    double at = askTotal, ap = askPrice, lp = lastPrice;
                                    BNCTickerSocketUpdateResponse tickerData = null;
                                    if (finalTradingMode1.equalsIgnoreCase("FUTURES")) {
                                        // usar el modelo específico de futuros
                                        String data = ((RxEventStringMessage) event).message();
                                        Type itemType = new TypeToken<BNCFuturesTickerSocketUpdateResponse>() {
                                        }.getType();
                                        // Malformed JSON makes Gson throw. The outer catch drops
                                        // that message.
                                        BNCFuturesTickerSocketUpdateResponse tickerDataFutures = new Gson().fromJson(data, itemType);
                                        // se aceptan eventos 24hrTicker y bookTicker
                                        if (tickerDataFutures != null && tickerDataFutures.getEventType() != null) {
                                            // 24hrTicker updates only the last price, and
                                            // bookTicker updates only ask price and total. Other
                                            // event types leave the stored values untouched.
                                            if (tickerDataFutures.getEventType().equalsIgnoreCase("24hrTicker")) {
                                                lastPrice = Double.valueOf(tickerDataFutures.getLastPrice());
                                                lp = lastPrice;
                                            } else if (tickerDataFutures.getEventType().equalsIgnoreCase("bookTicker")) {
                                                askTotal = Double.valueOf(tickerDataFutures.getAskTotal());
                                                askPrice = Double.valueOf(tickerDataFutures.getAskPrice());
                                                at = askTotal;
                                                ap = askPrice;
                                            }
                                        } else {
                                            // A message that parses to null, or has no event type,
                                            // zeroes the locals for this message only. This
                                            // suppresses the callback while the stored fields
                                            // stay.
                                            at = 0;
                                            ap = 0;
                                            lp = 0;
                                        }
                                    } else if (finalTradingMode1.equalsIgnoreCase("FUT_COIN_M")) {
                                        // usar el modelo específico de futuros
                                        String data = ((RxEventStringMessage) event).message();
                                        Type itemType = new TypeToken<BNCFuturesTickerSocketUpdateResponse>() {
                                        }.getType();
                                        BNCFuturesTickerSocketUpdateResponse tickerDataFutures = new Gson().fromJson(data, itemType);
                                        // se aceptan eventos 24hrTicker y bookTicker
                                        if (tickerDataFutures != null && tickerDataFutures.getEventType() != null) {
                                            if (tickerDataFutures.getEventType().equalsIgnoreCase("24hrTicker")) {
                                                lastPrice = Double.valueOf(tickerDataFutures.getLastPrice());
                                                lp = lastPrice;
                                            } else if (tickerDataFutures.getEventType().equalsIgnoreCase("bookTicker")) {
                                                askTotal = Double.valueOf(tickerDataFutures.getAskTotal());
                                                askPrice = Double.valueOf(tickerDataFutures.getAskPrice());
                                                at = askTotal;
                                                ap = askPrice;
                                            }
                                        } else {
                                            at = 0;
                                            ap = 0;
                                            lp = 0;
                                        }
                                    } else {
                                        // exchange, margin y margin_iso
                                        String data = ((RxEventStringMessage) event).message();
                                        Type itemType = new TypeToken<BNCTickerSocketUpdateResponse>() {
                                        }.getType();
                                        // Spot messages carry all three values, so they replace
                                        // the stored fields together.
                                        tickerData = new Gson().fromJson(data, itemType);

                                        if (tickerData != null) {
                                            // Double.valueOf throws on missing or non-numeric
                                            // strings. The outer catch swallows this, and the
                                            // message is skipped.
                                            at = Double.valueOf(tickerData.getAskTotal());
                                            ap = Double.valueOf(tickerData.getAskPrice());
                                            lp = Double.valueOf(tickerData.getLastPrice());
                                            askTotal = at;
                                            askPrice = ap;
                                            lastPrice = lp;
                                        }
                                    }

                                    // All three values must be positive. Any zero, from the reset
                                    // or from missing data, suppresses the callback.
                                    if (at > 0 && ap > 0 && lp > 0) {
                                        final TickerResponse tickerResp = new TickerResponse();
                                        tickerResp.setAskTotal(at);
                                        tickerResp.setAsk(ap);
                                        tickerResp.setLast(lp);
                                        // The callback is posted to the UI thread by casting the
                                        // context to Activity. A context that is not an Activity
                                        // throws ClassCastException, which is swallowed, so the
                                        // callback never runs.
                                        if (callback != null) {
                                            ((Activity) getContext(OrdersRepository.this)).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onTicker(tickerResp);
                                                }
                                            });
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, new Action1<Throwable>() {
                        // Stream errors are ignored. No callback, retry or reconnect follows an
                        // error.
                        @Override
                        public void call(Throwable throwable) {
                        }
                    });
        } catch (Exception e) { }
    }


  /*
   * Stores and validates exchange API keys, builds signed Binance margin "max borrowable" requests,
   * keeps a clock offset against the exchange server, and manages the Retrofit services and timers
   * used for these calls. validateCredentials and checkApiKeys parse a credentials JSON string and
   * undo the QR-web key transformation; validateCredentials also saves the keys before delegating.
   * getMaxBorrowable reads the saved keys from AppSettings2 when it is subscribed. It
   * timestamps the query with the offset that syncServerTime records, signs it, and reports every
   * outcome as a Pair of amount and GenericError. Calls needing a correct timestamp depend on
   * syncServerTime having completed once; a timestamp rejection triggers a resync.
   */

    /**
     * Full URL handed to fetchServerTime on whichever service getApiService returns, so the
     * request does not depend on that service's base URL.
     */
    private static final String GET_TIME_ENDPOINT = "https://api.binance.com/api/v1/time";

    private String symbolAux = null;


    /***
     * Reads the api key, secret key and passphrase from the credentials JSON, stores them for the given slot
     * and validates them.
     * @return Observable emitting the validation result, or a pair with a GenericError if the JSON is not valid
     */
    public Observable validateCredentials(String jsonString, int chartServer) {

        // Turns false when the JSON cannot be parsed or lacks a key; the method then emits an
        // error pair and stores nothing.
        boolean validquery = true;

        // The passphrase stays empty unless the QR-web branch reads it, so non-QR credentials are
        // stored with an empty passphrase.
        String auxapiKey = "", auxsecretKey= "", passPhrase = "";

        try {

            JSONObject credentials = new JSONObject(jsonString);

            boolean qrWeb = false;
            // The contains checks look at the raw text, so a key name that appears only inside a
            // value passes here; getString then throws JSONException, which marks the query
            // invalid.
            if (jsonString.contains("comment")){
                String comment = credentials.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")){
                    qrWeb = true;
                }
            }

            if (jsonString.contains("apiKey") && jsonString.contains("secretKey")) {
                auxapiKey = credentials.getString("apiKey");
                auxsecretKey = credentials.getString("secretKey");

                // Keys scanned from the web QR code come rotated and reversed
                if (qrWeb){

                    // The last six characters move to the front, then the whole string is
                    // reversed: "ABCDEFGHIJ" becomes "EFGHIJABCD", then "DCBAJIHGFE". A key
                    // shorter than six characters makes substring throw
                    // StringIndexOutOfBoundsException, which the JSONException catch does not
                    // handle.
                    auxapiKey = auxapiKey.substring(auxapiKey.length() - 6) + auxapiKey.substring(0, auxapiKey.length() - 6);
                    StringBuffer origApiKey = new StringBuffer(auxapiKey);
                    auxapiKey = origApiKey.reverse().toString();

                    // Same steps with eight characters: "ABCDEFGHIJ" becomes "CDEFGHIJAB", then
                    // "BAJIHGFEDC".
                    auxsecretKey = auxsecretKey.substring(auxsecretKey.length() - 8) + auxsecretKey.substring(0, auxsecretKey.length() - 8);
                    StringBuffer origSecretKey = new StringBuffer(auxsecretKey);
                    auxsecretKey = origSecretKey.reverse().toString();

                    // Read only for QR-web input; a missing "passphrase" key throws JSONException
                    // and the credentials are treated as invalid.
                    passPhrase = credentials.getString("passphrase");
                }
            }else
                validquery = false;

        }catch (JSONException e) {
            e.printStackTrace();
            validquery = false;
        }

        // Failure is reported as a single Pair(null, GenericError) followed by onCompleted, never
        // through onError, so subscribers must inspect the pair's second element.
        if (!validquery)
            return Observable.create(new Observable.OnSubscribe() {
                public void call(Object subscriber) {
                    ((Subscriber) subscriber).onNext(new Pair<>(null, new GenericError()));
                    ((Subscriber) subscriber).onCompleted();
                }
            });

        // The keys are saved under the chartServer slot before the exchange has checked them, so
        // keys that later fail validation remain stored.
        AppSettings2.getInstance(context).setApiKey(auxapiKey, chartServer);
        AppSettings2.getInstance(context).setSecretKey(auxsecretKey, chartServer);
        AppSettings2.getInstance(context).setPassphrase(passPhrase, chartServer);

        String finalAuxapiKey = auxapiKey;
        String finalAuxsecretKey = auxsecretKey;
        String finalPassPhrase = passPhrase;
        // The transformed keys, not the raw JSON values, go on to getEmptyOrderStatus, whose
        // observable is returned directly.
        return getEmptyOrderStatus(finalAuxapiKey, finalAuxsecretKey, finalPassPhrase, chartServer);
    }

    //Binance implementation
    public Observable fetchOrders(String apiKey, String secretKey, String instId){
        // The slot comes from stored settings: the secondary slot when isSecondaryAccountSelected is true,
        // otherwise the primary slot.
        return buildRequest(apiKey, secretKey, instId, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null, AppSettings2.getInstance(context).isSecondaryAccountSelected() ? AppSettings2.getInstance(context).getSecondaryAccountIndex() : AppSettings2.getInstance(context).getSelectedAccount());
    }

    // Parses the credentials JSON and checks the api key and secret key against the exchange
    public Observable checkApiKeys(String jsonString) {
        // Plays the same role as validquery in validateCredentials, but failure emits Pair(false,
        // GenericError).
        boolean keysValid = true;

        String auxapiKey = "", auxsecretKey = "";

        try {
            JSONObject credentials = new JSONObject(jsonString);

            boolean qrWeb = false;
            if (jsonString.contains("comment")){
                String comment = credentials.getString("comment");
                if (comment != null && comment.equalsIgnoreCase("qr_web")){
                    qrWeb = true;
                }
            }

            if (jsonString.contains("apiKey") && jsonString.contains("secretKey")) {
                auxapiKey = credentials.getString("apiKey");
                auxsecretKey = credentials.getString("secretKey");

                // The same key transformation as validateCredentials; no passphrase is read here,
                // so QR-web input without one is still accepted.
                if (qrWeb){

                    auxapiKey = auxapiKey.substring(auxapiKey.length() - 6) + auxapiKey.substring(0, auxapiKey.length() - 6);
                    StringBuffer origApiKey = new StringBuffer(auxapiKey);
                    auxapiKey = origApiKey.reverse().toString();

                    auxsecretKey = auxsecretKey.substring(auxsecretKey.length() - 8) + auxsecretKey.substring(0, auxsecretKey.length() - 8);
                    StringBuffer origSecretKey = new StringBuffer(auxsecretKey);
                    auxsecretKey = origSecretKey.reverse().toString();
                }
            }else
                keysValid = false;

        }catch (JSONException e) {
            e.printStackTrace();
            keysValid = false;
        }

        if (!keysValid) {
            return Observable.create(new Observable.OnSubscribe() {
                @Override
                public void call(Object subscriber) {
                    ((Subscriber) subscriber).onNext(new Pair<Boolean, GenericError>(false, new GenericError()));
                    ((Subscriber) subscriber).onCompleted();
                }
            });
        }
        // Unlike validateCredentials, nothing is saved; the decoded keys go straight to
        // validateCredentials.
        return validateCredentials(auxapiKey, auxsecretKey);
    }

    /**
     * The flag is read from AppSettings2.getInstance() rather than getInstance(context). The
     * futures service is built from FuturesClientHolder's shared Retrofit once and cached.
     */
    public ApiService getApiService() {
        if (AppSettings2.getInstance().isFuturesEnabled()) {
            if (futuresClient == null) {
                futuresClient = FuturesClientHolder.getInstance().getRetrofit().create(ApiService.class);
            }
            return futuresClient;
        }
        return spotClient;
    }

    public void syncServerTime() {

        // Fire-and-forget: both the subscription and the delivery run on the io scheduler, and no
        // caller is notified of the result.
        Observable<BNCServerTimeResponse> observable = getApiService().getServerTime(GET_TIME_ENDPOINT)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io());

        if (observable != null)
            observable.subscribe(new Subscriber<BNCServerTimeResponse>() {
                // Completion and errors are ignored, so a failed sync leaves the previous offset
                // and sync flag unchanged.
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(BNCServerTimeResponse response) {

                    if (response != null) {

                        // Example: server 1000500 and device 1000000 give an offset of 500, which
                        // getMaxBorrowable later adds to System.currentTimeMillis().
                        long serverTime = response.getServerTime();
                        long deviceTime = System.currentTimeMillis();

                        // Offset between the exchange clock and the device clock
                        setTimeOffset(OrdersRepository.this, serverTime - deviceTime);

                        // Set only after a non-null response has been received.
                        setTimeSynced(OrdersRepository.this, true);
                    }
                }
            });
    }

    public Observable fetchOrdersForSymbol(final String instId, String apiKey) {
        // The margin type is read from stored settings at call time, not when the observable is
        // subscribed.
        return getOrdersForSymbol(instId, apiKey, AppSettings2.getInstance(context).getTradingMode());
    }

    public Observable buildRequest(String apiKey, String secretKey, String symbol, String orderType, String status, String filterBy, String mode, int chartServer) {
        // Nothing runs until subscription, and the same CurrencyBalanceOnSubscribe instance runs
        // again for each subscriber. Note the argument order: status comes before orderType.
        return Observable.create(new CurrencyBalanceOnSubscribe(this, apiKey, symbol, status, orderType, secretKey));
    }

    /**
     * Emits exactly one Pair<Double, GenericError> and completes, with amount 0.0 on failure. The
     * one exception is a null call from getApi, which signals onError.
     */
    public Observable getMaxBorrowable(String asset, String isolatedSymbol){

        return Observable.create(new Observable.OnSubscribe() {
            public void call(Object subscriber) {

                // Credentials, margin type and testnet flag are read when the observable is
                // subscribed, so changes made after it was created are picked up.
                String apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiKey();
                String secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiSecret();
                String marginType = AppSettings2.getInstance(getContext(OrdersRepository.this)).getTradingMode();
                boolean isTest = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();

                // The exchange checks this timestamp against recvWindow, so it is shifted by the
                // offset recorded by syncServerTime.
                long timestamp = System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this);

                // Example: asset "btc" with timestamp 12345 gives
                // "asset=BTC&recvWindow=30000&timestamp=12345"; recvWindow is in milliseconds.
                String queryParameters = String.format("asset=%1$s&recvWindow=30000&timestamp=%2$s", asset.toUpperCase(), String.valueOf(timestamp));

                // With isolated margin the query gains e.g. "&isolatedSymbol=BTCUSDT"; a null
                // isolatedSymbol sends the parameter with an empty value.
                if (marginType.equalsIgnoreCase("MARGIN_ISO"))
                    queryParameters += "&isolatedSymbol=" + (isolatedSymbol != null ? isolatedSymbol.toUpperCase() : "");

                // The signature covers exactly the query built so far, so every parameter must be
                // added before this line and the signature must be appended last.
                String hmac = signHmacSha256(queryParameters, secretKey);

                // isTestnet chooses between the testnet and production hosts; the path is the same
                // on both.
                String maxBorrowableEndpoint = isTest ? "https://testnet.binance.vision/sapi/v1/margin/maxBorrowable" : "https://api.binance.com/sapi/v1/margin/maxBorrowable";
                maxBorrowableEndpoint = maxBorrowableEndpoint + "?" + queryParameters + "&signature=" + hmac;

                // The API key travels as a separate argument to getMaxBorrowable and is not
                // part of the signed query.
                Observable<BNCMaxBorrowableResponse> call = getApi(true).getMaxBorrowable(apiKey, maxBorrowableEndpoint);
                Observable<BNCMaxBorrowableResponse> observable;

                // The subscriber receives a null Throwable here instead of a pair.
                if (call == null) {
                    ((Subscriber) subscriber).onError(null);
                    ((Subscriber) subscriber).onCompleted();
                    return;
                } else {
                    observable = call;
                }

                if (observable != null)
                observable.subscribe(new Subscriber<BNCMaxBorrowableResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                        // This default error, with no code, is kept for failures that are neither
                        // NoProxyAvailableException nor HttpException.
                        GenericError error = new GenericError();

                        if (e instanceof NoProxyAvailableException) {

                            error = new GenericError("ERROR_CODE_5000");
                            error.setMessage(getContext(OrdersRepository.this).getString(R.string.servers_not_available_error_text));
                        }else if (e instanceof HttpException) {

                            retrofit2.HttpException exception = (retrofit2.HttpException) e;

                            // Only non-200 statuses get the detailed mapping below; any other
                            // HttpException keeps the default error.
                            if (exception.code() != 200){

                                // The error body can only be read once
                                String errorJson = "";
                                try {
                                    // The body is read once and reused by each parse below. If
                                    // reading fails it stays "", every JSON parse fails silently,
                                    // and the error keeps no message.
                                    errorJson = exception.response().errorBody().string();
                                } catch (Exception bodyException) {

                                }

                                // 400 and 403 pass the exchange's "msg" through unchanged, while
                                // 401 replaces any message mentioning "API-key" with fixed text.
                                if (exception.code() == 400) {
                                    try {
                                        String msg = null;
                                        JSONObject jsonObject = new JSONObject(errorJson);
                                        msg = jsonObject.getString("msg");
                                        error.setMessage(msg);
                                    } catch (Exception jsonException) {

                                    }
                                }
                                else if (exception.code() == 401) {
                                    try {
                                        String msg = "";
                                        JSONObject jsonObject = new JSONObject(errorJson);
                                        msg = jsonObject.getString("msg");
                                        if (msg.contains("API-key"))
                                            error.setMessage("Error: Invalid API KEYS");
                                        else
                                            error.setMessage(jsonObject.getString("msg"));
                                    } catch (Exception jsonException) {

                                    }
                                }
                                else if (exception.code() == 403) {
                                    try {
                                        String msg = null;
                                        JSONObject jsonObject = new JSONObject(errorJson);
                                        msg = jsonObject.getString("msg");
                                        error.setMessage(msg);
                                    } catch (Exception jsonException) {

                                    }
                                }
                                else if (exception.code() == 429) {
                                    // 429 and 418 share the same localized text and differ only in
                                    // the code and the suffix appended to it.
                                    error = new GenericError("ERROR_CODE_0429");
                                    error.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(429)");
                                }
                                else if (exception.code() == 418) {
                                    error = new GenericError("ERROR_CODE_0418");
                                    error.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(418)");
                                }
                                else if (exception.code() == 503) {
                                    error = new GenericError("ERROR_CODE_0503");
                                    error.setMessage(getContext(OrdersRepository.this).getString(R.string.unavailable_api_requests_error_text));
                                }
                                else {
                                    // Unlisted statuses get ERROR_CODE_0000 and no message.
                                    error = new GenericError("ERROR_CODE_0000");
                                }

                                try {

                                    // Runs for every non-200 status, whichever branch matched
                                    // above. The resync it starts is asynchronous, so this request
                                    // still reports its error; only later requests use the
                                    // corrected offset.
                                    String msg = null;
                                    JSONObject jsonObject = new JSONObject(errorJson);
                                    msg = jsonObject.getString("msg");

                                    // Resync the clock when the exchange rejects the request timestamp
                                    if (msg.contains("Timestamp for this request is outside"))
                                        syncServerTime();
                                }catch (Exception jsonException){

                                }
                            }
                        }

                        ((Subscriber) subscriber).onNext(new Pair<Double,GenericError>(new Double(0.0), error));
                        ((Subscriber) subscriber).onCompleted();
                    }

                    @Override
                    public void onNext(BNCMaxBorrowableResponse baseResponse) {

                        // A null response gives 0.0 with a default GenericError. An amount that
                        // fails to parse gives 0.0 with a null error, so both outcomes arrive as
                        // pairs.
                        Double amount = new Double(0.0);
                        GenericError error = null;

                        try {
                            if (baseResponse != null) {
                                amount = Double.valueOf(baseResponse.getAmount());
                            } else {
                                error = new GenericError();
                            }
                        }catch (Exception e){
                            amount = new Double(0.0);
                        }
                        ((Subscriber) subscriber).onNext(new Pair<Double,GenericError>(amount, error));
                        ((Subscriber) subscriber).onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Each timer is cancelled and then set to null, so repeated calls do nothing and callers must
     * create new Timer objects to schedule work again.
     */
    public void cancelTimers() {
        if (chartTimer != null) {
            chartTimer.cancel();
            chartTimer = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }



    public Observable fetchAllOrders(String instId){
        return validateCurrentCredentials();
    }



    public ApiService createApiService(APICredentials credentials) {
        // The endpoint list is looked up by the credentials' API URL, and RetrofitBuilder receives
        // that list, the credentials and 3.
        ArrayList<String> endpointsList = AppSettings2.getInstance().getEndpoints(credentials.getApiUrl(true));
        Retrofit retrofit = new RetrofitBuilder(endpointsList, credentials, 3).build();
        // The result is null when the builder returns no Retrofit, so callers must check it before
        // use.
        if (retrofit != null)
            return retrofit.create(ApiService.class);
        else
            return null;
    }


  /*
   * Keeps trading state for one exchange account and turns the exchange's REST answers into
   * observables of generic order models. The main path is getOpenOrders2. It reads the key, secret,
   * market type and testnet flag from AppSettings2, signs a query with HMAC-SHA256 and picks the
   * endpoint for the market type. After a throttling delay it maps each raw BNCOpenOrdersResponse to
   * an OpenOrderResponse, links OCO pairs and sorts the newest first. Results and failures both
   * arrive through onNext as a Pair of list and GenericError. The other order queries hand their
   * work to loader objects or placeOrder, and exchange info items get order types and fees from the
   * shared instance.
   */

    private HashMap requestHistory;
    private ArrayList updateCallbacks;
    private Subscription refreshSubscription;
    private Subscription pollingSubscription;
    private Subscription depthSubscription;
    private Subscription socketSubscription;
    private Timer pingTimer;
    private ArrayList cachedOrders;
    private HashMap symbolsMap;
    private ConcurrentHashMap tickerCache = new ConcurrentHashMap();
    private ConcurrentHashMap priceCache;
    private Map orderTypesMap;
    private Map feesMap;
    private Map limitsMap;
    private Map filtersMap;


    boolean socketConnecting = false;
    boolean socketConnected = false;
    private boolean paused = false;


    /**
     * Raw Comparator that orders open orders by timestamp with the largest, meaning the most
     * recent, first.
     *
     * Sorts open orders newest first by creation timestamp, the same way OrderHistoryComparator
     * treats history.
     */
    public class OpenOrderComparator implements Comparator {
        public int compareDescending(OpenOrderResponse marketObj1, OpenOrderResponse marketObj2) {
            // A null on either side counts as equal, so nulls stay where the sort leaves them
            // instead of throwing.
            if (marketObj1 == null || marketObj2 == null)
                return 0;

            // Example: timestamps 2000 and 1000 give -1, so the order from 2000 sorts ahead of the
            // one from 1000.
            if (marketObj1.getCreationTS() > marketObj2.getCreationTS()) {
                return -1;
            } else if (marketObj1.getCreationTS() < marketObj2.getCreationTS()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            // The raw interface forces a cast, and a list with anything other than
            // OpenOrderResponse throws ClassCastException during sorting.
            return compareDescending((OpenOrderResponse) obj1, (OpenOrderResponse) obj2);
        }
    }

    /**
     * Builds a cold observable, so nothing is sent until someone subscribes, and every
     * subscription signs and sends a new request. It emits one Pair: a list of open orders with a
     * null error, or a null list with a GenericError. The one exception is the case where the call
     * itself cannot be built, which goes through onError.
     */
    public Observable getOpenOrders2(final String market, final String symbol, final boolean fetchAll) {

        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<ArrayList, GenericError>> subscriber) {

                // Because && binds before ||, this reads as "a non-empty symbol, or fetchAll".
                // Without either, the empty-list branch at the end runs.
                if (symbol != null && !symbol.isEmpty() || fetchAll) {
                    // Settings are read again on each subscription, so a changed key, market type
                    // or testnet flag applies the next time anyone subscribes.
                    String apikey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiKey();
                    String apiSecret = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiSecret();
                    final String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                    boolean isTestnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                    // The request timestamp is the local millisecond clock plus the value from
                    // getLastUpdateTime, in milliseconds. syncServerTime below is called when the
                    // exchange rejects this timestamp.
                    String serverTime = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));

                    // Spot and margin pairs are the symbol followed by the market, both
                    // uppercased. For example, symbol "eth" with market "btc" gives "ETHBTC". Both
                    // futures types use buildFuturesSymbol instead.
                    String pairSymbol = symbol.toUpperCase() + market.toUpperCase();
                    if (marketType.equalsIgnoreCase("FUTURES"))
                        pairSymbol = OrdersRepository.this.buildFuturesSymbol(market, symbol);
                    else if (marketType.equalsIgnoreCase("FUT_COIN_M"))
                        pairSymbol = OrdersRepository.this.buildFuturesSymbol(market, symbol);

                    // recvWindow is 30000 ms, the time the exchange accepts between the timestamp
                    // and its receipt of the request.
                    String params = String.format("recvWindow=30000&timestamp=%1$s", serverTime);
                    // Isolated margin always sends isIsolated and the symbol, even when fetchAll
                    // is set. Other types add the symbol only when fetchAll is false, so fetchAll
                    // asks for open orders across all symbols.
                    if (marketType.equalsIgnoreCase("MARGIN_ISO"))
                        params += "&isIsolated=true&symbol=" + pairSymbol;
                    else if (pairSymbol != null && !pairSymbol.isEmpty() && !fetchAll)
                        params += "&symbol=" + pairSymbol;

                    // The signature covers exactly this params string. Anything appended to params
                    // after this point, other than the signature, would make the request fail
                    // verification.
                    String signature = OrdersRepository.signHmacSha256(params, apiSecret);
                    // A market type other than the four handled below leaves url empty, and that
                    // empty URL is still passed to the API call.
                    String url = "";
                    // Each market type has a production host and a testnet host. The query string
                    // and signature are built the same way for all of them.
                    if (marketType.equalsIgnoreCase("EXCHANGE")) {
                        String hostUrlExchange_openOrders = "https://api.binance.com/api/v3/openOrders";
                        if (isTestnet)
                            hostUrlExchange_openOrders = "https://testnet.binance.vision/api/v3/openOrders";
                        url = hostUrlExchange_openOrders +
                                "?" +
                                params +
                                "&signature=" + signature;
                    } else if (marketType.equalsIgnoreCase("MARGIN") ||
                            marketType.equalsIgnoreCase("MARGIN_ISO")) {
                        String hostUrlMargin_openOrders = "https://api.binance.com/sapi/v1/margin/openOrders";
                        if (isTestnet)
                            hostUrlMargin_openOrders = "https://testnet.binance.vision/sapi/v1/margin/openOrders";
                        url = hostUrlMargin_openOrders +
                                "?" +
                                params +
                                "&signature=" + signature;
                    } else if (marketType.equalsIgnoreCase("FUTURES")) {
                        String hostUrlFutures_openOrders = "https://fapi.binance.com/fapi/v1/openOrders";
                        if (isTestnet)
                            hostUrlFutures_openOrders = "https://testnet.binancefuture.com/fapi/v1/openOrders";
                        url = hostUrlFutures_openOrders +
                                "?" +
                                params +
                                "&signature=" + signature;
                    } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                        String hostUrlFutures_openOrders = "https://dapi.binance.com/dapi/v1/openOrders";
                        if (isTestnet)
                            hostUrlFutures_openOrders = "https://testnet.binancefuture.com/dapi/v1/openOrders";
                        url = hostUrlFutures_openOrders +
                                "?" +
                                params +
                                "&signature=" + signature;
                    }

                    // The number getOrderCount returns for "requestOpenOrders" is used directly as
                    // milliseconds to wait before the HTTP call is subscribed, spacing out
                    // repeated requests.
                    int delay = OrdersRepository.getOrderCount(OrdersRepository.this, "requestOpenOrders", true);
                    // getApi(true) always selects getActiveApi() here, whatever the market type.
                    Observable call = OrdersRepository.this.getApi(true).getOpenOrders(apikey, url)
                            .delaySubscription(delay, TimeUnit.MILLISECONDS);

                    if (call != null) {
                        Subscriber<ArrayList<BNCOpenOrdersResponse>> subscriber2 = new Subscriber<ArrayList<BNCOpenOrdersResponse>>() {
                            @Override
                            public void onCompleted() {
                            }

                            // Errors are never passed on through onError. Each one becomes a
                            // GenericError in the Pair, so downstream code must check the error
                            // side rather than rely on onError.
                            @Override
                            public void onError(final Throwable error) {
                                GenericError genericError = new GenericError();
                                Context ctx = OrdersRepository.getContext(OrdersRepository.this);

                                // A missing proxy maps to ERROR_CODE_5000 with the "servers not
                                // available" text.
                                if (error instanceof NoProxyAvailableException) {
                                    genericError = new GenericError("ERROR_CODE_5000");
                                    genericError.setMessage(ctx.getString(R.string.servers_not_available_error_text));
                                } else if (error instanceof HttpException) {
                                    HttpException exception = (HttpException) error;
                                    String errorBodyText = null;
                                    // 429 and 418 both use the too-many-requests text with the
                                    // status appended, for example "...(429)". 503 uses the
                                    // unavailable text.
                                    if (exception.code() != 200) {
                                        if (exception.code() == 429) {
                                            genericError = new GenericError("ERROR_CODE_0429");
                                            genericError.setMessage(ctx.getString(R.string.too_many_api_requests_error_text) + "(429)");
                                        } else if (exception.code() == 418) {
                                            genericError = new GenericError("ERROR_CODE_0418");
                                            genericError.setMessage(ctx.getString(R.string.too_many_api_requests_error_text) + "(418)");
                                        } else if (exception.code() == 503) {
                                            genericError = new GenericError("ERROR_CODE_0503");
                                            genericError.setMessage(ctx.getString(R.string.unavailable_api_requests_error_text));
                                        } else if (exception.code() == 400) {
                                            // For 400, the body is read as JSON and its "msg"
                                            // field decides the outcome. A body that cannot be
                                            // parsed falls back to the unavailable error.
                                            try {
                                                String  errorJson = errorBodyText = exception.response().errorBody().string();
                                                JSONObject obj = new JSONObject(errorJson);
                                                String msg = obj.getString("msg");
                                                // An isolated margin account error is reported as
                                                // success with an empty list, and the early return
                                                // skips the timestamp check below.
                                                if (msg.contains("Isolated margin account")) {
                                                    subscriber.onNext(new Pair<ArrayList, GenericError>(new ArrayList<>(), null));
                                                    subscriber.onCompleted();
                                                    return;
                                                } else {
                                                    genericError = new GenericError("ERROR_CODE_0503");
                                                    genericError.setMessage(ctx.getString(R.string.unavailable_api_requests_error_text));
                                                }
                                            } catch (Exception e) {
                                                genericError = new GenericError("ERROR_CODE_0503");
                                                genericError.setMessage(ctx.getString(R.string.unavailable_api_requests_error_text));
                                            }
                                        } else
                                            genericError = new GenericError("ERROR_CODE_0000");
                                    }

                                    // Runs for every HTTP error, after the mapping above, to look
                                    // for a timestamp rejection in the error body. Parse failures
                                    // are ignored.
                                    try {
                                        String errorJson = errorBodyText != null ? errorBodyText : exception.response().errorBody().string();
                                        JSONObject obj = new JSONObject(errorJson);
                                        String msg = obj.getString("msg");
                                        if (msg.contains("Timestamp for this request is outside")) {
                                            // A timestamp outside the receive window starts
                                            // syncServerTime. This call still reports the error
                                            // already mapped.
                                            OrdersRepository.this.syncServerTime();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                // Errors that are neither missing-proxy nor HTTP reach this line
                                // with the no-argument GenericError.
                                subscriber.onNext(new Pair<ArrayList, GenericError>(null, genericError));
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(ArrayList<BNCOpenOrdersResponse> querySpotResponses) {

                                // Each raw order becomes an OpenOrderResponse marked as open and
                                // not cancelling, tagged with the current market type.
                                if (querySpotResponses != null) {
                                    ArrayList<OpenOrderResponse> result = new ArrayList<OpenOrderResponse>();
                                    Context ctx = OrdersRepository.getContext(OrdersRepository.this);

                                    for (BNCOpenOrdersResponse delta : querySpotResponses) {
                                        OpenOrderResponse order = new OpenOrderResponse();
                                        order.setOrderUuid(String.valueOf(delta.getOrderId()));
                                        order.setClientOrderId(delta.getClientOrderId());
                                        // Remaining quantity is the original minus the executed
                                        // quantity. For example, 1.5 original and 0.4 executed
                                        // gives 1.1 remaining.
                                        double originalQuantity = Double.valueOf(delta.getOrigQty());
                                        double remainingQuantity = originalQuantity - Double.valueOf(delta.getExecutedQty());
                                        order.setQuantity(originalQuantity);
                                        order.setQuantityRemaining(remainingQuantity);
                                        order.setLimit(Double.valueOf(delta.getPrice()));
                                        order.setStatus(delta.getStatus());
                                        order.setCummulativeQuoteQty(delta.getCummulativeQuoteQty());
                                        order.setTimeInForce(delta.getTimeInForce());

                                        // The trigger description is the "last" title by default,
                                        // the "mark" title when workingType is MARK_PRICE, and
                                        // empty when StringUtils.isFuturesMode rejects the
                                        // market type.
                                        String orderTriggerType = delta.getWorkingType();
                                        String triggerTypeDescription;
                                        if (StringUtils.isFuturesMode(marketType)) {
                                            triggerTypeDescription = ctx.getString(R.string.trigger_type_last_title);
                                            if (orderTriggerType != null && orderTriggerType.equalsIgnoreCase("MARK_PRICE"))
                                                triggerTypeDescription = ctx.getString(R.string.trigger_type_mark_title);
                                        } else {
                                            triggerTypeDescription = "";
                                        }
                                        order.setTriggerType(triggerTypeDescription);

                                        // The default is -1, and it stays -1 if getOrderListId
                                        // cannot be parsed. Only a value above zero marks the
                                        // order as OCO. For example, -1 means not OCO and 12 means
                                        // OCO, which also stores the list id for linking below.
                                        double oco = -1;
                                        try {
                                            oco = Double.valueOf(delta.getOrderListId());
                                        } catch (Exception e) {

                                        }
                                        boolean isOCO = oco > 0;
                                        order.setOcoOrder(isOCO);
                                        if (isOCO) {
                                            order.setOcoOrderListId(String.valueOf(delta.getOrderListId()));
                                        }

                                        // Both assets stay empty when the symbol is null or no
                                        // exchange info item is found. They are uppercased before
                                        // being stored.
                                        String baseAsset = "";
                                        String quoteAsset = "";
                                        if (delta.getSymbol() != null) {
                                            String symb = delta.getSymbol();
                                            order.setSymbol(symb);

                                            if (marketType.equalsIgnoreCase("FUTURES")) {
                                                ExchangeInfoItem exchangeInfoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, symb, "FUTURES");
                                                if (exchangeInfoItem != null) {
                                                    order.setInfoItem(exchangeInfoItem);
                                                    quoteAsset = exchangeInfoItem.getQuoteCurrency();
                                                    // The part after "_" is treated as an expiry. A
                                                    // six-character suffix keeps its last four
                                                    // characters and is shown in parentheses. For
                                                    // example, "XYZ_123456" yields "3456", so the base
                                                    // asset becomes the item's base plus "(3456)".
                                                    String[] arraySymbols = symb.split("_");
                                                    String expirationDate = "";
                                                    if (arraySymbols.length == 2) {
                                                        String tmpDate = arraySymbols[1];
                                                        if (tmpDate != null && tmpDate.length() == 6)
                                                            tmpDate = tmpDate.substring(tmpDate.length() - 4);
                                                        expirationDate = tmpDate;
                                                    }
                                                    // A symbol without exactly one "_" gets no suffix,
                                                    // so a perpetual contract shows only its base asset.
                                                    expirationDate = !expirationDate.isEmpty()?"(" + expirationDate + ")" : "";
                                                    baseAsset = exchangeInfoItem.getBaseCurrency() + expirationDate;
                                                }
                                            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                                ExchangeInfoItem exchangeInfoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, symb, "FUT_COIN_M");
                                                if (exchangeInfoItem != null) {
                                                    order.setInfoItem(exchangeInfoItem);
                                                    quoteAsset = exchangeInfoItem.getQuoteCurrency();
                                                    // Same expiry handling as the FUTURES branch, using
                                                    // the FUT_COIN_M exchange info.
                                                    String[] arraySymbols = symb.split("_");
                                                    String expirationDate = "";
                                                    if (arraySymbols.length == 2) {
                                                        String tmpDate = arraySymbols[1];
                                                        if (tmpDate != null && tmpDate.length() == 6)
                                                            tmpDate = tmpDate.substring(tmpDate.length() - 4);
                                                        expirationDate = tmpDate;
                                                    }
                                                    expirationDate = !expirationDate.isEmpty()?"(" + expirationDate + ")" : "";
                                                    baseAsset = exchangeInfoItem.getBaseCurrency() + expirationDate;
                                                }
                                            } else {
                                                // For spot and margin types the exchange info item
                                                // is attached when found, but the assets come from
                                                // the quote asset list rather than from the item.
                                                ExchangeInfoItem exchangeInfoItem = OrdersRepository.fetchExchangeInfo(OrdersRepository.this, symb, "EXCHANGE");
                                                if (exchangeInfoItem != null) {
                                                    order.setInfoItem(exchangeInfoItem);
                                                }
                                                // The base asset is what remains after removing the first matching quote asset suffix
                                                for (Object coinObject : AppSettings2.getInstance(ctx).getQuoteAssets()) {
                                                    // Quote assets are checked in the order
                                                    // getQuoteAssets returns them, so with overlapping
                                                    // suffixes the earlier entry wins. If none match,
                                                    // both assets stay empty.
                                                    String coin = (String) coinObject;
                                                    if (symb.endsWith(coin)) {
                                                        quoteAsset = coin;
                                                        baseAsset = StringUtils.replaceSuffix(symb, coin, "");
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        order.setExchange(baseAsset.toUpperCase());
                                        order.setTradingMarket(quoteAsset.toUpperCase());
                                        order.setType(delta.getType());

                                        String side = delta.getSide();
                                        // An order is a buy when its side contains "buy" in any
                                        // case. A null side counts as a sell.
                                        boolean isbuy = side != null && side.toLowerCase().contains("buy");
                                        order.setBuy(isbuy);

                                        order.setCancelInitiated(false);

                                        // A positive trailingDelta takes precedence over
                                        // priceRate. The first is stored as a "v3" trailing stop
                                        // with the value scaled by StringUtils.getDividedValue. The
                                        // second is stored as "v4" with the raw rate and an
                                        // activation price. In both cases stopPrice stays 0 and
                                        // the condition stays empty.
                                        double trailingDelta = StringUtils.getDoubleValue(delta.getTrailingDelta());
                                        double tmpTrailingDelta = StringUtils.getDoubleValue(delta.getPriceRate());
                                        double activationPrice = 0;
                                        String activationString = "";
                                        if (trailingDelta > 0) {
                                            order.setType("TRAILING_STOP");
                                            order.setPegOffsetValue(StringUtils.getDividedValue(trailingDelta, 100));
                                            order.setTrailingStopType("v3");
                                            order.setOrderIsEditable(false);
                                        } else if (tmpTrailingDelta > 0) {
                                            order.setType("TRAILING_STOP");
                                            order.setPegOffsetValue(tmpTrailingDelta);
                                            order.setTrailingStopType("v4");
                                            order.setTriggerPrice(StringUtils.getDoubleValue(delta.getActivatePrice()));
                                            order.setOrderIsEditable(false);

                                        } else if (delta.getStopPrice() != null && !delta.getStopPrice().isEmpty()) {
                                            // Only a stop price above zero sets a type mapping and
                                            // a trigger condition. Otherwise stopPrice is stored
                                            // as that value with an empty condition.
                                            activationPrice = Double.valueOf(delta.getStopPrice());
                                            if (activationPrice > 0) {
                                                // The type is lowercased, but every check below
                                                // ignores case.
                                                String type = delta.getType().toLowerCase();

                                                // Futures order names are converted to the generic
                                                // names the rest of this method checks. For example,
                                                // STOP_MARKET becomes STOP_LOSS and STOP becomes
                                                // STOP_LOSS_LIMIT.
                                                if (marketType.equalsIgnoreCase("FUTURES")) {
                                                    if (type.equalsIgnoreCase("TAKE_PROFIT_MARKET"))
                                                        type = "TAKE_PROFIT";
                                                    else if (type.equalsIgnoreCase("TAKE_PROFIT"))
                                                        type = "TAKE_PROFIT_LIMIT";
                                                    else if (type.equalsIgnoreCase("STOP_MARKET"))
                                                        type = "STOP_LOSS";
                                                    else if (type.equalsIgnoreCase("STOP"))
                                                        type = "STOP_LOSS_LIMIT";
                                                    else if (type.equalsIgnoreCase("TRAILING_STOP_MARKET"))
                                                        type = "TRAILING_STOP";

                                                    // A futures type that matches none of the five names
                                                    // is stored in its lowercased form. Spot and margin
                                                    // orders keep the type set from delta earlier.
                                                    order.setType(type);
                                                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                                                    if (type.equalsIgnoreCase("TAKE_PROFIT_MARKET"))
                                                        type = "TAKE_PROFIT";
                                                    else if (type.equalsIgnoreCase("TAKE_PROFIT"))
                                                        type = "TAKE_PROFIT_LIMIT";
                                                    else if (type.equalsIgnoreCase("STOP_MARKET"))
                                                        type = "STOP_LOSS";
                                                    else if (type.equalsIgnoreCase("STOP"))
                                                        type = "STOP_LOSS_LIMIT";
                                                    else if (type.equalsIgnoreCase("TRAILING_STOP_MARKET"))
                                                        type = "TRAILING_STOP";

                                                    order.setType(type);
                                                }

                                                // A buy stop-loss fires when the price rises to the
                                                // stop (">="), and a buy take-profit when it falls
                                                // to it ("<="). Sell orders use the opposite
                                                // conditions. Other types get no condition.
                                                if (isbuy) {
                                                    if (type.equalsIgnoreCase("STOP_LOSS") || type.equalsIgnoreCase("STOP_LOSS_LIMIT"))
                                                        activationString = ">=";
                                                    else if (type.equalsIgnoreCase("TAKE_PROFIT") || type.equalsIgnoreCase("TAKE_PROFIT_LIMIT"))
                                                        activationString = "<=";
                                                } else {
                                                    if (type.equalsIgnoreCase("STOP_LOSS") || type.equalsIgnoreCase("STOP_LOSS_LIMIT"))
                                                        activationString = "<=";
                                                    else if (type.equalsIgnoreCase("TAKE_PROFIT") || type.equalsIgnoreCase("TAKE_PROFIT_LIMIT"))
                                                        activationString = ">=";
                                                }
                                            }
                                        }
                                        order.setStopPrice(activationPrice);
                                        order.setStopSign(activationString);

                                        // If the time cannot be formatted, the stack trace is
                                        // printed and the order keeps no date text or timestamp,
                                        // but it is still added.
                                        try {
                                            Date timestamp = new Date(delta.getTime());
                                            order.setOpened(OrdersRepository.getDateTimeMillisFormat(OrdersRepository.this).format(timestamp));
                                            order.setCreationTS(delta.getTime());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        order.setTradingMode(marketType);
                                        result.add(order);
                                    }

                                    // Link the orders that belong to the same OCO list
                                    for (OpenOrderResponse order : result) {
                                        if (order.isOcoOrder()) {
                                            String targetID = order.getOcoOrderListId();
                                            if (targetID != null) {
                                                for (OpenOrderResponse order2 : result) {
                                                    if (order2.isOcoOrder()) {
                                                        String orderID = order2.getOcoOrderListId();
                                                        if (orderID != null) {
                                                            if (targetID.equalsIgnoreCase(orderID) && !order.getOrderUuid().equalsIgnoreCase(order2.getOrderUuid())) {
                                                                order.setRelatedOrder(order2);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Sorted newest first with OpenOrderComparator before it is
                                    // emitted.
                                    if (!result.isEmpty())
                                        Collections.sort(result, new OpenOrderComparator());

                                    subscriber.onNext(new Pair<ArrayList, GenericError>(result, null));
                                } else {
                                    subscriber.onError(null);
                                }
                                subscriber.onCompleted();
                            }
                        };
                        call.subscribe(subscriber2);
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                    return;
                }
                // With no symbol and fetchAll off, the request is skipped and an empty list is
                // returned as success.
                subscriber.onNext(new Pair<ArrayList, GenericError>(new ArrayList<>(), null));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Only clears the authenticated flag; no cached data is touched.
     */
    public void resetLoading() {
        authenticated = false;
    }

    public void release() {
    }

    /**
     * true selects getActiveApi() and false selects getApiService(). getOpenOrders2 always passes
     * true.
     */
    public ApiService getApi(boolean isFutures) {

        if (isFutures)
            return getActiveApi();
        else
            return getApiService();
    }

    /**
     * Uses the stored key and secret from AppSettings2 with no time range.
     */
    public Observable getOrdersForSymbol(String base, String coin, String marketType) {

        return fetchOrders(base, coin, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null, marketType);
    }

    /**
     * Passes useApiKey as true with empty key and secret strings, so the request relies on the
     * given APICredentials.
     */
    public Observable getOrdersWithCredentials(String base, String coin, boolean isFutures, APICredentials credentials, String marketType) {

        return getOrdersWithParams(base, coin, isFutures, true, "", "", null, null, credentials, marketType);
    }

    /**
     * The timer is read into a local first, and the field is set to null after cancel, so calling
     * this again does nothing.
     */
    public void stopRefreshTimer() {
        Timer timer = refreshTimer;
        if (timer != null) {
            timer.cancel();
            refreshTimer = null;
        }
    }

    public String getStatusLabel(String status, String tradeType, String orderType, boolean isStop) {
        return "";
    }

    /**
     * Collects the distinct quote assets of all exchange info items that StringUtils.isValidSymbol
     * accepts, in the map's iteration order. Returns an empty list if the map is null.
     */
    public ArrayList getExchangeSymbols() {
        ArrayList result = new ArrayList();
        ConcurrentHashMap items = exchangeInfoItems;
        if (items != null) {
            for (Map.Entry entry : (Set<Map.Entry>) items.entrySet()) {
                String name = ((ExchangeInfoItem) entry.getValue()).getQuoteCurrency();
                // contains on an ArrayList removes duplicates at linear cost per item, which is
                // fine for the small number of quote assets.
                if (StringUtils.isValidSymbol(name) && !result.contains(name))
                    result.add(name);
            }
        }
        return result;

    }

    /**
     * Same as getOrdersForSymbol but with the caller's key pair and the market type from settings.
     * The start and end times are received but fetchOrders does not pass them on to LeverageFetch.
     */
    public Observable getOrdersForAccount(String base, String coin, String apiKey, String apiSecret, String startTime, String endTime) {
        return fetchOrders(base, coin, apiKey, apiSecret, startTime, endTime, AppSettings2.getInstance(context).getTradingMode());
    }

    /**
     * The work runs in a PositionRiskLoader when someone subscribes. Only the market type,
     * credentials, key pair, coin, base and futures flag are handed to it.
     */
    public Observable getOrdersWithParams(String base, String coin, boolean isFutures, boolean useApiKey, String apiKey, String apiSecret, String startTime, String endTime, APICredentials credentials, String marketType) {

        return Observable.create(new PositionRiskLoader(
                this,
                marketType,
                credentials,
                apiKey,
                apiSecret,
                coin,
                base,
                isFutures
        ));
    }

    /**
     * Nothing happens when the list was never created. Removing the last callback calls
     * clearOrderState.
     */
    public void removeOrderBookCallback(OrderBookCallback callback) {
        ArrayList list = listeners;
        if (list != null) {
            list.remove(callback);
            if (listeners.size() == 0) {
                clearOrderState();
            }
        }
    }

    /**
     * Ignores null. Otherwise applies order types first, then the fee, then fills the conversion
     * symbols, all on the same item.
     */
    public void updateExchangeInfoItem(ExchangeInfoItem item) {
        if (item != null) {
            applyOrderTypes(item);
            applyFee(item);
            fillConversionSymbols(item);
        }
    }

    /**
     * Returns an empty string when getExchangeInfoItem finds no item for this base, coin and
     * market type.
     */
    public String getSymbolLabel(String base, String coin, String marketType) {
        ExchangeInfoItem item = getExchangeInfoItem(base, coin, marketType, false, false);
        return item != null ? item.getSymbol() : "";
    }

    /**
     * LeverageFetch gets the arguments in the order: secret before key, and quote before symbol.
     * Swapping them here would send mismatched credentials. startTime and endTime are not passed
     * on.
     */
    public Observable fetchOrders(final String symbol, final String quote, final String apiKey, final String secretKey, final String startTime, final String endTime, final String marketType) {

        return Observable.create(new LeverageFetch(
                this,
                marketType,
                secretKey,
                apiKey,
                quote,
                symbol
        ));
    }

    /**
     * Hands off to placeOrder with the stored key and secret and two null trailing arguments.
     */
    public Observable getOrdersWithAccount(String base, String coin, String symbol, boolean isFutures, String marketType) {

        return placeOrder(base, coin, symbol, isFutures, marketType, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null);
    }

    /**
     * The fee comes from the shared instance returned by getInstance(), not necessarily from this
     * object. A null item is ignored.
     */
    public void applyFee(ExchangeInfoItem item) {
        if (item != null) {
            item.setTakerFee(getInstance().getFee(item));
        }
    }


  /*
   * Turns cached per-symbol exchange metadata into the order types and trailing-stop subtypes a
   * trading screen may offer. It also fetches a signed account balance as a lazy Observable, reads
   * API credentials out of scanned JSON, and lists the markets of each trading mode. Symbol metadata
   * sits in three maps: spot and both margin modes share exchangeInfoItems, while FUTURES uses
   * futuresItems and FUT_COIN_M uses coinMExchangeInfo. Those maps must be filled before getMarkets
   * or getOrderTypesFor can give useful results. Balance requests emit a single Pair of (result,
   * error) and then complete, so callers check the error half rather than relying on onError alone.
   */

    /**
     * Maps TRAILING_STOP to the subtypes allowed for the item's trading mode. A null item or a
     * null mode falls through to an empty map or to the spot branch respectively, since every mode
     * test checks for null first.
     */
    public HashMap getTrailingStopSubTypes(ExchangeInfoItem item) {
        HashMap map = new HashMap<>();
        if (item != null) {
            String tradingMode = item.getTradingMode();
            if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
                ArrayList subTypes = new ArrayList<>();
                subTypes.add(new KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT));
                map.put(OrderEnums.OrderType.TRAILING_STOP, subTypes);
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
                // For coin-margined futures and both margin modes nothing is put, so the returned
                // map stays empty and no trailing-stop subtypes are offered.
                item.getOrderTypes();
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
                item.getOrderTypes();
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
                item.getOrderTypes();
            } else {
                // Any other mode, including a null trading mode, gets the two limit-price
                // subtypes, take-profit and stop-loss, without activation.
                ArrayList subTypes = new ArrayList<>();
                subTypes.add(new KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_TP_LIMIT_PRICE_NO_ACT));
                subTypes.add(new KTOrderSubType(OrderEnums.OrderSubType.TS_TYPE_SL_LIMIT_PRICE_NO_ACT));
                map.put(OrderEnums.OrderType.TRAILING_STOP, subTypes);
            }
        }
        return map;
    }

    /**
     * Balance for a stored account: passing null credentials makes requestExchangeBalance read the
     * key and secret from settings for accountIndex.
     */
    public Observable requestBalance(int accountIndex, boolean secondaryAccount, boolean hideEmpty, String currency) {
        return requestExchangeBalance(accountIndex, secondaryAccount, hideEmpty, currency, null);
    }

    /**
     * Only price, quantity, symbol, order type and the key pair reach PlaceOrderSubscribe; the
     * order is sent when the returned Observable is subscribed.
     */
    public Observable placeOrder(String symbol, String price, String orderType, boolean reduceOnly, String quantity,
            String apiKey, String apiSecret, String clientOrderId, String timeInForce) {
        return Observable.create(new PlaceOrderSubscribe(this, price, quantity, symbol, orderType, apiSecret, apiKey));
    }

    public void stop() {
        unsubscribeAll();
    }

    /**
     * Fills the item's BNB, base and quote conversion symbols by looking up the pair of each
     * currency with the mode's reference currency. All three are cleared first, so a lookup that
     * finds nothing leaves no symbol from an earlier call.
     */
    public void fillConversionSymbols(ExchangeInfoItem item) {
        if (item != null) {
            String referenceCurrency = StringUtils.getReferenceCurrency(item.getTradingMode());
            item.setFiatExchangeSymbol("");
            item.setFiatBaseSymbol("");
            item.setFiatQuoteSymbol("");
            // Looked up without the fallback to the mode's default item, so a missing pair stays empty.
            ExchangeInfoItem bnbItem = getExchangeInfoItem(referenceCurrency, "BNB", item.getTradingMode(), false, false);
            if (bnbItem != null) {
                item.setFiatExchangeSymbol(bnbItem.getSymbol());
            }
            if (!StringUtils.isNullOrBlank(item.getQuoteCurrency())) {
                ExchangeInfoItem baseItem = getExchangeInfoItem(referenceCurrency, item.getBaseCurrency(), item.getTradingMode(), false, false);
                if (baseItem != null) {
                    item.setFiatBaseSymbol(baseItem.getSymbol());
                }
            }
            if (!StringUtils.isNullOrBlank(item.getBaseCurrency())) {
                ExchangeInfoItem quoteItem = getExchangeInfoItem(referenceCurrency, item.getQuoteCurrency(), item.getTradingMode(), false, false);
                if (quoteItem != null && !StringUtils.isNullOrBlank(item.getQuoteCurrency())) {
                    item.setFiatQuoteSymbol(quoteItem.getSymbol());
                }
            }
        }
    }

    /**
     * Builds the list of order-type names for the item. It walks OrderConstants.orderTypes in
     * order and keeps the item's own spelling of each name that matches ignoring case. If nothing
     * matches, the full constant list is returned, so callers never get an empty list for a
     * non-null item.
     */
    public ArrayList getSupportedOrderTypes(ExchangeInfoItem item) {
        ArrayList symbolOrderTypes = new ArrayList<>();
        if (item != null) {
            String tradingMode = item.getTradingMode();
            int index = 0;
            if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
                if (item.getOrderTypes() != null) {
                    // The outer loop fixes the result order to the constants' order. If the item
                    // lists "limit" and the constants hold "LIMIT", then "limit" is added, and the
                    // break stops a second case variant from adding a duplicate.
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType)) {
                                symbolOrderTypes.add(itemType);
                                break;
                            }
                        }
                    }
                    // For futures, trailing stop survives when the item lists either TRAILING_STOP
                    // or TRAILING_STOP_MARKET. remove() matches exact case only, so a lower-case
                    // variant added above is not taken out.
                    if (!item.getOrderTypes().contains("TRAILING_STOP") && !item.getOrderTypes().contains("TRAILING_STOP_MARKET")) {
                        symbolOrderTypes.remove("TRAILING_STOP");
                    }
                }
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
                if (item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType)) {
                                symbolOrderTypes.add(itemType);
                                break;
                            }
                        }
                    }
                    if (!item.getOrderTypes().contains("TRAILING_STOP") && !item.getOrderTypes().contains("TRAILING_STOP_MARKET")) {
                        symbolOrderTypes.remove("TRAILING_STOP");
                    }
                }
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
                if (item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            // Margin modes never offer TAKE_PROFIT, TAKE_PROFIT_LIMIT or OCO, even
                            // when the symbol lists them.
                            if (orderType.equalsIgnoreCase(itemType) && !orderType.equalsIgnoreCase("TAKE_PROFIT")
                                    && !orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !orderType.equalsIgnoreCase("OCO")) {
                                symbolOrderTypes.add(itemType);
                                break;
                            }
                        }
                    }
                    // Margin and spot decide trailing stop from the item's own availability flag
                    // instead of its listed types.
                    if (!item.isTrailingStopAvailable()) {
                        symbolOrderTypes.remove("TRAILING_STOP");
                    }
                }
            } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
                if (item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType) && !orderType.equalsIgnoreCase("TAKE_PROFIT")
                                    && !orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !orderType.equalsIgnoreCase("OCO")) {
                                symbolOrderTypes.add(itemType);
                                break;
                            }
                        }
                    }
                    if (!item.isTrailingStopAvailable()) {
                        symbolOrderTypes.remove("TRAILING_STOP");
                    }
                }
            } else if (item.getOrderTypes() != null) {
                for (String orderType : OrderConstants.orderTypes) {
                    for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                        if (orderType.equalsIgnoreCase(itemType)) {
                            symbolOrderTypes.add(itemType);
                            break;
                        }
                    }
                }
                if (!item.isTrailingStopAvailable()) {
                    symbolOrderTypes.remove("TRAILING_STOP");
                }
            }
            // Fall back to every known order type
            if (symbolOrderTypes.isEmpty()) {
                String[] defaults = OrderConstants.orderTypes;
                int length = defaults.length;
                for (; index < length; index++) {
                    symbolOrderTypes.add(defaults[index]);
                }
            }
        }
        return symbolOrderTypes;
    }

    /**
     * Builds a lazy Observable; the settings reads, the signing and the HTTP call all happen per
     * subscription. It emits Pair(balance, null) on success or Pair(null, error) for a missing API
     * client, an empty key or a null body, then completes. HTTP failures go to onError instead.
     */
    public Observable requestExchangeBalance(int accountIndex, boolean secondaryAccount, boolean hideEmpty, String currency,
            APICredentials apiCredentials) {
        return Observable.create(new Observable.OnSubscribe() {
            public void subscribeBalance(Subscriber subscriber) {
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                APICredentials credentials = apiCredentials;
                String apiKey;
                String apiSecret;
                ApiService api;
                // Explicit credentials take priority and need their own API client; without one
                // the subscriber gets a GenericError and the request is not sent.
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    apiSecret = apiCredentials.getApiSecret();
                    api = OrdersRepository.this.createApiService(apiCredentials);
                    if (api == null) {
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // With no credentials, the key and secret come from settings for accountIndex,
                    // from the secondary slot when secondaryAccount is set.
                    if (secondaryAccount) {
                        apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getSecondaryApiKey(accountIndex);
                    } else {
                        apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountApiKey(accountIndex);
                    }
                    apiSecret = secondaryAccount ? AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getSecondaryApiSecret(accountIndex)
                            : AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountApiSecret(accountIndex);
                    api = OrdersRepository.this.getApi(true);
                }
                // An empty or null key ends the request early with ERROR_CODE_1002, before
                // anything is signed.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair<>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }
                // The timestamp is local time plus the stored server offset, and recvWindow 30000
                // gives the server a 30-second tolerance. For example, a local clock of 1000000 ms
                // with an offset of -250 sends timestamp=999750.
                String query = String.format("recvWindow=30000&timestamp=%1$s",
                        String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this)));
                // The signature covers exactly the query string above, so any parameter added to
                // the URL must also go into query before signing.
                String signature = OrdersRepository.signHmacSha256(query, apiSecret);
                String url = new StringBuilder()
                        .append(testnet ? "https://testnet.binance.vision/api/v3/account"
                        : "https://api.binance.com/api/v3/account").append("?").append(query).append("&signature=")
                        .append(signature).toString();
                // The per-method delay from getOrderCount postpones the subscription, spacing
                // out repeated balance calls.
                int delay = OrdersRepository.getOrderCount(OrdersRepository.this, "requestExchangeBalance", true);
                Observable observable = api.getBalance(apiKey, url).delaySubscription(delay, TimeUnit.MILLISECONDS);
                if (observable != null) {
                    observable.subscribe(new Subscriber() {
                        public void handleResponse(BNCBalanceResponse response) {
                            ExchangeBalanceResponse balanceResponse = null;
                            GenericError error;
                            if (response != null) {
                                balanceResponse = new ExchangeBalanceResponse();
                                ArrayList balances = new ArrayList<>();
                                if (response.getBalances() != null) {
                                    // Each asset's total is free plus locked. For free "1.5" and
                                    // locked "0.5", total is 2.0 and available is 1.5.
                                    for (BNCBalanceResponse.CurrencyBalanceResponseObject balance : (ArrayList<BNCBalanceResponse.CurrencyBalanceResponseObject>) response.getBalances()) {
                                        // A value that fails to parse only skips that asset; the
                                        // other balances are still returned.
                                        try {
                                            double free = Double.valueOf(balance.getFree());
                                            double total = Double.valueOf(balance.getLocked()) + free;
                                            // With hideEmpty, totals that are not above zero are
                                            // dropped, which includes 0.0 and NaN.
                                            if (!(total > 0.0) && hideEmpty) {
                                                continue;
                                            }
                                            CurrencyBalanceItem balanceItem = new CurrencyBalanceItem();
                                            balanceItem.setCurrencyLong(CurrenciesRepository.getInstance(OrdersRepository.getContext(OrdersRepository.this))
                                                    .getCurrencyName(balance.getAsset()));
                                            balanceItem.setCurrency(balance.getAsset());
                                            balanceItem.setAvailable(Double.valueOf(free));
                                            balanceItem.setBalance(Double.valueOf(total));
                                            balances.add(balanceItem);
                                        } catch (Exception ignored) {}
                                    }
                                }
                                // The list may be empty, for example when every asset was hidden,
                                // yet the response still counts as success with a null error.
                                balanceResponse.setBalances(balances);
                                balanceResponse.setAccountName(AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getAccountName("EXCHANGE"));
                                balanceResponse.setExchange(AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getExchange());
                                // The mode is always EXCHANGE here, whatever account type the
                                // caller meant.
                                balanceResponse.setTradingMode("EXCHANGE");
                                error = null;
                            } else {
                                // A null body is reported as a GenericError in the emitted Pair
                                // rather than through onError.
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair<>(balanceResponse, error));
                            subscriber.onCompleted();
                        }

                        // When the server says the request timestamp is outside its window,
                        // syncServerTime refreshes the stored offset so the next call signs a
                        // valid time. The error is still passed on. Failures while reading the
                        // error body are swallowed so they never hide the original error.
                        @Override
                        public void onError(Throwable error) {
                            try {
                                // Resync the clock when the server rejects the request timestamp
                                if (error instanceof HttpException) {
                                    retrofit2.HttpException httpException = (HttpException) error;
                                    if (new JSONObject(httpException.response().errorBody().string()).getString("msg")
                                            .contains("Timestamp for this request is outside")) {
                                        OrdersRepository.this.syncServerTime();
                                    }
                                }
                            } catch (Exception ignored) {}
                            subscriber.onError(error);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(Object value) {
                            handleResponse((BNCBalanceResponse) value);
                        }

                        @Override
                        public void onCompleted() {}
                    });
                } else {
                    // Reached only if the client returns no Observable; the subscriber then gets
                    // onError with a null Throwable.
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }

            @Override
            public void call(Object value) {
                subscribeBalance((Subscriber) value);
            }
        });
    }

    /**
     * The account's trades of a pair (trading market first, as "USDT", "BTC"): the history request
     * runs in HistorySubscribe when subscribed; forceRefresh is not passed on.
     */
    public Observable fetchHistory(String tradingMarket, String market, boolean forceRefresh) {
        return Observable.create(new HistorySubscribe(this, market, tradingMarket));
    }

    public void start() {}

    /**
     * Converts each supported order-type name into a KTOrderType and stores both the type list and
     * the trailing-stop subtypes on the item. The subtypes come through getInstance() rather than
     * this instance.
     */
    public void applyOrderTypes(ExchangeInfoItem item) {
        if (item != null) {
            ArrayList orderTypeList = new ArrayList<>();
            for (String orderTypeName : (ArrayList<String>) getSupportedOrderTypes(item)) {
                OrderEnums.OrderType orderType = StringUtils.toOrderType(orderTypeName);
                orderTypeList.add(new KTOrderType(orderType));
            }
            item.setNewOrderTypes(orderTypeList);
            item.setNewOrderSubTypes(getInstance().getTrailingStopSubTypes(item));
        }
    }

    /**
     * Same matching as getSupportedOrderTypes, but it finds the item in the caches by currencies
     * and applies no trailing-stop removal. Null base or quote currency throws when upper-cased.
     */
    public ArrayList getOrderTypesFor(String quoteCurrency, String baseCurrency, String tradingMode) {
        ArrayList arrayList = new ArrayList<>();
        // The spot key is base then quote, upper-cased: base "btc" with quote "usdt" gives
        // "BTCUSDT".
        String symbol = baseCurrency.toUpperCase() + quoteCurrency.toUpperCase();
        int index = 0;
        if (tradingMode != null && tradingMode.equalsIgnoreCase("FUTURES")) {
            if (futuresItems != null) {
                // Futures keys are built by buildFuturesSymbol, not by the plain concatenation
                // used for spot.
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(quoteCurrency, baseCurrency), "FUTURES");
                if (item != null && item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType)) {
                                arrayList.add(itemType);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            if (coinMExchangeInfo != null) {
                ExchangeInfoItem item = findExchangeInfoItem(buildFuturesSymbol(quoteCurrency, baseCurrency), "FUT_COIN_M");
                if (item != null && item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType)) {
                                arrayList.add(itemType);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN")) {
            if (exchangeInfoItems != null) {
                // Margin modes reuse the spot item under the EXCHANGE key, then drop the
                // take-profit and OCO types.
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
                if (item != null && item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType) && !orderType.equalsIgnoreCase("TAKE_PROFIT")
                                    && !orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !orderType.equalsIgnoreCase("OCO")) {
                                arrayList.add(itemType);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (tradingMode != null && tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            if (exchangeInfoItems != null) {
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
                if (item != null && item.getOrderTypes() != null) {
                    for (String orderType : OrderConstants.orderTypes) {
                        for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                            if (orderType.equalsIgnoreCase(itemType) && !orderType.equalsIgnoreCase("TAKE_PROFIT")
                                    && !orderType.equalsIgnoreCase("TAKE_PROFIT_LIMIT") && !orderType.equalsIgnoreCase("OCO")) {
                                arrayList.add(itemType);
                                break;
                            }
                        }
                    }
                }
            }
        } else if (exchangeInfoItems != null) {
            ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
            if (item != null && item.getOrderTypes() != null) {
                for (String orderType : OrderConstants.orderTypes) {
                    for (String itemType : (ArrayList<String>) item.getOrderTypes()) {
                        if (orderType.equalsIgnoreCase(itemType)) {
                            arrayList.add(itemType);
                            break;
                        }
                    }
                }
            }
        }
        // Fall back to every known order type
        if (arrayList.isEmpty()) {
            String[] defaults = OrderConstants.orderTypes;
            int length = defaults.length;
            for (; index < length; index++) {
                arrayList.add(defaults[index]);
            }
        }
        return arrayList;
    }

    /**
     * Chooses the secondary or primary account index from settings and requests its balance with
     * no currency filter. Non-null credentials override the stored key.
     */
    public Observable requestSelectedAccountBalance(boolean hideEmpty, APICredentials credentials) {
        boolean secondaryAccount = AppSettings2.getInstance(context).isSecondaryAccountSelected();
        AppSettings2 appSettings = AppSettings2.getInstance(context);
        return requestExchangeBalance(secondaryAccount ? appSettings.getSecondaryAccountIndex() : appSettings.getSelectedAccount(),
                secondaryAccount, hideEmpty, null, credentials);
    }

    // The trades of the pair, as fetchHistory reads them.
    public Observable requestTradeHistory(String symbol, String accountType, boolean forceRefresh) {
        return fetchHistory(symbol, accountType, forceRefresh);
    }

    /**
     * Reads apiKey and secretKey from a JSON string and returns null unless both end up non-empty.
     * Unparseable JSON leaves both empty, so the result is null.
     */
    public APICredentials parseCredentials(String json) {
        String apiKey = "";
        String apiSecret = "";
        try {
            JSONObject object = new JSONObject(json);
            String comment;
            // The comment field is read only when the raw text contains "comment"; a value of
            // "qr_web" in any case marks the keys as coming from the web QR code.
            boolean fromWebQr = json.contains("comment") && (comment = object.getString("comment")) != null
                    && comment.equalsIgnoreCase("qr_web");
            // These are substring checks on the raw text, so getString can still throw a
            // JSONException when the words appear only inside a value; that also ends in null.
            if (json.contains("apiKey") && json.contains("secretKey")) {
                apiKey = object.getString("apiKey");
                apiSecret = object.getString("secretKey");
                // Keys from the web QR code are rotated and reversed
                if (fromWebQr) {
                    // The last six characters move to the front, then the string is reversed:
                    // "ABCDEFGHIJ" becomes "EFGHIJABCD", then "DCBAJIHGFE". A key shorter than six
                    // characters makes substring throw StringIndexOutOfBoundsException, which the
                    // JSONException handler does not catch.
                    apiKey = apiKey.substring(apiKey.length() - 6) + apiKey.substring(0, apiKey.length() - 6);
                    StringBuffer buffer = new StringBuffer(apiKey);
                    buffer.reverse();
                    apiKey = buffer.toString();
                    // The secret is treated the same way but with its last eight characters moved
                    // to the front.
                    apiSecret = apiSecret.substring(apiSecret.length() - 8) + apiSecret.substring(0, apiSecret.length() - 8);
                    StringBuffer buffer2 = new StringBuffer(apiSecret);
                    buffer2.reverse();
                    apiSecret = buffer2.toString();
                }
            }
        } catch (JSONException e) {
            // Parse failures are only printed; both values stay empty, so the method returns null.
            e.printStackTrace();
        }
        APICredentials credentials;
        // Credentials are built only when both parts are non-empty; a caller must treat null as
        // unusable input.
        if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            credentials = new APICredentials();
            credentials.setApiKey(apiKey);
            credentials.setApiSecret(apiSecret);
        } else {
            credentials = null;
        }
        return credentials;
    }

    /**
     * Collects the distinct market names for a trading mode, sorted. An unknown mode gives an
     * empty list, and a null mode or a cache that is still null throws NullPointerException.
     */
    public ArrayList getMarkets(String tradingMode) {
        ArrayList markets = new ArrayList<>();
        if (tradingMode.equalsIgnoreCase("EXCHANGE")) {
            for (Map.Entry entry : (Set<Map.Entry>) exchangeInfoItems.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null) {
                    String market = value.getMarket();
                    // List contains() keeps each market once, since many symbols share the same
                    // market.
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        } else if (tradingMode.equalsIgnoreCase("MARGIN")) {
            for (Map.Entry entry : (Set<Map.Entry>) exchangeInfoItems.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null && value.isMarginTradingAllowed()) {
                    String market = value.getMarket();
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        } else if (tradingMode.equalsIgnoreCase("MARGIN_ISO")) {
            for (Map.Entry entry : (Set<Map.Entry>) exchangeInfoItems.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null && value.isIsoMarginTradingAllowed()) {
                    String market = value.getMarket();
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        } else if (tradingMode.equalsIgnoreCase("FUTURES")) {
            for (Map.Entry entry : (Set<Map.Entry>) futuresItems.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null) {
                    String market = value.getMarket();
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            for (Map.Entry entry : (Set<Map.Entry>) coinMExchangeInfo.entrySet()) {
                ExchangeInfoItem value = (ExchangeInfoItem) entry.getValue();
                if (value != null) {
                    String market = value.getMarket();
                    if (!markets.contains(market)) {
                        markets.add(market);
                    }
                }
            }
        }
        // Natural String order, so upper-case names sort before lower-case ones.
        Collections.sort(markets);
        return markets;
    }

    /**
     * A refresh is loadExchangeInfo with its flag set to true.
     */
    public Observable refreshMarkets() {
        return loadExchangeInfo(true);
    }

  /*
   * Serves as the trading data layer for an exchange client. It chooses REST endpoints from the
   * market type and testnet flag in AppSettings2, and fills a shared per-symbol cache with last
   * prices and book tickers. It also wraps signed account calls, such as margin repay and
   * user-data-stream listen keys, in Rx Observables. Price and ticker refreshes are fire-and-forget
   * subscriptions that drop most errors. Order, repay and stream calls return cold Observables that
   * do nothing until subscribed, and they report failure by emitting a GenericError value.
   * Market-summary and exchange-info maps held on the instance back the symbol, price and coin
   * lookups.
   */

    private Timer tickerTimer;
    private Timer pollingTimer;
    private boolean busy;
    private ArrayList balancesList;
    private Map symbolMap;
    private Map pairMap;

    private boolean connecting = false;

    /** A broker trade runs from beginBrokerTrade to endBrokerTrade. */
    public void beginBrokerTrade() {
        busy = true;
    }

    public void endBrokerTrade() {
        busy = false;
    }

    /**
     * Returns a cold Observable: ExchangeInfoOnSubscribe runs again on each subscription, with
     * forceDownload passed through unchanged.
     */
    public Observable loadExchangeInfo(boolean forceDownload) {
        return Observable.create(new ExchangeInfoOnSubscribe(this, forceDownload));
    }

    /**
     * Subscribes with forceDownload false on the io scheduler and ignores the emitted pair, so the
     * result matters only through what ExchangeInfoOnSubscribe stores; the method returns before
     * loading finishes.
     */
    public void requestExchangeInfoLocally() {
        Observable<Pair<ConcurrentHashMap, ConcurrentHashMap>> subscribeObservableFull = loadExchangeInfo(false);
        subscribeObservableFull.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Pair<ConcurrentHashMap, ConcurrentHashMap>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.log("PERFORM-TIME", "requestExchangeInfoLocally Finished Error");

                        FirebaseCrashlytics.getInstance().log("requestExchangeInfoLocally Finished Error");
                        FirebaseCrashlytics.getInstance().recordException(e);

                        // getLocalizedMessage may return null, in which case the log line ends
                        // with null; the try guards only the call itself.
                        String error = "";
                        try {
                            error = e.getLocalizedMessage();
                        } catch (Exception ex){}
                        Logger.log("PERFORM-TIME", "requestExchangeInfoLocally error: "+error);
                        // A second exception with a fixed message is recorded after the original,
                        // so every failure leaves both the real cause and one constant entry in
                        // the crash log.
                        e = new Exception("requestExchangeInfoError");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    @Override
                    public void onNext(Pair<ConcurrentHashMap, ConcurrentHashMap> result) {
                    }
                });
    }

    public void updateLastPrices() {
        try {
            if ((authenticated)) {
                return;
            }

            // FUTURES and FUT_COIN_M select the two futures price endpoints; every other market
            // type, margin included, falls back to the spot price endpoint, and testnet swaps each
            // for its test host.
            String marketType = AppSettings2.getInstance(context).getTradingMode();
            boolean testnet = AppSettings2.getInstance(context).isTestnetEnabled();
            String url;
            if (marketType.equalsIgnoreCase("FUTURES")) {
                url = testnet ? "https://testnet.binancefuture.com/fapi/v1/ticker/price" : "https://fapi.binance.com/fapi/v1/ticker/price";
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                url = testnet ? "https://testnet.binancefuture.com/dapi/v1/ticker/price" : "https://dapi.binance.com/dapi/v1/ticker/price";
            } else {
                url = testnet ? "https://testnet.binance.vision/api/v1/ticker/price" : "https://api.binance.com/api/v3/ticker/price";
            }

            // If getApiService returns a null Observable, no request is made; any exception while
            // building the request is swallowed by the outer catch.
            Observable<ArrayList<BNCLastPriceResponse>> observable = getApiService().getLastPrice(url);

            if (observable != null) {
                // Results are delivered on the Android main thread, so handleLastPrices writes the
                // shared cache there.
                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<BNCLastPriceResponse>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only socket timeouts retry, and the retry re-enters updateLastPrices
                        // from the start with no count or delay, re-reading settings each time;
                        // all other errors are dropped.
                        if(e instanceof SocketTimeoutException) {
                            updateLastPrices();
                        }
                    }

                    @Override
                    public void onNext(ArrayList<BNCLastPriceResponse> responses) {
                        handleLastPrices(responses);
                    }

                    // Updates only symbols already present in the getBids map. For a symbol not
                    // yet there, itemCache stays null and the put stores that symbol with a null
                    // item, which is the case handleBookTickers handles. Example: a response with
                    // ABC and XYZ when only ABC is cached updates ABC's last price and adds XYZ
                    // mapped to null.
                    private void handleLastPrices(ArrayList<BNCLastPriceResponse> result) {
                        if (result != null) {
                            for (BNCLastPriceResponse lastPrice : result) {
                                String symbol = lastPrice.getSymbol();
                                MarketSummaryItem itemCache = null;
                                if (OrdersRepository.getMarketSummaries(OrdersRepository.this).containsKey(symbol)) {
                                    itemCache = (MarketSummaryItem) OrdersRepository.getMarketSummaries(OrdersRepository.this).get(symbol);
                                    // Double.valueOf parses the price string; a malformed value
                                    // throws NumberFormatException, which ends the loop for the
                                    // rest of the batch.
                                    itemCache.setLast(Double.valueOf(lastPrice.getPrice()));
                                }
                                OrdersRepository.getMarketSummaries(OrdersRepository.this).put(symbol, itemCache);
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {}
    }

    public void updateBookTickers() {
        if ((authenticated)) {
            return;
        }
        String marketType = AppSettings2.getInstance(context).getTradingMode();
        boolean testnet = AppSettings2.getInstance(context).isTestnetEnabled();
        String url;

        // Endpoint choice follows the same rules as updateLastPrices: two futures families by
        // market type, spot for everything else, test hosts when testnet is on.
        if (marketType.equalsIgnoreCase("FUTURES")) {
            url = testnet ? "https://testnet.binancefuture.com/fapi/v1/ticker/bookTicker" : "https://fapi.binance.com/fapi/v1/ticker/bookTicker";
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
            url = testnet ? "https://testnet.binancefuture.com/dapi/v1/ticker/bookTicker" : "https://dapi.binance.com/dapi/v1/ticker/bookTicker";
        } else {
            url = testnet ? "https://testnet.binance.vision/api/v1/ticker/bookTicker" : "https://api.binance.com/api/v1/ticker/bookTicker";
        }

        try {
            // The subscription waits for the number of milliseconds that computeDelay returns for
            // the requestAllTickers key, so no request starts until that delay has passed.
            int delayMillis = this.computeDelay("requestAllTickers", false);
            Observable<ArrayList<BNCTickerResponse>> observable = getApiService().getAllTickers(url).delaySubscription(delayMillis, TimeUnit.MILLISECONDS);
            if (observable != null) {
                observable.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Subscriber<ArrayList<BNCTickerResponse>>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Errors are ignored; cached bid and ask values stay as they were until a
                    // later call succeeds.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ArrayList<BNCTickerResponse> tickerResponses) {
                        handleBookTickers(tickerResponses);
                    }

                    // Unlike handleLastPrices, this creates missing items, so after a successful
                    // batch every symbol in the response holds a non-null entry with its latest
                    // bid and ask.
                    private void handleBookTickers(ArrayList<BNCTickerResponse> result) {
                        if (result != null) {
                            for (BNCTickerResponse ticker : result) {
                                String symbol = ticker.getSymbol();
                                MarketSummaryItem itemCache = null;
                                if (OrdersRepository.getMarketSummaries(OrdersRepository.this).containsKey(symbol)) {
                                    itemCache = (MarketSummaryItem) OrdersRepository.getMarketSummaries(OrdersRepository.this).get(symbol);
                                }
                                // The cache may hold a key without an item yet
                                if (itemCache == null) {
                                    itemCache = new MarketSummaryItem();
                                    // A new item has no last price yet, so the bid seeds it until
                                    // a last-price update overwrites it. Example: a new symbol
                                    // with bid 10.5 and ask 10.6 starts with last 10.5, bid 10.5
                                    // and ask 10.6.
                                    itemCache.setLast(Double.valueOf(ticker.getBidPrice()));
                                }
                                itemCache.setBid(Double.valueOf(ticker.getBidPrice()));
                                itemCache.setAsk(Double.valueOf(ticker.getAskPrice()));
                                OrdersRepository.getMarketSummaries(OrdersRepository.this).put(symbol, itemCache);
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Takes the API key and secret from settings and passes null symbol, null market type and
     * leverage -1, leaving those choices to ReplaceOrderOnSubscribe.
     */
    public Observable createOrder(OpenOrderResponse orderToReplace, double amount, double price, double stopPrice, double trailingDelta, double activationPrice, double limitPrice, double callbackRate, String side) {
        return placeOrder(orderToReplace, amount, price, stopPrice, trailingDelta, activationPrice, limitPrice, callbackRate, side, AppSettings2.getInstance(context).getApiKey(), AppSettings2.getInstance(context).getApiSecret(), null, null, -1);
    }

    /**
     * Returns a cold Observable: no order is placed until a subscriber attaches, and
     * ReplaceOrderOnSubscribe runs once for each subscription.
     */
    public Observable placeOrder(OpenOrderResponse orderToReplace, double amount, double price, double stopPrice, double trailingDelta, double activationPrice, double limitPrice, double callbackRate, String side, String apiKey, String secretKey, String symbol, String marketType, int leverage) {

        return Observable.create(new ReplaceOrderOnSubscribe(this, orderToReplace, side, amount, price, stopPrice, trailingDelta, apiKey, secretKey, symbol, marketType, leverage));
    }

    /**
     * Emits one value, then completes. The value is null when the repay call returns a body, and a
     * GenericError with a code or message when it fails. Callers therefore inspect the emitted
     * value instead of relying on onError.
     */
    public Observable repayMarginBalance(double amount, String asset, String symbol) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            public void call(Subscriber<? super GenericError> subscriber) {
                String apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiKey();
                String secretKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiSecret();
                String marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();

                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                String url;

                // The request timestamp is the local clock plus the offset from getLastUpdateTime;
                // recvWindow of 30000 ms sets how far the server lets it drift.
                String timeStamp = String.valueOf(System.currentTimeMillis() + OrdersRepository.getLastUpdateTime(OrdersRepository.this));
                // The sign is dropped, so -0.25 and 0.25 send the same amount. The value is
                // rounded to 10 places with HALF_DOWN before decimalFormat renders it, and the
                // asset is upper-cased, so usdt is sent as USDT.
                String queryStr = String.format("asset=%1$s&amount=%2$s&recvWindow=30000&timestamp=%3$s", asset.toUpperCase(), decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN)), timeStamp);

                // Isolated margin appends the isolated flag and the upper-cased symbol before
                // signing, so the signature covers them; a null symbol sends an empty symbol
                // value.
                if(marketType.equalsIgnoreCase("MARGIN_ISO"))
                    queryStr = queryStr + "&isIsolated=true&symbol="+(symbol!=null?symbol.toUpperCase():"");

                // The HMAC is taken over exactly the query that is sent; a parameter added to the
                // query after this point would not be covered by the signature.
                String signature = OrdersRepository.signHmacSha256(queryStr, secretKey);

                url = testnet ? "https://testnet.binance.vision/sapi/v1/margin/repay" : "https://api.binance.com/sapi/v1/margin/repay";
                url = url + "?" + queryStr + "&signature=" + signature;

                // No scheduler is set here, so the request runs on whichever thread subscribes to
                // the returned Observable.
                Observable<BNCRepayBalanceResponse> observable = getApi(true).postRepay(apiKey, url);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCRepayBalanceResponse>() {
                        public void onCompleted() {
                        }

                        // Every failure becomes a GenericError emitted through onNext; errors that
                        // are neither proxy nor HTTP failures emit a plain GenericError().
                        public void onError(Throwable e) {
                            GenericError error = new GenericError();
                            if (e instanceof NoProxyAvailableException) {
                                error = new GenericError("ERROR_CODE_5000");
                                error.setMessage(OrdersRepository.getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.servers_not_available_error_text));
                            } else if (e instanceof HttpException) {
                                retrofit2.HttpException httpExceptionOk = (retrofit2.HttpException) e;
                                String errorBodyText = null;

                                // Statuses 400, 401 and 403 keep the plain error and copy the
                                // server's msg field. A 401 message containing API-key is replaced
                                // with a fixed invalid-keys text, so a msg starting "Invalid
                                // API-key" yields "Error: Invalid API KEYS".
                                if (httpExceptionOk.code() != 200) {
                                    if (httpExceptionOk.code() == 400) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(errorBodyText = httpExceptionOk.response().errorBody().string());
                                            error.setMessage(jsonObject.getString("msg"));
                                        } catch (Exception ex) {
                                        }
                                    } else if (httpExceptionOk.code() == 401) { //Unauthorized
                                        try {
                                            JSONObject jsonObject = new JSONObject(httpExceptionOk.response().errorBody().string());
                                            if (jsonObject.getString("msg").contains("API-key")) {
                                                error.setMessage("Error: Invalid API KEYS");
                                            } else {
                                                error.setMessage(jsonObject.getString("msg"));
                                            }
                                        } catch (Exception ex) {
                                        }
                                    } else if (httpExceptionOk.code() == 403) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(httpExceptionOk.response().errorBody().string());
                                            error.setMessage(jsonObject.getString("msg"));
                                        } catch (Exception ex) {
                                        }
                                    } else if (httpExceptionOk.code() == 429) {
                                        error = new GenericError("ERROR_CODE_0429");
                                        error.setMessage(OrdersRepository.getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text) + "(429)");
                                    } else if (httpExceptionOk.code() == 418) {
                                        error = new GenericError("ERROR_CODE_0418");
                                        error.setMessage(OrdersRepository.getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.too_many_api_requests_error_text) + "(418)");
                                    } else if (httpExceptionOk.code() == 503) {
                                        error = new GenericError("ERROR_CODE_0503");
                                        error.setMessage(OrdersRepository.getContext(OrdersRepository.this).getString(com.zalvelio.forbittrex.R.string.unavailable_api_requests_error_text));
                                    } else {
                                        // Any other non-200 status gets ERROR_CODE_0000, with no
                                        // message set here.
                                        error = new GenericError("ERROR_CODE_0000");
                                    }

                                    // Resynchronise the clock when the server rejects the request timestamp
                                    try {
                                        JSONObject jsonObject = new JSONObject(errorBodyText != null ? errorBodyText : httpExceptionOk.response().errorBody().string());
                                        String msg = jsonObject.getString("msg");
                                        // This check runs after the status mapping and applies
                                        // whatever the status was; it matches a fixed substring of
                                        // the server message, and parse failures are ignored.
                                        if (msg.contains("Timestamp for this request is outside")) {
                                            syncServerTime();
                                        }

                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            // An HTTP failure still ends with onCompleted after the error value,
                            // so it never reaches the subscriber's onError.
                            subscriber.onNext(error);
                            subscriber.onCompleted();
                        }

                        // A non-null body means success and emits null; a null body emits an empty
                        // GenericError.
                        public void onNext(BNCRepayBalanceResponse bncRepayResponse) {
                            GenericError genericError = null;
                            if (bncRepayResponse == null) {
                                genericError = new GenericError();
                            }
                            subscriber.onNext(genericError);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }

            }
        });
    }

    /**
     * Returns an empty list for a null or unrecognised market type. FUTURES copies the configured
     * futures coins and adds BNB only when that list exists. FUT_COIN_M builds a sorted list of
     * the distinct markets found in coinMExchangeInfo.
     */
    public ArrayList<String> getAvailableCoins (String marketType) {
        ArrayList<String> symbolsFut = new ArrayList<String>();
        if(marketType !=null) {
            if (marketType.equalsIgnoreCase("FUTURES")) {
                ArrayList<String> futSymbols = AppSettings2.getInstance(this.context).getFuturesCoins();
                if(futSymbols !=null) {
                    for (String symbol : futSymbols) {
                        symbolsFut.add(symbol);
                    }
                    symbolsFut.add("BNB");
                }
            } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                // Several exchange-info entries can share a market, so the contains check keeps
                // each market once before the list is sorted alphabetically.
                Iterator iterator = coinMExchangeInfo.entrySet().iterator();
                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ExchangeInfoItem item = (ExchangeInfoItem) entry.getValue();
                    String market = item.getMarket();
                    if(!symbolsFut.contains(market)) {
                        symbolsFut.add(market);
                    }
                }
                Collections.sort(symbolsFut);
            }
        }
        return symbolsFut;
    }

    /**
     * Looks up right+left first, then left+right, in marketSummaries, upper-casing both. The first
     * match returns its last price with false, the second with true. Example: left BTC and right
     * ETH tries ETHBTC, then BTCETH. The result is null when a key is missing, an argument is
     * null, or the matched item is null.
     */
    public Pair findMarketPrice(String left, String right) {
        boolean isInvert = false;
        Pair<Double, Boolean> pair = null;

        if(marketSummaries !=null && left !=null && right !=null) {
            String key1 = right.toUpperCase()+left.toUpperCase();
            String key2 = left.toUpperCase() + right.toUpperCase();

            if(marketSummaries.containsKey(key1)) {
                MarketSummaryItem item = (MarketSummaryItem) marketSummaries.get(key1);
                if(item !=null) {
                    double price = item.getLast();
                    pair = Pair.create(price, isInvert);
                }
            }
            else if(marketSummaries.containsKey(key2)) {
                MarketSummaryItem item = (MarketSummaryItem) marketSummaries.get(key2);
                if(item !=null) {
                    double price = item.getLast();
                    isInvert = true;
                    pair = Pair.create(price, isInvert);
                }
            }
        }

        return pair;
    }

    /**
     * Concatenates base then quote in upper case, and returns an empty string if any argument is
     * null. Example: quote usdt, base btc and market type FUTURES give BTCUSDTPERP; any other
     * market type gives BTCUSDT.
     */
    public String buildSymbol(String quote, String base, String marketType) {
        String symbol;
        if (marketType != null && quote != null && base != null) {
            symbol = base.toUpperCase() + quote.toUpperCase();
            // Perpetual futures symbols carry a "PERP" suffix
            if (marketType.equalsIgnoreCase("FUTURES")) {
                symbol = symbol + "PERP";
            }
        } else {
            symbol = "";
        }
        return symbol;
    }

    /**
     * Returns a cold Observable that emits null when the listen-key request succeeds and a
     * GenericError otherwise. On failure it also marks the symbol as not loaded in the
     * getTickerCacheLoaded map.
     */
    public Observable startUserDataStream(String symbol) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            public void call(Subscriber<? super GenericError> subscriber) {
                String apiKey = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getApiKey();
                // A missing or empty API key marks the symbol as not loaded and emits an error at
                // once, without any request.
                if(apiKey == null || (apiKey != null && apiKey.isEmpty())) {
                    OrdersRepository.getTickerCacheLoaded(OrdersRepository.this).put(symbol, Boolean.FALSE);
                    subscriber.onNext(new GenericError());
                    subscriber.onCompleted();
                    return;
                }

                String marketType;
                // A non-empty symbol argument is itself used as the market type for choosing the
                // endpoint; the stored market type is read only when the symbol is null or empty.
                if(symbol == null || (symbol !=null && symbol.isEmpty()))
                    marketType = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).getTradingMode();
                else
                    marketType = symbol;
                boolean testnet = AppSettings2.getInstance(OrdersRepository.getContext(OrdersRepository.this)).isTestnetEnabled();
                String url = "";

                // The spot and both margin variants append a listenKey looked up for this symbol
                // in the getSymbolNames map, and string concatenation turns a missing entry into
                // the text null. Futures endpoints put no key in the URL, and an unmatched market
                // type leaves url empty.
                if(marketType.equalsIgnoreCase("EXCHANGE")) {
                    String code = (String) OrdersRepository.getSymbolNames(OrdersRepository.this).get(symbol);
                    url = testnet ? "https://testnet.binance.vision/api/v3/userDataStream" : "https://api.binance.com/api/v3/userDataStream";
                    url = url + "?listenKey="+code;
                }
                else if(marketType.equalsIgnoreCase("MARGIN")) {
                    String code = (String) OrdersRepository.getSymbolNames(OrdersRepository.this).get(symbol);
                    url = testnet ? "https://testnet.binance.vision/sapi/v1/userDataStream" : "https://api.binance.com/sapi/v1/userDataStream";
                    url = url + "?listenKey="+code;
                }
                else if(marketType.equalsIgnoreCase("MARGIN_ISO")) {
                    String code = (String) OrdersRepository.getSymbolNames(OrdersRepository.this).get(symbol);
                    url = testnet ? "https://testnet.binance.vision/sapi/v1/userDataStream/isolated" : "https://api.binance.com/sapi/v1/userDataStream/isolated";
                    url = url + "?listenKey="+code;
                }
                else if(marketType.equalsIgnoreCase("FUTURES")) {
                    url = testnet ? "https://testnet.binancefuture.com/fapi/v1/listenKey" : "https://fapi.binance.com/fapi/v1/listenKey";
                }
                else if(marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    url = testnet ? "https://testnet.binancefuture.com/dapi/v1/listenKey" : "https://dapi.binance.com/dapi/v1/listenKey";
                }

                // getApi(true) is called on the subscribing thread, since no scheduler is applied
                // in this method.
                Observable<BNCUserDataStreamListenKeyResponse> observable = getApi(true).putListenKey(apiKey, url);
                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCUserDataStreamListenKeyResponse>() {
                        public void onCompleted() {
                        }

                        // Any request failure marks the symbol as not loaded, emits a GenericError
                        // and completes, so subscribers never see onError from a failed request.
                        public void onError(Throwable e) {
                            OrdersRepository.getTickerCacheLoaded(OrdersRepository.this).put(symbol, Boolean.FALSE);
                            subscriber.onNext(new GenericError());
                            subscriber.onCompleted();
                        }

                        // Success emits null and leaves the loaded flag unchanged; a null response
                        // is treated as a failure.
                        public void onNext(BNCUserDataStreamListenKeyResponse response) {
                            GenericError genericError = null;
                            if (response == null) {
                                genericError = new GenericError();
                                OrdersRepository.getTickerCacheLoaded(OrdersRepository.this).put(symbol, Boolean.FALSE);
                            }
                            subscriber.onNext(genericError);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }

            }
        });
    }

    /**
     * POST_ONLY and TIME_IN_FORCE are added only for non-market orders that have not disabled
     * them. REDUCE_ONLY is added for futures items unless disabled, and STOP_TRIGGER_TYPE for
     * futures stop orders. Example: a futures stop limit order with nothing disabled gets all four
     * in that order; a spot market order gets an empty list.
     */
    public ArrayList getOrderParameters(KTOrderRequest request) {
        ArrayList parameters = new ArrayList<>();
        ExchangeInfoItem item = request.getInfoItem();
        if(!(request.isMarket() || request.isPostOnlyDisabled()))
            parameters.add(OrderEnums.OrderParameter.POST_ONLY);
        if(!(request.isMarket() || request.isTimeInForceDisabled()))
            parameters.add(OrderEnums.OrderParameter.TIME_IN_FORCE);

        if(item.isFutures() && !request.isReduceOnlyDisabled())
            parameters.add(OrderEnums.OrderParameter.REDUCE_ONLY);

        if(item.isFutures() && request.isStopType())
            parameters.add(OrderEnums.OrderParameter.STOP_TRIGGER_TYPE);

        return parameters;
    }

    /**
     * A side equal to BTC, ignoring case, gives six steps from 1x to 125x; any other side gives 1x
     * followed by 15x to 75x in steps of 15.
     */
    public ArrayList<String> getLeverageOptions(String market, String side, String tradeType) {
        ArrayList<String> parameters = new ArrayList<>();
        if(side.equalsIgnoreCase("BTC")) {
            parameters.add("1x");
            parameters.add("25x");
            parameters.add("50x");
            parameters.add("75x");
            parameters.add("100x");
            parameters.add("125x");
        }
        else {
            parameters.add("1x");
            parameters.add("15x");
            parameters.add("30x");
            parameters.add("45x");
            parameters.add("60x");
            parameters.add("75x");
        }
        return parameters;
    }

  /*
   * Exposes exchange trading operations as Rx Observables, plus plain lookups that read in-memory
   * caches and AppSettings2. Network-backed methods wrap their work in Observable.create, run it on
   * io threads and give callers one Pair of payload and GenericError, with an error-only Pair when
   * no key is stored. filterMarkets narrows what fetchOrders emits by free text or a category
   * marker, then stamps a price precision on each kept item. Funding-balance requests sign a
   * timestamped query with the stored secret, shift the clock by timeOffset, and call syncServerTime
   * when the server rejects the timestamp. Client order ids share the accountKey field across a
   * batch, so batch 0 must be generated before any later batch number.
   */






















    /** Every market summary of a market type, as one Pair; useCache answers from the summaries already loaded. */
    public Observable fetchOrdersByExchange(String marketType, boolean useCache, boolean hidden) {
        return Observable.create(new TickerSummaryLoader(this, useCache, marketType));
    }

    /**
     * Emits exactly one Pair: the filtered list first and null second. Errors from fetchOrders go
     * straight to onError. A non-empty value takes priority over currency and is matched
     * case-insensitively against trading market, currency, or the symbol with dashes and slashes
     * removed, so "btcusdt" finds "BTC-USDT" and "BTC/USDT". When value is null or empty, currency
     * picks a category branch instead.
     */
    public Observable filterMarkets(String market, String currency, String value) {
        return Observable.create(new Observable.OnSubscribe<Pair<ArrayList<MarketSummaryItem>, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<ArrayList<MarketSummaryItem>, GenericError>> subscriber) {

                // fetchOrders is called with true on every subscription. Both the fetch and the
                // filtering run on io threads, so the outer subscriber gets its onNext off the
                // main thread unless it observes elsewhere.
                Observable.create(new TickerSummaryLoader(OrdersRepository.this, true, market)).subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Subscriber<Pair<ArrayList<MarketSummaryItem>, GenericError>>() {
                        // Inner completion is ignored because the outer subscriber is completed
                        // from onNext straight after its single emission.
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                            subscriber.onError(e);
                        }

                        @Override
                        public void onNext(Pair<ArrayList<MarketSummaryItem>, GenericError> data) {

                            // Starts empty, so a null Pair or a null list gives an empty result
                            // and not an error.
                            final ArrayList<MarketSummaryItem> summaries = new ArrayList<>();
                            if (data != null && data.first != null) {
                                ArrayList<MarketSummaryItem> summaryList =
                                    (ArrayList<MarketSummaryItem>) data.first;
                                if (summaryList != null) {
                                    String filter = currency;
                                    // Group names are turned into quote currencies before
                                    // matching: USDT-M becomes USDC and COIN-M becomes USD. The
                                    // default branch then keeps markets whose trading market
                                    // equals that value.
                                    if (filter != null) {
                                        if (filter.equalsIgnoreCase("USDT-M")) {
                                            filter = "USDC";
                                        } else if (filter.equalsIgnoreCase("COIN-M")) {
                                            filter = "USD";
                                        }
                                    }
                                    if (value != null && !value.isEmpty()) {
                                        // if the value is not null then only filter using the value
                                        String search = value.toLowerCase();
                                        for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {

                                            // The three tests are chained with else-if, so each
                                            // item is added at most once. For example, search
                                            // "eth" against trading market USDT and currency ETH
                                            // matches on the second test only.
                                            if (item.getTradingMarket().toLowerCase().contains(search)) {
                                                summaries.add(item);
                                            } else if (item.getCurrency()
                                                .toLowerCase()
                                                .contains(search)) {
                                                summaries.add(item);
                                            } else if (item.getSymbol() != null &&
                                                item.getSymbol()
                                                    .replace("-", "")
                                                    .replace("/", "")
                                                    .toLowerCase()
                                                    .contains(search)) {
                                                summaries.add(item);
                                            }
                                        }
                                    } else {
                                        // filter by market/currency
                                        if (filter != null && filter.equalsIgnoreCase("\u2611\ufe0f")) {
                                            // This marker keeps every fetched market, in fetch
                                            // order, with no test applied.
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {
                                                summaries.add(item);
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("\u2b50")) {
                                            // Every stored favorite is compared with every
                                            // summary. A summary matches on trading market plus
                                            // currency or, failing that, on symbol when the
                                            // favorite has a non-empty one. Output follows
                                            // favorite order, and a summary matched by two
                                            // favorites is added twice.
                                            ArrayList<FavoriteItem> List =
                                                FavoritesStore.getInstance(context)
                                                    .getFavorites(market);
                                            if (List != null) {
                                                for (FavoriteItem item : (ArrayList<FavoriteItem>) List) {
                                                    for (MarketSummaryItem item2 : (ArrayList<MarketSummaryItem>) summaryList) {
                                                        if (item2.getTradingMarket()
                                                            .equalsIgnoreCase(item.getTradingMarket()) &&
                                                            item2.getCurrency()
                                                                .equalsIgnoreCase(item.getCurrency())) {
                                                            summaries.add(item2);
                                                        } else if (item2.getSymbol() != null &&
                                                            item.getSymbol() != null &&
                                                            !item.getSymbol().isEmpty() &&
                                                            item2.getSymbol().equalsIgnoreCase(item.getSymbol())) {
                                                            summaries.add(item2);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("\ud83d\udd52")) {
                                            // Collections.reverse reorders the list object
                                            // returned by getRecentMarkets itself. Matches are
                                            // then emitted in the opposite order to that list,
                                            // matched on symbol only.
                                            ArrayList<MarketItem> List =
                                                AppSettings2.getInstance(context)
                                                    .getRecentMarkets(market);
                                            if (List != null) {
                                                Collections.reverse(List);
                                                for (MarketItem item : (ArrayList<MarketItem>) List) {
                                                    for (MarketSummaryItem item2 : (ArrayList<MarketSummaryItem>) summaryList) {
                                                        if (item2.getSymbol()
                                                            .equalsIgnoreCase(item.getSymbol())) {
                                                            summaries.add(item2);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("USDT-PERP")) {
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {

                                                // The three derivative categories test flags on each
                                                // summary instead of comparing strings, so they
                                                // depend on those flags being set in the fetched
                                                // items.
                                                if (item.isUSDTPerpetual()) {
                                                    summaries.add(item);
                                                }
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("INV-PERP")) {
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {

                                                if (item.isInversePerpetual()) {
                                                    summaries.add(item);
                                                }
                                            }
                                        } else if (filter != null && filter.equalsIgnoreCase("INV-FUT")) {
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {

                                                if (item.isInverseFutures()) {
                                                    summaries.add(item);
                                                }
                                            }

                                        } else {
                                            // Default case: exact case-insensitive match of
                                            // trading market against the filter. A null currency
                                            // matches nothing, because equalsIgnoreCase(null)
                                            // returns false, so the result is empty.
                                            for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>) summaryList) {
                                                if (item.getTradingMarket()
                                                    .equalsIgnoreCase(filter)) {
                                                    summaries.add(item);
                                                }
                                            }
                                        }
                                    }

                                    // Precision is worked out only for the kept items, from
                                    // trading market, currency, last price and market. The items
                                    // are changed in place, so the same objects inside the fetched
                                    // list carry the new value too.
                                    for (MarketSummaryItem item : (ArrayList<MarketSummaryItem>)summaries) {
                                        int precision = getInstance(context).getPrecision(item.getTradingMarket(), item.getCurrency(), item.getLast(), market);
                                        item.setPriceMaxDecimals(precision);
                                    }
                                }
                            }
                            // The second element is always null here; failures reach the caller
                            // only through onError.
                            subscriber.onNext(new Pair<>(summaries, null));
                            subscriber.onCompleted();

                        }
                    });
            }
        });
    }

    /**
     * Always returns GTC, IOC and FOK in that order, whatever the item and request. A new list is
     * built on each call, so callers can change it freely.
     */
    public ArrayList getAllowedTimeInForce(ExchangeInfoItem item, KTOrderRequest orderRequest) {
        ArrayList allowedOrderTypes = new ArrayList<>();
        allowedOrderTypes.add(OrderEnums.TimeInForce.GTC);
        allowedOrderTypes.add(OrderEnums.TimeInForce.IOC);
        allowedOrderTypes.add(OrderEnums.TimeInForce.FOK);
        return allowedOrderTypes;
    }

    /**
     * Uses the primary stored key and secret from AppSettings2 and passes recvWindow null, custom
     * key null and order number -1. orderSrc fills createOrderObservable's accountType parameter,
     * while operationType fills operationType.
     */
    public Observable placeSellOrder(String symbol,
            String type, double amount, double limitPrice, boolean closePosition, String operationType, String orderSrc,
            HashMap params) {

        return createOrderObservable(symbol,
            type, amount, limitPrice, closePosition, operationType, orderSrc,
            params,
            AppSettings2.getInstance(context).getApiKey(),
            AppSettings2.getInstance(context).getApiSecret(), null, null, -1);
    }

    /**
     * Scans key slots 1 to 100. For each slot whose key and secret are both non-empty, it takes
     * the last seven key characters as a suffix and, if that suffix is not among the registered
     * spot suffixes, queues customizeBrokerUser with the suffix as the custom name. A key ending
     * in "ab12345" that is not registered yet queues one call named "ab12345". The queued calls
     * run together, and each non-null response's broker user id is saved.
     */
    public void syncBrokerUsersSpot() {
        String apiKey = null;
        String apiSecret = null;
        List<Observable<BNCBrokerCustomizeUserResponse>> commands =
            new ArrayList<Observable<BNCBrokerCustomizeUserResponse>>();

        ArrayList<String> registeredSuffixes = AppSettings2.getInstance(context).getSpotSuffixes();

        for (int i = 1; i <= 100; i++) {
            // Collect keys for customization
            apiKey = AppSettings2.getInstance(context).getAccountApiKey(i);
            apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(i);
            if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
                String apiSuffix = apiKey.substring(apiKey.length() - 7);
                if (!registeredSuffixes.contains(apiSuffix)) {

                    String customName = apiSuffix;
                    commands.add(customizeBrokerUser(apiKey, apiSecret, customName));
                }
            }
        }

        if (!commands.isEmpty()) {
            // zip waits for every queued call to emit once, so a single failing call sends onError
            // and no ids are saved, even for calls that succeeded. That error is then ignored.
            Observable<ArrayList> result = (Observable<ArrayList>) Observable.zip(commands, new FuncN<ArrayList>() {
                @Override
                public ArrayList call(Object... args) {
                    ArrayList<BNCBrokerCustomizeUserResponse> responses =
                        new ArrayList<BNCBrokerCustomizeUserResponse>();
                    for (Object arg : args) {
                        responses.add((BNCBrokerCustomizeUserResponse) arg);
                    }

                    return responses;
                }
            });
            // Requests are made on io threads, and broker user ids are saved on the main thread.
            result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<ArrayList>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ArrayList responses) {
                        if (responses != null) {
                            Iterator iterator = responses.iterator();

                            while (iterator.hasNext()) {
                                BNCBrokerCustomizeUserResponse brokerUserResponse =
                                    (BNCBrokerCustomizeUserResponse) iterator.next();

                                if (brokerUserResponse != null) {

                                    String brokerUserId = brokerUserResponse.getCustomerId();
                                    AppSettings2.getInstance(context)
                                        .saveBrokerUser(brokerUserId);
                                }
                            }
                        }
                    }
                });
        }
    }

    /**
     * Always returns LAST then MARK, whatever the arguments.
     */
    public ArrayList getTriggerPriceTypes(ExchangeInfoItem item, KTOrderRequest orderRequest) {
        ArrayList allowedOrderTypes = new ArrayList<>();
        allowedOrderTypes.add(OrderEnums.TriggerPriceType.LAST);
        allowedOrderTypes.add(OrderEnums.TriggerPriceType.MARK);

        return allowedOrderTypes;
    }

    /**
     * Works out a key, secret and API service, signs a timestamped query, and emits one Pair of
     * FundingBalanceResponse and GenericError. Test credentials, when given, take priority and
     * build their own service. Otherwise keyNumber picks a futures or spot slot from AppSettings2
     * and getApi(true) supplies the service.
     */
    public Observable requestFundingBalance(final int keyNumber, boolean isFutures, boolean hideZero, String accountId, APICredentials testCredentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<FundingBalanceResponse, GenericError>>() {


            @Override
            public void call(Subscriber<? super Pair<FundingBalanceResponse, GenericError>> subscriber) {
                // Picks between the test and live host when the URL is built below; the key slots
                // read don't change with it.
                boolean testnet = AppSettings2.getInstance(context).isTestnetEnabled();
                String apiKey = null;
                String secretKey = null;
                ApiService api = null;
                if(testCredentials != null) {
                    apiKey = testCredentials.getApiKey();
                    secretKey = testCredentials.getApiSecret();

                    // A null service here ends the stream with an empty GenericError through
                    // onNext, not onError.
                    api = createApiService(testCredentials);
                    if (api == null) {
                        GenericError genericError = new GenericError();
                        Pair<FundingBalanceResponse, GenericError> pair =
                            new Pair<FundingBalanceResponse, GenericError>(null, genericError);
                        subscriber.onNext(pair);
                        subscriber.onCompleted();
                        return;
                    }


                } else {
                    // Futures mode reads the futures key and secret slots; otherwise the spot
                    // slots with the same number are read.
                    if (isFutures) {
                        apiKey = AppSettings2.getInstance(context)
                            .getFuturesApiKeyAt(keyNumber);
                    } else {
                        apiKey =
                            AppSettings2.getInstance(context).getAccountApiKey(keyNumber);
                    }

                    if (isFutures) {
                        secretKey = AppSettings2.getInstance(context)
                            .getFuturesApiSecretAt(keyNumber);
                    } else {
                        secretKey =
                            AppSettings2.getInstance(context).getAccountApiSecret(keyNumber);
                    }
                    api =getApi(true);
                }
                // This check also covers test credentials, so an empty test key ends here too. The
                // caller gets code ERROR_CODE_1002 through onNext, never onError, and no request
                // is made.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    // Without a key there is nothing to request
                    subscriber.onNext(
                        new Pair<FundingBalanceResponse, GenericError>(null, new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                // The signature covers exactly this string, so the query sent must repeat it
                // unchanged and in the same order, with the signature added last.
                String myPayload =
                    String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + timeOffset));

                // Signs the payload with the chosen secret using signHmacSha256; the result is
                // appended as the final query parameter.
                String signature = signHmacSha256(myPayload, secretKey);

                // The host depends on the testnet flag; the path and query are the same for both.
                String url =
                    ((testnet) ? "https://testnet.binance.vision/sapi/v1/asset/get-funding-asset" :
                        "https://api.binance.com/sapi/v1/asset/get-funding-asset") + "?" + myPayload
                        + "&signature="+ signature;
                Observable<ArrayList<BNCBalanceItemResponse>> balance = null;
                final ApiService api2 = api;
                // The value from getOrderCount is used as a delay in milliseconds before the
                // request is subscribed.
                int count = computeDelay("requestFundingBalance", true);

                balance = api2.postBalanceItems(apiKey, url).delaySubscription(count, TimeUnit.MILLISECONDS);
                if (balance != null) {
                    balance.subscribe(new Subscriber<ArrayList<BNCBalanceItemResponse>>() {

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                            // The error body is parsed as JSON with a msg field. If msg reports a
                            // timestamp outside the window, syncServerTime is called, but this
                            // request still fails and is not retried. Any parse failure is
                            // ignored, and the original error is always forwarded.
                            try {
                                if (e instanceof HttpException) {
                                    HttpException error = (HttpException) e;

                                    final JSONObject errorBody = new JSONObject(error.response().errorBody().string());
                                    String errorMsg = errorBody.getString("msg");
                                    if(errorMsg.contains("Timestamp for this request is outside")) {
                                        syncServerTime();
                                    }
                                }
                            } catch (Exception ex) {

                            }

                            subscriber.onError(e);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(ArrayList<BNCBalanceItemResponse> data) {

                            FundingBalanceResponse response = null;
                            GenericError error = null;

                            if(data != null) {
                                response = new FundingBalanceResponse();


                                ArrayList<CurrencyBalanceItem> balanceItems = new ArrayList<CurrencyBalanceItem>();

                                // Available is the free amount and balance is free plus locked:
                                // free 1.5 and locked 0.5 give available 1.5 and balance 2.0. With
                                // hideZero, any total not above zero is skipped, which also drops
                                // a NaN total. Assets whose amounts fail to parse are dropped by
                                // the catch.
                                for (BNCBalanceItemResponse balance : data) {
                                    try {
                                        double amount = Double.valueOf(balance.getFree());
                                        double total = Double.valueOf(balance.getLocked()) + amount;
                                        if (!(total > 0) && hideZero) {
                                            continue;
                                        }
                                        CurrencyBalanceItem item = new CurrencyBalanceItem();
                                        // The long name comes from CurrenciesRepository, keyed by
                                        // the asset code.
                                        item.setCurrencyLong(CurrenciesRepository.getInstance(context)
                                            .getCurrencyName(balance.getAsset()));
                                        item.setCurrency(balance.getAsset());
                                        item.setAvailable(amount);
                                        item.setBalance(total);
                                        balanceItems.add(item);

                                    }catch (Exception e) {

                                    }
                                }
                                response.setBalances(balanceItems);
                                // Account id, update time and type are all set for EXCHANGE,
                                // whatever isFutures or the credentials were.
                                response.setAccountId(AppSettings2.getInstance(context).getAccountIdFor("EXCHANGE"));
                                response.setUpdatedAt(AppSettings2.getInstance(context).getUpdatedAt());
                                response.setAccountType("EXCHANGE");
                            } else {
                                // A null payload still completes normally, with an empty
                                // GenericError and no response.
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair<FundingBalanceResponse, GenericError>(response, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }

            }
        });
}

    /**
     * Copies the arguments into finals and hands them to PlaceOrderOnSubscribe. Observable.create
     * runs that only when something subscribes, so this call itself sends nothing. The account
     * type given to PlaceOrderOnSubscribe comes from operationType.
     */
    public Observable createOrderObservable(
        String symbol, String type, double amount, double limitPrice, boolean closePosition, String operationType,
        String accountType, HashMap params, String apiKey, String apiSecret,
        String recvWindow, String apiKeyCustom, int orderNumber) {

            final HashMap bParams = params;
            final double orderAmount = amount;
            final double limitPrice2 = limitPrice;
            final String side = type;
            final String market = symbol;
            final boolean closePosition2 = closePosition;
            final String accountType2 = operationType;
            final String apiKey2 = apiKey;
            final String apiSecret2 = apiSecret;
            final int orderNumber2 = orderNumber;

            return Observable.create(new PlaceOrderOnSubscribe(this, bParams,
                orderAmount,
                limitPrice2,
                side,
                market,
                closePosition2,
                accountType2,
                apiKey2,
                orderNumber2,
                apiSecret2));

}

    /**
     * Same scan as the spot version, with four differences: it checks the futures suffixes,
     * requires the key and secret to be exactly API_KEY_LENGTH characters long, calls
     * customizeBrokerAgent, and stores each response's broker user id with saveBrokerAgent.
     */
    public void syncBrokerUsersFutures() {
        String apiKey = null;
        String apiSecret = null;
        List<Observable<BNCBrokerCustomizeUserResponse>> commands =
            new ArrayList<Observable<BNCBrokerCustomizeUserResponse>>();

        ArrayList<String> registeredSuffixes = AppSettings2.getInstance(context).getFuturesSuffixes();

        for (int i = 1; i <= 100; i++) {
            // Collect keys for customization
            apiKey = AppSettings2.getInstance(context).getAccountApiKey(i);
            apiSecret = AppSettings2.getInstance(context).getAccountApiSecret(i);
            if (apiKey != null && apiKey.length() == API_KEY_LENGTH && apiSecret != null && apiSecret.length() == API_KEY_LENGTH) {

                String apiSuffix = apiKey.substring(apiKey.length() - 7);
                if (!registeredSuffixes.contains(apiSuffix)) {

                    commands.add(customizeBrokerAgent(apiKey, apiSecret, apiSuffix));
                }
            }
        }

        if (!commands.isEmpty()) {
            // As with spot, zip needs every call to succeed before any id is saved, and its error
            // is ignored.
            Observable<ArrayList> result = (Observable<ArrayList>) Observable.zip(commands, new FuncN<ArrayList>() {
                @Override
                public ArrayList call(Object... args) {
                    ArrayList<BNCBrokerCustomizeUserResponse> responses =
                        new ArrayList<BNCBrokerCustomizeUserResponse>();
                    for (Object arg : args) {
                        responses.add((BNCBrokerCustomizeUserResponse) arg);
                    }

                    return responses;
                }
            });
            result.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<ArrayList>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ArrayList responses) {
                        if (responses != null) {
                            Iterator iterator = responses.iterator();

                            while (iterator.hasNext()) {
                                BNCBrokerCustomizeUserResponse brokerUserResponse =
                                    (BNCBrokerCustomizeUserResponse) iterator.next();

                                if (brokerUserResponse != null) {

                                    String brokerAgent = brokerUserResponse.getCustomerId();
                                    AppSettings2.getInstance(context)
                                        .saveBrokerAgent(brokerAgent);
                                }
                            }
                        }
                    }
                });
        }
    }

    /**
     * Builds "x-", then an account-type prefix, then an id stem, then "_PTA". With broker prefix
     * "P", a key ending "1234567" and random part "ab9Z", batch 0 stores accountKey
     * "brkP1234567ab9Z", and with the spot prefix the id is "x-" + spot prefix +
     * "brkP1234567ab9Z0_PTA". Batch 2 then gives "...brkP1234567ab9Z2_PTA". A negative batch
     * builds a one-off stem from the account prefix, key prefix, key suffix and five random
     * characters.
     */
    public String generateClientOrderId(
        String spotApiKey, String accountType, int orderBatch) {
        String id = "";

        // A null or empty key falls back to the primary stored key before any suffix or prefix is
        // taken from it.
        if(StringUtils.isNullOrEmpty(spotApiKey)) {
            spotApiKey = AppSettings2.getInstance(context).getApiKey();
        }
        if(orderBatch == 0) {
            id = "";

            String partnerName = AppSettings2.getInstance(context).getBrokerPrefix();

            String spotApiKeyDigits = "";
            try {

                // Key digits are added only for keys longer than seven characters; shorter keys
                // leave the stem without them.
                if (StringUtils.isNotEmpty(spotApiKey) && spotApiKey.length() > 7) {

                    spotApiKeyDigits = spotApiKey.substring(spotApiKey.length() - 7);
                }
            } catch (Exception e) {

            }
            // Stored in the field so later positive batches can share it. A positive batch
            // generated before any batch 0 finds accountKey null, and string concatenation writes
            // the text "null" into the id.
            accountKey = "brk" + partnerName + spotApiKeyDigits+StringUtils.randomAlphanumeric(4);
            id = id + accountKey + orderBatch;
        } else if(orderBatch > 0) {
            id = id + accountKey + orderBatch;
        } else {
            id = id + AppSettings2.getInstance(context).getAccountPrefix() +
                AppSettings2.getInstance(context).getKeyPrefix(spotApiKey) + AppSettings2.getInstance(context).getKeySuffix(spotApiKey) + StringUtils.randomAlphanumeric(5);
        }
        id = id + "_PTA";
        String clientOrderId = "x-";

        // FUTURES and FUT_COIN_M share the futures prefix, MARGIN and MARGIN_ISO share the margin
        // prefix, and any other value gets the spot prefix. accountType must not be null.
        if(accountType.equalsIgnoreCase("FUTURES")) {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getFuturesPrefix();
        } else if(accountType.equalsIgnoreCase("FUT_COIN_M")) {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getFuturesPrefix();
        } else if(accountType.equalsIgnoreCase("MARGIN")) {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getMarginPrefix();
        } else if(accountType.equalsIgnoreCase("MARGIN_ISO")) {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getMarginPrefix();
        } else {
            clientOrderId = clientOrderId + AppSettings2.getInstance(context).getSpotPrefix();
        }
        clientOrderId = clientOrderId + id;

        return clientOrderId;

    }

    /**
     * Takes the key slot from the active mode, using the futures account type in futures mode and
     * the spot one otherwise. The account id passed on is always null.
     */
    public Observable requestFundingBalanceAuto(boolean hideZero, APICredentials testCredentials) {
        boolean isFutures = AppSettings2.getInstance(context).isFuturesMode();
        int keyNumber = 1;
        if(isFutures) {
            keyNumber = AppSettings2.getInstance(context).getFuturesAccountType();
        } else {
            keyNumber = AppSettings2.getInstance(context).getSpotAccountType();
        }
        return requestFundingBalance(keyNumber, isFutures, hideZero, null, testCredentials);
    }

    /**
     * With test credentials, their key, secret and account type are forwarded. Without them, an
     * empty key and secret, account type 0 and null credentials are passed.
     */
    public Observable requestAccountOrders(APICredentials testCredentials) {
        if(testCredentials != null) {
            return checkBrokerNewUser(testCredentials.getApiKey(), testCredentials.getApiSecret(), testCredentials.getAccountType(), testCredentials);
        }
        return checkBrokerNewUser("", "", 0,testCredentials);
    }

    /**
     * Returns each currency once, in first-seen order. EXCHANGE lists every orderCache key plus
     * each cached market's currency. MARGIN and MARGIN_ISO list all keys but keep a market's
     * currency only if its EXCHANGE info allows margin or isolated margin. FUTURES is a fixed list
     * and FUT_COIN_M collects margin assets. Unknown markets give an empty list, and a null market
     * throws.
     */
    public ArrayList getCurrenciesForMarket(String market) {
        ArrayList<String> currencies = new ArrayList<String>();
        if(market.equalsIgnoreCase("EXCHANGE")) {
            // The order of keys follows the map's iteration order, which ConcurrentHashMap does
            // not fix, so the result order can differ between runs.
            Iterator iterator = orderCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<MarketItem>> entry = (Map.Entry<String, ArrayList<MarketItem>>) iterator.next();

                //// this is to add the base currency
                String baseCurrency = entry.getKey();
                // contains on an ArrayList scans the whole list, which keeps the first-seen order
                // at linear cost per insert.
                if(!currencies.contains(baseCurrency)) {
                    currencies.add(baseCurrency);
                }
                ArrayList<MarketItem> list = entry.getValue();
                Iterator iterator2 = list.iterator();
                while(iterator2.hasNext()) {
                    MarketItem item = (MarketItem)iterator2.next();
                    String currency = item.getMarketCurrency();
                    if(!currencies.contains(currency)) {
                        currencies.add(currency);
                    }
                }
            }
        } else if(market.equalsIgnoreCase("MARGIN")) {
            Iterator iterator = orderCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<MarketItem>> entry = (Map.Entry<String, ArrayList<MarketItem>>) iterator.next();

                //// this is to add the base currency
                String baseCurrency = entry.getKey();
                if(!currencies.contains(baseCurrency)) {
                    currencies.add(baseCurrency);
                }
                ArrayList<MarketItem> list = entry.getValue();
                Iterator iterator2 = list.iterator();
                while(iterator2.hasNext()) {
                    MarketItem item = (MarketItem)iterator2.next();
                    // Symbols missing from exchangeInfoItems are skipped before
                    // findExchangeInfoItem is called, and a null result is skipped as well.
                    if(exchangeInfoItems.containsKey(item.getSymbol())) {
                        ExchangeInfoItem iitem =
                            findExchangeInfoItem(item.getSymbol(), "EXCHANGE");
                        if(iitem != null) {
                            if (iitem.isMarginTradingAllowed()) {
                                String currency = item.getMarketCurrency();
                                if (!currencies.contains(currency)) {
                                    currencies.add(currency);
                                }
                            }
                        }
                    }
                }
            }
        } else if(market.equalsIgnoreCase("MARGIN_ISO")) {
            Iterator iterator = orderCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<MarketItem>> entry = (Map.Entry<String, ArrayList<MarketItem>>) iterator.next();

                //// this is to add the base currency
                String baseCurrency = entry.getKey();
                if(!currencies.contains(baseCurrency)) {
                    currencies.add(baseCurrency);
                }
                ArrayList<MarketItem> list = entry.getValue();
                Iterator iterator2 = list.iterator();
                while(iterator2.hasNext()) {
                    MarketItem item = (MarketItem)iterator2.next();
                    if(exchangeInfoItems.containsKey(item.getSymbol())) {
                        ExchangeInfoItem iitem =
                            findExchangeInfoItem(item.getSymbol(), "EXCHANGE");
                        if(iitem != null) {
                            if (iitem.isIsoMarginTradingAllowed()) {
                                String currency = item.getMarketCurrency();
                                if (!currencies.contains(currency)) {
                                    currencies.add(currency);
                                }
                            }
                        }
                    }
                }
            }
        } else if(market.equalsIgnoreCase("FUTURES")) {
            // A fixed list of four quote currencies, returned in this order without reading any
            // cache.
            currencies.add("USDC");
            currencies.add("USDT");
            currencies.add("BUSD");
            currencies.add("BNB");
        } else if(market.equalsIgnoreCase("FUT_COIN_M")) {
            // Margin assets come from every coin-margined entry. Null values are skipped, and the
            // order follows map iteration.
            Iterator iterator = coinMExchangeInfo.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                ExchangeInfoItem item = (ExchangeInfoItem)entry.getValue();
                if(item != null) {
                    String currency = item.getSettleCurrency();
                    if(!currencies.contains(currency)) {
                        currencies.add(currency);
                    }
                }
            }
        }

        return currencies;
    }

    /**
     * Reads the initialized flag directly, with no check of the caches.
     */
    public boolean isReady() {
        return initialized;
    }

    /**
     * Same as checkBrokerNewUser with no test credentials.
     */
    public Observable checkBrokerNewUserByKeys(String apiKey, String apiSecret, int accountType) {
        return checkBrokerNewUser(apiKey, apiSecret, accountType, null);
    }

    /**
     * message and standardHints are combined by buildFuturesSymbol into a symbol, and traderId
     * must equal FUT_COIN_M. Returns the stored contract value parsed as a double, so "100" gives
     * 100.0. It returns 0 for any other traderId, an unknown symbol or a null lookup, and throws
     * if the contract value isn't numeric.
     */
    public double getCoinMFuturesPrice(double price, String message, String standardHints, String traderId) {
        String market = message;
        String pair = standardHints;
        String symbol = buildFuturesSymbol(market, pair);

        String action = traderId;
        ExchangeInfoItem copy = null;
        if(action != null && action.equalsIgnoreCase("FUT_COIN_M")) {
            if (coinMExchangeInfo.containsKey(symbol)) {
                copy =
                    findExchangeInfoItem(symbol, "FUT_COIN_M");
                if(copy != null) {
                    double bInverse = Double.valueOf(copy.getContractVal()).doubleValue();
                    return bInverse;
                }

            }
        }
        return 0;

    }

    /**
     * Same as isMarketEnabled with an empty first argument.
     */
    public boolean isMarketAvailable(String symbol) {
        return isMarketEnabled("", symbol);
    }

  /*
   * Builds reactive requests against the exchange's futures-account and broker-referral endpoints,
   * and answers lookups on cached exchange metadata for each market type. getFuturesBalance and
   * checkBrokerNewUser each sign a timestamped query with HMAC-SHA256 and send it through an
   * ApiService. They map the response or HTTP error into values for the subscriber, usually one
   * onNext followed by onCompleted rather than onError. The lookup methods read the shared
   * per-market maps (spot, futures, coin-M) and the enabled flags, and fall back to defaults when a
   * symbol is missing. Several public methods only forward to registerBrokerUser or a
   * TickerOnSubscribe, so their work happens when the returned Observable is subscribed.
   */

    private ArrayList cachedList;
    private HashMap stateMap;
    private ArrayList pendingList;
    private HashMap extraMap;
    private Subscription updateSubscription;
    private Subscription timerSubscription;
    private HashMap lookupCache;
    private Map marketMap;
    private Map settingsMap;
    private boolean started = false;
    private boolean updating = false;

    /** The user's futures margin in an asset: read from the selected account's futures balance, as a Pair with its error. */
    public Observable getUserMargin(String symbol, String asset) {
        AppSettings2 settings = AppSettings2.getInstance(context);
        return getFuturesBalance(settings.getSelectedAccount(), settings.isCoinMSelected(), false, asset, null)
                .map(new Func1<Pair<FuturesBalanceResponse, GenericError>, Pair<UserMargin, GenericError>>() {
                    @Override
                    public Pair<UserMargin, GenericError> call(Pair<FuturesBalanceResponse, GenericError> balance) {
                        return new Pair<>(balance.first != null ? new UserMargin(balance.first) : null, balance.second);
                    }
                });
    }

    /**
     * Emits exactly one Pair: either the mapped balance response with a null error, or a null
     * response with an error. Failures arrive through onNext, not onError, except when the API
     * call yields no Observable. When is_default is true, only assets with a positive balance are
     * kept. The request is built and sent at subscribe time, once per subscriber.
     */
    public Observable getFuturesBalance(final int market_id, final boolean isCoinM, final boolean is_default, final String asset, APICredentials credentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<FuturesBalanceResponse, GenericError>>() {
            @Override
            public void call(Subscriber<? super Pair<FuturesBalanceResponse, GenericError>> subscriber) {

                // The testnet flag only chooses which endpoint host the signed query is sent to.
                boolean useTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();

                String apiKey = "";
                String secretKey = "";
                ApiService apiService;

                //utilizam credentials daca nu-s nule
                if (credentials != null) {
                    apiKey = credentials.getApiKey();
                    secretKey = credentials.getApiSecret();
                    apiService = createApiService(credentials);
                    // A null service means no client could be built from the given credentials, so
                    // an empty GenericError is emitted and no request is made.
                    if (apiService == null) {
                        //eroare keys parse sau build apiService
                        GenericError error = new GenericError();
                        subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                //nu exsista credentials
                    if (isCoinM) {
                        // Without explicit credentials the key pair is read from settings for
                        // market_id, from the coin-M slots when isCoinM is set, and the shared API
                        // instance is used.
                        apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getCoinMApiKey(market_id);
                    } else {
                        apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getAccountApiKey(market_id);
                    }

                    if (isCoinM) {
                        secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getCoinMSecretKey(market_id);
                    } else {
                        secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getAccountApiSecret(market_id);
                    }
                    apiService = getApi(true);
                }

                // Checked after both branches, so an empty key from either credentials or settings
                // stops here with this error code and no request.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null,  new GenericError("ERROR_CODE_1002")));
                    subscriber.onCompleted();
                    return;
                }

                // The local clock plus the offset from getLastUpdateTime stands in for server
                // time; the server rejects timestamps outside recvWindow, which onError handles.
                long nowTime = System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this);
                // Window in milliseconds: the request is accepted only within 30 seconds of its
                // timestamp.
                String recvWindows = "30000";

                // For a time of T ms this gives recvWindow=30000&timestamp=T. The signature covers
                // exactly this string, so the URL must carry the same parameters in the same
                // order, with the signature appended last.
                String rawQueryString = String.format("recvWindow=%1$s&timestamp=%2$s",
                        recvWindows,
                        String.valueOf(nowTime));

                String signature = signHmacSha256(rawQueryString, secretKey);
                String queryString = useTestnet ? "https://testnet.binancefuture.com/fapi/v2/account" : "https://fapi.binance.com/fapi/v2/account";
                queryString += "?" + rawQueryString + "&signature=" + signature;
                // getOrderCount gives the number of milliseconds to defer subscribing for this
                // request tag; the call below waits that long before sending.
                int delay = getOrderCount(OrdersRepository.this, "requestFuturesBalance", true);
                Observable observable = apiService.getFuturesBalance(apiKey, queryString).delaySubscription(delay, TimeUnit.MILLISECONDS);

                if(observable!=null){

                    observable.subscribe(new Subscriber<BNCFuturesBalanceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Starts without a message. Only HTTP errors whose body parses as JSON
                            // with a msg field set one, and any parse failure is swallowed so this
                            // empty error is still emitted.
                            GenericError error = new GenericError();
                            try {
                                if (e instanceof retrofit2.adapter.rxjava.HttpException){
                                    retrofit2.adapter.rxjava.HttpException exception = (retrofit2.adapter.rxjava.HttpException)e;
                                    JSONObject jObjError = new JSONObject(exception.response().errorBody().string());

                                    // A clock-skew rejection calls syncServerTime to refresh the
                                    // offset; this request still ends with an empty error, so the
                                    // caller has to request again.
                                    if(jObjError.getString("msg").contains("Timestamp for this request is outside")){
                                        syncServerTime();
                                    } else if(jObjError.getString("msg").contains("Invalid API")){
                                        // isDirty decides which message is shown: the API key
                                        // IP-list message or the futures-account-missing message.
                                        if(isDirty(OrdersRepository.this)){
                                            error.setMessage(getContext(OrdersRepository.this).getString(R.string.api_key_ip_list_error));
                                        } else {
                                            error.setMessage(getContext(OrdersRepository.this).getString(R.string.futures_account_not_exist_message_error));
                                        }
                                    } else {
                                        error.setMessage(jObjError.getString("msg"));
                                    }
                                }
                            } catch (Exception ee) {
                            }
                            subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(null, error));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(final BNCFuturesBalanceResponse responseObject) {
                            // A null body leaves the response null and sets an empty error, so
                            // subscribers always get one of the two.
                            FuturesBalanceResponse response = null;
                            GenericError error = null;

                            if(responseObject != null) {
                                response = new FuturesBalanceResponse();
                                ArrayList<CurrencyBalanceItem> balanceItemList = new ArrayList<>();
                                if(responseObject.getAssets() != null){

                                    List<BNCFuturesBalanceResponse.AssetResponseObject> rList = responseObject.getAssets();
                                    for (BNCFuturesBalanceResponse.AssetResponseObject el : rList) {

                                        // An exception while mapping one asset drops only that
                                        // asset; the rest of the list is still built.
                                        try {

                                            double amount = el.getWalletBalance();

                                            // With is_default false every asset is kept, zero
                                            // balances included; with true only amounts above 0
                                            // pass.
                                            if (amount > 0 || !is_default) {
                                                CurrencyBalanceItem item = new CurrencyBalanceItem();
                                                item.setCurrencyLong(CurrenciesRepository.getInstance(getContext(OrdersRepository.this)).getCurrencyName(el.getAsset()));
                                                item.setCurrency(el.getAsset());

                                                // When the wallet balance is positive and unrealized
                                                // profit is nonzero, the shown balance is their sum:
                                                // wallet 100 and unrealized -5 give 95. Otherwise
                                                // the wallet balance is used unchanged.
                                                if (el.getWalletBalance() > 0 && el.getUnrealizedProfit() != 0) {
                                                    item.setBalance(el.getWalletBalance() + el.getUnrealizedProfit());
                                                } else {
                                                    item.setBalance(amount);
                                                }

                                                item.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_FUTURE);
                                                balanceItemList.add(item);
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }
                                }
                                response.setBalances(balanceItemList);
                                response.setTotalWalletBalance(responseObject.getTotalWalletBalance());
                                response.setTotalUnrealizedProfit(responseObject.getTotalUnrealizedProfit());
                                response.setTotalInitialMargin(responseObject.getTotalInitialMargin());
                                response.setTotalMaintMargin(responseObject.getTotalMaintMargin());
                                response.setTotalMarginBalance(responseObject.getTotalMarginBalance());
                                response.setTotalPositionInitialMargin(responseObject.getTotalPositionInitialMargin());
                                // Total balance takes the margin balance, not the wallet balance.
                                response.setTotalBalance(responseObject.getTotalMarginBalance());
                                response.setAccountName(AppSettings2.getInstance(getContext(OrdersRepository.this)).getAccountName("FUTURES"));
                                response.setAccountLabel(AppSettings2.getInstance(getContext(OrdersRepository.this)).getAccountLabel());
                                response.setTradingMode("FUTURES");
                            } else {
                                error = new GenericError();
                            }
                            subscriber.onNext(new Pair<FuturesBalanceResponse, GenericError>(response, error));
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // The only path in this method that signals onError, and it passes a null
                    // throwable.
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    //broker handle
    public Observable checkBrokerNewUser(final String api_key, final String secret_key, final int broker_id, final APICredentials credentials) {
        // Asks the referral endpoint whether the key belongs to a new user and whether the rebate
        // works. It stores the outcome under the key's last 7 characters and emits the response.
        // It emits null for an empty key, a request error or a null body.
        return Observable.create(new Observable.OnSubscribe<BNCBrokerNewUserResponse>() {
            @Override
            public void call(Subscriber<? super BNCBrokerNewUserResponse> subscriber) {

                // An empty key emits null at once without touching settings or the network.
                if (StringUtils.isNullOrEmpty(api_key)) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                boolean useTestnet = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();

                long nowTime = System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this);
                // The agent code from settings is part of the signed string, so it must match what
                // is sent.
                String agentCode = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiAgentCode();
                String rawString = String.format("apiAgentCode=%1$s&recvWindow=%2$s&timestamp=%3$s",
                        agentCode,
                        "30000",
                        String.valueOf(nowTime));

                String signature = signHmacSha256(rawString, secret_key);

                // Explicit credentials get their own service; otherwise the shared API instance is
                // used, as in getFuturesBalance.
                ApiService apiService = credentials != null ? createApiService(credentials) : getApi(true);

                String queryString = useTestnet ? "https://testnet.binance.vision/sapi/v1/apiReferral/ifNewUser" : "https://api.binance.com/sapi/v1/apiReferral/ifNewUser";
                queryString += "?" + rawString + "&signature=" + signature;

                Observable observable = apiService.getBrokerNewUser(api_key, queryString);
                if(observable!=null){
                    observable.subscribe(new Subscriber<BNCBrokerNewUserResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure, stored broker info for this key is cleared. The length
                            // check ensures a 7-character suffix exists: a 64-character key yields
                            // the characters at indexes 57 to 63.
                            if (StringUtils.isNotEmpty(api_key) && api_key.length() > 7) {
                                String last_7 = api_key.substring(api_key.length() - 7);
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).clearBrokerInfo(last_7, "EXCHANGE");
                            }
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(final BNCBrokerNewUserResponse responseObject) {
                            if (responseObject != null) {
                                // the last 7 characters of the API key identify the key
                                String last_7 = api_key.substring(api_key.length() - 7);
                                responseObject.setApiId(last_7);
                                responseObject.setTradingMode("spot");
                                responseObject.setAccountIndex(broker_id);

                                // The full key is recorded as a spot broker key before the
                                // eligibility result is saved.
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).saveBrokerApiKey(api_key, "spot");

                                BrokerInfoItem brokerInfo = new BrokerInfoItem();
                                brokerInfo.setKeySuffix(last_7);
                                brokerInfo.setIndex(broker_id);
                                brokerInfo.setRebateWorking(responseObject.isRebateWorking());
                                brokerInfo.setNewUser(responseObject.isNewUser());
                                // Eligibility needs both flags: a new user whose rebate is not
                                // working is stored as ineligible.
                                brokerInfo.setEligible(responseObject.isNewUser() && responseObject.isRebateWorking());

                                // The same result is written twice: to BrokerRepository, and to
                                // settings under the suffix with the EXCHANGE mode.
                                BrokerRepository.getInstance(getContext(OrdersRepository.this)).saveBrokerInfo(brokerInfo);
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).saveBrokerInfo(brokerInfo, last_7, "EXCHANGE");
                            } else if (StringUtils.isNotEmpty(api_key) && api_key.length() > 7) {
                                String last_7 = api_key.substring(api_key.length() - 7);
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).clearBrokerInfo(last_7, "EXCHANGE");
                            }
                            // The response is emitted even when null, so subscribers must handle a
                            // null value.
                            subscriber.onNext(responseObject);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Returns the decimals of the matching symbol's exchange info, or 0 when that market's map is
     * unset or the symbol is unknown. Spot symbols are pair_asset then base_asset, uppercased:
     * base usdt and pair btc give BTCUSDT. Futures and coin-M names come from buildFuturesSymbol.
     */
    public int getItemValue(String base_asset, String pair_asset, double price, String marketType) {

        String ft = "FUTURES";
        String ft_coin_m = "FUT_COIN_M";
        int value = 0;

        // A null or unrecognized market type falls through to the spot branch.
        if (marketType != null && marketType.equalsIgnoreCase(ft)) {
            if (futuresItems != null) {
                String symbol = buildFuturesSymbol(base_asset, pair_asset);
                ExchangeInfoItem item = findExchangeInfoItem(symbol, ft);
                if (item != null) {
                    value = item.getAllowedDecimals();
                }
            }
        } else if (marketType != null && marketType.equalsIgnoreCase(ft_coin_m)) {
            if (coinMExchangeInfo != null) {
                String pair_name = buildFuturesSymbol(base_asset, pair_asset);
                ExchangeInfoItem item = findExchangeInfoItem(pair_name, ft_coin_m);
                if (item != null) {
                    value = item.getAllowedDecimals();
                }
            }
        } else {
            if (exchangeInfoItems != null) {
                String symbol = pair_asset.toUpperCase() + base_asset.toUpperCase();
                ExchangeInfoItem item = findExchangeInfoItem(symbol, "EXCHANGE");
                if (item != null) {
                    value = item.getAllowedDecimals();
                }
            }
        }

        return value;
    }

    /**
     * Only FUTURES and FUT_COIN_M read a flag; null or any other market type returns false, and
     * user_name does not affect the result.
     */
    public boolean isMarketEnabled(String user_name, String marketType) {
        boolean enabled = false;

        if (marketType != null && marketType.equalsIgnoreCase("FUTURES")) {
            enabled = futuresEnabled;
        } else if (marketType != null && marketType.equalsIgnoreCase("FUT_COIN_M")) {
            enabled = closed;
        }
        return enabled;
    }


    /**
     * Reads the coin-M selection and the matching selected account id from the context field's
     * settings. skip_zero is passed as is_default, so true drops non-positive balances.
     */
    public Observable getDefaultFuturesBalance(boolean skip_zero, APICredentials credentials) {
        boolean is_coin_m = AppSettings2.getInstance(context).isCoinMSelected();
        int market_id = is_coin_m ? AppSettings2.getInstance(context).getSelectedCoinMAccount() : AppSettings2.getInstance(context).getSelectedAccount();
        return getFuturesBalance(market_id, is_coin_m, skip_zero, null, credentials);
    }

    /**
     * Coin-M markets get a fixed perpetual label; all others return user_name unchanged.
     * marketType must be non-null here.
     */
    public String getPairLabel(String user_name, String marketType) {
        boolean is_coin_m = marketType.equalsIgnoreCase("FUT_COIN_M");
        return is_coin_m ? "BTC(PERP)" : user_name;
    }

    /**
     * True for a null market type or any type other than FUT_COIN_M, compared without regard to
     * case.
     */
    public boolean isNotCoinMarket(String user_name, String pair, String marketType) {
        return marketType == null || !marketType.equalsIgnoreCase("FUT_COIN_M");
    }


    /**
     * Without credentials, registerBrokerUser receives an empty key and secret and account number
     * 0.
     */
    public Observable getAccountInfo(final APICredentials credentials) {
        if (credentials != null) {
            return registerBrokerUser(credentials.getApiKey(), credentials.getApiSecret(), credentials.getAccountType(), credentials);
        } else {
            return registerBrokerUser("", "", 0, null);
        }
    }

    /**
     * Nothing runs until subscription; the on-subscribe object gets this repository so it can
     * reach its shared state.
     */
    public Observable fetchOrders(String user_name, String marketType, boolean skip_zero, String symbol) {
        return Observable.create(new TickerOnSubscribe(this, symbol, marketType, user_name, skip_zero));
    }

    /**
     * Returns the cached BTCUSDC item from the market's map when present, else a new item carrying
     * only symbol BTCUSDC and the trading mode. MARGIN and MARGIN_ISO share the spot map. Unknown
     * market types get an item with only the trading mode set.
     */
    public ExchangeInfoItem getDefaultExchangeInfo(String marketType) {
        ExchangeInfoItem defaultItem = new ExchangeInfoItem();
        // A null market type is treated as spot before the trading mode is stored.
        if (marketType == null) {
            marketType = "EXCHANGE";
        }
        defaultItem.setTradingMode(marketType);

        if (marketType.equalsIgnoreCase("EXCHANGE")) {

            if (exchangeInfoItems.containsKey("BTCUSDC")) {
                // A found item replaces the default, so its trading mode comes from the cached
                // item rather than from marketType.
                defaultItem = findExchangeInfoItem("BTCUSDC", "EXCHANGE");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }

        } else if (marketType.equalsIgnoreCase("MARGIN")) {

            if (exchangeInfoItems.containsKey("BTCUSDC")) {
                defaultItem = findExchangeInfoItem("BTCUSDC", "EXCHANGE");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }
        } else if (marketType.equalsIgnoreCase("MARGIN_ISO")) {

            if (exchangeInfoItems.containsKey("BTCUSDC")) {
                defaultItem = findExchangeInfoItem("BTCUSDC", "EXCHANGE");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }

        } else if (marketType.equalsIgnoreCase("FUTURES")) {

            if (futuresItems.containsKey("BTCUSDC")) {
                defaultItem = findExchangeInfoItem("BTCUSDC", "FUTURES");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }
        } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {

            if (coinMExchangeInfo.containsKey("BTCUSDC")) {
                defaultItem = findExchangeInfoItem("BTCUSDC", "FUT_COIN_M");
            } else {
                defaultItem.setSymbol("BTCUSDC");
            }
        }

        return defaultItem;
    }

    /**
     * Accepts the seven intervals from 1m to 4h listed here, compared by their text.
     */
    public boolean isValidInterval(String interval) {

        if ("1m".equals(interval) || "5m".equals(interval) || "15m".equals(interval) ||
                "30m".equals(interval) || "1h".equals(interval) || "2h".equals(interval) ||
                "4h".equals(interval)){
            return true;
         }
        else {
          if("1m".equals(interval) || "5m".equals(interval) || "15m".equals(interval) ||
                  "30m".equals(interval) || "1h".equals(interval) || "2h".equals(interval) ||
                  "4h".equals(interval)){
              return true;
          } else {
              return false;
          }

        }
    }

    /**
     * Forwards to registerBrokerUser with no credentials, passing type as its account-number
     * argument.
     */
    public Observable getAccountSnapshot(String t, String p, int type) {
        return registerBrokerUser(t, p, type, null);
    }

  /*
   * Builds signed exchange REST requests for two jobs: checking broker-referral status and moving
   * funds between wallet types. Each request is wrapped in an RxJava Observable that emits one value
   * and completes. Each request reads the keys and test-net mode from AppSettings2 and stamps a
   * timestamp equal to the local clock plus getLastUpdateTime. It then signs the query string with
   * signHmacSha256 and appends the signature to the URL before calling the API service. Outcomes are
   * reported as values rather than stream errors: registration emits the response or null, and
   * transfers emit null or a GenericError. isValidAccountType is a standalone check on account
   * names.
     *
     * Local date-time pattern with a literal T between date and time, second precision, and no
     * zone or fractional seconds.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Abbreviated month name followed by a two-digit day.
     */
    private static final String MONTH_DAY_FORMAT = "MMM dd";
    private ArrayList tradeItems;






    /**
     * Consulta o status de referencia do broker para a API key e salva as informacoes do broker
     */
    public Observable registerBrokerUser(final String apiKey, final String secretKey, final int brokerId, final APICredentials apiCredentials) {

        // The request is built inside OnSubscribe, so the keys, timestamp and host are read when a
        // subscriber arrives, not when registerBrokerUser is called.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<Object> subscriber) {


                // With no API key there is nothing to send. The stream emits null and completes
                // without a network call, which is the same value a failed check produces.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                // Test-net mode only switches the host. The query string and the signing are
                // identical for both hosts.
                boolean isTesNetActive = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();


                String queryString = "";


                // recvWindow=30000 gives the request a 30-second validity window against the
                // server clock. The local clock is shifted by whatever getLastUpdateTime returns,
                // e.g. a local time of 1000000 with -250 sends 999750.
                String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));
                // The brokerId inside the signed query comes from AppSettings2, not from the
                // brokerId argument. The argument is only copied onto the response and the saved
                // BrokerInfoItem.
                queryString = String.format("brokerId=%1$s&recvWindow=30000&timestamp=%2$s",
                        AppSettings2.getInstance(getContext(OrdersRepository.this)).getBrokerId(), timestamp);


                // The signature covers exactly this query string, so the query must not change
                // after this point. The signature is appended as the last parameter.
                String signature = signHmacSha256(queryString, secretKey);

                // Non-null credentials select a service built from them by createApiService. With
                // null credentials the shared client from getApi(true) is used.
                ApiService service = apiCredentials != null ? createApiService(apiCredentials) : getApi(true);

                String url = "https://fapi.binance.com/fapi/v1/apiReferral/ifNewUser";
                if (isTesNetActive) {
                    url = "https://testnet.binancefuture.com/fapi/v1/apiReferral/ifNewUser";
                }

                // All parameters travel in the URL. The API key is passed separately as the first
                // argument of the service call.
                url = url + "?" + queryString + "&signature=" + signature;
                Observable<BNCBrokerNewUserResponse> observable = service.getBrokerNewUser(apiKey, url);

                if (observable != null) {
                    observable.subscribe(new Subscriber<BNCBrokerNewUserResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {

                            // A transport failure is recorded against the last seven characters of
                            // the key, and only when the key is longer than seven characters.
                            // Shorter keys leave no failure mark, but null is still emitted.
                            if (StringUtils.isNotEmpty(apiKey) && apiKey.length() > 7) {
                                String apiKeyEnd = apiKey.substring(apiKey.length() - 7);
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).markBrokerCheckFailed(apiKeyEnd, "FUTURES");
                            }


                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCBrokerNewUserResponse response) {

                            // The suffix is the key's last seven characters, e.g. key ABCDEFGHIJ
                            // gives DEFGHIJ. It is stamped on both the response and the stored
                            // item so that entries keyed by suffix line up.
                            if (response != null) {
                                String apiKeyEnd = apiKey.substring(apiKey.length() - 7);
                                response.setApiId(apiKeyEnd);
                                response.setTradingMode("FUTURES");
                                response.setAccountIndex(brokerId);

                                // markBrokerChecked receives the full key, while both broker
                                // stores below are keyed by the seven-character suffix.
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).markBrokerChecked(apiKey, "FUTURES");

                                BrokerInfoItem brokerInfoItem = new BrokerInfoItem();
                                brokerInfoItem.setKeySuffix(apiKeyEnd);
                                brokerInfoItem.setIndex(brokerId);
                                brokerInfoItem.setRebateWorking(response.isRebateWorking());
                                brokerInfoItem.setNewUser(response.isNewUser());
                                // The entry counts as eligible only when the account is new and
                                // rebates work. For example, new=true with rebate=false saves an
                                // ineligible entry.
                                brokerInfoItem.setEligible(response.isNewUser() && response.isRebateWorking());

                                // The same item is written to BrokerRepository and to
                                // AppSettings2, there under the FUTURES account type.
                                BrokerRepository.getInstance(getContext(OrdersRepository.this)).saveBrokerInfo(brokerInfoItem);
                                AppSettings2.getInstance(getContext(OrdersRepository.this)).saveBrokerInfo(brokerInfoItem, apiKeyEnd, "FUTURES");


                            } else {
                                // A null body is recorded as a failed check, the same as a
                                // transport error, before null is passed on below.
                                if (StringUtils.isNotEmpty(apiKey) && apiKey.length() > 7) {
                                    String apiKeyEnd = apiKey.substring(apiKey.length() - 7);
                                    AppSettings2.getInstance(getContext(OrdersRepository.this)).markBrokerCheckFailed(apiKeyEnd, "FUTURES");
                                }
                            }


                            // Emits the response, or null when the body was null. Subscribers
                            // therefore test for null before reading isNewUser or isRebateWorking.
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }
                    });
                } else {
                    // This is the only path where the subscriber receives onError instead of a
                    // value.
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }
    /**
     * Transfer funds between accounts
     *
     * @param amount amount to transfer
     * @param symbol asset, or pair for isolated margin transfers
     * @param fromTransfer source account type
     * @param toTransfer destination account type
     * @return observable emitting null on success or a GenericError
     */
    public Observable transferFunds(final double amount, final String symbol, final String fromTransfer, final String toTransfer) {

        // Chooses between two endpoints. The isolated-margin transfer is used whenever either side
        // is MARGIN_ISO, and the general asset transfer is used for every other pair of account
        // names.
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<Object> subscriber) {

                // Keys and test-net mode come from AppSettings2 on each subscription, so transfers
                // always act on the stored account.
                String apiKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiKey();
                String secretKey = AppSettings2.getInstance(getContext(OrdersRepository.this)).getApiSecret();
                boolean isTesNetActive = AppSettings2.getInstance(getContext(OrdersRepository.this)).isTestnetEnabled();

                String queryString = "";
                String type = "";
                String symbolTicker = "";
                String symbolTickerBnb = "";

                // The comparison ignores case, so margin_iso on either side also selects this
                // branch.
                if (fromTransfer.equalsIgnoreCase("MARGIN_ISO") || toTransfer.equalsIgnoreCase("MARGIN_ISO")) {
                    String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));

                    // The symbol may be X;Y or BASE/QUOTE. For BNB;BTC/USDT, the semicolon split
                    // gives BNB and BTC/USDT, then the slash split overwrites both, leaving asset
                    // BTC and second part USDT. For BTCUSDT;BTC there is no slash, so the asset is
                    // BTC and the second part is BTCUSDT.
                    if (symbol.contains(";")) {
                        String[] pairs = symbol.split(";");
                        if (pairs.length > 1) {
                            symbolTickerBnb = pairs[0];
                            symbolTicker = pairs[1];

                            String[] pair = symbolTicker.split("/");

                            if (pair.length > 1) {
                                symbolTicker = pair[0];
                                symbolTickerBnb = pair[1];
                            }
                        }

                    } else if (symbol.contains("/")) {
                        // BTC/USDT yields asset BTC and second part USDT. A symbol with neither
                        // separator leaves both strings empty, and they are sent empty.
                        String[] pairs = symbol.split("/");

                        if (pairs.length > 1) {
                            symbolTicker = pairs[0];
                            symbolTickerBnb = pairs[1];
                        }
                    }

                    // Dashes are removed from the second part before it becomes the symbol
                    // parameter, e.g. BTC-USDT becomes BTCUSDT.
                    String symbolPair = symbolTickerBnb.replace("-", "");

                    // The sign of amount is dropped because direction is carried by transFrom and
                    // transTo, e.g. -0.5 is sent as 0.5. new BigDecimal(double) holds the exact
                    // binary value of the double, and setScale(10, HALF_DOWN) trims it to ten
                    // decimals. decimalFormat then renders the text under its own digit limits and
                    // separators.
                    String amountStr = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));
                    // Only MARGIN_ISO maps to ISOLATED_MARGIN. Any other name on the opposite
                    // side, such as MARGIN or FUTURES, is sent as SPOT.
                    queryString = String.format("asset=%1$s&symbol=%2$s&transFrom=%3$s&transTo=%4$s&amount=%5$s&recvWindow=30000&timestamp=%6$s",
                            symbolTicker, symbolPair,
                            fromTransfer.equalsIgnoreCase("MARGIN_ISO") ? "ISOLATED_MARGIN" : "SPOT",
                            toTransfer.equalsIgnoreCase("MARGIN_ISO") ? "ISOLATED_MARGIN" : "SPOT",
                            amountStr, timestamp);

                    String signature = signHmacSha256(queryString, secretKey);

                    String url = "https://api.binance.com/sapi/v1/margin/isolated/transfer";
                    if (isTesNetActive) {
                        url = "https://testnet.binance.vision/sapi/v1/margin/isolated/transfer";
                    }

                    url = url + "?" + queryString + "&signature=" + signature;
                    // This branch always uses the shared client from getApi(true). Unlike
                    // registerBrokerUser, it has no credentials override.
                    Observable<BNCTransferBalanceResponse> observable = getApi(true).postTransfer(apiKey, url);

                    if (observable != null) {
                        observable.subscribe(new Subscriber<BNCTransferBalanceResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                // Failures become a GenericError delivered through onNext.
                                // Subscribers see a normal value followed by completion, not an
                                // RxJava error.
                                GenericError response = new GenericError();
                                // NoProxyAvailableException gets code ERROR_CODE_5000 and the
                                // localized servers-unavailable text.
                                if (e instanceof NoProxyAvailableException) {
                                    response = new GenericError("ERROR_CODE_5000");
                                    response.setMessage(getContext(OrdersRepository.this).getString(R.string.servers_not_available_error_text));
                                } else if (e instanceof retrofit2.adapter.rxjava.HttpException) {
                                    retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;
                                    String errorBodyText = null;
                                    // Only HTTP errors are mapped by status. Any other throwable,
                                    // such as an I/O failure, keeps the empty GenericError created
                                    // above.
                                    if (httpException.code() != 200) {

                                        // A 400 keeps the default error and copies the server's
                                        // msg field into it. A missing-account message is replaced
                                        // with localized text and code ERROR_CODE_0600. If JSON
                                        // parsing fails, the error is left without a message.
                                        if (httpException.code() == 400) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(errorBodyText = httpException.response()
                                                        .errorBody().string());
                                                String message = jsonObject.getString("msg");
                                                response.setMessage(message);

                                                if (message.contains("account does not exist")) {
                                                    response.setMessage(getContext(OrdersRepository.this).getString(R.string.margin_account_not_exist_message_error));
                                                    response.setCode("ERROR_CODE_0600");
                                                }
                                            } catch (Exception jex) { }
                                        } else if (httpException.code() == 401) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(httpException.response()
                                                        .errorBody().string());

                                                // A 401 whose msg mentions API-key gets a fixed
                                                // invalid-keys text. Any other 401 message is passed
                                                // through as sent.
                                                if (jsonObject.getString("msg").contains("API-key")) {
                                                    response.setMessage("Error: Invalid API KEYS");
                                                } else {
                                                    response.setMessage(jsonObject.getString("msg"));
                                                }
                                            } catch (Exception jex) { }

                                        } else if (httpException.code() == 429) {
                                            // 429 and 418 share one localized rate-limit text,
                                            // with the status appended so the two can be told
                                            // apart.
                                            response = new GenericError("ERROR_CODE_0429");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(429)");
                                        } else if (httpException.code() == 418) {
                                            response = new GenericError("ERROR_CODE_0418");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(418)");
                                        } else if (httpException.code() == 503) {
                                            response = new GenericError("ERROR_CODE_0503");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.unavailable_api_requests_error_text));
                                        } else {
                                            // Any other status gets ERROR_CODE_0000 with no
                                            // message.
                                            response = new GenericError("ERROR_CODE_0000");
                                        }

                                        // Separately from the status mapping, the body is parsed
                                        // again to detect a timestamp-window rejection. In that
                                        // case syncServerTime is triggered, and the error built
                                        // above is still emitted unchanged. Any failure in this
                                        // step is ignored.
                                        try {
                                            JSONObject jsonObject = new JSONObject(errorBodyText != null ? errorBodyText : httpException.response()
                                                    .errorBody().string());

                                            String message = jsonObject.getString("msg");

                                            if (message.contains("Timestamp for this request is outside")) {
                                                syncServerTime();
                                            }
                                        } catch (Exception exc) {
                                        }


                                    }
                                }

                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCTransferBalanceResponse response) {

                                // A successful transfer emits null; a missing response emits an error
                                GenericError error = response == null ? new GenericError() : null;


                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }

                } else {

                    String timestamp = String.valueOf(System.currentTimeMillis() + getLastUpdateTime(OrdersRepository.this));

                    // Maps the ordered pair of app account names to an exchange transfer type.
                    // EXCHANGE becomes MAIN, FUTURES becomes UMFUTURE and FUT_COIN_M becomes
                    // CMFUTURE, e.g. FUTURES to EXCHANGE gives UMFUTURE_MAIN. Matching ignores
                    // case. A pair not listed, including a name paired with itself, leaves type
                    // empty, and the request is still sent.
                    if (fromTransfer.equalsIgnoreCase("EXCHANGE") && toTransfer.equalsIgnoreCase("MARGIN")) {
                        type = "MAIN_MARGIN";
                    } else if (fromTransfer.equalsIgnoreCase("EXCHANGE") && toTransfer.equalsIgnoreCase("FUTURES")) {
                        type = "MAIN_UMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("EXCHANGE") && toTransfer.equalsIgnoreCase("FUT_COIN_M")) {
                        type = "MAIN_CMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("EXCHANGE") && toTransfer.equalsIgnoreCase("FUNDING")) {
                        type = "MAIN_FUNDING";
                    } else if (fromTransfer.equalsIgnoreCase("MARGIN") && toTransfer.equalsIgnoreCase("EXCHANGE")) {
                        type = "MARGIN_MAIN";
                    } else if (fromTransfer.equalsIgnoreCase("MARGIN") && toTransfer.equalsIgnoreCase("FUTURES")) {
                        type = "MARGIN_UMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("MARGIN") && toTransfer.equalsIgnoreCase("FUT_COIN_M")) {
                        type = "MARGIN_CMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("MARGIN") && toTransfer.equalsIgnoreCase("FUNDING")) {
                        type = "MARGIN_FUNDING";
                    } else if (fromTransfer.equalsIgnoreCase("FUTURES") && toTransfer.equalsIgnoreCase("EXCHANGE")) {
                        type = "UMFUTURE_MAIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUTURES") && toTransfer.equalsIgnoreCase("MARGIN")) {
                        type = "UMFUTURE_MARGIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUTURES") && toTransfer.equalsIgnoreCase("FUT_COIN_M")) {
                        type = "UMFUTURE_CMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("FUTURES") && toTransfer.equalsIgnoreCase("FUNDING")) {
                        type = "UMFUTURE_FUNDING";
                    } else if (fromTransfer.equalsIgnoreCase("FUT_COIN_M") && toTransfer.equalsIgnoreCase("EXCHANGE")) {
                        type = "CMFUTURE_MAIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUT_COIN_M") && toTransfer.equalsIgnoreCase("MARGIN")) {
                        type = "CMFUTURE_MARGIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUT_COIN_M") && toTransfer.equalsIgnoreCase("FUTURES")) {
                        type = "CMFUTURE_UMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("FUT_COIN_M") && toTransfer.equalsIgnoreCase("FUNDING")) {
                        type = "CMFUTURE_FUNDING";
                    } else if (fromTransfer.equalsIgnoreCase("FUNDING") && toTransfer.equalsIgnoreCase("EXCHANGE")) {
                        type = "FUNDING_MAIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUNDING") && toTransfer.equalsIgnoreCase("MARGIN")) {
                        type = "FUNDING_MARGIN";
                    } else if (fromTransfer.equalsIgnoreCase("FUNDING") && toTransfer.equalsIgnoreCase("FUTURES")) {
                        type = "FUNDING_UMFUTURE";
                    } else if (fromTransfer.equalsIgnoreCase("FUNDING") && toTransfer.equalsIgnoreCase("FUT_COIN_M")) {
                        type = "FUNDING_CMFUTURE";
                    }


                    // Uses the same magnitude-and-scale formatting as the isolated branch, e.g. -2
                    // is sent as the formatted 2.
                    String amountStr = decimalFormat.format(new BigDecimal(Math.abs(amount)).setScale(10, RoundingMode.HALF_DOWN));
                    // The asset is upper-cased, e.g. usdt becomes USDT. Unlike the isolated
                    // branch, the symbol is used whole, with no splitting.
                    queryString = String.format("asset=%1$s&amount=%2$s&type=%3$s&recvWindow=30000&timestamp=%4$s",
                            symbol.toUpperCase(), amountStr, type, timestamp);

                    String signature = signHmacSha256(queryString, secretKey);
                    String url = "https://api.binance.com/sapi/v1/asset/transfer";
                    if (isTesNetActive) {
                        url = "https://testnet.binance.vision/sapi/v1/asset/transfer";
                    }

                    url = url + "?" + queryString + "&signature=" + signature;
                    // Uses the same shared client as the isolated branch; only the service method
                    // and the URL differ.
                    Observable<BNCTransferBalanceResponse> observable = getApi(true).postTransferBalance(apiKey, url);

                    if (observable != null) {
                        observable.subscribe(new Subscriber<BNCTransferBalanceResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                                GenericError response = new GenericError();
                                if (e instanceof NoProxyAvailableException) {
                                    response = new GenericError("ERROR_CODE_5000");
                                    response.setMessage(getContext(OrdersRepository.this).getString(R.string.servers_not_available_error_text));
                                } else if (e instanceof retrofit2.adapter.rxjava.HttpException) {
                                    retrofit2.adapter.rxjava.HttpException httpException = (retrofit2.adapter.rxjava.HttpException) e;
                                    String errorBodyText = null;
                                    if (httpException.code() != 200) {

                                        // Error mapping matches the isolated branch, except that a
                                        // 400 passes the server msg through without the
                                        // missing-account substitution.
                                        if (httpException.code() == 400) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(errorBodyText = httpException.response()
                                                        .errorBody().string());
                                                response.setMessage(jsonObject.getString("msg"));
                                            } catch (Exception jex) { }
                                        } else if (httpException.code() == 401) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(httpException.response()
                                                        .errorBody().string());

                                                if (jsonObject.getString("msg").contains("API-key")) {
                                                    response.setMessage("Error: Invalid API KEYS");
                                                } else {
                                                    response.setMessage(jsonObject.getString("msg"));
                                                }
                                            } catch (Exception jex) { }

                                        } else if (httpException.code() == 429) {
                                            response = new GenericError("ERROR_CODE_0429");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(429)");
                                        } else if (httpException.code() == 418) {
                                            response = new GenericError("ERROR_CODE_0418");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.too_many_api_requests_error_text) + "(418)");
                                        } else if (httpException.code() == 503) {
                                            response = new GenericError("ERROR_CODE_0503");
                                            response.setMessage(getContext(OrdersRepository.this).getString(R.string.unavailable_api_requests_error_text));
                                        } else {
                                            response = new GenericError("ERROR_CODE_0000");
                                        }

                                        try {
                                            JSONObject jsonObject = new JSONObject(errorBodyText != null ? errorBodyText : httpException.response()
                                                    .errorBody().string());

                                            String message = jsonObject.getString("msg");

                                            if (message.contains("Timestamp for this request is outside")) {
                                                syncServerTime();
                                            }
                                        } catch (Exception exc) {
                                        }


                                    }
                                }

                                subscriber.onNext(response);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCTransferBalanceResponse response) {

                                // A successful transfer emits null; a missing response emits an error
                                GenericError error = response == null ? new GenericError() : null;


                                subscriber.onNext(error);
                                subscriber.onCompleted();
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }

                }
            }
        });
    }

    /**
     * Check if this is a valid account type
     *
     * @param accountType account type to check
     * @return true for EXCHANGE, MARGIN, MARGIN_ISO and FUTURES
     */
    public boolean isValidAccountType(String accountType) {
        // Starts false, so a null or unrecognized name returns false.
        boolean result = false;

        if (accountType != null) {
            // Matching ignores case, so futures and Margin_Iso pass. FUNDING returns false even
            // though transferFunds can map it.
            if (accountType.equalsIgnoreCase("EXCHANGE") || accountType.equalsIgnoreCase("MARGIN")
                    || accountType.equalsIgnoreCase("MARGIN_ISO") || accountType.equalsIgnoreCase("FUTURES")) {
                result = true;
            } else {
                // FUT_COIN_M is not accepted here
                accountType.equalsIgnoreCase("FUT_COIN_M");
            }

        }

        return result;
    }

  /*
   * Builds signed requests against an exchange's futures REST endpoints and wraps each one in an
   * RxJava 1 Observable that reports either a result or a GenericError. Each request reads the API
   * key, secret, testnet flag and market type from AppSettings2, or from credentials passed in, when
   * it is subscribed. It then appends a timestamp shifted by timeOffset, signs the query with
   * signHmacSha256 and sends it through the ApiService returned by getApi. Failures are turned into
   * values rather than errors: the msg field of the HTTP error body is copied into a GenericError,
   * which is emitted through onNext and then onCompleted. The account-level helpers pick the primary
   * or alternate account index before handing off to the per-account fetches.
   */

    /**
     * Listeners added through addOrderDetailCallback; that method keeps each listener in the list
     * at most once.
     */
    private ArrayList<OrderDetailCallback> orderDetailCallbacks = new ArrayList<>();

    private HashMap orderMap;
    private ArrayList orderList;
    private ConcurrentHashMap orderStates;
    private ConcurrentHashMap orderUpdates;
    private Map priceMap;

    private Subscription positionsSubscription;




    /**
     * Adds to or removes from the margin of an open position and emits exactly one value: null
     * when the request returned a body, or a GenericError otherwise. isAdd sets the query type,
     * "1" to add and "2" to remove. isLong chooses LONG or SHORT when a positionSide parameter is
     * appended. Only the FUTURES and FUT_COIN_M market types build a request.
     */
    public Observable adjustPositionMargin(final double amount, final boolean isAdd, final String symbol, final boolean isLong) {
        return Observable.create(new Observable.OnSubscribe<GenericError>() {
            @Override
            public void call(final Subscriber<? super GenericError> subscriber) {
                // Credentials and mode are read on each subscription, not captured when the
                // Observable is created.
                String apiKey = AppSettings2.getInstance(OrdersRepository.this.context).getFuturesApiKey();
                String secret = AppSettings2.getInstance(OrdersRepository.this.context).getFuturesApiSecret();
                String marketType = AppSettings2.getInstance(OrdersRepository.this.context).getTradingMode();
                boolean testnet = AppSettings2.getInstance(OrdersRepository.this.context).isTestnetEnabled();
                if (marketType.equalsIgnoreCase("FUTURES")) {
                    // The amount is set to ten decimal places with HALF_DOWN rounding and then
                    // passed through decimalFormat. The timestamp is the current time plus
                    // timeOffset, and recvWindow is fixed at 30000.
                    String query = String.format("symbol=%1$s&amount=%2$s&type=%3$s&recvWindow=30000&timestamp=%4$s", symbol, OrdersRepository.this.decimalFormat.format(new BigDecimal(amount).setScale(10, RoundingMode.HALF_DOWN)), isAdd ? "1" : "2", String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset));
                    // positionSide is appended after the timestamp but before signing, so the
                    // signature covers it.
                    if (OrdersRepository.this.isTradableSymbol(marketType)) {
                        if (isLong) {
                            query = query + "&positionSide=LONG";
                        } else {
                            query = query + "&positionSide=SHORT";
                        }
                    }
                    // The signature is computed over the exact query string built so far. A
                    // parameter added to the query after this point would not be covered, so new
                    // parameters belong above this line.
                    String signature = OrdersRepository.signHmacSha256(query, secret);
                    String baseUrl;
                    if (testnet) {
                        baseUrl = "https://testnet.binancefuture.com/fapi/v1/positionMargin";
                    } else {
                        baseUrl = "https://fapi.binance.com/fapi/v1/positionMargin";
                    }
                    // The signature is appended last, after the signed query, so the signed text
                    // equals everything before it.
                    String url = baseUrl + "?" + query + "&signature=" + signature;
                    // The full URL, query included, is handed to postOrderBase together with the
                    // API key, using the service returned by getApi(true).
                    Observable request = OrdersRepository.this.getApi(true).postOrderBase(apiKey, url);
                    if (request != null) {
                        request.subscribe(new Subscriber<BNCAPIResponseBaseObject>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Any failure, HTTP or not, becomes a non-null GenericError. Only
                                // an HttpException whose body is JSON with a msg field gets a
                                // message. Parse failures are swallowed, so a bare GenericError is
                                // still delivered.
                                GenericError genericError = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        JSONObject errorJson = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                        genericError.setMessage(errorJson.getString("msg"));
                                    }
                                } catch (Exception e) {
                                }
                                // The error is emitted as a normal value followed by completion,
                                // so subscribers must check the emitted value for null rather than
                                // rely on onError.
                                subscriber.onNext(genericError);
                                subscriber.onCompleted();
                            }

                            // A null body counts as failure. A non-null body of any content is
                            // reported as success by emitting null.
                            public void handleResponse(BNCAPIResponseBaseObject response) {
                                GenericError genericError = null;
                                if (response == null) {
                                    genericError = new GenericError();
                                }
                                subscriber.onNext(genericError);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCAPIResponseBaseObject response) {
                                handleResponse(response);
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                } else if (marketType.equalsIgnoreCase("FUT_COIN_M")) {
                    String query = String.format("symbol=%1$s&amount=%2$s&type=%3$s&recvWindow=30000&timestamp=%4$s", symbol, OrdersRepository.this.decimalFormat.format(new BigDecimal(amount).setScale(10, RoundingMode.HALF_DOWN)), isAdd ? "1" : "2", String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset));
                    if (OrdersRepository.this.isTradableSymbol(marketType)) {
                        if (isLong) {
                            query = query + "&positionSide=LONG";
                        } else {
                            query = query + "&positionSide=SHORT";
                        }
                    }
                    String signature = OrdersRepository.signHmacSha256(query, secret);
                    String baseUrl;
                    if (testnet) {
                        baseUrl = "https://testnet.binancefuture.com/dapi/v1/positionMargin";
                    } else {
                        baseUrl = "https://dapi.binance.com/dapi/v1/positionMargin";
                    }
                    String url = baseUrl + "?" + query + "&signature=" + signature;
                    Observable request = OrdersRepository.this.getApi(true).postOrderBase(apiKey, url);
                    if (request != null) {
                        request.subscribe(new Subscriber<BNCAPIResponseBaseObject>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                GenericError genericError = new GenericError();
                                try {
                                    if (throwable instanceof HttpException) {
                                        JSONObject errorJson = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                        genericError.setMessage(errorJson.getString("msg"));
                                    }
                                } catch (Exception e) {
                                }
                                subscriber.onNext(genericError);
                                subscriber.onCompleted();
                            }

                            public void handleResponse(BNCAPIResponseBaseObject response) {
                                GenericError genericError = null;
                                if (response == null) {
                                    genericError = new GenericError();
                                }
                                subscriber.onNext(genericError);
                                subscriber.onCompleted();
                            }

                            @Override
                            public void onNext(BNCAPIResponseBaseObject response) {
                                handleResponse(response);
                            }
                        });
                    } else {
                        subscriber.onError(null);
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * Returns the same offset that is added to every signed timestamp in this class.
     */
    public long getServerTimeOffset() {
        return this.timeOffset;
    }

    /**
     * Always reports false.
     */
    public boolean isOrderStreamEnabled() {
        return false;
    }

    /**
     * Loads the coin-margined futures account and emits one Pair: a FuturesBalanceResponse with a
     * null error on success, or a null response with a GenericError on any failure. Credentials
     * come from apiCredentials when it is given. Otherwise they come from the primary or alternate
     * slot at accountIndex in AppSettings2.
     */
    public Observable fetchCoinMFuturesBalance(final int accountIndex, final boolean alternateAccount, final boolean hideEmptyBalances, final APICredentials apiCredentials) {
        return Observable.create(new Observable.OnSubscribe<Pair<FuturesBalanceResponse, GenericError>>() {
            @Override
            public void call(final Subscriber<? super Pair<FuturesBalanceResponse, GenericError>> subscriber) {
                String apiKey;
                String secret;
                boolean testnet = AppSettings2.getInstance(OrdersRepository.this.context).isTestnetEnabled();
                // When explicit credentials are given, createApiService must return non-null. A
                // null result ends the stream with an empty GenericError before any request is
                // built.
                if (apiCredentials != null) {
                    apiKey = apiCredentials.getApiKey();
                    secret = apiCredentials.getApiSecret();
                    if (OrdersRepository.this.createApiService(apiCredentials) == null) {
                        GenericError genericError = new GenericError();
                        subscriber.onNext(new Pair<>(null, genericError));
                        subscriber.onCompleted();
                        return;
                    }
                } else {
                    // The key and the secret are both taken from the same slot, alternate or
                    // primary, chosen by alternateAccount.
                    if (alternateAccount) {
                        apiKey = AppSettings2.getInstance(OrdersRepository.this.context).getAlternateApiKey(accountIndex);
                    } else {
                        apiKey = AppSettings2.getInstance(OrdersRepository.this.context).getAccountApiKey(accountIndex);
                    }
                    secret = alternateAccount ? AppSettings2.getInstance(OrdersRepository.this.context).getAlternateApiSecret(accountIndex) : AppSettings2.getInstance(OrdersRepository.this.context).getAccountApiSecret(accountIndex);
                    // The return value of getApi(true) is ignored here; getApi(true) is called
                    // again when the request is built.
                    OrdersRepository.this.getApi(true);
                }
                // A missing key stops the flow before signing and emits ERROR_CODE_1002, which
                // lets callers tell it apart from a failed request.
                if (StringUtils.isNullOrEmpty(apiKey)) {
                    GenericError missingKeyError = new GenericError("ERROR_CODE_1002");
                    subscriber.onNext(new Pair<>(null, missingKeyError));
                    subscriber.onCompleted();
                    return;
                }
                // Only recvWindow and timestamp go into the signed query for this account request.
                String query = String.format("recvWindow=30000&timestamp=%1$s", String.valueOf(System.currentTimeMillis() + OrdersRepository.this.timeOffset));
                String signature = OrdersRepository.signHmacSha256(query, secret);
                String baseUrl;
                if (testnet) {
                    baseUrl = "https://testnet.binancefuture.com/dapi/v1/account";
                } else {
                    baseUrl = "https://dapi.binance.com/dapi/v1/account";
                }
                String url = baseUrl + "?" + query + "&signature=" + signature;
                // The count that getOrderCount returns for the requestFuturesCoinMBalance key is
                // used as a delay in milliseconds before the request is subscribed. A value of 0
                // sends it at once.
                int delay = OrdersRepository.this.computeDelay("requestFuturesCoinMBalance", true);
                Observable request = OrdersRepository.this.getApi(true).getFuturesBalance(apiKey, url).delaySubscription(delay, TimeUnit.MILLISECONDS);
                if (request != null) {
                    request.subscribe(new Subscriber<BNCFuturesBalanceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Every failure path ends with one (null, GenericError) pair followed
                            // by completion, never with onError.
                            GenericError genericError = new GenericError();
                            try {
                                if (throwable instanceof HttpException) {
                                    JSONObject errorJson = new JSONObject(((HttpException) throwable).response().errorBody().string());
                                    String message = errorJson.getString("msg");
                                    // A rejection because the timestamp is outside the window
                                    // triggers syncServerTime. This attempt still reports a
                                    // GenericError with no message, and nothing here retries it.
                                    if (message.contains("Timestamp for this request is outside")) {
                                        // The local clock drifted from the server clock
                                        OrdersRepository.this.syncServerTime();
                                    } else if (message.contains("Invalid API")) {
                                        // An invalid-key message is replaced by a localized string
                                        // chosen by isDirty: the key/IP-list message when it is
                                        // true, the missing futures account message otherwise.
                                        if (isDirty(OrdersRepository.this)) {
                                            genericError.setMessage(OrdersRepository.this.context.getString(com.zalvelio.forbittrex.R.string.api_key_ip_list_error));
                                        } else {
                                            genericError.setMessage(OrdersRepository.this.context.getString(com.zalvelio.forbittrex.R.string.futures_account_not_exist_message_error));
                                        }
                                    } else {
                                        genericError.setMessage(errorJson.getString("msg"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                            subscriber.onNext(new Pair<>(null, genericError));
                            subscriber.onCompleted();
                        }

                        // Maps the raw account into balance items. A null body becomes a (null,
                        // GenericError) pair instead.
                        public void handleBalance(BNCFuturesBalanceResponse balanceResponse) {
                            GenericError genericError = null;
                            FuturesBalanceResponse futuresBalanceResponse = null;
                            if (balanceResponse != null) {
                                futuresBalanceResponse = new FuturesBalanceResponse();
                                ArrayList balanceItems = new ArrayList();
                                if (balanceResponse.getAssets() != null) {
                                    Iterator<BNCFuturesBalanceResponse.AssetResponseObject> iterator = balanceResponse.getAssets().iterator();
                                    while (iterator.hasNext()) {
                                        BNCFuturesBalanceResponse.AssetResponseObject asset = iterator.next();
                                        // An exception while reading or building one asset drops
                                        // only that asset; the rest of the list still goes
                                        // through.
                                        try {
                                            double balance = asset.getWalletBalance();
                                            // With hideEmptyBalances true, only assets whose
                                            // wallet balance is above zero are kept: 0.0 and -0.2
                                            // are dropped, 0.01 is kept. With it false, every
                                            // asset is kept.
                                            if (balance > 0.0d || !hideEmptyBalances) {
                                                CurrencyBalanceItem currencyBalanceItem = new CurrencyBalanceItem();
                                                currencyBalanceItem.setCurrencyLong(CurrenciesRepository.getInstance(OrdersRepository.this.context).getCurrencyName(asset.getAsset()));
                                                currencyBalanceItem.setCurrency(asset.getAsset());
                                                currencyBalanceItem.setBalance(Double.valueOf(balance));
                                                currencyBalanceItem.setType(CurrencyBalanceItem.BalanceItemType.BALANCE_FUTURE);
                                                currencyBalanceItem.setUnrealizedPNL(asset.getUnrealizedProfit());
                                                currencyBalanceItem.setAvailableMargin(asset.getAvailableBalance());
                                                currencyBalanceItem.setAvailable(asset.getAvailableBalance());
                                                currencyBalanceItem.setAvailableWithdraw(asset.getMaxWithdrawAmount());
                                                // Each item's instrument id is the pair label of USD
                                                // against the asset name with "(PERP)" added; asset
                                                // BTC gives getPairLabel("USD", "BTC(PERP)").
                                                currencyBalanceItem.setInstrumentId(OrdersRepository.this.getPairLabel("USD", asset.getAsset() + "(PERP)"));
                                                futuresBalanceResponse.setMarketType("FUT_COIN_M");
                                                balanceItems.add(currencyBalanceItem);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                futuresBalanceResponse.setBalances(balanceItems);
                                // The response-level pair label is always BTC(PERP) against USD,
                                // whichever assets were returned.
                                String pairLabel = OrdersRepository.this.getPairLabel("USD", "BTC(PERP)");
                                futuresBalanceResponse.setPairLabel(pairLabel);
                                // The total is copied from the raw response. The futures config
                                // and display preference are read fresh from settings on every
                                // emission.
                                futuresBalanceResponse.setTotalBalance(balanceResponse.getTotalMarginBalance());
                                futuresBalanceResponse.setFuturesConfig(AppSettings2.getInstance(OrdersRepository.this.context).getFuturesConfig("FUT_COIN_M"));
                                futuresBalanceResponse.setDisplayPreference(AppSettings2.getInstance(OrdersRepository.this.context).getDisplayPreference());
                            } else {
                                genericError = new GenericError();
                            }
                            subscriber.onNext(new Pair<>(futuresBalanceResponse, genericError));
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onNext(BNCFuturesBalanceResponse balanceResponse) {
                            handleBalance(balanceResponse);
                        }
                    });
                } else {
                    subscriber.onError(null);
                    subscriber.onCompleted();
                }
            }
        });
    }

    // The positions of the slot's key pair, or of the given credentials, in the stored futures mode.
    public Observable fetchPositionRisk(int accountIndex, boolean alternateAccount, boolean hideEmptyPositions, String symbol, APICredentials apiCredentials) {
        return getOrdersWithParams(null, symbol, true, true, AppSettings2.getInstance(context).getAccountApiKey(accountIndex),
                AppSettings2.getInstance(context).getAccountApiSecret(accountIndex), null, null, apiCredentials, null);
    }

    /**
     * Null listeners and listeners already registered (compared through contains) are ignored, so
     * the list holds each listener once.
     */
    public void addOrderDetailCallback(OrderDetailCallback orderDetailCallback) {
        if (orderDetailCallback != null && !this.orderDetailCallbacks.contains(orderDetailCallback)) {
            this.orderDetailCallbacks.add(orderDetailCallback);
        }
    }

    /**
     * Returns false when the cache is absent or has no entry for key; otherwise returns the stored
     * flag.
     */
    public boolean getCachedBoolean(String market, String key) {
        HashMap<String, Boolean> hashMap = this.booleanCache;
        return hashMap != null && hashMap.containsKey(key) && this.booleanCache.get(key).booleanValue();
    }

    /**
     * Picks the alternate or primary account index according to the current selection in settings
     * and hands it to fetchCoinMFuturesBalance. With the alternate account selected,
     * getAlternateAccountIndex supplies the index. Either way the result has the coin-margined
     * balance shape.
     */
    public Observable fetchFuturesBalance(boolean hideEmptyBalances, APICredentials apiCredentials) {
        boolean alternateAccount = AppSettings2.getInstance(this.context).isAlternateAccountSelected();
        AppSettings2 settings = AppSettings2.getInstance(this.context);
        return fetchCoinMFuturesBalance(alternateAccount ? settings.getAlternateAccountIndex() : settings.getSelectedAccount(), alternateAccount, hideEmptyBalances, apiCredentials);
    }

    /**
     * Uses the same account selection as fetchFuturesBalance, then calls fetchPositionRisk with
     * null for symbol.
     */
    public Observable fetchPositionRiskForAccount(boolean hideEmptyPositions, APICredentials apiCredentials) {
        boolean alternateAccount = AppSettings2.getInstance(this.context).isAlternateAccountSelected();
        return fetchPositionRisk(alternateAccount ? AppSettings2.getInstance(this.context).getAlternateAccountIndex() : AppSettings2.getInstance(this.context).getSelectedAccount(), alternateAccount, hideEmptyPositions, null, apiCredentials);
    }

  /*
   * Holds a trading repository's cached state and its remote API contract. A Retrofit interface maps
   * each endpoint to one HTTP verb and returns an rx Observable of a typed response. Each endpoint
   * takes its full address through a @Url argument, so the caller builds the path and query string.
   * Account endpoints also take the key header value. Inner comparator classes sort order-book rows,
   * strings, positions, markets, order history, chart points and open orders, and small callback
   * interfaces hand results back to callers. Apart from the initializers shown, nothing here reads
   * or writes the fields.
   */
    private ArrayList orderHistory;

    public interface ApiService {


        /**
         * Sends no key header; only the URL decides what is fetched.
         */
        @GET
        Observable<ArrayList<BNCMarketsResponse>> getMarkets(@Url String ignored);

        /**
         * The key travels in the X-MBX-APIKEY header. Any other authentication data must already
         * be in the URL string the caller passes.
         */
        @GET
        Observable<ArrayList<BNCIncomeResponse>> getIncome(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored

        );

        /**
         * Returns the same element type as getTickers and getTickerList; this one and getTickers
         * also send an Accept: application/json header, getTickerList does not.
         */
        @GET
        @Headers("Accept: application/json")
        Observable<ArrayList<BNCTickerResponse>> getAllTickers(
                @Url String ignored);

        @GET()
        @Headers("Accept: application/json")
        Observable<ArrayList<BNCLastPriceResponse>> getLastPrice(
                @Url String ignored);


        @GET()
        @Headers("Accept: application/json")
        Observable<ArrayList<BNCLastTradeResponse>> getLastTrades(
                @Url String jSonRequest);

        /**
         * Returns one order-book object, not a list, unlike the ticker and trade calls above.
         */
        @Headers("Accept: application/json")
        @GET()
        Observable<BNCOrderBookResponse> getOrderBook(
                @Url String ignored);


        @GET
        Observable<ArrayList<BNCOpenOrdersResponse>> getOpenOrders(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @GET()
        @Headers("Accept: application/json")
        Observable<BNCTickerResponse> getTicker(@Url String jSonRequest);

        /**
         * Uses DELETE with the key header; the cancelled order's details come back parsed as
         * BNCCancelOrderResponse.
         */
        @DELETE()
        Observable<BNCCancelOrderResponse> cancelOrder(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @GET()
        Observable<BNCExchangeInfoResponse> getExchangeInfo(@Url String jSonRequest);

        @GET
        Observable<BNCOrderDetailResponse> getOrderDetail(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored);

        /**
         * Buy and sell differ only in the response type they parse; both POST to whatever URL the
         * caller supplies, so order parameters must be in that URL.
         */
        @POST
        Observable<BNCBuyOrderResponse> postBuyOrder(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @POST
        Observable<BNCSellOrderResponse> postSellOrder(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        /**
         * Needs no key header.
         */
        @GET()
        Observable<BNCServerTimeResponse> getServerTime(
                @Url String ignored
        );

        /**
         * PUT and the POST below share the listen-key response type; the caller picks the verb by
         * which method it invokes.
         */
        @PUT()
        Observable<BNCUserDataStreamListenKeyResponse> putListenKey(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        /**
         * Parses the whole account balance into one object, unlike postBalanceItems, which returns
         * a list of items.
         */
        @GET()
        Observable<BNCBalanceResponse> getBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @POST()
        Observable<BNCUserDataStreamListenKeyResponse> postListenKey(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        
        @GET()
        Observable<BNCAPIPermissionsResponse> getApiPermissions(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        
        );
        

        @GET()
        @Headers("Accept: application/json")
        Observable<ArrayList<BNCTickerResponse>> getTickers(@Url String jSonRequest);

        /**
         * Returns the raw Response with an unconverted body. With the RxJava adapter this
         * Observable emits for any HTTP status, so the caller must check the status code itself;
         * only transport failures reach onError.
         */
        @DELETE()
        Observable<Response<ResponseBody>> deleteResponse(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        /**
         * Parses only into the base response object, so the caller gets the fields common to
         * responses and no call-specific data.
         */
        @POST()
        Observable<BNCAPIResponseBaseObject> postApiResponse(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @POST
        Observable<BNCAPIResponseBaseObject> postOrderBase(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        /**
         * Each inner list is one row of fields kept as strings; the caller must parse numbers from
         * them by position.
         */
        @GET()
        @Headers("Accept: application/json")
        Observable<ArrayList<ArrayList<String>>> getKlines(@Url String jSonRequest);

        @GET
        Observable<ArrayList<BNCTickerResponse>> getTickerList(
                @Url String ignored
        );

        @GET
        Observable<ArrayList<BNCMarketSummariesResponse>> getMarketSummaries(
                @Url String ignored
        );
    
    
        /**
         * Returns the same list type as getMarginPositionsList; the two differ only by name and
         * the URL the caller passes.
         */
        @GET()
        Observable<ArrayList<BNCMarginPositionResponse>> getMarginPositions(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        
        );

        /**
         * Margin and isolated-margin balances, max borrowable, transfer, borrow and repay all
         * follow the same pattern: the key header plus a caller-built URL, each parsed into its
         * own response type.
         */
        @GET
        Observable<BNCMarginBalanceResponse> getMarginBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @GET
        Observable<BNCMaxBorrowableResponse> getMaxBorrowable(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        
        );

        @POST
        Observable<BNCTransferBalanceResponse> postTransfer(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );

        @POST
        Observable<BNCBorrowBalanceResponse> postBorrowBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<ArrayList<BNCMarginIsoExchangeInfoResponse>> getMarginIsoExchangeInfo(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<BNCBrokerNewUserResponse> getBrokerNewUser(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
        @GET
        Observable<BNCMarginIsoBalanceResponse> getMarginIsoBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
        /**
         * Uses POST yet expects a list of balance items back, not a single object.
         */
        @POST
        Observable<ArrayList<BNCBalanceItemResponse>> postBalanceItems(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
    
        @POST
        Observable<BNCCreateMarginIsoAccountResponse> createMarginIsoAccount(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
        /**
         * Leverage and margin-type updates are POSTs whose parameters live entirely in the URL.
         */
        @POST
        Observable<BNCUpdateLeverageResponse> postLeverage(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
    
        @POST
        Observable<BNCUpdateMarginTypeResponse> postMarginType(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
        @GET()
        Observable<BNCFuturesBalanceResponse> getFuturesBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        /**
         * Shares its element type with getMarginPositions; which endpoint answers depends only on
         * the URL.
         */
        @GET()
        Observable<ArrayList<BNCMarginPositionResponse>> getMarginPositionsList(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<ArrayList<BNCOrderTradeResponse>> getOrderTrades(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @POST
        Observable<BNCTransferBalanceResponse> postTransferBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @POST
        Observable<BNCBrokerCustomizeUserResponse> postBrokerCustomizeUser(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @POST
        Observable<BNCRepayBalanceResponse> postRepay(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        /**
         * Parses into the same response type as postBrokerCustomizeUser.
         */
        @POST
        Observable<BNCBrokerCustomizeUserResponse> postBrokerUserUpdate(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<BNCBrokerNewUserResponse> getBrokerUser(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<BNCPositionModeResponse> getPositionMode(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        @GET
        Observable<BNCBalanceResponse> getAccountBalance(
                @Header("X-MBX-APIKEY") String apiKey,
                @Url String ignored
        );
        
    }
    
    
    


	/**
	 * Orders positions by symbol using String.compareTo, so "BTC" comes before "ETH".
	 */
	public class OpenPositionComparator implements Comparator {
	    @Override
	    public int compare(Object a, Object b) {
	        return compareOpenPositions((OpenPositionResponse)a, (OpenPositionResponse)b);
	    }
	    public int compareOpenPositions(OpenPositionResponse a, OpenPositionResponse b)
	    {
	        if (a != null && a.getSymbol() != null && b != null && b.getSymbol() != null)

	            return a.getSymbol().compareTo(b.getSymbol());
	        
	    	return -1;
	    }
	}
	
	

	
	/**
	 * Sorts order history newest first by timestamp.
	 */
	public class OrderHistoryComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
		    return compareOrderHistory((OrderHistoryResponse)a, (OrderHistoryResponse)b);
		}
		/**
		 * Timestamps 200 and 100 give -1, so the record with 200 comes first; equal timestamps
		 * fall through to 0.
		 */
		public int compareOrderHistory(OrderHistoryResponse a, OrderHistoryResponse b)
		{
		if (a != null && b != null)

		  if (a.getTimestamp()>b.getTimestamp())
		       return -1;
		 else if(a.getTimestamp() < b.getTimestamp())
		       return 1;
		
		return 0;
		}
	}
	
	/**
	 * Sorts chart points oldest first by date.
	 */
	public class ChartHistoryDateComparator implements Comparator {
		@Override
		public int compare(Object a, Object b) {
		    return compareChartHistoryDates((ChartHistoryTickerItem)a, (ChartHistoryTickerItem)b);
		}
		/**
		 * Calls getDate on both items, so a non-null item whose date is null throws
		 * NullPointerException here.
		 */
		public int compareChartHistoryDates(ChartHistoryTickerItem a, ChartHistoryTickerItem b)
		{
		    if (a != null && b != null)
		
		
		            if (a.getDate().before(b.getDate())) {
		                // a's date is earlier, so a sorts first.
		                return -1;
		            }
		            else if (a.getDate().after(b.getDate())) {
		                return 1;
		            }

		        // Reached for equal dates and when either item is null.
		        return 0;
		    }
		}

	
	
	
	
}


