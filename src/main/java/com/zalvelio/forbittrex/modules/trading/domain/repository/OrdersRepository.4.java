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
package com.zalvelio.forbittrex.modules.trading.domain.repository;
import android.content.Context;
import android.content.res.Resources;

import androidx.core.util.Pair;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookUpdateResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.WebSocket;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import settings.AppSettings2;
import app.orders2.AccountConstants;
import app.orders2.OrderEnums;
import app.orders2.Logger;
import app.orders2.StringUtils;

public class OrdersRepository {

    private static int HMAC_BLOCK_SIZE = 64;
    /**
     * isInitialized returns true exactly when this reference is non-null.
     */
    private static OrdersRepository instance;

    private ArrayList marketItems;
    private Map balanceMap;
    private ArrayList listeners,
            openOrders;

    private Map balances,
            asks;

    private HashMap marketSummaries;

    private boolean futuresEnabled,
            closed;

    private HashMap asks2;
    private ArrayList updates;
    private HashMap balanceMap2;
    private String currentKey;

    private Subscription balanceSubscription, balanceSubscription2, tickerSubscription;

    private HashMap booleanCache;
    private Timer refreshTimer2;
    private WebSocket webSocket;

    private ArrayList symbolList,
            pendingItems;

    private HashMap cache;
    private boolean loaded;

    private ConcurrentHashMap orderCache,
            exchangeInfoItems,
            futuresItems,
            coinMExchangeInfo;

    private Map settings,
            positionsMap;

    /**
     * initialize sets this to 0 before syncServerTime runs, and other classes read it through
     * getTimeOffset.
     */
    private long timeOffset;

    private Map assetMap,
            marketSummaries2,
            currencyInfo,
            currencyDetails;

    private Context context = null;
    private boolean initialized = false;

    /**
     * SimpleDateFormat keeps mutable state while it formats and parses, so these shared instances
     * must not be used from several threads at once.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
    private SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMdd");
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM dd");
    /**
     * initialize sets this to truncate rather than round, to print at most ten fraction digits and
     * to use no grouping. The decimal separator follows OrderEnums.NumberLocale.locale.
     */
    DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);

    private String cachedApiKey = null;

    /**
     * fetchOrderBook2 clears both flags at the start of every book load. Once orderBookStarted is
     * true, the depth callback returns without requesting a snapshot.
     */
    private boolean orderBookReady = false,
            orderBookStarted = false;

    boolean connected = false,
            futuresFlag = false;

    int defaultWindowMs = 1200,
            futuresWindowMs = 2400;

    double askPrice = 0.0,
            askTotal = 0.0,
            lastPrice = 0.0;

    boolean authenticated = false;

    private boolean stopped = false;

    private BinanceApiService spotClient;

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    /**
     * In every failure path in this class, the response is null and the error is a new
     * GenericError. On success the book is handed on through buildOrderBook instead.
     */
    public interface OrderBookCallback {
        void onOrderBook(OrderBookResponse response, GenericError error);
    }

    public interface DataSnapshotCallback {
        void onSnapshot(DataSnapshot snapshot);
    }

    public interface OrderDetailCallback {
        void onOrderReceived(OrderDetailResponse response);

        void onOrderUpdated(OrderDetailResponse response);

        void onOrderRemoved(OrderDetailResponse response);
    }

    /**
     * This and the static helpers like it are package-private and take the instance explicitly, so
     * other classes in the package can read its private fields and call its private methods
     * without public getters.
     */
    static boolean isLoaded(OrdersRepository repository) {
        return repository.loaded;
    }

    static int getDecimals(OrdersRepository repository, String key, boolean flag) {
        return repository.computeDecimals(key, flag);
    }

    static Context getContext(OrdersRepository repository) {
        return repository.context;
    }

    static ExchangeInfoItem getExchangeInfoItem(OrdersRepository repository, String first, String second) {
        return repository.findExchangeInfoItem(first, second);
    }

    static Map getCurrencyInfo(OrdersRepository repository) {
        return repository.currencyInfo;
    }

    static Pair getMarketPair(OrdersRepository repository, String first, String second) {
        return repository.resolveMarketPair(first, second);
    }

    static Map getCurrencyDetails(OrdersRepository repository) {
        return repository.currencyDetails;
    }

    static void callApplyExchangeInfo(OrdersRepository repository, String key, ExchangeInfoItem item, String market) {
        repository.applyExchangeInfo(key, item, market);
    }

    static Map getBalanceMap(OrdersRepository repository) {
        return repository.balanceMap;
    }

    static void callRefreshExchangeInfo(OrdersRepository repository) {
        repository.refreshExchangeInfo();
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

    static Observable callRequestWithParams(OrdersRepository repository, String first, String second, String third, String fourth, String fifth) {
        return repository.requestWithParams(first, second, third, fourth, fifth);
    }

    static long getTimeOffset(OrdersRepository repository) {
        return repository.timeOffset;
    }

    static Observable callRequestOpenOrders(OrdersRepository repository, String key, boolean flag) {
        return repository.requestOpenOrders(key, flag);
    }

    static ConcurrentHashMap getExchangeInfoItems(OrdersRepository repository) {
        return repository.exchangeInfoItems;
    }

    static Observable callRequestBalances(OrdersRepository repository, String key, boolean flag) {
        return repository.requestBalances(key, flag);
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

    static void callSyncUserUuid(OrdersRepository repository, APICredentials credentials) {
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

    static SimpleDateFormat getShortDateFormat(OrdersRepository repository) {
        return repository.shortDateFormat;
    }

    static Observable callRequestMarketOrders(OrdersRepository repository, String first, String second, boolean flag) {
        return repository.requestMarketOrders(first, second, flag);
    }

    static ConcurrentHashMap getCoinMExchangeInfo(OrdersRepository repository) {
        return repository.coinMExchangeInfo;
    }

    static Observable callRequestPositions(OrdersRepository repository, String key, boolean flag) {
        return repository.requestPositions(key, flag);
    }

    static ConcurrentHashMap getFuturesItems(OrdersRepository repository) {
        return repository.futuresItems;
    }

    static Observable callRequestOrderHistory(OrdersRepository repository, String key, boolean flag) {
        return repository.requestOrderHistory(key, flag);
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
        asks2 = new HashMap();
        updates = new ArrayList();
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

    static ConcurrentHashMap getOrderCache(OrdersRepository repository) {
        return repository.orderCache;
    }

    static void callBuildOrderBook(OrdersRepository repository, Map bidsMap, Map asksMap) {
        repository.buildOrderBook(bidsMap, asksMap);
    }

    /**
     * Starts a fresh book load. fetchOrderBook runs first, then the depth stream is subscribed.
     * The stream's callback requests the REST snapshot, merges it with buffered updates and builds
     * the book.
     */
    private void fetchOrderBook2(final String quote, final String base, final String futuresSuffix) {
        orderBookReady = false;
        orderBookStarted = false;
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
                setDepthReady(OrdersRepository.this, true);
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
                                    if (getPendingUpdates2(OrdersRepository.this) != null) {
                                        for (OrderBookCallback item : (ArrayList<OrderBookCallback>) getPendingUpdates2(OrdersRepository.this)) {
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
                                        if (getBufferedUpdates(OrdersRepository.this) != null) {
                                            for (BNCOrderBookUpdateResponse item : (ArrayList<BNCOrderBookUpdateResponse>) getBufferedUpdates(OrdersRepository.this)) {
                                                // Only updates whose getLastUpdateId() is strictly
                                                // greater than the snapshot's getLastUpdateId() are
                                                // applied. With a snapshot at 100 and buffered
                                                // updates 99, 100 and 101, only 101 is replayed.
                                                if (item.getLastUpdateId() > bncOrderBookResponse.getLastUpdateId()) {
                                                    applyBufferedUpdate(OrdersRepository.this, item);
                                                }
                                            }
                                        }

                                        // Building after the replay makes the first published book
                                        // include both the snapshot and the newer stream updates.
                                        buildOrderBook(balances, asks);
                                        setTickerReady(OrdersRepository.this, true);
                                    } else {
                                        if (getPendingUpdates2(OrdersRepository.this) != null) {
                                            for (OrderBookCallback item : (ArrayList<OrderBookCallback>) getPendingUpdates2(OrdersRepository.this)) {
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

    static void callProcessPriceUpdate(OrdersRepository repository, String first, String second, String third, double price, double amount, String fourth) {
        repository.processPriceUpdate(first, second, third, price, amount, fourth);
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

    static void callHandleSocketMessage(OrdersRepository repository, WebSocket socket, String message) {
        repository.handleSocketMessage(socket, message);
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

    static void callTrackOrder(OrdersRepository repository, String first, String second, OrderDetailCallback callback) {
        repository.trackOrder(first, second, callback);
    }

    static boolean isOrderBookReady(OrdersRepository repository) {
        return repository.orderBookReady;
    }

    static void callPushBrokerInfo(OrdersRepository repository, ArrayList list) {
        repository.pushBrokerInfo(list);
    }

}
