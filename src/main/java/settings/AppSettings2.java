package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.zalvelio.forbittrex.modules.settings.domain.model.APIKeyStatus;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.ProxySettings;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.InfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.orders2.OrderEnums;
import app.orders2.QuoteAssets;
import app.orders2.StringUtils;
import rx.Observable;

/**
 * The app's settings store, kept in SharedPreferences: the API keys of the numbered account slots
 * (1 to 100) and of the margin, coin-M, broker, secondary and alternate slots, the stored trading
 * mode and the flags derived from it, trading and recording switches, broker bookkeeping, display
 * mode, proxies and their retry state, and what the purchase checks found. Each getter reads the
 * key its setter writes. The Application starts it, so code without a context can use
 * getInstance().
 */
public class AppSettings2 {

    /** Told when a proxy setting of its kind changes, so clients can be rebuilt. */
    public interface OnProxyChangedListener {
        void onChanged();
    }

    public interface OnExchangeProxyChangedListener {
        void onChanged();
    }

    static final String PREFS_NAME = "app_settings";
    /** A retry cycle gives up after this many delays. */
    static final int MAX_RETRY_ATTEMPTS = 5;

    private static AppSettings2 instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final CopyOnWriteArrayList<OnProxyChangedListener> proxyListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnExchangeProxyChangedListener> exchangeListeners = new CopyOnWriteArrayList<>();
    // SharedPreferences keeps listeners weakly, so the store holds this one.
    private final SharedPreferences.OnSharedPreferenceChangeListener proxyWatcher = (sharedPreferences, key) -> {
        if (key == null) return;
        if (key.startsWith("spot_proxy_")) {
            for (OnProxyChangedListener listener : proxyListeners) listener.onChanged();
        } else if (key.startsWith("exchange_proxy_")) {
            for (OnExchangeProxyChangedListener listener : exchangeListeners) listener.onChanged();
        }
    };
    // Retry cycles live only as long as the process.
    private volatile boolean spotRetrying;
    private volatile boolean exchangeProxyRetrying;
    private int spotRetryAttempts;
    private int exchangeProxyRetryAttempts;

    private AppSettings2(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(proxyWatcher);
    }

    /** Application.onCreate starts the store of its application: a new application (process) starts a new one. */
    public static synchronized void start(Context application) {
        instance = new AppSettings2(application);
    }

    /** The store of the context's application: the started one, or a store of its own for another application's context, which leaves the started one in place. */
    public static synchronized AppSettings2 getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null) {
            instance = new AppSettings2(appContext);
        }
        return instance.context == appContext ? instance : new AppSettings2(appContext);
    }

    /** The store the Application started; there is none before Application.onCreate. */
    public static synchronized AppSettings2 getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppSettings2 is started in Application.onCreate");
        }
        return instance;
    }

    /** The application context the store was started with. */
    public Context getContext() {
        return context;
    }

    // ---- API keys of the selected account and of the numbered slots ----

    public int getSelectedAccount() {
        return prefs.getInt("selected_account", 1);
    }

    /** 0 stands for every slot, any other value for that slot only. */
    public int getSelectedKeyIndex() {
        return prefs.getInt("selected_key_index", 0);
    }

    public String getApiKey() {
        return getAccountApiKey(getSelectedAccount());
    }

    public String getApiSecret() {
        return getAccountApiSecret(getSelectedAccount());
    }

    public String getApiPassphrase() {
        return getApiPassphraseAt(getSelectedAccount());
    }

    public void setApiKey(String apiKey) {
        setApiKey(apiKey, getSelectedAccount());
    }

    public void setApiSecret(String apiSecret) {
        setSecretKey(apiSecret, getSelectedAccount());
    }

    public String getAccountApiKey(int index) {
        return text("api_key_" + index, "");
    }

    public String getAccountApiSecret(int index) {
        return text("api_secret_" + index, "");
    }

    public String getApiPassphraseAt(int index) {
        return text("api_passphrase_" + index, "");
    }

    public void setApiKey(String apiKey, int index) {
        put("api_key_" + index, apiKey);
    }

    public void setSecretKey(String apiSecret, int index) {
        put("api_secret_" + index, apiSecret);
    }

    public void setPassphrase(String passphrase, int index) {
        put("api_passphrase_" + index, passphrase);
    }

    /** True when a slot holds this key, or a key ending with it (the seven-character account key). */
    public boolean isCredentialSaved(String key) {
        if (StringUtils.isNullOrEmpty(key)) return false;
        for (int i = 1; i <= 100; i++) {
            String stored = getAccountApiKey(i);
            if (!stored.isEmpty() && stored.endsWith(key)) return true;
        }
        return false;
    }

    /** The key, secret and passphrase of a slot, with the slot as account type; null for an empty slot. */
    public APICredentials getCredentials(int index) {
        if (getAccountApiKey(index).isEmpty()) return null;
        APICredentials credentials = new APICredentials();
        credentials.setApiKey(getAccountApiKey(index));
        credentials.setApiSecret(getAccountApiSecret(index));
        credentials.setApiPassphrase(getApiPassphraseAt(index));
        credentials.setAccountType(index);
        credentials.setMode(getTradingMode());
        return credentials;
    }

    /** The credentials of the slot whose key ends with this account key, as isCredentialSaved finds it. */
    public APICredentials getCredentialsFor(String key) {
        if (StringUtils.isNullOrEmpty(key)) return null;
        for (int i = 1; i <= 100; i++) {
            String stored = getAccountApiKey(i);
            if (!stored.isEmpty() && stored.endsWith(key)) return getCredentials(i);
        }
        return null;
    }

    /** The slots that hold a key. */
    public ArrayList<InfoAccountItem> getAccounts() {
        ArrayList<InfoAccountItem> accounts = new ArrayList<>();
        for (int i = 1; i <= 100; i++) {
            if (!getAccountApiKey(i).isEmpty()) accounts.add(new InfoAccountItem(i));
        }
        return accounts;
    }

    public boolean isSecondaryAccountSelected() {
        return prefs.getBoolean("secondary_account_selected", false);
    }

    public int getSecondaryAccountIndex() {
        return prefs.getInt("secondary_account", 1);
    }

    public String getSecondaryApiKey(int index) {
        return text("secondary_api_key_" + index, "");
    }

    public String getSecondaryApiSecret(int index) {
        return text("secondary_api_secret_" + index, "");
    }

    public String getSecondaryApiKey() {
        return getSecondaryApiKey(getSecondaryAccountIndex());
    }

    public String getSecondaryApiSecret() {
        return getSecondaryApiSecret(getSecondaryAccountIndex());
    }

    public boolean isAlternateAccountSelected() {
        return prefs.getBoolean("alternate_account_selected", false);
    }

    public int getAlternateAccountIndex() {
        return prefs.getInt("alternate_account", 1);
    }

    public String getAlternateApiKey(int index) {
        return text("alternate_api_key_" + index, "");
    }

    public String getAlternateApiSecret(int index) {
        return text("alternate_api_secret_" + index, "");
    }

    public boolean isBrokerAccountSelected() {
        return prefs.getBoolean("broker_account_selected", false);
    }

    public int getSelectedBrokerAccount() {
        return prefs.getInt("selected_broker_account", 0);
    }

    public String getBrokerApiKey(int index) {
        return text("broker_api_key_" + index, "");
    }

    public String getBrokerApiSecret(int index) {
        return text("broker_api_secret_" + index, "");
    }

    public int getMarginSelectedAccount() {
        return prefs.getInt("margin_selected_account", 1);
    }

    public String getMarginApiKey(int index) {
        return text("margin_api_key_" + index, "");
    }

    public String getMarginApiSecret(int index) {
        return text("margin_api_secret_" + index, "");
    }

    public int getSelectedCoinMAccount() {
        return prefs.getInt("selected_coinm_account", 1);
    }

    public String getCoinMApiKey(int index) {
        return text("coinm_api_key_" + index, "");
    }

    public String getCoinMSecretKey(int index) {
        return text("coinm_api_secret_" + index, "");
    }

    public int getIsolatedMarginAccount() {
        return prefs.getInt("isolated_margin_account", 1);
    }

    public String getFuturesApiKeyAt(int index) {
        return text("futures_api_key_" + index, "");
    }

    public String getFuturesApiSecretAt(int index) {
        return text("futures_api_secret_" + index, "");
    }

    public String getFuturesApiKey() {
        return getFuturesApiKeyAt(getSelectedAccount());
    }

    public String getFuturesApiSecret() {
        return getFuturesApiSecretAt(getSelectedAccount());
    }

    /** The key slot used for funding balances in futures mode, and in spot mode. */
    public int getFuturesAccountType() {
        return prefs.getInt("futures_account_slot", 1);
    }

    public int getSpotAccountType() {
        return prefs.getInt("spot_account_slot", 1);
    }

    /** The broker master's id: its own API key, the pair stored for broker slot 0 (the broker check's key suffix is its end). */
    public String getMasterAccountId() {
        return getBrokerApiKey(0);
    }

    public String getSubAccountId(int index) {
        return text("sub_account_id_" + index, "");
    }

    public String getSubAccountId() {
        return getSubAccountId(getSelectedAccount());
    }

    /** Keeps a broker account's figures (by its slot) under the stored master account. */
    public void saveBrokerAccountInfo(BrokerInfoAccountItem item) {
        put("broker_account_" + getMasterAccountId() + "_" + item.getIndex(), new Gson().toJson(item));
    }

    /** The figures kept for a broker slot under a master, null when none. */
    public BrokerInfoAccountItem getBrokerAccountInfo(String masterId, int index) {
        String json = text("broker_account_" + masterId + "_" + index, "");
        return json.isEmpty() ? null : new Gson().fromJson(json, BrokerInfoAccountItem.class);
    }

    /** The broker accounts kept under a master, its own slot 0 left out: its sub-accounts. */
    public ArrayList<BrokerInfoAccountItem> getSubAccountsFor(String masterId) {
        ArrayList<BrokerInfoAccountItem> accounts = new ArrayList<>();
        for (int i = 1; i <= 100; i++) {
            BrokerInfoAccountItem item = getBrokerAccountInfo(masterId, i);
            if (item != null) accounts.add(item);
        }
        return accounts;
    }

    /** Keeps a copy-trading copier as a broker account under the stored master account, its key pair in the account's slot. */
    public void saveCopierAccount(BrokerInfoAccountItem item, String apiKey, String apiSecret) {
        put("broker_api_key_" + item.getIndex(), apiKey);
        put("broker_api_secret_" + item.getIndex(), apiSecret);
        saveBrokerAccountInfo(item);
    }

    /** Forgets a broker account of the stored master account and its key pair. */
    public void removeBrokerAccount(int index) {
        prefs.edit().remove("broker_account_" + getMasterAccountId() + "_" + index)
                .remove("broker_api_key_" + index).remove("broker_api_secret_" + index).apply();
    }

    /** The balance stored for a symbol of a sub-account, "" when none. */
    public String getAvailableBalance(String symbol, int index) {
        return text("available_balance_" + index + "_" + symbol, "");
    }

    /** The login: keys of a scanned code the exchange accepted (isUserLoggedIn reads it). */
    public void setLoginValidated(boolean validated) {
        prefs.edit().putBoolean("user_logged_in", validated).apply();
    }

    public void setMarginValidated(boolean validated) {
        prefs.edit().putBoolean("margin_validated", validated).apply();
    }

    /** Keeps the outcome of a stored key's check, by its slot and trading mode. */
    public void setApiKeyStatus(APIKeyStatus status) {
        prefs.edit().putBoolean("api_key_status_" + status.getKeyIndex() + "_" + status.getTradingMode(), status.isValid()).apply();
    }

    /** Saves the key, secret and passphrase in the selected slot; its one caller sets none of the other key groups' flags. */
    public void saveCredentials(APICredentials credentials, boolean secondary, boolean alternate, boolean broker, boolean margin) {
        setApiKey(credentials.getApiKey());
        setApiSecret(credentials.getApiSecret());
        setPassphrase(credentials.getApiPassphrase(), getSelectedAccount());
    }

    public void setConnected(boolean connected) {
        prefs.edit().putBoolean("connected", connected).apply();
    }

    /** Stamps the account as refreshed now; getUpdatedAt reads the stamp. */
    public void updateAccountState() {
        prefs.edit().putLong("account_updated_at", System.currentTimeMillis()).apply();
    }

    public long getUpdatedAt() {
        return prefs.getLong("account_updated_at", 0L);
    }

    /** A number used once: the clock in milliseconds, or one more than the last nonce. */
    public synchronized String getNonce() {
        long nonce = Math.max(System.currentTimeMillis(), prefs.getLong("last_nonce", 0L) + 1);
        prefs.edit().putLong("last_nonce", nonce).apply();
        return String.valueOf(nonce);
    }

    // ---- trading mode and testnet ----

    /** The stored trading mode: EXCHANGE, MARGIN, MARGIN_ISO, FUTURES or FUT_COIN_M. */
    public String getTradingMode() {
        return text("trading_mode", "EXCHANGE");
    }

    public boolean isFuturesMode() {
        return StringUtils.isFuturesMode(getTradingMode());
    }

    public boolean isMarginMode() {
        return "MARGIN".equalsIgnoreCase(getTradingMode()) || "MARGIN_ISO".equalsIgnoreCase(getTradingMode());
    }

    public boolean isIsolatedMarginSelected() {
        return "MARGIN_ISO".equalsIgnoreCase(getTradingMode());
    }

    public boolean isCoinMSelected() {
        return "FUT_COIN_M".equalsIgnoreCase(getTradingMode());
    }

    public boolean isTestnetEnabled() {
        return prefs.getBoolean("testnet_enabled", false);
    }

    public boolean isFuturesEnabled() {
        return prefs.getBoolean("futures_enabled", false);
    }

    public boolean isUsdtFuturesEnabled() {
        return prefs.getBoolean("usdt_futures_enabled", false);
    }

    public boolean isUsdcMode() {
        return prefs.getBoolean("usdc_mode", false);
    }

    public boolean isExchangeEnabled() {
        return prefs.getBoolean("exchange_enabled", true);
    }

    public boolean isDemoAccount() {
        return prefs.getBoolean("demo_account", false);
    }

    public boolean isDualSide() {
        return prefs.getBoolean("dual_side", false);
    }

    public boolean useSecondaryApi() {
        return prefs.getBoolean("use_secondary_api", false);
    }

    // ---- trading, auto-buy and recording switches ----

    public boolean isUserLoggedIn() {
        return prefs.getBoolean("user_logged_in", false);
    }

    public boolean isTradingEnabled() {
        return prefs.getBoolean("trading_enabled", false);
    }

    /** Whether the account settings (AccountSettings) replace the app-wide switches. */
    public boolean isAccountSettingsEnabled() {
        return prefs.getBoolean("account_settings_enabled", false);
    }

    public boolean isAutoBuyEnabled() {
        return prefs.getBoolean("auto_buy_enabled", false);
    }

    public boolean isAutoBuyActive() {
        return prefs.getBoolean("auto_buy_active", false);
    }

    public boolean isAutoBuyPaused() {
        return prefs.getBoolean("auto_buy_paused", false);
    }

    /** At most this many auto-buys are pending; 3 as in the close-order example. */
    public int getMaxAutoBuyOrders() {
        return prefs.getInt("max_auto_buy_orders", 3);
    }

    public boolean isAutoTradeEnabled() {
        return prefs.getBoolean("auto_trade_enabled", false);
    }

    public boolean isFuturesTradeEnabled() {
        return prefs.getBoolean("futures_trade_enabled", false);
    }

    public boolean isShortMode() {
        return prefs.getBoolean("short_mode", false);
    }

    public boolean isOrderEventsEnabled() {
        return prefs.getBoolean("order_events_enabled", false);
    }

    public boolean isOrderEventRecordingEnabled() {
        return prefs.getBoolean("order_event_recording_enabled", false);
    }

    public boolean isFuturesRecordingEnabled() {
        return prefs.getBoolean("futures_recording_enabled", false);
    }

    public boolean isOrderTrackingEnabled() {
        return prefs.getBoolean("order_tracking_enabled", false);
    }

    public boolean isOrderNotificationsEnabled() {
        return prefs.getBoolean("order_notifications_enabled", false);
    }

    public boolean isOpenOrderCheckEnabled() {
        return prefs.getBoolean("open_order_check_enabled", false);
    }

    public boolean isSyncEnabled() {
        return prefs.getBoolean("sync_enabled", false);
    }

    public boolean isFetchingEnabled() {
        return prefs.getBoolean("fetching_enabled", false);
    }

    public void setFetchingEnabled(boolean enabled) {
        prefs.edit().putBoolean("fetching_enabled", enabled).apply();
    }

    public boolean isBackupEnabled() {
        return prefs.getBoolean("backup_enabled", false);
    }

    public boolean isBalanceCacheDisabled() {
        return prefs.getBoolean("balance_cache_disabled", false);
    }

    public void recordQuantity(double quantity) {
        prefs.edit().putString("last_order_quantity", StringUtils.getStringValue(quantity)).apply();
    }

    public void setLastOrderAsset(String asset) {
        put("last_order_asset", asset);
    }

    /** How many orders a list asks for: 500, the exchange's own default, unless set. */
    public int getSpotOrdersLimit() {
        return prefs.getInt("spot_orders_limit", 500);
    }

    public int getFuturesOrdersLimit() {
        return prefs.getInt("futures_orders_limit", 500);
    }

    public long getOrdersFilterStart() {
        return prefs.getLong("orders_filter_start", 0L);
    }

    public long getOrdersFilterEnd() {
        return prefs.getLong("orders_filter_end", 0L);
    }

    public void addVerifiedSymbol(String apiKey, String symbol) {
        Set<String> verified = new HashSet<>(prefs.getStringSet("verified_symbols", new HashSet<>()));
        verified.add(StringUtils.toAccountKey(apiKey) + ":" + symbol);
        prefs.edit().putStringSet("verified_symbols", verified).apply();
    }

    public boolean hasVerifiedSymbol(String apiKey, String symbol) {
        return prefs.getStringSet("verified_symbols", new HashSet<>()).contains(StringUtils.toAccountKey(apiKey) + ":" + symbol);
    }

    // ---- account labels, currencies and lists ----

    public String getAccountIdFor(String tradingMode) {
        return text("account_id_" + tradingMode, "");
    }

    public String getAccountLabel() {
        return text("account_label", "");
    }

    public String getAccountName(String tradingMode) {
        return text("account_name_" + tradingMode, "");
    }

    public String getExchange() {
        return text("exchange", "Binance");
    }

    public String getBaseCurrency() {
        return text("base_currency", "USD");
    }

    public void setBaseCurrency(String currency) {
        put("base_currency", currency);
    }

    /** The sign of the base currency, e.g. "$" for USD, or its code when it has none. */
    public String getFiatSymbol() {
        String code = getBaseCurrency();
        return StringUtils.isFiatCurrency(code) ? Currency.getInstance(code.toUpperCase(Locale.ROOT)).getSymbol(Locale.US) : code;
    }

    public String getWalletTotalCurrency(String tradingMode) {
        return text("wallet_total_currency_" + tradingMode, "BTC");
    }

    public String getFuturesConfig(String tradingMode) {
        return text("futures_config_" + tradingMode, "");
    }

    public String getDisplayPreference() {
        return text("display_preference", "");
    }

    /** The market opened first: BTC quoted in USDC unless another is stored. */
    public String getDefaultSymbol() {
        return text("default_symbol", "BTC");
    }

    public String getDefaultQuote() {
        return text("default_quote", "USDC");
    }

    /** The quote assets symbols are split by, in match order; QuoteAssets.quoteAssets unless set. */
    public ArrayList<String> getQuoteAssets() {
        return list("quote_assets", QuoteAssets.quoteAssets);
    }

    /** The markets of a trading mode the user opened lately, most recent last. */
    public ArrayList<MarketItem> getRecentMarkets(String tradingMode) {
        ArrayList<MarketItem> markets = new ArrayList<>();
        for (String symbol : list("recent_markets_" + tradingMode, new String[0])) {
            MarketItem item = new MarketItem();
            item.setSymbol(symbol);
            markets.add(item);
        }
        return markets;
    }

    /** Records the market of a trading mode opened last: it moves to the end of the mode's recent markets. */
    public void addRecentMarket(String tradingMode, String symbol) {
        ArrayList<String> symbols = list("recent_markets_" + tradingMode, new String[0]);
        symbols.remove(symbol);
        symbols.add(symbol);
        prefs.edit().putString("recent_markets_" + tradingMode, TextUtils.join(",", symbols)).apply();
    }

    /** Stores the trading mode that the trading sections and the exchange calls work in. */
    public void setTradingMode(String tradingMode) {
        prefs.edit().putString("trading_mode", tradingMode).apply();
    }

    public ArrayList<String> getFuturesCoins() {
        return list("futures_coins", new String[0]);
    }

    /** The hosts tried for an API URL: those stored for it, else the URL itself. */
    public ArrayList<String> getEndpoints(String apiUrl) {
        return list("endpoints_" + apiUrl, new String[]{apiUrl});
    }

    /** The address of the page the surveys section shows; empty when there is none. */
    public String getSurveysUrl() {
        return text("surveys_url", "https://surveys.example/");
    }

    /** The sign of a fiat currency, e.g. "€" for EUR; "" for a coin, which then shows its initial. */
    public String getPrettySymbol(String currency) {
        if (!StringUtils.isFiatCurrency(currency)) return "";
        String sign = Currency.getInstance(currency.toUpperCase(Locale.ROOT)).getSymbol(Locale.US);
        return sign.equalsIgnoreCase(currency) ? "" : sign;
    }

    /** Whether the news feed shows a source (by its title): the user's choice, else the feed's own default. */
    public boolean isNewsSourceEnabled(String source, boolean byDefault) {
        return prefs.getBoolean("news_source_enabled_" + source, byDefault);
    }

    public void setNewsSourceEnabled(String source, boolean enabled) {
        prefs.edit().putBoolean("news_source_enabled_" + source, enabled).apply();
    }

    // ---- user, broker and notification data ----

    /** The app's user id, made once and kept. */
    public synchronized String getUserId() {
        String userId = text("user_id", "");
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString();
            put("user_id", userId);
        }
        return userId;
    }

    public String getUserEmail() {
        return text("user_email", "");
    }

    public String getNotifToken() {
        return text("notif_token", "");
    }

    public int getOpenCount() {
        return prefs.getInt("open_count", 0);
    }

    public String getBrokerStatus() {
        return text("broker_status", "");
    }

    public void setBrokerStatus(String status) {
        put("broker_status", status);
    }

    public boolean isBrokerEnabled() {
        return prefs.getBoolean("broker_enabled", false);
    }

    public String getBrokerId() {
        return text("broker_id", "");
    }

    public String getApiAgentCode() {
        return text("api_agent_code", "");
    }

    /** Parts of generated client order ids. */
    public String getBrokerPrefix() {
        return text("broker_prefix", "");
    }

    public String getAccountPrefix() {
        return text("account_prefix", "");
    }

    public String getFuturesPrefix() {
        return text("futures_prefix", "");
    }

    public String getMarginPrefix() {
        return text("margin_prefix", "");
    }

    public String getSpotPrefix() {
        return text("spot_prefix", "");
    }

    /** The first four characters of a key, as it starts client order ids. */
    public String getKeyPrefix(String apiKey) {
        if (apiKey == null) return "";
        return apiKey.length() > 4 ? apiKey.substring(0, 4) : apiKey;
    }

    /** The account key (last seven characters) of a key. */
    public String getKeySuffix(String apiKey) {
        return StringUtils.toAccountKey(apiKey);
    }

    /** Saves a spot broker user; getSpotSuffixes lists those saved. */
    public void saveBrokerUser(String brokerUserId) {
        addToSet("broker_users_spot", brokerUserId);
    }

    public ArrayList<String> getSpotSuffixes() {
        return new ArrayList<>(prefs.getStringSet("broker_users_spot", new HashSet<>()));
    }

    /** Saves a futures broker agent; getFuturesSuffixes lists those saved. */
    public void saveBrokerAgent(String brokerAgent) {
        addToSet("broker_users_futures", brokerAgent);
    }

    public ArrayList<String> getFuturesSuffixes() {
        return new ArrayList<>(prefs.getStringSet("broker_users_futures", new HashSet<>()));
    }

    public void saveBrokerApiKey(String apiKey, String market) {
        addToSet("broker_api_keys_" + market, apiKey);
    }

    /** Broker check state per account key and mode: "checked" or "failed", cleared by clearBrokerInfo. */
    public void markBrokerChecked(String apiKey, String tradingMode) {
        put(brokerKey(apiKey, tradingMode), "checked");
    }

    public void markBrokerCheckFailed(String apiKey, String tradingMode) {
        put(brokerKey(apiKey, tradingMode), "failed");
    }

    public void clearBrokerInfo(String apiKey, String tradingMode) {
        prefs.edit().remove(brokerKey(apiKey, tradingMode)).remove("broker_info_" + tradingMode + "_" + StringUtils.toAccountKey(apiKey)).apply();
    }

    /** Keeps a key's broker check result for a mode, until clearBrokerInfo. */
    public void saveBrokerInfo(BrokerInfoItem item, String apiKey, String tradingMode) {
        put("broker_info_" + tradingMode + "_" + StringUtils.toAccountKey(apiKey), new Gson().toJson(item));
    }

    /** The broker check result kept for a key: the futures one when there is one, else the spot one. */
    public BrokerInfoItem getBrokerInfo(String apiKey) {
        String json = text("broker_info_FUTURES_" + StringUtils.toAccountKey(apiKey), "");
        if (json.isEmpty()) json = text("broker_info_EXCHANGE_" + StringUtils.toAccountKey(apiKey), "");
        return json.isEmpty() ? null : new Gson().fromJson(json, BrokerInfoItem.class);
    }

    /** Where the broker status of this user is published (the Realtime Database). */
    public DatabaseReference getBrokerReference() {
        return FirebaseDatabase.getInstance("https://broker-info.example/").getReference("brokers").child(getUserId());
    }

    public boolean hasUnlimitedAccounts() {
        return prefs.getBoolean("unlimited_accounts", false);
    }

    public boolean isFirstAccountAllowed() {
        return prefs.getBoolean("first_account_allowed", true);
    }

    public int getAllowedAccountCount() {
        return prefs.getInt("allowed_account_count", 0);
    }

    /** True while no user uuid has been stored for this account id. */
    public boolean needsUuidUpdate(String accountId) {
        return text("uuid_" + accountId, "").isEmpty();
    }

    /** Stores the item's uuid under its account id (the item's apiKey). */
    public void saveUserUuid(KTUserUUIDItem item) {
        put("uuid_" + item.getApiKey(), item.getUuid());
    }

    public void saveUuidLog(String accountId, String message) {
        put("uuid_log_" + accountId, message);
    }

    /** What an order event is reported to analytics with. */
    public Bundle getAnalyticsData() {
        Bundle data = new Bundle();
        data.putString("user_id", getUserId());
        data.putString("trading_mode", getTradingMode());
        data.putBoolean("testnet", isTestnetEnabled());
        return data;
    }

    // ---- default screen, display mode and restart ----

    /** The section opened at start: one of AccountConstants.homeSections. */
    public String getDefaultScreen() {
        return text("default_screen", "markets_section");
    }

    public void setDefaultScreen(String section) {
        prefs.edit().putString("default_screen", section).apply();
    }

    public OrderEnums.DisplayMode getDisplayMode() {
        try {
            return OrderEnums.DisplayMode.valueOf(text("display_mode", OrderEnums.DisplayMode.OPTIMAL.name()));
        } catch (IllegalArgumentException e) {
            return OrderEnums.DisplayMode.OPTIMAL;
        }
    }

    /** One display mode is on at a time: turning one on replaces the others, turning it off returns to OPTIMAL. */
    public void setOptimalMode(boolean enabled) {
        setDisplayMode(OrderEnums.DisplayMode.OPTIMAL, enabled);
    }

    public void setAdvancedMode(boolean enabled) {
        setDisplayMode(OrderEnums.DisplayMode.ADVANCED, enabled);
    }

    public void setLiteMode(boolean enabled) {
        setDisplayMode(OrderEnums.DisplayMode.LITE, enabled);
    }

    public void applyAcceptance() {
        prefs.edit().putBoolean("terms_accepted", true).apply();
    }

    public void applyConfirmation() {
        prefs.edit().putBoolean("confirmation_given", true).apply();
    }

    /** Marks that the main screen is being restarted on purpose. */
    public void prepareRestart() {
        prefs.edit().putBoolean("restart_pending", true).apply();
    }

    // ---- proxies, rate-limit retries and bans ----

    public ProxySettings spotProxy() {
        return proxy("spot_proxy_");
    }

    public ProxySettings exchangeProxy() {
        return proxy("exchange_proxy_");
    }

    public boolean isExchangeProxyEnabled() {
        ProxySettings proxy = exchangeProxy();
        return proxy != null && proxy.isEnabled();
    }

    public void addProxyListener(OnProxyChangedListener listener) {
        proxyListeners.add(listener);
    }

    public void addExchangeListener(OnExchangeProxyChangedListener listener) {
        exchangeListeners.add(listener);
    }

    public boolean isSpotRetryEnabled() {
        return prefs.getBoolean("spot_retry_enabled", false);
    }

    /** Locked while a retry cycle runs, so a second one does not start. */
    public boolean isSpotRetryLocked() {
        return spotRetrying;
    }

    public void setSpotRetrying(boolean retrying) {
        spotRetrying = retrying;
    }

    /** The wait before the next spot retry, or null when the cycle has used up its attempts. */
    public synchronized Long spotRetryDelay(int statusCode) {
        if (spotRetryAttempts >= MAX_RETRY_ATTEMPTS) return null;
        return retryDelay(++spotRetryAttempts);
    }

    public synchronized void resetSpotRetry() {
        spotRetryAttempts = 0;
    }

    public boolean isExchangeProxyRetryEnabled() {
        return prefs.getBoolean("exchange_proxy_retry_enabled", false);
    }

    public boolean isExchangeProxyRetryLocked() {
        return exchangeProxyRetrying;
    }

    public void setExchangeProxyRetrying(boolean retrying) {
        exchangeProxyRetrying = retrying;
    }

    public synchronized Long exchangeProxyRetryDelay(int statusCode) {
        if (exchangeProxyRetryAttempts >= MAX_RETRY_ATTEMPTS) return null;
        return retryDelay(++exchangeProxyRetryAttempts);
    }

    public synchronized void resetExchangeProxyRetry() {
        exchangeProxyRetryAttempts = 0;
    }

    /** The exchange's ban end, in epoch seconds (from a Retry-After header). */
    public void setBanUntil(long epochSeconds) {
        prefs.edit().putLong("ban_until", epochSeconds).apply();
    }

    // ---- purchase checks (never forced) ----

    public boolean isCopyTradingForced() {
        return prefs.getBoolean("copy_trading_forced", false);
    }

    public boolean isOrdersNotifForced() {
        return prefs.getBoolean("orders_notif_forced", false);
    }

    public boolean isOrdersNotifV2Forced() {
        return prefs.getBoolean("orders_notif_v2_forced", false);
    }

    public boolean isPumpForced() {
        return prefs.getBoolean("pump_forced", false);
    }

    public boolean isTradingBotForced() {
        return prefs.getBoolean("trading_bot_forced", false);
    }

    public void finishCopyTradingCheck() {
        stamp("copy_trading_checked_at");
    }

    public void finishOrdersNotifCheck() {
        stamp("orders_notif_checked_at");
    }

    public void finishOrdersNotifV2Check() {
        stamp("orders_notif_v2_checked_at");
    }

    public void finishPumpCheck() {
        stamp("pump_checked_at");
    }

    public void finishTradingBotCheck() {
        stamp("trading_bot_checked_at");
    }

    public void onPurchasesQueried() {
        stamp("purchases_queried_at");
    }

    /** Forgets the pump purchase: its stored duration, connectivity result and check. */
    public void resetPump() {
        prefs.edit().remove("pump_status").remove("pump_order_id").remove("pump_connectivity").remove("pump_checked_at").apply();
    }

    // What a purchase check stores per product: the duration (status and order) of the purchase
    // found, or a connectivity result in its place when the check took no purchase as held.
    private static final String[] PURCHASE_PRODUCTS = {"copy_trading", "orders_notif", "orders_notif_v2", "pump", "trading_bot"};

    public Observable<ConnectivityAux> checkCopyTradingPurchase(Purchase purchase) {
        return checkPurchase(purchase);
    }

    public Observable<ConnectivityAux> checkOrdersNotifPurchase(Purchase purchase) {
        return checkPurchase(purchase);
    }

    public Observable<ConnectivityAux> checkOrdersNotifV2Purchase(Purchase purchase) {
        return checkPurchase(purchase);
    }

    public Observable<ConnectivityAux> checkPumpPurchase(Purchase purchase) {
        return checkPurchase(purchase);
    }

    public Observable<ConnectivityAux> checkTradingBotPurchase(Purchase purchase) {
        return checkPurchase(purchase);
    }

    public void setCopyTradingDuration(DateUtilAux duration) {
        setPurchaseDuration("copy_trading", duration);
    }

    public void setOrdersNotifDuration(DateUtilAux duration) {
        setPurchaseDuration("orders_notif", duration);
    }

    public void setOrdersNotifV2Duration(DateUtilAux duration) {
        setPurchaseDuration("orders_notif_v2", duration);
    }

    public void setPumpDuration(DateUtilAux duration) {
        setPurchaseDuration("pump", duration);
    }

    public void setTradingBotDuration(DateUtilAux duration) {
        setPurchaseDuration("trading_bot", duration);
    }

    public void setCopyTradingConnectivity(ConnectivityAux connectivity) {
        setPurchaseConnectivity("copy_trading", connectivity);
    }

    public void setOrdersNotifConnectivity(ConnectivityAux connectivity) {
        setPurchaseConnectivity("orders_notif", connectivity);
    }

    public void setOrdersNotifV2Connectivity(ConnectivityAux connectivity) {
        setPurchaseConnectivity("orders_notif_v2", connectivity);
    }

    public void setPumpConnectivity(ConnectivityAux connectivity) {
        setPurchaseConnectivity("pump", connectivity);
    }

    public void setTradingBotConnectivity(ConnectivityAux connectivity) {
        setPurchaseConnectivity("trading_bot", connectivity);
    }

    /** Order notifications are on while the last orders-notif check found an active purchase. */
    public void setOrdersNotifActive(boolean active) {
        prefs.edit().putBoolean("orders_notif_active", active).apply();
    }

    public boolean isOrdersNotifActive() {
        return prefs.getBoolean("orders_notif_active", false);
    }

    public boolean isCopyTradingActive() {
        return isPurchaseActive("copy_trading");
    }

    /** The trading-bot pack brings the bot and futures options. */
    public boolean hasBotFeatures() {
        return isPurchaseActive("trading_bot");
    }

    /** Premium: one of the five products is held. */
    public boolean isPremiumUser() {
        for (String product : PURCHASE_PRODUCTS) {
            if (isPurchaseActive(product)) return true;
        }
        return false;
    }

    /** A purchase check is due while one of the five has not finished within the last day. */
    public boolean isPurchaseCheckDue() {
        long dayAgo = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        for (String product : PURCHASE_PRODUCTS) {
            if (prefs.getLong(product + "_checked_at", 0L) < dayAgo) return true;
        }
        return false;
    }

    /**
     * A purchase that the billing client holds stands (null: no connectivity result); without one
     * there is nothing to take as held, so the answer is a ConnectivityAux.
     */
    private Observable<ConnectivityAux> checkPurchase(Purchase purchase) {
        return Observable.just(purchase == null ? new ConnectivityAux() : null);
    }

    /** A stored duration replaces the product's connectivity result. */
    private void setPurchaseDuration(String product, DateUtilAux duration) {
        prefs.edit().putString(product + "_status", duration == null ? "" : duration.getStatus())
                .putString(product + "_order_id", duration == null ? null : duration.getOrderId())
                .remove(product + "_connectivity").apply();
    }

    /** A connectivity result is kept beside the stored duration and outweighs it; null clears it. */
    private void setPurchaseConnectivity(String product, ConnectivityAux connectivity) {
        prefs.edit().putBoolean(product + "_connectivity", connectivity != null).apply();
    }

    /** Held: an active duration stored, and no connectivity result since. A missing purchase never is. */
    private boolean isPurchaseActive(String product) {
        return !prefs.getBoolean(product + "_connectivity", false)
                && DateUtilAux.STATUS_ACTIVE.equalsIgnoreCase(text(product + "_status", ""));
    }

    // ---- settings screen ----

    public void setSelectedAccount(int index) {
        prefs.edit().putInt("selected_account", index).apply();
    }

    /** The bot keys are the alternate slot's. */
    public void setAlternateAccountIndex(int index) {
        prefs.edit().putInt("alternate_account", index).apply();
    }

    public String getAlternateApiPassphrase(int index) {
        return text("alternate_api_passphrase_" + index, "");
    }

    public void setAlternateApiKey(String apiKey, int index) {
        put("alternate_api_key_" + index, apiKey);
    }

    public void setAlternateApiSecret(String apiSecret, int index) {
        put("alternate_api_secret_" + index, apiSecret);
    }

    public void setAlternateApiPassphrase(String passphrase, int index) {
        put("alternate_api_passphrase_" + index, passphrase);
    }

    public void setFuturesApiKey(String apiKey) {
        put("futures_api_key_" + getSelectedAccount(), apiKey);
    }

    public void setFuturesApiSecret(String apiSecret) {
        put("futures_api_secret_" + getSelectedAccount(), apiSecret);
    }

    public String getFuturesApiPassphrase() {
        return text("futures_api_passphrase_" + getSelectedAccount(), "");
    }

    public void setFuturesApiPassphrase(String passphrase) {
        put("futures_api_passphrase_" + getSelectedAccount(), passphrase);
    }

    public void setSelectedBrokerAccount(int index) {
        prefs.edit().putInt("selected_broker_account", index).apply();
    }

    public void setBrokerEnabled(boolean enabled) {
        prefs.edit().putBoolean("broker_enabled", enabled).apply();
    }

    public String getBrokerUserId(int index) {
        return text("broker_user_id_" + index, "");
    }

    public void setBrokerUserId(String userId, int index) {
        put("broker_user_id_" + index, userId);
    }

    public String getBrokerApiPassphrase(int index) {
        return text("broker_api_passphrase_" + index, "");
    }

    /** Keeps a broker slot's key; the first master key (slot 0) takes over the copiers kept before there was one. */
    public void setBrokerApiKey(String apiKey, int index) {
        ArrayList<BrokerInfoAccountItem> copiers = index == 0 && getMasterAccountId().isEmpty() ? getSubAccountsFor("") : new ArrayList<BrokerInfoAccountItem>();
        for (BrokerInfoAccountItem copier : copiers) clearBrokerAccount(copier.getIndex());
        put("broker_api_key_" + index, apiKey);
        for (BrokerInfoAccountItem copier : copiers) saveBrokerAccountInfo(copier);
    }

    public void setBrokerApiSecret(String apiSecret, int index) {
        put("broker_api_secret_" + index, apiSecret);
    }

    public void setBrokerApiPassphrase(String passphrase, int index) {
        put("broker_api_passphrase_" + index, passphrase);
    }

    /** Forgets the figures kept for a broker slot under the stored master account. */
    public void clearBrokerAccount(int index) {
        prefs.edit().remove("broker_account_" + getMasterAccountId() + "_" + index).apply();
    }

    public void setSyncEnabled(boolean enabled) {
        prefs.edit().putBoolean("sync_enabled", enabled).apply();
    }

    public void setTestnetEnabled(boolean enabled) {
        prefs.edit().putBoolean("testnet_enabled", enabled).apply();
    }

    public void setExchangeEnabled(boolean enabled) {
        prefs.edit().putBoolean("exchange_enabled", enabled).apply();
    }

    public void setFuturesEnabled(boolean enabled) {
        prefs.edit().putBoolean("futures_enabled", enabled).apply();
    }

    public void setAutoTradeEnabled(boolean enabled) {
        prefs.edit().putBoolean("auto_trade_enabled", enabled).apply();
    }

    /** Hedge: long and short positions of a symbol held side by side. */
    public void setDualSide(boolean dualSide) {
        prefs.edit().putBoolean("dual_side", dualSide).apply();
    }

    public void setTradingEnabled(boolean enabled) {
        prefs.edit().putBoolean("trading_enabled", enabled).apply();
    }

    public void setOrderNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean("order_notifications_enabled", enabled).apply();
    }

    /** The name the accounts are shown under. */
    public void setAccountLabel(String label) {
        put("account_label", label);
    }

    public void setExchange(String exchange) {
        put("exchange", exchange);
    }

    /** The language the app runs in, e.g. "es"; the device's until one is chosen. */
    public String getLanguage() {
        return text("language", Locale.getDefault().getLanguage());
    }

    public void setLanguage(String language) {
        put("language", language);
    }

    /** The address of one of the app's pages (web, twitter, privacy_policy, help...). */
    public String getLinkUrl(String name) {
        return text(name + "_url", "https://" + name.replace('_', '-') + ".example/");
    }

    /** A switch or a number of the settings screen that no other part of the app reads. */
    public boolean isSettingEnabled(String key, boolean byDefault) {
        return prefs.getBoolean(key, byDefault);
    }

    public void setSettingEnabled(String key, boolean enabled) {
        prefs.edit().putBoolean(key, enabled).apply();
    }

    public double getSettingValue(String key, double byDefault) {
        return Double.parseDouble(text(key, String.valueOf(byDefault)));
    }

    public void setSettingValue(String key, double value) {
        put(key, String.valueOf(value));
    }

    public String getSettingText(String key, String byDefault) {
        return text(key, byDefault);
    }

    public void setSettingText(String key, String value) {
        put(key, value);
    }

    /** Puts every indicator setting (keys starting "indicator_") back to its default. */
    public void resetIndicators() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("indicator_")) editor.remove(key);
        }
        editor.apply();
    }

    /** Where the user's synced accounts are kept (the Realtime Database). */
    public DatabaseReference getSyncReference() {
        return FirebaseDatabase.getInstance("https://account-sync.example/").getReference("users").child(getUserId());
    }

    // ---- helpers ----

    private void setDisplayMode(OrderEnums.DisplayMode mode, boolean enabled) {
        if (enabled) {
            put("display_mode", mode.name());
        } else if (getDisplayMode() == mode) {
            put("display_mode", OrderEnums.DisplayMode.OPTIMAL.name());
        }
    }

    /**
     * While a ban lasts, its remaining time; otherwise 1, 2, 4, 8 then 16 seconds for attempts 1
     * to 5.
     */
    private Long retryDelay(int attempt) {
        long banLeft = prefs.getLong("ban_until", 0L) * 1000L - System.currentTimeMillis();
        return banLeft > 0 ? banLeft : 1000L << (attempt - 1);
    }

    private ProxySettings proxy(String prefix) {
        String host = text(prefix + "host", "");
        if (host.isEmpty()) return null;
        return new ProxySettings(host, prefs.getInt(prefix + "port", 0), text(prefix + "user", ""), text(prefix + "pass", ""),
                prefs.getBoolean(prefix + "enabled", false), prefs.getBoolean(prefix + "tls", false));
    }

    private String brokerKey(String apiKey, String tradingMode) {
        return "broker_check_" + tradingMode + "_" + StringUtils.toAccountKey(apiKey);
    }

    private ArrayList<String> list(String key, String[] defaults) {
        String stored = prefs.getString(key, null);
        if (stored == null) return new ArrayList<>(Arrays.asList(defaults));
        ArrayList<String> values = new ArrayList<>();
        for (String value : stored.split(",")) {
            if (!value.trim().isEmpty()) values.add(value.trim());
        }
        return values;
    }

    private void addToSet(String key, String value) {
        if (value == null) return;
        Set<String> values = new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
        values.add(value);
        prefs.edit().putStringSet(key, values).apply();
    }

    private void stamp(String key) {
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    private String text(String key, String defaultValue) {
        String value = prefs.getString(key, defaultValue);
        return value == null ? defaultValue : value;
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
