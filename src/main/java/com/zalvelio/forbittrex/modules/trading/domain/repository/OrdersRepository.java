/*
 * Keeps one app-wide repository for exchange trading state. It builds the spot, USD-margined
 * futures and coin-margined API clients, loads exchange info from a cached file, a bundled asset
 * or the network, and resolves symbols into trading and display markets. Callers reach it through
 * getInstanceWithContext, which creates it once, sets its context and runs initialize. Account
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

import j$.util.concurrent.ConcurrentHashMap;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import okhttp3.WebSocket;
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

public class OrdersRepository {
  /**
   * Symbols are kept as one string joined by slashes, so any reader has to split on '/' to get the
   * individual pairs.
   */
  private static String tradingPairs = "AAVEBTC/AAVEUSDT/ADABTC/ADABUSD/ADAETH/ADAUSDT/ALGOBTC/ALGOBUSD/ALGOUSDT/ANKRBTC/ANKRUSDT/ANTBTC/ANTUSDT/ARPABTC/ARPAUSDT/ATOMBTC/ATOMUSDT/AVAXBTC/AVAXUSDT/BALBTC/BALUSDT/BANDBTC/BANDUSDT/BATBTC/BATUSDT/BCHBTC/BCHBUSD/BCHUSDT/BLZBTC/BLZUSDT/BNBBTC/BNBBUSD/BNBETH/BNBUSDT/BNTBTC/BNTUSDT/BTCBUSD/BTCEUR/BTCUSDT/BTTBUSD/BTTUSDT/BUSDUSDT/BZRXBTC/BZRXUSDT/CELRBTC/CELRUSDT/CHRBTC/CHRUSDT/CHZBTC/CHZUSDT/COMPBTC/COMPUSDT/COTIBTC/COTIUSDT/CRVBTC/CRVUSDT/CTSIBTC/CTSIUSDT/DASHBTC/DASHUSDT/DATABTC/DATABUSD/DATAUSDT/DGBBTC/DGBUSDT/DIABTC/DIAUSDT/DOCKBTC/DOCKUSDT/DOGEBTC/DOGEBUSD/DOGEUSDT/DOTBTC/DOTBUSD/DOTUSDT/ENJBTC/ENJUSDT/EOSBTC/EOSUSDT/ETCBTC/ETCUSDT/ETHBTC/ETHBUSD/ETHUSDT/FETBTC/FETUSDT/FILBTC/FILUSDT/FLMBTC/FLMUSDT/FTMBTC/FTMUSDT/FTTBTC/FTTUSDT/GXSBTC/GXSUSDT/HBARBTC/HBARUSDT/HIVEBTC/HIVEUSDT/ICXBTC/ICXUSDT/IOSTBTC/IOSTUSDT/IOTABTC/IOTAUSDT/IOTXBTC/IOTXUSDT/IRISBTC/IRISUSDT/JSTBTC/JSTUSDT/KAVABTC/KAVAUSDT/KMDBTC/KMDUSDT/KNCBTC/KNCUSDT/KSMBTC/KSMUSDT/LENDBTC/LENDUSDT/LINKBTC/LINKBUSD/LINKUSDT/LRCBTC/LRCUSDT/LSKBTC/LSKUSDT/LTCBTC/LTCUSDT/LUNABTC/LUNAUSDT/MANABTC/MANAUSDT/MATICBTC/MATICUSDT/MKRBTC/MKRUSDT/NANOBTC/NANOBUSD/NANOUSDT/NEARBTC/NEARUSDT/NEOBTC/NEOUSDT/NKNBTC/NKNUSDT/NMRBTC/NMRUSDT/NULSBTC/NULSUSDT/OCEANBTC/OCEANUSDT/OGNBTC/OGNUSDT/OMGBTC/OMGUSDT/ONEBTC/ONEUSDT/ONGBTC/ONGUSDT/ONTBTC/ONTUSDT/PNTBTC/PNTUSDT/QTUMBTC/QTUMUSDT/RENBTC/RENUSDT/REPBTC/REPUSDT/RLCBTC/RLCUSDT/RSRBTC/RSRBUSD/RSRUSDT/RUNEBTC/RUNEUSDT/RVNBTC/RVNUSDT/SANDBTC/SANDUSDT/SCBTC/SCUSDT/SNXBTC/SNXUSDT/SOLBTC/SOLUSDT/SRMBTC/SRMBUSD/SRMUSDT/STORJBTC/STORJBUSD/STORJUSDT/STPTBTC/STPTUSDT/STXBTC/STXUSDT/SUSHIBTC/SUSHIUSDT/SXPBTC/SXPBUSD/SXPUSDT/TCTBTC/TCTUSDT/TFUELBTC/TFUELUSDT/THETABTC/THETAUSDT/TOMOBTC/TOMOUSDT/TRBBTC/TRBUSDT/TROYBTC/TROYUSDT/TRXBTC/TRXETH/TRXUSDT/UMABTC/UMAUSDT/UNIBTC/UNIUSDT/VETBTC/VETUSDT/VITEBTC/VITEUSDT/VTHOUSDT/WANBTC/WANUSDT/WAVESBTC/WAVESUSDT/WINGBTC/WINGUSDT/WNXMBTC/WNXMUSDT/WRXBTC/WRXUSDT/WTCBTC/WTCUSDT/XEMBTC/XLMBTC/XLMUSDT/XMRBTC/XMRUSDT/XRPBTC/XRPETH/XRPUSDT/XTZBTC/XTZUSDT/XVSBTC/XVSUSDT/XZCBTC/XZCUSDT/YFIBTC/YFIBUSD/YFIIBTC/YFIIUSDT/YFIUSDT/ZECBTC/ZECUSDT/ZILBTC/ZILBUSD/ZILUSDT/ZRXBTC/ZRXUSDT";
  private static int HMAC_BLOCK_SIZE = 64;
  /**
   * Filled on the first getInstanceWithContext call; every later call returns this same object.
   */
  private static OrdersRepository instance;
  private ArrayList orderCache;
  private Map settings;
  private ArrayList marketItems;
  private ArrayList openOrders;
  private Map balances;
  private Map asks;
  private Timer chartTimer;
  private TickerResponse lastTicker;
  private Timer refreshTimer;
  private Timer heartbeatTimer;
  private HashMap cache;
  private boolean closed;
  private boolean futuresEnabled;
  private HashMap symbolNames;
  private ArrayList symbolList;
  private HashMap marketSummaries;
  private String accountKey;
  private Subscription tickerSubscription;
  private Subscription balanceSubscription;
  private Subscription balanceSubscription1;
  private Subscription balanceSubscription2;
  private Subscription balanceSubscription3;
  private Subscription marginIsoSubscription;
  private Subscription futuresSubscription;
  private HashMap booleanCache;
  private Timer streamTimer;
  private WebSocket webSocket;
  private ArrayList openOrders2;
  private ArrayList streamEvents;
  private HashMap balanceMap2;
  private boolean initialized;
  private ConcurrentHashMap symbolItems;
  /**
   * Exchange info per account type, keyed by symbol: cacheExchangeInfo writes EXCHANGE items here,
   * FUTURES items to futuresItems and FUT_COIN_M items to coinMExchangeInfo.
   */
  private ConcurrentHashMap exchangeInfoItems;
  private ConcurrentHashMap futuresItems;
  private ConcurrentHashMap coinMExchangeInfo;
  private Map marketSummaries2;
  private Map balanceMap;
  private long timeOffset;
  private Map assetMap;
  private Map accountCache;
  private Map currencyInfo;
  private Map positionsMap;
  private Context context = null;
  /**
   * Set to false at the start of loadAccountData and later overwritten by the result of
   * checkNewBrokerUser in checkIpBindListLocally.
   */
  private boolean ipBound = false;
  private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  /**
   * Same as isoDateFormat plus a fractional-second field written with at least two digits.
   */
  private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
  private SimpleDateFormat dayFormat = new SimpleDateFormat("MMdd");
  private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
  /**
   * The cast assumes getNumberInstance returns a DecimalFormat for the default locale; any other
   * NumberFormat subclass would throw ClassCastException when the instance is built.
   */
  DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
  private String cachedApiKey = null;
  private boolean loaded = false;
  private boolean orderBookStarted = false;
  private boolean authenticated = false;
  boolean balanceStarted = false;
  boolean futuresFlag = false;
  int spotWeightLimit = 1200;
  int futuresWeightLimit = 2400;
  double spotWeight = 0.0;
  double futuresWeight = 0.0;
  double coinMWeight = 0.0;
  boolean streamStarted = false;
  /**
   * Chooses the source for network exchange-info requests: when true the loaders call
   * getActiveApi(), otherwise getApiService().
   */
  private boolean listening = false;
  /**
   * Created in the constructor; futuresClient stays null unless futures were enabled at that
   * moment, and any of the three stays null if its creation threw.
   */
  private BinanceApiService spotClient;
  private BinanceApiService futuresClient;
  private BinanceApiService coinMClient;

  private OrdersRepository(Context context) {
    Logger.log("PERFORM-TIME", "OrdersRepository constructor start");

    try {
      // Fetched before any reset, so in Binance mode this retrofit is thrown away and the client
      // is built from the freshly reset holder instead.
      Retrofit sharedRetrofit = SpotClientHolder.getInstance().getRetrofit();
      if (SessionManager.getInstance(context).isBinanceMode()) {
        SpotClientHolder.getInstance().reset();
        spotClient = SpotClientHolder.getInstance().getRetrofit().create(BinanceApiService.class);
      } else {
        spotClient = sharedRetrofit.create(BinanceApiService.class);
      }

      AppSettings2 settings = AppSettings2.getInstance();
      if (settings.isFuturesEnabled()) {
        futuresClient = FuturesClientHolder.getInstance().getRetrofit().create(BinanceApiService.class);
      }

      try {
        // Coin-margined client creation has its own try, so its failure is recorded here and never
        // reaches the outer catch.
        coinMClient = CoinMClientHolder.getInstance().getRetrofit().create(BinanceApiService.class);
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
  static String getCachedApiKey(OrdersRepository repository) {
    return repository.cachedApiKey;
  }

  // Serves the stored coin-margined exchange info when asked to and available, else queries the API.
  private Observable loadCoinMExchangeInfo(String symbol, boolean fileOnly) {
    if (fileOnly) {
      try {
        String readed = FileCache.getInstance().readFile("dapiExchangeInfo.json");

        // The downloaded cache file takes priority; the copy bundled in the app assets is read
        // only when the cache read returns null or empty.
        if (readed == null || readed.isEmpty()) {
          readed = StringUtils.readAsset(context, "dapiExchangeInfo.json");
        }

        if (readed != null && !readed.isEmpty()) {
          Type type = new TypeToken<BNCExchangeInfoResponse>() {}.getType();

          BNCExchangeInfoResponse response = new Gson().fromJson(readed, type);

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
        String readed = FileCache.getInstance().readFile("fapiExchangeInfo.json");

        if (readed == null || readed.isEmpty()) {
          readed = StringUtils.readAsset(context, "fapiExchangeInfo.json");
        }

        if (readed != null && !readed.isEmpty()) {
          Type type = new TypeToken<BNCExchangeInfoResponse>() {}.getType();

          BNCExchangeInfoResponse response = new Gson().fromJson(readed, type);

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

  static Map getAssetMap(OrdersRepository repository) {
    return repository.assetMap;
  }

  public static OrdersRepository getInstance() {
    return getInstanceWithContext(null);
  }

  private void recreateApiService() {
    // The holder is reset before the client is built, so the new spotClient comes from a fresh
    // Retrofit rather than the one the constructor used.
    SpotClientHolder.getInstance().reset();
    spotClient = SpotClientHolder.getInstance().getRetrofit().create(BinanceApiService.class);
  }

  static Map getAccountCache(OrdersRepository repository) {
    return repository.accountCache;
  }

  public static OrdersRepository getInstanceWithContext(Context context) {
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

  static WebSocket getWebSocket(OrdersRepository repository) {
    return repository.webSocket;
  }

  static boolean isListening(OrdersRepository repository) {
    return repository.listening;
  }

  static ArrayList getSymbolList(OrdersRepository repository) {
    return repository.symbolList;
  }

  static Subscription getFuturesSubscription(OrdersRepository repository) {
    return repository.futuresSubscription;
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

  static HashMap getBooleanCache(OrdersRepository repository) {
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
      Observable<Pair<Boolean, GenericError>> observable = fetchOrdersForAccount();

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
                          // An error whose message mentions nonce triggers processPendingUpdates
                          // instead of marking the repository uninitialised; any other error sets
                          // initialized to false.
                          if (error.getMessage().contains("nonce")) {
                            OrdersRepository.processPendingUpdates(OrdersRepository.this);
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
    // under the account type, then passes it to applySymbolName.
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

                        OrdersRepository.getSymbolNames(OrdersRepository.this).put(key, listenKey);
                        OrdersRepository.applySymbolName(OrdersRepository.this, listenKey, key, null);
                      }
                    }
                  });
        } catch (Exception e) {

        }
      }
    }
  }

  static Subscription getMarginIsoSubscription(OrdersRepository repository) {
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

  private void clearOrderState() {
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

  static Subscription getBalanceSubscription3(OrdersRepository repository) {
    return repository.balanceSubscription3;
  }

  private void unsubscribeBalance() {
    // Handles only balanceSubscription. unsubscribeAll covers the numbered balance, margin
    // isolated and futures subscriptions but not this one.
    if (balanceSubscription != null) {
      balanceSubscription.unsubscribe();
    }
  }

  static Subscription getBalanceSubscription2(OrdersRepository repository) {
    return repository.balanceSubscription2;
  }

  private void checkIpBindListLocally(String key, String secret) {
    // Stores the Boolean from checkNewBrokerUser as ipBound. An error only logs, leaving ipBound
    // as it was, which is false if loadAccountData ran first.
    checkNewBrokerUser(key, secret).subscribeOn(Schedulers.io())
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
    if (balanceSubscription1 != null) {
      balanceSubscription1.unsubscribe();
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

}
