/*
 * Wraps the AppSettings2 instance taken in the constructor, so the settings screen reads and
 * writes each option through one object. Nearly every method is a single call to it, and this
 * class keeps no copy of a value, so each getter returns what is stored at the moment of the call.
 * Many switches live under string keys through isSettingEnabled and setSettingEnabled, and each
 * getter names its own default. The broker checks run an OrdersRepository observable on
 * subscribeScheduler and report on observeScheduler. The only state of its own is the lazily made
 * BillingController and the retry flag, which markRetryValidation sets and setApiKey clears.
 */
package app.billing;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.settings.domain.model.ProxySettings;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.InfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import java.util.ArrayList;
import java.util.Locale;

import affiliate.AffiliateService;
import app.base.BasePresenter;
import app.callback.ActionCallback;
import app.callback.BrokerInfoListener;
import app.callback.PurchaseCallback;
import connectivity.ConnectionChecker;
import managers.SessionManager;
import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import settings.AppSettings2;

/**
 * What the settings screen reads and stores: the keys of the exchange, bot, futures and broker
 * accounts, the trading, notification, display and security options, kept in the settings store
 * (AppSettings2); the account sync and broker checks, through the repositories; the purchase
 * state, through BillingController.
 */
public class SettingsRepository extends BasePresenter {
    /**
     * Used for system services and string resources, and to reach SessionManager,
     * ConnectionChecker, OrdersRepository, AffiliateService and the BillingController.
     */
    private final Context context;
    private final AppSettings2 settings;
    // Made by the first purchase check, so no billing connection starts before one runs.
    private BillingController billing;
    // One retry prompt per pair of keys saved while offline.
    private boolean retryOffered = false;

    /**
     * The two schedulers kept by BasePresenter are used here only by handOnBrokerInfo and are
     * passed on to the BillingController.
     */
    public SettingsRepository(Scheduler observeScheduler, Scheduler subscribeScheduler, Context context) {
        super(observeScheduler, subscribeScheduler);
        this.context = context;
        this.settings = AppSettings2.getInstance(context);
    }

    // ---- exchange account and keys ----

    public int getSelectedAccountId() {
        // The index that setApiPassphrase writes under and that getCurrentApiLabel passes on.
        return settings.getSelectedAccount();
    }

    public void setSelectedAccountId(int index) {
        settings.setSelectedAccount(index);
    }

    /** The accounts are shown under the default account name. */
    public String getApiLabel(int index) {
        return settings.getAccountLabel();
    }

    /**
     * Reads the slot given. The getCurrent methods below ask settings for its current key, secret
     * and passphrase without passing an index.
     */
    public String getApiKey(int index) {
        return settings.getAccountApiKey(index);
    }

    public String getApiSecret(int index) {
        return settings.getAccountApiSecret(index);
    }

    public String getApiPassphrase(int index) {
        return settings.getApiPassphraseAt(index);
    }

    public String getCurrentApiLabel() {
        return getApiLabel(getSelectedAccountId());
    }

    public String getCurrentApiKey() {
        return settings.getApiKey();
    }

    public String getCurrentApiSecret() {
        return settings.getApiSecret();
    }

    public String getCurrentApiPassphrase() {
        return settings.getApiPassphrase();
    }

    /**
     * Storing a new key re-arms the offline retry prompt; setApiSecret and setApiPassphrase leave
     * the flag as it is.
     */
    public void setApiKey(String apiKey) {
        settings.setApiKey(apiKey);
        retryOffered = false;
    }

    public void setApiSecret(String apiSecret) {
        settings.setApiSecret(apiSecret);
    }

    /**
     * Unlike the key and secret, the passphrase is written with the selected account's index
     * passed explicitly.
     */
    public void setApiPassphrase(String passphrase) {
        settings.setPassphrase(passphrase, getSelectedAccountId());
    }

    /** The session no longer counts the stored keys as checked. */
    public void invalidateApiKeys() {
        SessionManager.getInstance(context).setApiKeysValidated(false);
    }

    /** A check that failed with no network says nothing of the keys: the user is asked once to retry. */
    public boolean shouldRetryValidation() {
        // With retryOffered false and no connection this gives true. Once markRetryValidation has
        // run it gives false even offline, and with a connection it is false either way.
        return !retryOffered && !ConnectionChecker.getInstance(context).isConnected();
    }

    public void markRetryValidation() {
        // Called after the prompt is shown; only setApiKey clears the flag again.
        retryOffered = true;
    }

    /** Account sync follows the sync switch; a failed key check turns it off. */
    public boolean isAccountSyncEnabled() {
        return settings.isSyncEnabled();
    }

    public void clearAccountSync() {
        // Turns off the same stored switch that setSyncEnabled writes.
        settings.setSyncEnabled(false);
    }

    /** Registers every account that holds keys in the sync store, then reports. */
    public void syncAccounts(ActionCallback callback) {
        // Each account from settings.getAccounts is written as enabled under the stored trading
        // mode. onComplete follows the loop on the calling thread with no result from the writes,
        // and it is still called when there are no accounts.
        for (InfoAccountItem account : settings.getAccounts()) {
            registerAccount(account.getId(), settings.getTradingMode(), true);
        }
        callback.onComplete();
    }

    public void registerAccount(int index, String accountType, boolean enabled) {
        // Writes enabled at accounts, then the index as text, then accountType under the sync
        // reference: index 2 with type T sets accounts/2/T.
        settings.getSyncReference().child("accounts").child(String.valueOf(index)).child(accountType).setValue(enabled);
    }

    public boolean isApiKeysImported() {
        // Reads the same stored flag as isApiKeysUpdated.
        return isApiKeysUpdated();
    }

    /**
     * Keys stored outside the screen that it has not shown yet: onResume and onHiddenChanged show
     * them and clear it. Nothing stores keys outside the screen, so nothing sets it (the QR
     * reader's keys are shown by SettingsPresenter.readQrCode itself); the same holds for the bot
     * and futures keys' flags.
     */
    public boolean isApiKeysUpdated() {
        // Defaults to false when the flag was never stored.
        return settings.isSettingEnabled("api_keys_updated", false);
    }

    public void setApiKeysUpdated(boolean updated) {
        settings.setSettingEnabled("api_keys_updated", updated);
    }

    /** An account: the selected slot holds a key. */
    public boolean hasAccount() {
        // Only the key is checked; the secret and passphrase are not looked at.
        return !settings.getApiKey().isEmpty();
    }

    // ---- bot keys (the alternate slot) ----

    public int getSelectedBotAccount() {
        // Every bot getter and setter reads this index at call time, so changing it with
        // setSelectedBotAccount moves all later bot reads and writes to the other slot.
        return settings.getAlternateAccountIndex();
    }

    public void setSelectedBotAccount(int index) {
        settings.setAlternateAccountIndex(index);
    }

    public String getBotApiLabel() {
        return getApiLabel(getSelectedBotAccount());
    }

    public String getBotApiKey() {
        return settings.getAlternateApiKey(getSelectedBotAccount());
    }

    public String getBotApiSecret() {
        return settings.getAlternateApiSecret(getSelectedBotAccount());
    }

    public String getBotApiPassphrase() {
        return settings.getAlternateApiPassphrase(getSelectedBotAccount());
    }

    public void setBotApiKey(String apiKey) {
        settings.setAlternateApiKey(apiKey, getSelectedBotAccount());
    }

    public void setBotApiSecret(String apiSecret) {
        settings.setAlternateApiSecret(apiSecret, getSelectedBotAccount());
    }

    public void setBotApiPassphrase(String passphrase) {
        settings.setAlternateApiPassphrase(passphrase, getSelectedBotAccount());
    }

    public boolean isBotKeysUpdated() {
        return settings.isSettingEnabled("bot_keys_updated", false);
    }

    public void setBotKeysUpdated(boolean updated) {
        settings.setSettingEnabled("bot_keys_updated", updated);
    }

    // ---- futures keys ----

    public String getFuturesApiKey() {
        // The futures keys are a single set with no account index.
        return settings.getFuturesApiKey();
    }

    public String getFuturesApiSecret() {
        return settings.getFuturesApiSecret();
    }

    public String getFuturesApiPassphrase() {
        return settings.getFuturesApiPassphrase();
    }

    public void setFuturesApiKey(String apiKey) {
        settings.setFuturesApiKey(apiKey);
    }

    public void setFuturesApiSecret(String apiSecret) {
        settings.setFuturesApiSecret(apiSecret);
    }

    public void setFuturesApiPassphrase(String passphrase) {
        settings.setFuturesApiPassphrase(passphrase);
    }

    public boolean isFuturesKeysUpdated() {
        return settings.isSettingEnabled("futures_keys_updated", false);
    }

    public void setFuturesKeysUpdated(boolean updated) {
        settings.setSettingEnabled("futures_keys_updated", updated);
    }

    /** Whether the account's key may trade futures, as its last broker check found; "-" before one. */
    public String getFuturesStatus() {
        // Keyed by the current API key, so after the key changes the status reads "-" unless a
        // check is stored under the new one.
        BrokerInfoItem info = settings.getBrokerInfo(settings.getApiKey());
        if (info == null) return "-";
        return context.getString(info.hasFuturesPermission() ? R.string.futures_status_enabled : R.string.futures_status_disabled);
    }

    // ---- broker ----

    public boolean isBrokerMode() {
        return settings.isBrokerEnabled();
    }

    public void setBrokerMode(boolean enabled) {
        settings.setBrokerEnabled(enabled);
    }

    public int getSelectedBrokerAccount() {
        return settings.getSelectedBrokerAccount();
    }

    public void setSelectedBrokerAccount(int index) {
        settings.setSelectedBrokerAccount(index);
    }

    /** The master's own slot 0 and the sub-accounts the user may add. */
    public int getMaxBrokerAccounts() {
        // With two sub-accounts allowed this gives 3, slots 0 to 2; with none allowed it gives 1;
        // with unlimited accounts it gives 100 whatever the allowed count.
        return settings.hasUnlimitedAccounts() ? 100 : settings.getAllowedAccountCount() + 1;
    }

    /** With no sub-account allowed, the broker account is the master's own. */
    public boolean isBrokerAccountFixed() {
        // True when accounts are not unlimited and the allowed count is 0, since 0 + 1 = 1.
        return getMaxBrokerAccounts() == 1;
    }

    /** The broker accounts whose figures are kept, by slot. */
    public ArrayList getBrokerAccounts() {
        // Slots with no stored figures are skipped, so list positions need not match slots:
        // figures in slots 0 and 2 give a two-item list whose second item is slot 2. All slots are
        // read under the master account id.
        ArrayList<BrokerInfoAccountItem> accounts = new ArrayList<>();
        for (int i = 0; i < getMaxBrokerAccounts(); i++) {
            BrokerInfoAccountItem item = settings.getBrokerAccountInfo(settings.getMasterAccountId(), i);
            if (item != null) accounts.add(item);
        }
        return accounts;
    }

    public void setBrokerAccount(BrokerInfoAccountItem account) {
        settings.saveBrokerAccountInfo(account);
    }

    public void clearBrokerAccount(int index) {
        // Clears by slot index alone, while getBrokerAccounts reads slots under the master account
        // id.
        settings.clearBrokerAccount(index);
    }

    public String getBrokerUserId(int index) {
        return settings.getBrokerUserId(index);
    }

    public void setBrokerUserId(String userId, int index) {
        // The user id, key, secret and passphrase are each stored per slot index, and the same
        // index must be passed to read them back.
        settings.setBrokerUserId(userId, index);
    }

    public String getBrokerApiKey(int index) {
        return settings.getBrokerApiKey(index);
    }

    public String getBrokerApiSecret(int index) {
        return settings.getBrokerApiSecret(index);
    }

    public String getBrokerApiPassphrase(int index) {
        return settings.getBrokerApiPassphrase(index);
    }

    public void setBrokerApiKey(String apiKey, int index) {
        settings.setBrokerApiKey(apiKey, index);
    }

    public void setBrokerApiSecret(String apiSecret, int index) {
        settings.setBrokerApiSecret(apiSecret, index);
    }

    public void setBrokerApiPassphrase(String passphrase, int index) {
        settings.setBrokerApiPassphrase(passphrase, index);
    }

    public boolean hasBrokerAccount() {
        // Checks only the selected slot's key; other slots holding keys don't count.
        return !getBrokerApiKey(getSelectedBrokerAccount()).isEmpty();
    }

    /** The selected broker account's last check went through. */
    public boolean isBrokerValidated() {
        BrokerInfoAccountItem item = settings.getBrokerAccountInfo(settings.getMasterAccountId(), getSelectedBrokerAccount());
        // No stored figures and a stored failed check both give false, so an unchecked slot counts
        // as not validated.
        return item != null && !item.isFailed();
    }

    /** Checks the selected broker account's keys with the exchange and hands on what it found (null when it failed). */
    public void fetchBrokerInfo(final BrokerInfoListener listener) {
        // The index is read once, so the key, secret, passphrase and index all come from the same
        // slot.
        int index = getSelectedBrokerAccount();
        handOnBrokerInfo(OrdersRepository.getInstance(context).getOrderHistory(getBrokerApiKey(index), getBrokerApiSecret(index), getBrokerApiPassphrase(index), index), listener);
    }

    /** Stores the keys of a scanned code in an account slot, then hands on what the exchange's check of them found (null when it failed). */
    public void connectAccount(String code, int index, BrokerInfoListener listener) {
        // The scanned code and slot go to OrdersRepository.connectAccount unchanged, and its
        // observable is handled as in fetchBrokerInfo.
        handOnBrokerInfo(OrdersRepository.getInstance(context).connectAccount(code, index), listener);
    }

    private void handOnBrokerInfo(Observable check, final BrokerInfoListener listener) {
        // The check runs on subscribeScheduler and the listener is called on observeScheduler. It
        // is called once per item the observable emits, and not at all if the observable completes
        // without an item.
        check.subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onResult(null);
                    }

                    @Override
                    public void onNext(Object response) {
                        // Each item is taken as a Pair whose first value is the BrokerInfoItem.
                        // The second value is not used, and a null item reaches the listener as
                        // null.
                        listener.onResult(response == null ? null : (BrokerInfoItem) ((Pair) response).first);
                    }
                });
    }

    public String getBrokerKeyStatus() {
        return settings.getBrokerStatus();
    }

    // ---- links ----

    public String getWebUrl() {
        // Each link getter reads one named entry through settings.getLinkUrl; AffiliateService
        // reads the "affiliate" entry the same way.
        return settings.getLinkUrl("web");
    }

    public String getTwitterUrl() {
        return settings.getLinkUrl("twitter");
    }

    public String getTelegramUrl() {
        return settings.getLinkUrl("telegram");
    }

    public String getFacebookUrl() {
        return settings.getLinkUrl("facebook");
    }

    public String getYoutubeUrl() {
        return settings.getLinkUrl("youtube");
    }

    public String getMediumUrl() {
        return settings.getLinkUrl("medium");
    }

    public String getRedditUrl() {
        return settings.getLinkUrl("reddit");
    }

    public String getRedditPremiumUrl() {
        return settings.getLinkUrl("reddit_premium");
    }

    public String getPrivacyPolicyUrl() {
        return settings.getLinkUrl("privacy_policy");
    }

    public String getTermsUrl() {
        return settings.getLinkUrl("terms");
    }

    public void getAffiliateLink(AffiliateService.AffiliateLinkCallback callback) {
        // Makes a new AffiliateService on each call, which calls the callback on the caller's
        // thread before returning.
        new AffiliateService(context).getAffiliateLink(callback);
    }

    // ---- general ----

    public String getLanguage() {
        return settings.getLanguage();
    }

    public void setLanguage(String language) {
        // Only stores the code; nothing here applies it to the app's resources.
        settings.setLanguage(language);
    }

    /** The app's resources drop what they hold in the old language and follow the locale now applied. */
    public void resetLocaleCache() {
        Resources resources = settings.getContext().getResources();
        // A copy of the current configuration is changed, not the one the resources hold, and then
        // pushed back through updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        // Locale.getDefault is used, not the stored language, so the default locale has to be set
        // before this call or the old default is applied again.
        configuration.setLocale(Locale.getDefault());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public String getDefaultScreen() {
        return settings.getDefaultScreen();
    }

    public void setDefaultScreen(String section) {
        settings.setDefaultScreen(section);
    }

    /** One of OrderEnums.PriceTypes.codes: the price an order form starts with. */
    public String getDefaultBuyPrice() {
        // Defaults to "last" when nothing is stored; the sell price has the same default.
        return settings.getSettingText("default_buy_price", "last");
    }

    public void setDefaultBuyPrice(String priceType) {
        settings.setSettingText("default_buy_price", priceType);
    }

    public String getDefaultSellPrice() {
        return settings.getSettingText("default_sell_price", "last");
    }

    public void setDefaultSellPrice(String priceType) {
        settings.setSettingText("default_sell_price", priceType);
    }

    /** The fiat currency values are shown in (HODL's base currency). */
    public String getPrimaryCurrency() {
        return settings.getBaseCurrency();
    }

    public void setPrimaryCurrency(String currency) {
        settings.setBaseCurrency(currency);
    }

    public void setDefaultAccountName(String name) {
        settings.setAccountLabel(name);
    }

    public boolean isDarkMode() {
        return settings.isSettingEnabled("dark_mode", false);
    }

    public void setDarkMode(boolean enabled) {
        settings.setSettingEnabled("dark_mode", enabled);
    }

    public boolean isLocalOption() {
        return settings.isSettingEnabled("local_option", false);
    }

    public void setLocalOption(boolean enabled) {
        settings.setSettingEnabled("local_option", enabled);
    }

    public boolean isCompactView() {
        return settings.isSettingEnabled("compact_view", false);
    }

    public void setCompactView(boolean enabled) {
        settings.setSettingEnabled("compact_view", enabled);
    }

    public boolean isSoundOn() {
        // Defaults on when never stored, like confirm_orders, indicator_alerts, notifications and
        // sound_alerts; the other keyed switches here default off.
        return settings.isSettingEnabled("sound_on", true);
    }

    public void setSoundOn(boolean enabled) {
        settings.setSettingEnabled("sound_on", enabled);
    }

    public boolean isBiometricAvailable() {
        // Only the fingerprint feature is checked; the stored biometric switches are not
        // consulted.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /** The biometric switch's stored value, which nothing in the app sets: the switch only shows it. */
    public boolean isBiometricEnabled() {
        return settings.isSettingEnabled("biometric_enabled", false);
    }

    public boolean isBiometricLogin() {
        return settings.isSettingEnabled("biometric_login", false);
    }

    public void setBiometricLogin(boolean enabled) {
        settings.setSettingEnabled("biometric_login", enabled);
    }

    /** A PIN can guard the app when the device has a screen lock. */
    public boolean isPinAvailable() {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }

    /** The PIN switch's stored value, which nothing in the app sets: the switch only shows it. */
    public boolean isPinEnabled() {
        return settings.isSettingEnabled("pin_enabled", false);
    }

    /** The exchange's test network has no margin trading. */
    public boolean isTestnetAvailable() {
        // True whenever margin mode is off, whatever the test network switch holds.
        return !settings.isMarginMode();
    }

    public boolean isTestnetEnabled() {
        return settings.isTestnetEnabled();
    }

    public void setTestnetEnabled(boolean enabled) {
        settings.setTestnetEnabled(enabled);
    }

    public boolean isExchangeEnabled() {
        return settings.isExchangeEnabled();
    }

    public void setExchangeEnabled(boolean enabled) {
        settings.setExchangeEnabled(enabled);
    }

    public String getUserId() {
        return settings.getUserId();
    }

    /** The exchange's id of the account of the stored trading mode. */
    public String getApiUserId() {
        // With trading mode M stored, this returns the account id settings keeps for M, so
        // changing the trading mode changes this id.
        return settings.getAccountIdFor(settings.getTradingMode());
    }

    /** With IP restriction on, the addresses to allow for the keys: the hosts of the app's proxies. */
    public String getIpList() {
        // When the restriction is off this gives "" without reading either proxy.
        if (!isIpRestriction()) return "";
        StringBuilder list = new StringBuilder();
        // The spot proxy comes first, so with both set the result is the spot host, a comma, then
        // the exchange host. A missing proxy is skipped, and the comma is added only when a host
        // precedes it, so with only the exchange proxy the result is its host alone.
        for (ProxySettings proxy : new ProxySettings[]{settings.spotProxy(), settings.exchangeProxy()}) {
            if (proxy != null) list.append(list.length() == 0 ? "" : ",").append(proxy.getHost());
        }
        return list.toString();
    }

    public boolean isIpRestriction() {
        return settings.isSettingEnabled("ip_restriction", false);
    }

    public void setIpRestriction(boolean enabled) {
        settings.setSettingEnabled("ip_restriction", enabled);
    }

    public String getWalletType() {
        // The same stored trading mode that syncAccounts and getApiUserId use.
        return settings.getTradingMode();
    }

    // ---- trading ----

    public boolean isConfirmOrdersEnabled() {
        // Defaults on; setConfirmExit writes this same key.
        return settings.isSettingEnabled("confirm_orders", true);
    }

    /** The confirm orders switch: orders are confirmed before they leave. */
    public void setConfirmExit(boolean enabled) {
        settings.setSettingEnabled("confirm_orders", enabled);
    }

    public boolean isPremiumUser() {
        return settings.isPremiumUser();
    }

    public boolean hasBotFeatures() {
        return settings.hasBotFeatures();
    }

    public boolean isAutoTradingEnabled() {
        return settings.isAutoTradeEnabled();
    }

    public void setAutoTradingEnabled(boolean enabled) {
        settings.setAutoTradeEnabled(enabled);
    }

    public boolean isLiveModeEnabled() {
        return settings.isSettingEnabled("live_mode", false);
    }

    public void setLiveMode(boolean enabled) {
        settings.setSettingEnabled("live_mode", enabled);
    }

    public boolean isMarginModeIsolated() {
        return settings.isSettingEnabled("margin_mode_isolated", false);
    }

    public void setMarginModeIsolated(boolean isolated) {
        settings.setSettingEnabled("margin_mode_isolated", isolated);
    }

    public boolean isMarginEnabled() {
        return settings.isSettingEnabled("margin_enabled", false);
    }

    public void setMarginEnabled(boolean enabled) {
        settings.setSettingEnabled("margin_enabled", enabled);
    }

    public boolean isHedgeEnabled() {
        // Hedge mode is kept as AppSettings2's dual side setting, not under a key of its own.
        return settings.isDualSide();
    }

    public void setHedgeEnabled(boolean enabled) {
        settings.setDualSide(enabled);
    }

    public boolean isReduceOnly() {
        return settings.isSettingEnabled("reduce_only", false);
    }

    public void setReduceOnly(boolean enabled) {
        settings.setSettingEnabled("reduce_only", enabled);
    }

    public boolean isTrailingStop() {
        return settings.isSettingEnabled("trailing_stop", false);
    }

    public void setTrailingStop(boolean enabled) {
        settings.setSettingEnabled("trailing_stop", enabled);
    }

    public boolean isSyncEnabled() {
        // The same stored switch as isAccountSyncEnabled and clearAccountSync.
        return settings.isSyncEnabled();
    }

    public void setSyncEnabled(boolean enabled) {
        settings.setSyncEnabled(enabled);
    }

    public boolean isFuturesEnabled() {
        return settings.isFuturesEnabled();
    }

    public void setFuturesEnabled(boolean enabled) {
        settings.setFuturesEnabled(enabled);
    }

    public boolean isShowPositions() {
        return settings.isSettingEnabled("show_positions", false);
    }

    public void setShowPositions(boolean enabled) {
        settings.setSettingEnabled("show_positions", enabled);
    }

    public boolean isSpareOption() {
        return settings.isSettingEnabled("spare_option", false);
    }

    public void setSpareOption(boolean enabled) {
        settings.setSettingEnabled("spare_option", enabled);
    }

    /** The trading enabled switch (AppSettings2's trading_enabled). */
    public boolean isCanTrade() {
        return settings.isTradingEnabled();
    }

    public void setCanTrade(boolean enabled) {
        settings.setTradingEnabled(enabled);
    }

    public double getSpareUnits() {
        // Numbers come back as doubles, with a default when unset: 0 for the spare units and the
        // percentages, 1 for the multipliers and 100 for the investment amount.
        return settings.getSettingValue("spare_units", 0);
    }

    public void setSpareUnits(double units) {
        settings.setSettingValue("spare_units", units);
    }

    public double getStopPercent() {
        return settings.getSettingValue("stop_percent", 0);
    }

    public void setStopPercent(double percent) {
        settings.setSettingValue("stop_percent", percent);
    }

    public double getStopLossPercent() {
        return settings.getSettingValue("stop_loss_percent", 0);
    }

    public void setStopLossPercent(double percent) {
        settings.setSettingValue("stop_loss_percent", percent);
    }

    public double getBuyMultiplier() {
        return settings.getSettingValue("buy_multiplier", 1);
    }

    public void setBuyMultiplier(double multiplier) {
        settings.setSettingValue("buy_multiplier", multiplier);
    }

    public double getSellMultiplier() {
        return settings.getSettingValue("sell_multiplier", 1);
    }

    public void setSellMultiplier(double multiplier) {
        settings.setSettingValue("sell_multiplier", multiplier);
    }

    public double getTrailingStopPercent() {
        return settings.getSettingValue("trailing_stop_percent", 0);
    }

    public void setTrailingStopPercent(double percent) {
        settings.setSettingValue("trailing_stop_percent", percent);
    }

    public int getInvestmentAmount() {
        // The stored double is cut to an int, so 150.9 gives 150; values written by
        // setInvestmentAmount are whole and come back unchanged.
        return (int) settings.getSettingValue("investment_amount", 100);
    }

    public void setInvestmentAmount(int amount) {
        // The int is stored through setSettingValue, like the double settings above.
        settings.setSettingValue("investment_amount", amount);
    }

    // ---- notifications ----

    /** The indicator alerts switch's stored value, which nothing in the app sets: the switch only shows it. */
    public boolean isIndicatorsEnabled() {
        return settings.isSettingEnabled("indicator_alerts", true);
    }

    public void resetIndicators() {
        settings.resetIndicators();
    }

    public boolean isOrderAlertsEnabled() {
        return settings.isOrderNotificationsEnabled();
    }

    public void setOrderAlertsEnabled(boolean enabled) {
        // Order alerts use the settings' own order notifications flag, not a keyed switch.
        settings.setOrderNotificationsEnabled(enabled);
    }

    public boolean isPriceAlertsEnabled() {
        return settings.isSettingEnabled("price_alerts", false);
    }

    public void setPriceAlertsEnabled(boolean enabled) {
        settings.setSettingEnabled("price_alerts", enabled);
    }

    /** Trade alerts come with the order notifications bought. */
    public boolean isTradeAlertsEnabled() {
        // There is no setter here; BillingController.setOrdersNotifActive writes the orders-notif
        // flag in the settings.
        return settings.isOrdersNotifActive();
    }

    public boolean isNotifyEnabled() {
        return settings.isSettingEnabled("notify", false);
    }

    public void setNotifyEnabled(boolean enabled) {
        settings.setSettingEnabled("notify", enabled);
    }

    public boolean isAutoCloseEnabled() {
        return settings.isSettingEnabled("auto_close", false);
    }

    public void setAutoClose(boolean enabled) {
        settings.setSettingEnabled("auto_close", enabled);
    }

    public boolean isAutoSaveEnabled() {
        return settings.isSettingEnabled("auto_save", false);
    }

    public void setAutoSave(boolean enabled) {
        settings.setSettingEnabled("auto_save", enabled);
    }

    /** The notifications switch. */
    public boolean isNotifyAlertsEnabled() {
        // This getter and setNotificationsEnabled share the key "notifications", which defaults
        // on.
        return settings.isSettingEnabled("notifications", true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        settings.setSettingEnabled("notifications", enabled);
    }

    public boolean isSoundAlertsEnabled() {
        return settings.isSettingEnabled("sound_alerts", true);
    }

    public void setSoundAlerts(boolean enabled) {
        settings.setSettingEnabled("sound_alerts", enabled);
    }

    // ---- purchases ----

    public boolean needsBillingCheck() {
        // Even this question creates the BillingController, whose constructor starts the billing
        // connection.
        return billing().needsBillingCheck();
    }

    public void checkPurchases(AppCompatActivity activity, PurchaseCallback callback) {
        // Results reach the callback on observeScheduler, through the controller's connectivity
        // probe.
        billing().checkPurchases(activity, callback);
    }

    private BillingController billing() {
        // Made on first use and then kept, so each later check reuses one controller and its
        // BillingClient.
        if (billing == null) billing = new BillingController(observeScheduler, subscribeScheduler, context);
        return billing;
    }
}
