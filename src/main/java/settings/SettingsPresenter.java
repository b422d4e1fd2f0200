/*
 * Runs the settings screen. It reads every option and credential from a SettingsRepository, pushes
 * them into a SettingsView, and writes back each change the view reports. refreshAll fills the
 * whole screen once. onResume and onHiddenChanged re-show only the pieces that may have changed
 * while the screen was away, such as imported or updated keys. The exchange account, bot, futures
 * and broker-slot credentials share one save pattern: empty input is stored blank with no check,
 * while changed or forced input is stored, checked through OrdersInteractor, and the result is
 * reported to the view. Per-set dirty and invalid flags, the selected account and broker slot, and
 * the position mode string are the state the methods share. Language, dark mode, local option,
 * compact view and testnet changes restart the host activity, but only when it is a
 * MainRDActivity.
 */
package settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import affiliate.AffiliateService;

import app.billing.SettingsRepository;
import app.callback.ActionCallback;
import app.callback.BrokerInfoListener;
import app.callback.PurchaseCallback;
import connectivity.ConnectionChecker;
import app.orders.ExchangeInteractor;
import app.orders.OrdersInteractor;
import app.orders.TradingPresenter;
import app.orders.callback.AccountInfoCallback;
import app.orders.callback.BooleanCallback;
import app.orders.callback.BooleanErrorCallback;
import app.orders.callback.BooleanResultCallback;
import app.orders.callback.BrokerInfoCallback;
import app.orders.callback.BotKeyResultCallback;
import app.orders.callback.ExchangeListCallback;
import app.orders.callback.KeyValidationCallback;
import app.orders.callback.PositionModeCallback;
import app.orders2.AccountConstants;
import app.orders2.AnalyticsHelper;
import app.orders2.Logger;
import app.orders2.OrderEnums;
import app.orders2.StringUtils;
import settings.AppSettings2;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.settings.domain.model.ConnectivityAux;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.PositionModeResponse;

import de.cketti.mailto.EmailIntentBuilder;

import app.orders2.Navigator;

import app.base.BasePresenter;

import ui.SettingsView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Each instance builds its own repository and interactors. The asynchronous callbacks check that
 * view is non-null before using it, and some also check the inherited canceled flag.
 */
public class SettingsPresenter extends BasePresenter {

    /**
     * Callbacks compare this with null before touching the screen.
     */
    private SettingsView view;
    protected Context context;
    protected Fragment fragment;
    protected AppCompatActivity activity;
    /**
     * Used to check exchange, bot, futures and broker keys, to parse scanned QR text, and to load
     * the position mode and the open-position and pending-order state.
     */
    private OrdersInteractor apiKeyInteractor;
    /**
     * Used only by changePositionMode to send a new position mode.
     */
    private TradingPresenter positionModeInteractor;
    /**
     * Source and sink of every persisted value. The refresh methods read it again each time
     * instead of caching, so what is stored is what gets shown.
     */
    private SettingsRepository settingsRepository;
    /**
     * Supplies the exchange list and the stored exchange, and turns account sync on or off after
     * exchange keys are checked.
     */
    private ExchangeInteractor exchangeInteractor;
    /**
     * Price type labels shared by the buy and sell selectors, rebuilt by loadPriceTypes. A
     * selector position is turned back into a code through OrderEnums.PriceTypes.codes.
     */
    private ArrayList priceTypeNames;
    /**
     * Language labels in the order of OrderEnums.LanguageCodes.names. changeLanguage maps a
     * selector position back through LanguageCodes.codes, so both arrays must keep the same order.
     */
    private ArrayList languageNames;
    /**
     * Labels for the home section codes that loadSections recognises. Codes it does not recognise
     * get no entry.
     */
    private ArrayList screenNames;
    private ArrayList spareNames;
    /**
     * Exchange names upper-cased from the loaded map. setExchange indexes into this list, which
     * stays empty until loadExchangeNames gets data.
     */
    private ArrayList exchangeNames;
    /**
     * Filled once with the one-sided label at index 0 and the hedge label at index 1, the same
     * order setPositionModeByIndex uses.
     */
    private ArrayList positionModeNames;
    private ArrayList unusedList;
    /**
     * Read from the interactor in onResume. setExchange compares the new choice against it
     * ignoring case, so picking the current exchange does nothing.
     */
    private String selectedExchange;
    /**
     * Language code chosen by loadLanguages, in the case used by the codes table. changeLanguage
     * compares against it so that choosing the same language again does not restart the activity.
     */
    private String selectedLanguage;
    /**
     * Starts at 1 until a refresh reads the stored account id. setSelectedBroker reacts only when
     * the new id differs from this one.
     */
    private int selectedAccountId = 1;
    /**
     * Set after a failed exchange key check and cleared after a successful one. When the same keys
     * are submitted again without a new check, this decides whether the stored-invalid message is
     * shown.
     */
    private boolean needsRetry = false;

    /**
     * Bot account number, 1 until a refresh reads the stored value. setExchangeId reacts only when
     * the new value differs.
     */
    private int selectedMode = 1;
    /**
     * Holds "HEDGE", "ONE_SIDED", or "" when the wallet type has no position mode.
     * loadPositionModes sets it, and so does a successful changePositionMode.
     */
    private String positionMode = "";

    /**
     * Each dirty flag forces the matching save method to store and check keys even when they equal
     * the stored ones. The save clears the flag as soon as it starts a check, so the flag forces
     * one check per setting.
     */
    private boolean apiKeysDirty = false;
    private boolean botKeysDirty = false;
    private boolean futuresKeysDirty = false;
    private boolean brokerKeysDirty = false;
    private boolean spareDirty = false;
    /**
     * Each invalid flag remembers that the last check of that credential set failed. When
     * unchanged keys are submitted again, the stored-invalid message is shown without a new
     * network call.
     */
    private boolean botKeysInvalid = false;
    private boolean futuresKeysInvalid = false;
    private boolean brokerKeysInvalid = false;

    /**
     * True until onResume runs. While it is true, validateApiKeys does not report empty exchange
     * keys, so the first refresh does not show an error before the screen is visible.
     * onHiddenChanged keeps it equal to the hidden state.
     */
    boolean validationSilenced = true;

    /**
     * Broker slot being edited on screen. It can differ from the slot stored as selected until
     * resetAccount or setAccountIndex commits it. Slot credentials are read and written with this
     * index.
     */
    private int selectedBrokerAccount = 0;
    private boolean pendingFlag = false;

    /**
     * The constructor only wires collaborators and empty lists; nothing is read from storage until
     * refreshAll or onResume runs.
     */
    public SettingsPresenter(SettingsView view, Context context, AppCompatActivity activity, Fragment fragment) {
        // Work is subscribed on the io scheduler and observed on the Android main thread, and each
        // collaborator below gets the same pair.
        super(AndroidSchedulers.mainThread(), Schedulers.io());
        this.view = view;
        this.context = context;
        this.activity = activity;
        this.fragment = fragment;
        this.settingsRepository = new SettingsRepository(AndroidSchedulers.mainThread(), Schedulers.io(), this.context);
        this.apiKeyInteractor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), this.context);
        this.exchangeInteractor = new ExchangeInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), this.context);
        this.positionModeInteractor = new TradingPresenter(AndroidSchedulers.mainThread(), Schedulers.io(), this.context);
        this.languageNames = new ArrayList<>();
        this.screenNames = new ArrayList<>();
        this.unusedList = new ArrayList<>();
        this.exchangeNames = new ArrayList<>();
        this.priceTypeNames = new ArrayList<>();
        this.positionModeNames = new ArrayList<String>();
        this.spareNames = new ArrayList<>();
    }

    /**
     * Loads the stored settings into the view.
     */
    public void refreshAll() {
        // The account id and bot account are read first so that code running later in this method
        // sees the stored selections, not the constructor defaults.
        selectedAccountId = settingsRepository.getSelectedAccountId();
        selectedMode = settingsRepository.getSelectedBotAccount();
        String webUrl = settingsRepository.getWebUrl();
        String twtUrl = settingsRepository.getTwitterUrl();
        String teleUrl = settingsRepository.getTelegramUrl();
        String faceUrl = settingsRepository.getFacebookUrl();
        String youtubeUrl = settingsRepository.getYoutubeUrl();
        String mediumUrl = settingsRepository.getMediumUrl();
        String redditUrl = settingsRepository.getRedditUrl();
        String redditPremiumUrl = settingsRepository.getRedditPremiumUrl();
        view.showSocialLinks(webUrl, twtUrl, teleUrl, faceUrl, youtubeUrl, mediumUrl, redditUrl, redditPremiumUrl);
        view.initGeneralSection();
        // loadLanguages must run before reloadLanguage is used, because loadLanguageSelection
        // shows languageNames without filling it.
        loadLanguages();
        loadPriceTypes();
        loadSections();
        // Toggles the exchange and broker sections, shows and checks the selected account's keys,
        // syncs the edited broker slot, and shows or hides the testnet option.
        refreshPositionMode();
        view.initExchangeSection();
        view.initBotSection();
        view.initFuturesSection();
        view.initBrokerSection();
        // Fills the trading, notification, bot, about and IP sections from storage.
        refreshSettingsView();
        showUserId();
        // Runs last. The purchase check may change notification options, and its callback shows
        // them again over the values shown above.
        loadSettings();
    }

    /**
     * Reloads the settings shown in the view.
     */
    public void refreshSettings() {
        refreshSettingsView();
    }

    /**
     * Loads the available languages.
     */
    private void loadLanguages() {
        // The list is cleared before it is refilled, so calling refreshAll more than once does not
        // duplicate labels.
        this.languageNames.clear();
        for (String languageName : OrderEnums.LanguageCodes.names) {
            languageNames.add(languageName);
        }
        String selected = settingsRepository.getLanguage();
        int selectedIndex = 0;
        // Counts positions until a code matches the stored language, ignoring case. If nothing
        // matches, the index ends equal to the array length. A null stored value matches nothing,
        // because equalsIgnoreCase(null) is false.
        for (String code : OrderEnums.LanguageCodes.codes) {
            if (code.equalsIgnoreCase(selected)) {
                break;
            }
            selectedIndex++;
        }
        // Falls back to the first language when the stored code is missing or unknown. For
        // example, with five codes and no match the index reaches 5 and is reset to 0.
        if (selectedIndex >= OrderEnums.LanguageCodes.codes.length) {
            selectedIndex = 0;
        }
        selectedLanguage = OrderEnums.LanguageCodes.codes[selectedIndex];
        String label = OrderEnums.LanguageCodes.names[selectedIndex];
        view.showLanguage(label);
    }

    /**
     * Shows the language selector with the stored language selected.
     */
    private void loadLanguageSelection() {
        // Uses the same lookup and fallback as loadLanguages, but shows the existing languageNames
        // list rather than rebuilding it.
        String selected = settingsRepository.getLanguage();
        int selectedIndex = 0;
        for (String code : OrderEnums.LanguageCodes.codes) {
            if (code.equalsIgnoreCase(selected)) {
                break;
            }
            selectedIndex++;
        }
        if (selectedIndex >= OrderEnums.LanguageCodes.codes.length) {
            selectedIndex = 0;
        }
        selectedLanguage = OrderEnums.LanguageCodes.codes[selectedIndex];
        view.showLanguageSelector(languageNames, selectedIndex);
    }

    /**
     * Loads the available default screens.
     */
    private void loadSections() {
        // Each known section code is translated to a localized title. A code with no branch keeps
        // the empty label and is left out of screenNames.
        this.screenNames.clear();
        for (String code : AccountConstants.homeSections) {
            String label = "";
            if (code.equalsIgnoreCase("scalping_section")) {
                label = context.getString(R.string.scalping_title);
            } else if (code.equalsIgnoreCase("buy_section")) {
                label = context.getString(R.string.default_buy_section_title);
            } else if (code.equalsIgnoreCase("sell_section")) {
                label = context.getString(R.string.default_sell_section_title);
            } else if (code.equalsIgnoreCase("orders_section")) {
                label = context.getString(R.string.default_orders_section_title);
            } else if (code.equalsIgnoreCase("positions_section")) {
                label = context.getString(R.string.default_positions_section_title);
            } else if (code.equalsIgnoreCase("wallet_section")) {
                label = context.getString(R.string.default_wallet_section_title);
            } else if (code.equalsIgnoreCase("markets_section")) {
                label = context.getString(R.string.default_markets_section_title);
            } else if (code.equalsIgnoreCase("trading_bots_section")) {
                label = context.getString(R.string.default_trading_bots_section_title);
            }
            if (!label.equalsIgnoreCase("")) {
                screenNames.add(label);
            }
        }

        // The stored screen is looked up in AccountConstants.homeSections, the same array
        // setDefaultScreen indexes with the selector position. A null or unknown value selects
        // position 0.
        String selected = settingsRepository.getDefaultScreen();
        int selectedIndex = 0;
        if (selected != null) {
            for (String code : AccountConstants.homeSections) {
                if (code.equalsIgnoreCase(selected)) {
                    break;
                }
                selectedIndex++;
            }
        }
        if (selectedIndex >= AccountConstants.homeSections.length) {
            selectedIndex = 0;
        }
        view.showDefaultScreenSelector(screenNames, selectedIndex);
    }

    /**
     * Loads the available default buy and sell price types.
     */
    private void loadPriceTypes() {
        // Each known price type code gets a localized label. The same list feeds both the buy and
        // sell selectors.
        this.priceTypeNames.clear();
        for (String code : OrderEnums.PriceTypes.codes) {
            String label = "";
            if (code.equalsIgnoreCase("last")) {
                label = context.getString(R.string.last);
            } else if (code.equalsIgnoreCase("bid")) {
                label = context.getString(R.string.bid);
            } else if (code.equalsIgnoreCase("ask")) {
                label = context.getString(R.string.ask);
            } else if (code.equalsIgnoreCase("none")) {
                label = context.getString(R.string.none);
            }
            if (label != "") {
                priceTypeNames.add(label);
            }
        }
        // A null stored buy type keeps index 0. An unknown type runs the index to the array
        // length, and the check below resets it to 0.
        String selectedBuyType = settingsRepository.getDefaultBuyPrice();
        int selectedIndexBuy = 0;
        if (selectedBuyType != null) {
            for (String code : OrderEnums.PriceTypes.codes) {
                if (code.equalsIgnoreCase(selectedBuyType)) {
                    break;
                }
                ++selectedIndexBuy;
            }
        }
        if (selectedIndexBuy >= OrderEnums.PriceTypes.codes.length) {
            selectedIndexBuy = 0;
        }
        view.showDefaultBuyPriceSelector(priceTypeNames, selectedIndexBuy);
        // The sell selector is resolved the same way, independently of the buy choice.
        String selectedSellType = settingsRepository.getDefaultSellPrice();
        int selectedIndexSell = 0;
        if (selectedSellType != null) {

            for (String code : OrderEnums.PriceTypes.codes) {
                if (code.equalsIgnoreCase(selectedSellType)) {
                    break;
                }
                ++selectedIndexSell;
            }
        }
        if (selectedIndexSell >= OrderEnums.PriceTypes.codes.length) {
            selectedIndexSell = 0;
        }
        view.showDefaultSellPriceSelector(priceTypeNames, selectedIndexSell);
    }

    /**
     * Re-reads the account id from storage, so the view follows the stored selection even if the
     * field was stale.
     */
    private void refreshAccountView(boolean refreshSummary) {
        selectedAccountId = settingsRepository.getSelectedAccountId();
        view.showApiAccountLabel(settingsRepository.getApiLabel(selectedAccountId));
        view.showApiKey(settingsRepository.getApiKey(selectedAccountId));
        view.showApiSecret(settingsRepository.getApiSecret(selectedAccountId));
        view.showApiPassphrase(settingsRepository.getApiPassphrase(selectedAccountId));
        // Key and secret are read again here to be passed to the check.
        String key = settingsRepository.getApiKey(selectedAccountId);
        String sec = settingsRepository.getApiSecret(selectedAccountId);
        // In broker mode the exchange keys are shown but not checked.
        if (!settingsRepository.isBrokerMode()) {
            validateApiKeys(key, sec);
        }
        // refreshSummary is passed to the view unchanged. refreshPositionMode passes true and
        // setSelectedBroker passes false.
        view.showSelectedAccount(selectedAccountId, refreshSummary);
        // Broker info and futures status depend on the account, so both are refreshed after it
        // changes.
        loadBrokerInfo();
        refreshFuturesInfo();
    }

    /**
     * Shows the broker accounts and the selected one.
     */
    public void refreshBrokerView() {
        // The view gets both the stored selected slot and the slot being edited, so it can tell
        // them apart, along with the list of valid broker accounts.
        int selected = settingsRepository.getSelectedBrokerAccount();
        ArrayList validAccounts = settingsRepository.getBrokerAccounts();
        view.showBrokerAccounts(selected, selectedBrokerAccount, validAccounts);
    }

    /**
     * Stores the given broker account.
     */
    public void setBrokerAccount(BrokerInfoAccountItem account) {
        settingsRepository.setBrokerAccount(account);
    }

    /**
     * Goes back to the first broker account.
     */
    public void resetBrokerAccount() {
        // Moves editing back to slot 0 without changing the stored selection, then shows slot 0's
        // credentials.
        selectedBrokerAccount = 0;
        refreshBrokerItem(false);
    }

    /**
     * Shows the stored credentials of the selected broker account.
     */
    private void refreshBrokerItem(boolean showBalance) {
        // Reads the user id, key, secret and passphrase of the edited slot, then rebuilds the
        // broker account list.
        view.showBrokerUserId(settingsRepository.getBrokerUserId(selectedBrokerAccount));
        view.showBrokerApiKey(settingsRepository.getBrokerApiKey(selectedBrokerAccount));
        view.showBrokerApiSecret(settingsRepository.getBrokerApiSecret(selectedBrokerAccount));
        view.showBrokerApiPassphrase(settingsRepository.getBrokerApiPassphrase(selectedBrokerAccount));
        refreshBrokerView();
    }

    /**
     * Shows the exchange or broker sections and the related options.
     */
    private void refreshPositionViews() {
        // A true value here means broker mode: the broker section replaces the exchange section.
        boolean exchangeModeEnabled = settingsRepository.isBrokerMode();
        if (exchangeModeEnabled) {
            view.showBrokerSection();
            view.hideExchangeSection();
        } else {
            view.hideBrokerSection();
            view.showExchangeSection();
        }
        // The view is given the mode, the stored slot and the maximum number of broker accounts
        // before the list and slot credentials are shown.
        int selected = settingsRepository.getSelectedBrokerAccount();
        int maxAccounts = settingsRepository.getMaxBrokerAccounts();
        view.setupBrokerMode(exchangeModeEnabled, selected, maxAccounts);
        refreshBrokerView();
        refreshBrokerItem(false);
        // Biometric and PIN options appear only when available, and each shows its stored state.
        if (settingsRepository.isBiometricAvailable()) {
            view.showBiometricOption();
            view.setBiometricChecked(settingsRepository.isBiometricEnabled());
        } else {
            view.hideBiometricOption();
        }
        if (settingsRepository.isPinAvailable()) {
            view.showPinOption();
            view.setPinChecked(settingsRepository.isPinEnabled());
        } else {
            view.hidePinOption();
        }
    }

    /**
     * Shows the stored user id.
     */
    private void showUserId() {
        String id = settingsRepository.getUserId();
        view.showUserId(id);
    }

    /**
     * Shows the stored broker key status.
     */
    private void showStoredKey() {
        // The stored broker key status text is handed to the view unchanged.
        String verificationToken = settingsRepository.getBrokerKeyStatus();
        view.showBrokerKeyStatus(verificationToken);
    }

    /**
     * Loads the stored trading, notification and general options and shows them in the view.
     */
    private void refreshSettingsView() {
        view.setConfirmOrdersChecked(settingsRepository.isConfirmOrdersEnabled());
        view.setPremiumState(settingsRepository.isPremiumUser());
        view.initTradingSection();
        view.setAutoTradingChecked(settingsRepository.isAutoTradingEnabled());
        view.initLiveSection();
        view.setLiveModeChecked(settingsRepository.isLiveModeEnabled());
        view.setMarginModeChecked(settingsRepository.isMarginModeIsolated());
        view.setMarginEnabledChecked(settingsRepository.isMarginEnabled());
        view.setHedgeChecked(settingsRepository.isHedgeEnabled());
        view.setReduceOnlyChecked(settingsRepository.isReduceOnly());
        view.setTrailingStopChecked(settingsRepository.isTrailingStop());
        // Spare units are editable only when the broker account is not fixed.
        if (!settingsRepository.isBrokerAccountFixed()) {
            view.showSpareUnitsOption();
            view.showSpareUnits(settingsRepository.getSpareUnits());
        } else {
            view.hideSpareUnitsOption();
        }
        view.setSyncChecked(settingsRepository.isSyncEnabled());
        view.setCanTradeChecked(settingsRepository.isCanTrade());
        view.setSpareOptionChecked(settingsRepository.isSpareOption());
        view.showPrimaryCurrency(settingsRepository.getPrimaryCurrency());
        view.setExchangeEnabledChecked(settingsRepository.isExchangeEnabled());
        view.setIpRestrictionChecked(settingsRepository.isIpRestriction());
        view.setCompactViewChecked(settingsRepository.isCompactView());
        loadPositionModes();
        // showStopPercents receives the stop percent first and the stop-loss percent second,
        // whatever the local names say.
        double stopLoss = settingsRepository.getStopPercent();
        double takeProfit = settingsRepository.getStopLossPercent();
        view.showStopPercents(stopLoss, takeProfit);
        // These values reach showNotificationOptions by position, in the same order loadSettings
        // uses. Keep the two calls in step when adding an option.
        boolean extraOption = settingsRepository.isIndicatorsEnabled();
        boolean indicatorsOption = settingsRepository.isNotifyEnabled();
        boolean hedgeOption = settingsRepository.isAutoCloseEnabled();
        boolean positionsFlag = settingsRepository.isAutoSaveEnabled();
        boolean notifyOption = settingsRepository.isNotifyAlertsEnabled();
        boolean soundOption = settingsRepository.isSoundAlertsEnabled();
        boolean showPositions = settingsRepository.isFuturesEnabled();
        view.showNotificationOptions(extraOption, settingsRepository.isOrderAlertsEnabled(), settingsRepository.isPriceAlertsEnabled(), settingsRepository.isTradeAlertsEnabled(), indicatorsOption, hedgeOption, positionsFlag, notifyOption, soundOption, showPositions);
        view.showBuyMultiplier(settingsRepository.getBuyMultiplier());
        view.showSellMultiplier(settingsRepository.getSellMultiplier());
        view.showTrailingStopPercent(settingsRepository.getTrailingStopPercent());
        // Futures options need both bot features and the futures switch. Without bot features,
        // both bot and futures options are hidden.
        if (settingsRepository.hasBotFeatures()) {
            if (settingsRepository.isFuturesEnabled()) {
                view.showFuturesOptions();
            } else {
                view.hideFuturesOptions();
            }
            view.showInvestmentAmount(settingsRepository.getInvestmentAmount());
            view.setShowPositionsChecked(settingsRepository.isShowPositions());
            view.showBotOptions();
        } else {
            view.hideBotOptions();
            view.hideFuturesOptions();
        }
        view.initAboutSection();
        view.initSupportSection();
        view.initSecuritySection();
        view.initDisplaySection();
        view.initIpSection();
        String ip = settingsRepository.getIpList();
        view.showIpList(ip);
        // A null or empty user id is shown as "-". onResume, onHiddenChanged and setIpRestriction
        // apply the same fallback.
        String userId1 = settingsRepository.getApiUserId();
        if (userId1 == null || userId1.isEmpty()) {
            userId1 = "-";
        }
        view.showApiUserId(userId1);
        refreshFuturesInfo();
    }

    /**
     * Shows or hides the futures status.
     */
    private void refreshFuturesInfo() {
        // The futures status is shown only when an account exists, and returns early so the hide
        // call below is skipped.
        if (settingsRepository.hasAccount()) {
            view.showFuturesStatus();
            String futureSTData = this.settingsRepository.getFuturesStatus();
            view.showFuturesStatusText(futureSTData);
            return;
        }
        view.hideFuturesStatus();
    }

    /**
     * Saves the exchange api key and secret, then validates them and shows the result.
     */
    private void saveApiKeys(String apiKey, String apiSecret, String apiVKey) {
        // If both key and secret are non-empty, they are stored and checked when changed or
        // forced. Otherwise they are stored as given, with null turned into an empty string, and
        // account sync is switched off.
        String key;
        String sec;
        if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            key = settingsRepository.getCurrentApiKey();
            sec = settingsRepository.getCurrentApiSecret();
            settingsRepository.getCurrentApiPassphrase();
            // Validation runs only when the dirty flag is set or the key or secret differs from
            // the stored one. The comparison is case-sensitive, so a key that differs only in
            // letter case is stored and validated again.
            if (apiKeysDirty || key == null || !key.equals(apiKey) || sec == null || !sec.equals(apiSecret)) {
                // The flag is cleared before the asynchronous check, so only this save is forced
                // and a second tap compares normally.
                apiKeysDirty = false;
                // The keys are stored before the check, so a failed check still leaves them
                // stored. The failure path then calls invalidateApiKeys.
                settingsRepository.setApiKey(apiKey);
                settingsRepository.setApiSecret(apiSecret);
                settingsRepository.setApiPassphrase(apiVKey);
                view.showLoading();
                // Only the result of this check decides the messages, the sync setup and the
                // broker info reload below.
                apiKeyInteractor.loadAccountInfo(new AccountInfoCallback() {
                    @Override
                    public void onResult(boolean success, GenericError error) {
                        if (view != null) {
                            view.hideLoading();
                            if (success) {
                                needsRetry = false;
                                if (settingsRepository.isAccountSyncEnabled()) {
                                    view.showApiKeysSavedWithSync();
                                    // With more than one account type, all accounts are synced
                                    // after a 250 ms delay and sync is then enabled for the
                                    // selected account. With a single type, the account is
                                    // registered as "EXCHANGE" and sync for that type is enabled
                                    // immediately.
                                    if (AccountConstants.allAccountTypes.length > 1) {
                                        // A Handler built with no arguments posts to the Looper of
                                        // the calling thread, which is the main thread when
                                        // results are observed there.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                settingsRepository.syncAccounts(new ActionCallback() {
                                                    @Override
                                                    public void onComplete() {
                                                        exchangeInteractor.enableSync(selectedAccountId);
                                                    }
                                                });
                                            }
                                        }, 250);
                                    } else {
                                        settingsRepository.registerAccount(selectedAccountId, "EXCHANGE", true);
                                        exchangeInteractor.enableSyncForType("EXCHANGE");
                                    }
                                } else {
                                    view.showApiKeysSaved();
                                }
                                // Broker info is reloaded 500 ms after any successful check,
                                // whether or not sync is on.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadBrokerInfo();
                                    }
                                }, 500);
                            } else {
                                // A failed check turns account sync off in storage and in the
                                // exchange interactor before the keys are invalidated.
                                if (settingsRepository.isAccountSyncEnabled()) {
                                    settingsRepository.clearAccountSync();
                                    exchangeInteractor.disableSync(selectedAccountId);
                                }
                                settingsRepository.invalidateApiKeys();
                                // On the first retryable failure, the retry is recorded and the
                                // retry message shown. The method returns before the error message
                                // and hideLoadingView, so neither runs on that path.
                                if (settingsRepository.shouldRetryValidation()) {
                                    settingsRepository.markRetryValidation();
                                    needsRetry = true;
                                    view.showApiKeysRetry();
                                    return;
                                }
                                // The message from the exchange is preferred. An absent or empty
                                // message falls back to the generic invalid-keys text.
                                if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    needsRetry = true;
                                    view.showApiKeysError(error.getMessage());
                                } else {
                                    needsRetry = true;
                                    view.showApiKeysInvalid();
                                }
                                settingsRepository.isAccountSyncEnabled();
                                hideLoadingView();
                            }
                        }
                    }
                });
            } else {
                // Unchanged keys cause no network call. The stored-invalid message appears only if
                // the last check failed.
                if (needsRetry) {
                    view.showStoredApiKeysInvalid();
                }
                hideLoadingView();
            }
        } else {
            // The passphrase is not written in this branch; only key and secret are stored, with
            // null turned into "".
            key = apiKey == null ? "" : apiKey;
            sec = apiSecret == null ? "" : apiSecret;
            settingsRepository.setApiKey(key);
            settingsRepository.setApiSecret(sec);
            if (settingsRepository.isAccountSyncEnabled()) {
                settingsRepository.clearAccountSync();
                exchangeInteractor.disableSync(selectedAccountId);
            }
            hideLoadingView();
        }
    }

    /**
     * Hides the indicator that belongs to the exchange keys, separate from the general
     * view.hideLoading.
     */
    private void hideLoadingView() {
        view.hideApiKeysLoading();
    }

    /**
     * Saves the bot api key and secret, then validates them and shows the result.
     */
    private void saveBotKeys(String apiKey, String apiSecret, String apiVKey) {
        // Uses the same store-then-check pattern as saveApiKeys for the bot keys, checked through
        // loadMarginModeInfo, without sync or retry handling.
        String key;
        String sec;
        if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            key = settingsRepository.getBotApiKey();
            sec = settingsRepository.getBotApiSecret();
            settingsRepository.getBotApiPassphrase();
            if (botKeysDirty || key == null || !key.equals(apiKey) || sec == null || !sec.equals(apiSecret)) {
                // Cleared before the asynchronous check, so only this save is forced.
                this.botKeysDirty = false;
                settingsRepository.setBotApiKey(apiKey);
                settingsRepository.setBotApiSecret(apiSecret);
                settingsRepository.setBotApiPassphrase(apiVKey);
                view.showLoading();
                apiKeyInteractor.loadMarginModeInfo(new BooleanErrorCallback() {
                    @Override
                    public void onResult(boolean success, GenericError error) {
                        if (view != null) {
                            view.hideLoading();
                            if (success) {
                                botKeysInvalid = false;
                                view.showBotKeysSaved();
                            } else {
                                if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    botKeysInvalid = true;
                                    view.showBotKeysError(error.getMessage());
                                } else {
                                    botKeysInvalid = true;
                                    view.showBotKeysInvalid();
                                }
                            }
                        }
                    }
                });
            } else {
                // Unchanged bot keys only repeat the stored-invalid message when the last check
                // failed.
                if (botKeysInvalid) {
                    view.showStoredBotKeysInvalid();
                }
            }
        } else {
            // Empty or missing bot keys are stored as "" without a check, and the passphrase is
            // left as it was.
            key = apiKey == null ? "" : apiKey;
            sec = apiSecret == null ? "" : apiSecret;
            settingsRepository.setBotApiKey(key);
            settingsRepository.setBotApiSecret(sec);
        }
    }

    /**
     * Saves the futures api key and secret, then validates them and shows the result.
     */
    private void saveFuturesKeys(String apiKey, String apiSecret, String apiVerKey) {
        // Uses the same store-then-check pattern for the futures keys, checked through
        // loadMarginState. The result updates futuresKeysInvalid.
        String key;
        String sec;
        if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            key = settingsRepository.getFuturesApiKey();
            sec = settingsRepository.getFuturesApiSecret();
            settingsRepository.getFuturesApiPassphrase();
            if (futuresKeysDirty || key == null || !key.equals(apiKey) || sec == null || !sec.equals(apiSecret)) {
                // Cleared before the asynchronous check, so only this save is forced.
                futuresKeysDirty = false;
                settingsRepository.setFuturesApiKey(apiKey);
                settingsRepository.setFuturesApiSecret(apiSecret);
                settingsRepository.setFuturesApiPassphrase(apiVerKey);
                view.showLoading();
                apiKeyInteractor.loadMarginState(new BooleanCallback() {
                    @Override
                    public void onResult(boolean success, GenericError error) {
                        if (view != null) {
                            view.hideLoading();
                            if (success) {
                                futuresKeysInvalid = false;
                                view.showFuturesKeysSaved();
                            } else {
                                if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    futuresKeysInvalid = true;
                                    view.showFuturesKeysError(error.getMessage());
                                } else {
                                    futuresKeysInvalid = true;
                                    view.showFuturesKeysInvalid();
                                }
                            }
                        }
                    }
                });
            } else {
                if (futuresKeysInvalid) {
                    view.showStoredFuturesKeysInvalid();
                }
            }
        } else {
            // Empty futures input is stored as "" with no check, and the passphrase is not
            // touched.
            key = apiKey == null ? "" : apiKey;
            sec = apiSecret == null ? "" : apiSecret;
            settingsRepository.setFuturesApiKey(key);
            settingsRepository.setFuturesApiSecret(sec);
        }
    }

    /**
     * Saves the broker api key and secret of the selected broker account, then validates them and shows the result.
     */
    private void saveBrokerKeys(String apiKey, String apiSecret, String apiVKey) {
        // Works on the edited broker slot, selectedBrokerAccount. Unlike the other key sets, the
        // new keys and the slot are passed to the check directly.
        String key;
        String sec;
        if (apiKey != null && !apiKey.isEmpty() && apiSecret != null && !apiSecret.isEmpty()) {
            key = settingsRepository.getBrokerApiKey(selectedBrokerAccount);
            sec = settingsRepository.getBrokerApiSecret(selectedBrokerAccount);
            settingsRepository.getBrokerApiPassphrase(selectedBrokerAccount);
            if (brokerKeysDirty || key == null || !key.equals(apiKey) || sec == null || !sec.equals(apiSecret)) {
                brokerKeysDirty = false;
                settingsRepository.setBrokerApiKey(apiKey, selectedBrokerAccount);
                settingsRepository.setBrokerApiSecret(apiSecret, selectedBrokerAccount);
                settingsRepository.setBrokerApiPassphrase(apiVKey, selectedBrokerAccount);
                view.showLoading();
                // The slot index is taken when the call is made. If the user switches slots before
                // the result arrives, the result still reports on the slot that was saved.
                apiKeyInteractor.loadBrokerInfo(apiKey, apiSecret, apiVKey, selectedBrokerAccount, new BrokerInfoCallback() {
                    @Override
                    public void onResult(BrokerInfoItem item, GenericError error) {
                        if (view != null) {
                            view.hideLoading();
                            // The item's status is tested in order: invalid, valid, pending
                            // verification, pending approval, then any error message. Both pending
                            // states count as not invalid and show the pending message.
                            if (item != null) {
                                if (item.isInvalid()) {
                                    brokerKeysInvalid = true;
                                    view.showBrokerKeysInvalid();
                                } else if (item.isValid()) {
                                    brokerKeysInvalid = false;
                                    view.showBrokerKeysSaved();
                                } else if (item.isPendingVerification()) {
                                    brokerKeysInvalid = false;
                                    view.showBrokerKeysPending();
                                } else if (item.isPendingApproval()) {
                                    brokerKeysInvalid = false;
                                    view.showBrokerKeysPending();
                                } else if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    brokerKeysInvalid = true;
                                    view.showBrokerKeysError(error.getMessage());
                                } else {
                                    // Any other status marks the keys invalid. The view then gets
                                    // either the invalid message or the stored key status from
                                    // showStoredKey.
                                    brokerKeysInvalid = true;
                                    if (item.isInvalid()) {
                                        view.showBrokerKeysInvalid();
                                    } else {
                                        showStoredKey();
                                    }
                                }
                            } else {
                                // A missing item always marks the keys invalid, with the error
                                // text when there is one.
                                brokerKeysInvalid = true;
                                if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    view.showBrokerKeysError(error.getMessage());
                                } else {
                                    view.showBrokerKeysInvalid();
                                }
                            }
                            // The broker list is rebuilt after every result, so validity changes
                            // appear in the selector.
                            refreshBrokerView();
                        }
                    }
                });
            } else {
                if (brokerKeysInvalid) {
                    view.showStoredBrokerKeysInvalid();
                }
            }
        } else {
            // Emptying the fields stores blank keys for the slot, clears that broker account, and
            // rebuilds the list.
            key = apiKey == null ? "" : apiKey;
            sec = apiSecret == null ? "" : apiSecret;
            settingsRepository.setBrokerApiKey(key, selectedBrokerAccount);
            settingsRepository.setBrokerApiSecret(sec, selectedBrokerAccount);
            settingsRepository.clearBrokerAccount(selectedBrokerAccount);
            refreshBrokerView();
        }
    }

    /**
     * Checks the purchases and refreshes the notification options once done.
     */
    private void loadSettings() {
        // The purchase check runs only when there is an account and the repository says a billing
        // check is due.
        if (settingsRepository.hasAccount()) {
            if (settingsRepository.needsBillingCheck()) {
                settingsRepository.checkPurchases(activity, new PurchaseCallback() {
                    @Override
                    public void onResult(DateUtilAux lastBillingResult, GenericError lastError, ConnectivityAux lastConnectionResult) {
                        // The callback reads the options again after the purchase check, because
                        // the check can change which of them are enabled.
                        boolean indicatorsEnabled = settingsRepository.isIndicatorsEnabled();
                        boolean notifyEnabled = settingsRepository.isNotifyEnabled();
                        boolean autoClose = settingsRepository.isAutoCloseEnabled();
                        boolean autoSave = settingsRepository.isAutoSaveEnabled();
                        boolean notifyAlerts = settingsRepository.isNotifyAlertsEnabled();
                        boolean soundEnabled = settingsRepository.isSoundAlertsEnabled();
                        boolean soundOnAlerts = settingsRepository.isFuturesEnabled();
                        view.showNotificationOptions(indicatorsEnabled, settingsRepository.isOrderAlertsEnabled(), settingsRepository.isPriceAlertsEnabled(), settingsRepository.isTradeAlertsEnabled(), notifyEnabled, autoClose, autoSave, notifyAlerts, soundEnabled, soundOnAlerts);
                    }
                });
            }
        }
    }

    /**
     * Saves the selected language in persistence and restarts the activity.
     */
    public void changeLanguage(final int pos) {
        // pos indexes LanguageCodes.codes directly, relying on the selector being built from names
        // in the same order.
        String selection = OrderEnums.LanguageCodes.codes[pos];
        // Choosing the current language does nothing: nothing is stored, tracked or restarted.
        if (!selection.equalsIgnoreCase(selectedLanguage)) {
            settingsRepository.setLanguage(selection);
            // The locale is updated after the new code is stored, and the cached locale is reset
            // afterwards so later lookups use it.
            Application.updateLocale();
            settingsRepository.resetLocaleCache();
            Bundle bundle = new Bundle();
            bundle.putString("locale", selection);
            AnalyticsHelper.trackEvent(context, "changed_language", bundle);
            // Outside a MainRDActivity the language is stored but the activity is not restarted.
            if (activity instanceof MainRDActivity) {
                view.showLoading();
                ((MainRDActivity) activity).prepareRestart();
                // recreate is called between prepareRestart and onRestarted.
                activity.recreate();
                ((MainRDActivity) activity).onRestarted();
            }
        }
    }

    /**
     * Saves the dark mode status in persistence and restarts the activity.
     *
     * @param value New state of the dark mode.
     */
    public void setDarkMode(boolean value) {
        // Stored before the restart, so the recreated activity reads the new mode. Unlike the
        // language change, onRestarted is not called here.
        settingsRepository.setDarkMode(value);
        if (activity instanceof MainRDActivity) {
            view.showLoading();
            ((MainRDActivity) activity).prepareRestart();
            activity.recreate();
        }
    }

    /**
     * Saves the local option in persistence and restarts the activity.
     */
    public void setLocalOption(boolean isChecked) {
        // Stored, then the host is restarted when it is a MainRDActivity.
        settingsRepository.setLocalOption(isChecked);
        if (activity instanceof MainRDActivity) {
            ((MainRDActivity) activity).prepareRestart();
            activity.recreate();
            ((MainRDActivity) activity).onRestarted();
        }
    }

    /**
     * Stores the default home section in persistence.
     *
     * @param pos
     */
    public void setDefaultScreen(final int pos) {
        // pos indexes AccountConstants.homeSections, the same array loadSections searched when it
        // chose the selected index.
        String itemSelected = AccountConstants.homeSections[pos];
        settingsRepository.setDefaultScreen(itemSelected);
        Bundle bundle = new Bundle();
        bundle.putString("screen", itemSelected);
        AnalyticsHelper.trackEvent(this.context, "changed_defult_screen", bundle);
    }

    /**
     * Stores the selected account and refreshes the related views.
     *
     * @param selectedBroker
     */
    public void setSelectedBroker(int selectedBroker) {
        // Acts only on a real change: it stores the id, shows and checks that account's keys,
        // reloads the position mode and refreshes the main activity.
        if (selectedAccountId != selectedBroker) {
            selectedAccountId = selectedBroker;
            settingsRepository.setSelectedAccountId(selectedAccountId);
            refreshAccountView(false);
            loadPositionMode();
            refreshMainActivity();
        }
    }

    /**
     * Stores the testnet switch value in persistence and restarts the activity.
     *
     * @param value
     */
    public void setTestnetMode(boolean value) {
        // Compares with the stored value, so repeating the current state neither writes nor
        // restarts.
        boolean testnetMode = settingsRepository.isTestnetEnabled();
        if (value != testnetMode) {
            settingsRepository.setTestnetEnabled(value);
            if (activity instanceof MainRDActivity) {
                view.showLoading();
                // The interactor cache is cleared before the activity is recreated in the other
                // mode.
                apiKeyInteractor.clearRepositoryCache();
                ((MainRDActivity) activity).prepareRestart();
                activity.recreate();
            }
        }
    }

    /**
     * Asks the user to confirm the testnet change.
     *
     * @param isChecked
     */
    public void showTestnetConfirm(boolean isChecked) {
        // Picks the enable or disable confirmation text from the requested state and passes that
        // state back to the view.
        int stringId = isChecked ? R.string.enable_testnet_mode_confirm_text : R.string.disable_testnet_mode_confirm_text;
        String text = context.getString(stringId);
        view.showTestnetConfirm(text, isChecked);
    }

    /**
     * Stores the primary currency and refreshes the main activity.
     */
    public void setPrimaryCurrency(String selected) {
        settingsRepository.setPrimaryCurrency(selected);
        refreshMainActivity();
    }

    /**
     * Stores the selected exchange.
     *
     * @param pos
     */
    public void setExchange(int pos) {
        // pos must index the list loadExchangeNames built. That list is empty until its callback
        // has delivered data.
        String selection = (String) exchangeNames.get(pos);
        if (!selection.equalsIgnoreCase(selectedExchange)) {
            selectedExchange = selection;
            exchangeInteractor.setSelectedExchange(selectedExchange);
        }
    }

    /**
     * Only a MainRDActivity host is told to refresh its settings; any other host is left alone.
     */
    private void refreshMainActivity() {
        if (activity instanceof MainRDActivity) {
            ((MainRDActivity) activity).refreshSettings();
        }
    }

    /**
     * Sets the selected broker account by index.
     *
     * @param pos
     */
    public void selectBrokerAccount(int pos) {
        // Changes only the slot being edited, then shows its credentials. The stored selection
        // stays until resetAccount or setAccountIndex.
        selectedBrokerAccount = pos;
        refreshBrokerItem(false);
        view.updateBrokerAccountSelection();
    }

    /**
     * Stores the notify switch value in persistence.
     *
     * @param isChecked
     */
    public void setNotifyEnabled(boolean isChecked) {
        this.settingsRepository.setNotifyEnabled(isChecked);
    }

    /**
     * Asks the user to confirm the broker account change.
     */
    public void confirmBrokerAccount() {
        // Slot 0 is committed at once. Any other slot first needs the user to confirm.
        String message = context.getString(R.string.select_broker_account_confirm_text);
        if (selectedBrokerAccount > 0) {
            view.showBrokerAccountConfirm(message);
        } else {
            resetAccount();
        }
    }

    /**
     * Stores the selected broker account and refreshes the related views.
     */
    public void resetAccount() {
        // Commits the edited slot as the stored selection, then reloads the position mode and the
        // broker list for it.
        setAccountIndex(selectedBrokerAccount);
        loadPositionMode();
        refreshBrokerView();
    }

    /**
     * Stores the broker account index and refreshes the main activity.
     *
     * @param pos
     */
    public void setAccountIndex(int pos) {
        settingsRepository.setSelectedBrokerAccount(pos);
        refreshMainActivity();
    }

    /**
     * Stores the exchange switch value in persistence.
     *
     * @param checked
     */
    public void setExchangeEnabled(boolean checked) {
        // Turning the exchange off also turns broker mode off and refreshes the host's trading
        // mode. The sections and the account view are rebuilt afterwards.
        settingsRepository.setExchangeEnabled(checked);
        if (!checked) {
            settingsRepository.setBrokerMode(false);
            if (activity instanceof MainRDActivity) {
                ((MainRDActivity) activity).refreshTradingMode();
            }
        }
        refreshPositionViews();
        refreshPositionMode();
        refreshMainActivity();
    }

    /**
     * Stores the broker switch value in persistence. Returns false when the user is not logged.
     *
     * @param checked
     */
    public boolean setBrokerEnabled(boolean checked) {
        // A user who is not logged in gets a message, and false is returned before anything is
        // stored.
        boolean userIsLogged = AppSettings2.getInstance(context).isUserLoggedIn();
        if (!userIsLogged) {
            showUserNotLogged();
            return false;
        }
        // Broker mode is stored first. The host then refreshes the trading mode when it is turned
        // on, or resets it when turned off.
        settingsRepository.setBrokerMode(checked);
        if (activity instanceof MainRDActivity) {
            if (checked) {
                ((MainRDActivity) activity).refreshTradingMode();
            } else {
                ((MainRDActivity) activity).resetTradingMode();
            }
        }
        refreshMainActivity();
        if (checked) {
            view.showBrokerSection();
            view.hideExchangeSection();
        } else {
            view.hideBrokerSection();
            view.showExchangeSection();
        }
        return true;
    }

    /**
     * Stores the show positions switch value in persistence.
     *
     * @param isChecked
     */
    public void setShowPositions(boolean isChecked) {
        settingsRepository.setShowPositions(isChecked);
    }

    /**
     * Stores the futures switch value in persistence.
     *
     * @param isChecked
     */
    public void setFuturesEnabled(boolean isChecked) {
        // The futures options follow the switch immediately, with no check of bot features.
        settingsRepository.setFuturesEnabled(isChecked);
        if (isChecked) {
            view.showFuturesOptions();
        } else {
            view.hideFuturesOptions();
        }
    }

    /**
     * Stores the auto save switch value in persistence.
     *
     * @param isChecked
     */
    public void setAutoSave(boolean isChecked) {
        settingsRepository.setAutoSave(isChecked);
    }

    /**
     * The help screen opens at a numeric section, with an optional anchor string. An empty string
     * is passed where no anchor is wanted.
     */
    private void openHelpScreen(int selectedItem, String packageName) {
        Navigator.openHelpSection(activity, selectedItem, packageName);
    }

    /**
     * Displays the account validation help.
     */
    public void openAccountValidation() {
        openHelpScreen(3, "account-validation");
    }

    public void openDefaultScreen() {
        openHelpScreen(4, "");
    }

    public void openAccountScreen() {
        openHelpScreen(3, "");
    }

    /**
     * Displays the exchange api key qr reader.
     */
    public void openApiKeyQr() {
        AnalyticsHelper.logEvent(this.context, "api_key_qr");
        // All four flags are false and the slot is 0 for the exchange account reader. The other
        // readers below set one or two flags, and the broker readers also pass the edited slot.
        Navigator.openQrReader(activity, false, false, false, false, 0);
    }

    /**
     * Displays the futures api key qr reader.
     */
    public void openFuturesQr() {
        AnalyticsHelper.logEvent(this.context, "futures_api_key_qr");
        Navigator.openQrReader(activity, false, false, true, false, 0);
    }

    /**
     * Displays the broker api key qr reader.
     */
    public void openBrokerApiKeyQr() {
        AnalyticsHelper.logEvent(this.context, "broker_api_key_qr");
        Navigator.openQrReader(activity, false, false, false, true, selectedBrokerAccount);
    }

    /**
     * Opens the api key help email.
     */
    public void openApiKeyHelp() {
        showApiKeyHelp();
    }

    /**
     * Displays the bot api key qr reader.
     */
    public void openBotApiKeyQr() {
        AnalyticsHelper.logEvent(this.context, "bot_api_key_qr");
        Navigator.openQrReader(activity, false, true, false, false, 0);
    }

    /**
     * Displays the broker futures api key qr reader.
     */
    public void openFuturesApiKeyQr() {
        AnalyticsHelper.logEvent(this.context, "broker_futures_api_key_qr");
        // Both the futures and broker flags are set. readQrCode tests the broker bit before the
        // others, so these keys land in the edited broker slot.
        Navigator.openQrReader(activity, false, false, true, true, selectedBrokerAccount);
    }

    /**
     * Hands on the text of a QR code that the device's scanner read for one of the readers above;
     * the request code says which (Navigator.openQrReader: bot 1, futures 2, broker 4, the broker
     * account from bit 4 on). The exchange account's keys are checked with the exchange, which
     * records the login, then stored in the selected slot and checked there; keys the exchange
     * refuses show its message and nothing is stored. The other readers' keys are read from the
     * code into their fields and saved as typed keys are.
     */
    public void readQrCode(final String code, int request) {
        // Any of the three low bits means a bot, futures or broker reader. For example, request 37
        // (binary 100101) has bits 1 and 4 set, takes the broker branch, and 37 >> 4 & 0x3FF picks
        // slot 2.
        if ((request & 7) != 0) {
            APICredentials keys = apiKeyInteractor.getApiCredentials(code);
            if (keys == null) {
                view.showError(context.getString(R.string.qr_code_without_keys));
            } else if ((request & 4) != 0) {
                // 0x3FF keeps ten bits of the shifted request, so slots 0 to 1023 can be
                // addressed.
                selectBrokerAccount(request >> 4 & 0x3FF);
                view.showBrokerApiKey(keys.getApiKey());
                view.showBrokerApiSecret(keys.getApiSecret());
                // The submit methods pass a null passphrase. Scanned keys that equal the stored
                // ones are not checked again unless the dirty flag is set.
                submitBrokerKeys(keys.getApiKey(), keys.getApiSecret());
            } else if ((request & 1) != 0) {
                view.showBotApiKey(keys.getApiKey());
                view.showBotApiSecret(keys.getApiSecret());
                submitBotKeys(keys.getApiKey(), keys.getApiSecret());
            } else {
                view.showFuturesApiKey(keys.getApiKey());
                view.showFuturesApiSecret(keys.getApiSecret());
                submitFuturesKeys(keys.getApiKey(), keys.getApiSecret());
            }
            return;
        }
        // The exchange path chains three asynchronous steps: verify the code, connect it to the
        // selected account, then check the key. The loading indicator is hidden either at the
        // first failure or after the last step.
        view.showLoading();
        apiKeyInteractor.verifyApiCredentials(code, new BooleanResultCallback() {
            @Override
            public void onResult(boolean success, GenericError error) {
                if (!success) {
                    view.hideLoading();
                    showScannedKeysStatus(false, error);
                    return;
                }
                // The broker info delivered to this listener is not read. Only the completion
                // starts the key check.
                settingsRepository.connectAccount(code, selectedAccountId, new BrokerInfoListener() {
                    @Override
                    public void onResult(BrokerInfoItem data) {
                        apiKeyInteractor.checkApiKey(code, new KeyValidationCallback() {
                            @Override
                            public void onResult(boolean valid, GenericError error) {
                                view.hideLoading();
                                // The fields are refilled from whatever the repository now holds
                                // as the current key and secret, not from the scanned text.
                                view.showApiKey(settingsRepository.getCurrentApiKey());
                                view.showApiSecret(settingsRepository.getCurrentApiSecret());
                                view.onApiKeysRestored();
                                refreshFuturesInfo();
                                showScannedKeysStatus(valid, error);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * needsRetry follows the scan result, so a later save of unchanged keys shows the
     * stored-invalid message only after a failed scan.
     */
    private void showScannedKeysStatus(boolean valid, GenericError error) {
        needsRetry = !valid;
        if (valid) {
            view.showApiKeysSaved();
        } else if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
            view.showApiKeysError(error.getMessage());
        } else {
            view.showApiKeysInvalid();
        }
    }

    /**
     * Displays the api keys guide.
     */
    public void openApiKeysGuide() {
        AnalyticsHelper.logEvent(this.context, "api_keys_guide");
        Navigator.openApiKeysGuide(activity);
    }

    /**
     * Launches the sharing intent.
     */
    public void shareApp() {
        // Sends plain text through ACTION_SEND, with the store link formatted into the localized
        // share message.
        AnalyticsHelper.logShare(this.context);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(context.getString(R.string.generic_share_text), "https://play.google.com/store/apps/details?id=com.example.tradingapp"));
        shareIntent.setType("text/plain");
        activity.startActivity(shareIntent);
    }

    /**
     * Copies the ip list to the clipboard.
     */
    public void copyIpList() {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("IP List", settingsRepository.getIpList().replaceAll(",", " ")));
        // Logged after the clip is set. The copied text has every comma of the stored list
        // replaced by a space, so a stored "a,b" is pasted as "a b".
        AnalyticsHelper.logEvent(this.context, "copy_api_ip_list");
        StringUtils.showToast(context, context.getString(R.string.ip_list_copied), 0);
    }

    /**
     * Opens google play in order to ask the user to rate the app.
     */
    public void openRateApp() {
        // Uses the market scheme. Any exception from starting the activity, such as when no app
        // handles it, is ignored, and the event is still logged.
        Uri uri = Uri.parse("market://details?id=com.example.tradingapp");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "rate_settings");
    }

    /**
     * Stores the sync switch value in persistence.
     *
     * @param isChecked
     */
    public void setSyncEnabled(boolean isChecked) {
        settingsRepository.setSyncEnabled(isChecked);
    }

    /**
     * Stores the default account name and refreshes the main activity.
     */
    public void setDefaultAccountName(String selectedName) {
        settingsRepository.setDefaultAccountName(selectedName);
        refreshMainActivity();
    }

    /**
     * Stores the sound switch value in persistence.
     *
     * @param isChecked
     */
    public void setSoundOn(boolean isChecked) {
        settingsRepository.setSoundOn(isChecked);
    }

    /**
     * Stores the user id of the selected broker account.
     */
    public void setBrokerUserId(String userId) {
        // The user id is stored for the edited slot. The main activity refreshes only when that
        // slot is also the stored selected one.
        settingsRepository.setBrokerUserId(userId, selectedBrokerAccount);
        if (selectedBrokerAccount == settingsRepository.getSelectedBrokerAccount()) {
            refreshMainActivity();
        }
    }

    /**
     * Each link method below follows the same steps: parse the URL stored in the repository, send
     * ACTION_VIEW, ignore any launch exception, then log that link's event.
     */
    public void openWeb() {
        Uri uri = Uri.parse(settingsRepository.getWebUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "web_url");
    }

    public void openTwitter() {
        Uri uri = Uri.parse(settingsRepository.getTwitterUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "follow_twitter");
    }

    public void openTelegram() {
        Uri uri = Uri.parse(settingsRepository.getTelegramUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "follow_telegram");
    }

    public void openFacebook() {
        Uri uri = Uri.parse(settingsRepository.getFacebookUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "follow_facebook");
    }

    public void openYoutube() {
        Uri uri = Uri.parse(settingsRepository.getYoutubeUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "follow_youtube");
    }

    public void openMedium() {
        Uri uri = Uri.parse(settingsRepository.getMediumUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "follow_medium");
    }

    public void openReddit() {
        Uri uri = Uri.parse(settingsRepository.getRedditUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "follow_reddit");
    }

    public void openRedditPremium() {
        Uri uri = Uri.parse(settingsRepository.getRedditPremiumUrl());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(goToMarket);
        } catch (Exception e) {
        }
        AnalyticsHelper.logEvent(this.context, "follow_reddit_premium");
    }

    /**
     * Opens the privacy policy view.
     */
    public void openPrivacyPolicy() {
        // The policy URL comes from the repository and opens in the app's own web page screen
        // through Navigator, not an external browser.
        AnalyticsHelper.logEvent(this.context, "privacy_policy");
        String privacyPolicy = settingsRepository.getPrivacyPolicyUrl();
        Navigator.openWebPage(activity, privacyPolicy);
    }

    /**
     * Opens the terms and conditions view.
     */
    public void openTerms() {
        AnalyticsHelper.logEvent(this.context, "terms_and_conditions");
        String terms = settingsRepository.getTermsUrl();
        Navigator.openWebPage(activity, terms);
    }

    /**
     * Opens the support email client.
     */
    public void openSupportEmail() {
        // Both support entry points share contactSupport, so they behave the same.
        contactSupport();
    }

    /**
     * Opens the support email client.
     */
    public void sendSupportEmail() {
        contactSupport();
    }

    /**
     * Opens the support email client, adding the affiliate link when there is one.
     */
    private void contactSupport() {
        // The affiliate link arrives asynchronously, and the email is started only inside the
        // callback.
        this.settingsRepository.getAffiliateLink(new AffiliateService.AffiliateLinkCallback() {
            @Override
            public void onResult(String link) {
                String affiliateLink = "";
                // With no link, the body stays empty. With a link, the formatted line is framed by
                // the two fixed rule lines, followed by a blank line.
                if (link != null && !link.isEmpty()) {
                    affiliateLink = "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n" + String.format(context.getString(R.string.my_affiliate_link_colon), link) + "\n\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n\n";
                }
                EmailIntentBuilder.from(activity)
                        .to("support@mail.example")
                        .subject(context.getString(R.string.support_email_subject) + " (Binance)")
                        .body(affiliateLink)
                        .start();
            }
        });
    }

    /**
     * Opens the api key help email client, adding the affiliate link when there is one.
     */
    public void showApiKeyHelp() {
        // The affiliate block, when present, goes before the help text, and the subject uses the
        // help-specific string.
        this.settingsRepository.getAffiliateLink(new AffiliateService.AffiliateLinkCallback() {
            @Override
            public void onResult(String link) {
                String apiKeyBody = context.getString(R.string.support_email_body_api_key_help);
                if (link != null && !link.isEmpty()) {
                    apiKeyBody = "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n" + String.format(context.getString(R.string.my_affiliate_link_colon), link) + "\n\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n\n" + apiKeyBody;
                }
                EmailIntentBuilder.from(activity)
                        .to("support@mail.example")
                        .subject(context.getString(R.string.support_email_subject_api_key_help) + " (Binance)")
                        .body(apiKeyBody)
                        .start();
            }
        });
    }

    /**
     * Resets the indicators settings.
     */
    public void resetIndicators() {
        // Resets and confirms only while a view is attached.
        if (view != null) {
            this.settingsRepository.resetIndicators();
            view.showMessage(context.getString(R.string.indicators_reseted_text));
        }
    }

    /**
     * Refreshes the account, broker and testnet views from persistence.
     */
    private void refreshPositionMode() {
        // A true value here means broker mode. The same toggle is repeated inside
        // refreshPositionViews further down.
        boolean exchangeModeEnabled = settingsRepository.isBrokerMode();
        if (exchangeModeEnabled) {
            view.showBrokerSection();
            view.hideExchangeSection();
        } else {
            view.hideBrokerSection();
            view.showExchangeSection();
        }
        // Passing true lets the view refresh its summary together with the account.
        refreshAccountView(true);
        view.initAccountSection();
        view.initBotKeysSection();
        view.initFuturesKeysSection();
        // When the broker account is not fixed, the edited slot is reset to the stored slot before
        // refreshPositionViews reads that slot's credentials. When it is fixed, the edited slot
        // keeps its current value.
        if (!settingsRepository.isBrokerAccountFixed()) {
            view.showBrokerAccountSelector();
            selectedBrokerAccount = settingsRepository.getSelectedBrokerAccount();
        } else {
            view.hideBrokerAccountSelector();
        }
        refreshPositionViews();
        // The testnet option is shown only when the repository says testnet is available.
        if (settingsRepository.isTestnetAvailable()) {
            view.showTestnetOption();
        } else {
            view.hideTestnetOption();
        }
    }

    /**
     * Stores the selected bot account and refreshes the bot keys.
     *
     * @param mode
     */
    public void setExchangeId(int mode) {
        // A new bot account is stored, and refreshTradingSettings(true) shows its keys and checks
        // them.
        if (selectedMode != mode) {
            selectedMode = mode;
            settingsRepository.setSelectedBotAccount(selectedMode);
            refreshTradingSettings(true);
        }
    }

    /**
     * Stores the selected buy price type.
     *
     * @param pos
     */
    public void setDefaultBuyPrice(int pos) {
        // pos is mapped through OrderEnums.PriceTypes.codes, the same array the selector index was
        // computed against.
        String newPriceType = OrderEnums.PriceTypes.codes[pos];
        settingsRepository.setDefaultBuyPrice(newPriceType);
        Bundle bundle = new Bundle();
        bundle.putString("defaultBuyPrice", newPriceType);
        AnalyticsHelper.trackEvent(this.context, "changed_default_buy_price", bundle);
    }

    /**
     * Stores the selected sell price type.
     *
     * @param pos
     */
    public void setDefaultSellPrice(int pos) {
        String newPriceType = OrderEnums.PriceTypes.codes[pos];
        settingsRepository.setDefaultSellPrice(newPriceType);
        Bundle bundle = new Bundle();
        bundle.putString("defaultSellPrice", newPriceType);
        AnalyticsHelper.trackEvent(this.context, "changed_default_sell_price", bundle);
    }

    /**
     * Stores the hedge switch value; turning it on turns the margin mode switch off.
     *
     * @param isChecked
     */
    public void setHedgeFlag(boolean isChecked) {
        // Hedge and isolated margin exclude each other. Turning hedge on clears the margin switch
        // on screen and in storage.
        settingsRepository.setHedgeEnabled(isChecked);
        if (isChecked && settingsRepository.isMarginModeIsolated()) {
            view.setMarginModeChecked(false);
            settingsRepository.setMarginModeIsolated(false);
        }
    }

    /**
     * Stores the margin switch value.
     *
     * @param isChecked
     */
    public void setMarginEnabled(boolean isChecked) {
        settingsRepository.setMarginEnabled(isChecked);
    }

    /**
     * Stores the margin mode switch value; turning it on turns the hedge switch off.
     *
     * @param isChecked
     */
    public void setMarginMode(boolean isChecked) {
        // The reverse of setHedgeFlag: turning isolated margin on clears hedge on screen and in
        // storage.
        settingsRepository.setMarginModeIsolated(isChecked);
        if (isChecked && settingsRepository.isHedgeEnabled()) {
            view.setHedgeChecked(false);
            settingsRepository.setHedgeEnabled(false);
        }
    }

    /**
     * Stores the reduce only switch value.
     *
     * @param isChecked
     */
    public void setReduceOnly(boolean isChecked) {
        settingsRepository.setReduceOnly(isChecked);
    }

    /**
     * Opens the biometric setup when enabled, otherwise turns the biometric login off.
     *
     * @param isChecked
     */
    public void setBiometricLogin(boolean isChecked) {
        // Turning it on only opens the setup screen and stores nothing here. Turning it off is
        // stored directly.
        if (isChecked) {
            Navigator.openBiometricSetup(activity);
        } else {
            settingsRepository.setBiometricLogin(false);
        }
    }

    /**
     * Sends the new position mode to the backend and shows the error if it fails.
     *
     * @param mode
     */
    public void changePositionMode(final String mode) {
        // The loading indicator shows until the backend answers. positionMode changes only when no
        // error comes back.
        view.showLoading();
        positionModeInteractor.setPositionMode(mode, new BotKeyResultCallback() {
            @Override
            public void onResult(GenericError error) {
                if (view != null && !canceled) {
                    view.hideLoading();
                    if (error == null) {
                        positionMode = mode;
                    } else {
                        String errorMessage;
                        // The message is chosen in order: no connection, then no open positions
                        // (the keys-invalid text), then the backend message, or the generic update
                        // error when that message is empty.
                        ConnectionChecker connectionChecker = ConnectionChecker.getInstance(context);
                        if (!connectionChecker.isConnected()) {
                            errorMessage = context.getString(R.string.connection_error);
                        } else if (!apiKeyInteractor.hasOpenPositions()) {
                            errorMessage = context.getString(R.string.position_mode_api_keys_invalid_error);
                        } else {
                            errorMessage = error.getMessage();
                            if (errorMessage == null || errorMessage.isEmpty()) {
                                errorMessage = context.getString(R.string.position_mode_update_error);
                            }
                        }
                        view.showPositionModeError(errorMessage);
                        // After a failure the selector is rebuilt from the interactor's state, so
                        // the switch returns to the mode actually in effect.
                        loadPositionModes();
                    }
                }
            }
        });
    }

    /**
     * Shows the stored bot credentials and validates them if asked.
     */
    private void refreshTradingSettings(boolean loadPositions) {
        view.showBotAccountLabel(settingsRepository.getBotApiLabel());
        view.showBotApiKey(settingsRepository.getBotApiKey());
        view.showBotApiSecret(settingsRepository.getBotApiSecret());
        view.showBotApiPassphrase(settingsRepository.getBotApiPassphrase());
        // Keys are checked only when asked. setExchangeId passes true so that a new bot account is
        // checked.
        if (loadPositions) {
            validateBotKeys(settingsRepository.getBotApiKey(), settingsRepository.getBotApiSecret());
        }
        // Re-reads the stored bot account so the field and the selector agree with storage.
        selectedMode = settingsRepository.getSelectedBotAccount();
        view.showSelectedBotAccount(selectedMode);
    }

    public void setSpareOption(boolean isChecked) {
        settingsRepository.setSpareOption(isChecked);
    }

    public void setAutoTradingEnabled(boolean isChecked) {
        settingsRepository.setAutoTradingEnabled(isChecked);
    }

    public void setLiveMode(boolean isChecked) {
        settingsRepository.setLiveMode(isChecked);
    }

    /**
     * Stores and shows the percentage once it has been validated.
     */
    public void setStopLossPercent(String value) {
        // Accepts 0 to 100 inclusive. For example, "12.5" is stored and shown, while "150" or
        // "abc" shows the error and puts the stored value back in the field.
        double newValue = 0.0;
        if (!isPercentageInRange(value)) {
            view.showError(context.getString(R.string.invalid_percentage));
            newValue = settingsRepository.getStopLossPercent();
            view.showStopLossPercent(newValue);
            return;
        }
        newValue = Double.parseDouble(value);
        settingsRepository.setStopLossPercent(newValue);
        view.showStopLossPercent(newValue);
    }

    /**
     * Stores and shows the percentage once it has been validated.
     */
    public void setStopPercent(String value) {
        // Same range and rollback as setStopLossPercent, applied to the stop percent.
        double newValue = 0.0;
        if (!isPercentageInRange(value)) {
            view.showError(context.getString(R.string.invalid_percentage));
            newValue = settingsRepository.getStopPercent();
            view.showStopPercent(newValue);
            return;
        }
        newValue = Double.parseDouble(value);
        settingsRepository.setStopPercent(newValue);
        view.showStopPercent(newValue);
    }

    /**
     * Stores and shows the trailing stop percentage once it has been validated.
     */
    public void setTrailingStopPercent(String value) {
        // Same 0 to 100 check and rollback, for the trailing stop percent.
        double newValue = 0.0;
        if (!isPercentageInRange(value)) {
            view.showError(context.getString(R.string.invalid_percentage));
            newValue = settingsRepository.getTrailingStopPercent();
            view.showTrailingStopPercent(newValue);
            return;
        }
        newValue = Double.parseDouble(value);
        settingsRepository.setTrailingStopPercent(newValue);
        view.showTrailingStopPercent(newValue);
    }

    /**
     * Stores and shows the spare units once they have been validated.
     */
    public void setSpareUnits(String value) {
        // Accepts 0 to 10 inclusive. For example, "12" is rejected and the stored units are shown
        // again.
        double newValue = 0.0;
        if (!isValidUnits(value)) {
            view.showError(context.getString(R.string.invalid_units));
            newValue = settingsRepository.getSpareUnits();
            view.showSpareUnits(newValue);
            return;
        }
        newValue = Double.parseDouble(value);
        settingsRepository.setSpareUnits(newValue);
        view.showSpareUnits(newValue);
    }

    /**
     * Stores and shows the buy multiplier, rounded down to three decimals, once it has been validated.
     */
    public void setBuyMultiplier(String value) {
        double newValue = 0.0;
        // The value must be at least 0.001, the smallest value kept by the three-decimal rounding,
        // so "0", "0.0004" and negative values are rejected and the stored value is shown again.
        if (!isPositiveNumber(value) || Double.parseDouble(value) < 0.001) {
            view.showError(context.getString(R.string.invalid_buy_multiplier_error));
            newValue = settingsRepository.getBuyMultiplier();
            view.showBuyMultiplier(newValue);
            return;
        }
        DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
        f.setRoundingMode(RoundingMode.DOWN);
        f.applyPattern("0.###");
        // The number is cut to three decimals toward zero before it is stored. For example,
        // "1.23456" becomes "1.234", and "0.0019" becomes "0.001". Double.parseDouble reads the
        // formatted text back, so
        // OrderEnums.NumberLocale.locale must use '.' as its decimal mark.
        newValue = Double.parseDouble(f.format(Double.valueOf(value)));
        settingsRepository.setBuyMultiplier(newValue);
        view.showBuyMultiplier(newValue);
    }

    /**
     * Stores and shows the sell multiplier, rounded down to three decimals, once it has been validated.
     */
    public void setSellMultiplier(String value) {
        double newValue = 0.0;
        // Same check and three-decimal cut toward zero as setBuyMultiplier. For example, "2.0009"
        // is stored as 2.0. isPositiveNumber runs first, so non-numeric text never reaches the
        // second parse.
        if (!isPositiveNumber(value) || Double.parseDouble(value) < 0.001) {
            view.showError(context.getString(R.string.invalid_sell_multiplier_error));
            newValue = settingsRepository.getSellMultiplier();
            view.showSellMultiplier(newValue);
            return;
        }
        DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
        f.setRoundingMode(RoundingMode.DOWN);
        f.applyPattern("0.###");
        newValue = Double.parseDouble(f.format(Double.valueOf(value)));
        settingsRepository.setSellMultiplier(newValue);
        view.showSellMultiplier(newValue);
    }

    /**
     * Stores and shows the investment amount once it has been validated.
     */
    public void setInvestmentAmount(String value) {
        // The amount uses the 0 to 100 percent check. The cast then drops any fraction, so "55.9"
        // is stored as 55.
        if (!isValidPercent(value)) {
            view.showError(context.getString(R.string.invalid_amount_error));
            int newValue2 = settingsRepository.getInvestmentAmount();
            view.showInvestmentAmount(newValue2);
            return;
        }
        int newValue = (int) Double.parseDouble(value);
        settingsRepository.setInvestmentAmount(newValue);
        view.showInvestmentAmount(newValue);
    }

    /**
     * Changes the position mode when the selected one differs from the current one.
     */
    public void setPositionModeByIndex(final int pos) {
        // Index 0 means one-sided and any other index means hedge, matching the order of
        // positionModeNames.
        String positionModeSelected = pos == 0 ? "ONE_SIDED" : "HEDGE";
        if (positionModeSelected != positionMode) {
            changePositionMode(positionModeSelected);
        }
    }

    /**
     * Refreshes the view with the stored settings.
     */
    public void onResume() {
        Logger.log(activity, "SettingsPresenter resume -> start");
        // From now on, empty exchange keys produce an error when checked.
        validationSilenced = false;
        selectedExchange = exchangeInteractor.getSelectedExchange();
        // The exchange list reloads asynchronously, and the selector appears when the callback
        // arrives.
        loadExchangeNames();
        view.setPremiumState(settingsRepository.isPremiumUser());
        view.setDarkModeChecked(settingsRepository.isDarkMode());
        view.setLocalOptionChecked(settingsRepository.isLocalOption());
        view.setSoundChecked(settingsRepository.isSoundOn());
        view.setBiometricLoginChecked(settingsRepository.isBiometricLogin());
        // Keys that were imported or updated elsewhere are shown again. Only the updated flag is
        // cleared; the imported flag is left as it is.
        if (settingsRepository.isApiKeysImported() || settingsRepository.isApiKeysUpdated()) {
            view.showApiAccountLabel(settingsRepository.getCurrentApiLabel());
            view.showApiKey(settingsRepository.getCurrentApiKey());
            view.showApiSecret(settingsRepository.getCurrentApiSecret());
            view.showApiPassphrase(settingsRepository.getCurrentApiPassphrase());
            view.onApiKeysRestored();
            settingsRepository.setApiKeysUpdated(false);
        }
        // Bot and futures keys are re-shown only when their own updated flag is set, and each flag
        // is cleared after the keys are shown.
        if (settingsRepository.isBotKeysUpdated()) {
            view.showBotAccountLabel(settingsRepository.getBotApiLabel());
            view.showBotApiKey(settingsRepository.getBotApiKey());
            view.showBotApiSecret(settingsRepository.getBotApiSecret());
            view.showBotApiPassphrase(settingsRepository.getBotApiPassphrase());
            view.onBotKeysRestored();
            settingsRepository.setBotKeysUpdated(false);
        }
        if (settingsRepository.isFuturesKeysUpdated()) {
            view.showFuturesApiKey(settingsRepository.getFuturesApiKey());
            view.showFuturesApiSecret(settingsRepository.getFuturesApiSecret());
            view.showFuturesApiPassphrase(settingsRepository.getFuturesApiPassphrase());
            view.onFuturesKeysRestored();
            settingsRepository.setFuturesKeysUpdated(false);
        }
        // Sections, slot credentials, biometric and PIN options are rebuilt, then the testnet
        // switch is synced.
        refreshPositionViews();
        refreshSwitches();
        view.initIpSection();
        String ip = settingsRepository.getIpList();
        view.showIpList(ip);
        String userId1 = settingsRepository.getApiUserId();
        if (userId1 == null || userId1.isEmpty()) {
            userId1 = "-";
        }
        view.showApiUserId(userId1);
        Logger.log(activity, "SettingsPresenter resume -> finished");
    }

    /**
     * Silences the api keys validation while hidden and refreshes the stored keys when shown again.
     */
    public void onHiddenChanged(boolean hidden) {
        // Hiding silences empty-key errors, and showing enables them again. On show, only the
        // updated flag is checked, not the imported one.
        validationSilenced = hidden;
        if (!hidden) {
            if (settingsRepository.isApiKeysUpdated()) {
                view.showApiAccountLabel(settingsRepository.getCurrentApiLabel());
                view.showApiKey(settingsRepository.getCurrentApiKey());
                view.showApiSecret(settingsRepository.getCurrentApiSecret());
                view.showApiPassphrase(settingsRepository.getCurrentApiPassphrase());
                view.onApiKeysRestored();
                settingsRepository.setApiKeysUpdated(false);
            }
            view.initIpSection();
            String ip = settingsRepository.getIpList();
            view.showIpList(ip);
            String userId = settingsRepository.getApiUserId();
            if (userId == null || userId.isEmpty()) {
                userId = "-";
            }
            view.showApiUserId(userId);
        }
    }

    /**
     * Stores the ip restriction status and shows the ip list.
     */
    public void setIpRestriction(boolean checked) {
        // The restriction is stored, then the IP list and API user id are shown again from
        // storage.
        settingsRepository.setIpRestriction(checked);
        String ip = settingsRepository.getIpList();
        view.showIpList(ip);
        String userId = settingsRepository.getApiUserId();
        if (userId == null || userId.isEmpty()) {
            userId = "-";
        }
        view.showApiUserId(userId);
    }

    public void pause() {
    }

    /**
     * Stores the auto close switch value in persistence.
     *
     * @param isChecked
     */
    public void setAutoClose(boolean isChecked) {
        this.settingsRepository.setAutoClose(isChecked);
    }

    /**
     * Stores the confirm exit switch value in persistence.
     *
     * @param isChecked
     */
    public void setConfirmExit(boolean isChecked) {
        this.settingsRepository.setConfirmExit(isChecked);
    }

    /**
     * Stores the trailing stop switch value in persistence.
     *
     * @param isChecked
     */
    public void setTrailingStop(boolean isChecked) {
        this.settingsRepository.setTrailingStop(isChecked);
    }

    /**
     * Refreshes the account views and position mode, and loads the exchanges if not loaded yet.
     */
    public void refreshPositions() {
        // Rebuilds the account views and reloads the position mode. The exchange list is fetched
        // only if it is still empty.
        refreshPositionMode();
        loadPositionMode();
        if (exchangeNames != null && exchangeNames.isEmpty()) {
            loadExchangeNames();
        }
    }

    /**
     * Stores the sound alerts switch value in persistence.
     *
     * @param isChecked
     */
    public void setSoundAlerts(boolean isChecked) {
        this.settingsRepository.setSoundAlerts(isChecked);
    }

    /**
     * Stores the notifications switch value in persistence.
     *
     * @param isChecked
     */
    public void setNotificationsEnabled(boolean isChecked) {
        this.settingsRepository.setNotificationsEnabled(isChecked);
    }

    public void setOrderAlertsEnabled(boolean isChecked) {
        this.settingsRepository.setOrderAlertsEnabled(isChecked);
    }

    public void setPriceAlertsEnabled(boolean isChecked) {
        this.settingsRepository.setPriceAlertsEnabled(isChecked);
    }

    /**
     * Stores the exchange api key and secret.
     *
     * @param apiKey
     * @param apiSecret
     */
    public void submitApiKeys(String apiKey, String apiSecret) {
        // The passphrase is passed as null. saveApiKeys hands it to setApiPassphrase whenever it
        // stores changed keys.
        saveApiKeys(apiKey, apiSecret, null);
    }

    /**
     * Stores the bot api key and secret.
     *
     * @param apiKey
     * @param apiSecret
     */
    public void submitBotKeys(String apiKey, String apiSecret) {
        saveBotKeys(apiKey, apiSecret, null);
    }

    /**
     * Stores the futures api key and secret.
     *
     * @param apiKey
     * @param apiSecret
     */
    public void submitFuturesKeys(String apiKey, String apiSecret) {
        saveFuturesKeys(apiKey, apiSecret, null);
    }

    /**
     * Stores the broker api key and secret.
     *
     * @param apiKey
     * @param apiSecret
     */
    public void submitBrokerKeys(String apiKey, String apiSecret) {
        saveBrokerKeys(apiKey, apiSecret, null);
    }

    /**
     * Forces the exchange keys to be validated again on the next save.
     *
     * @param isChecked
     */
    public void setApiKeysDirty(boolean isChecked) {
        // Setting any of these dirty flags makes the next save of that credential set store and
        // check its keys even if they are unchanged.
        this.apiKeysDirty = isChecked;
    }

    /**
     * Forces the bot keys to be validated again on the next save.
     *
     * @param isChecked
     */
    public void setBotKeysDirty(boolean isChecked) {
        this.botKeysDirty = isChecked;
    }

    /**
     * Forces the futures keys to be validated again on the next save.
     *
     * @param isChecked
     */
    public void setFuturesKeysDirty(boolean isChecked) {
        this.futuresKeysDirty = isChecked;
    }

    /**
     * Forces the broker keys to be validated again on the next save.
     *
     * @param isChecked
     */
    public void setBrokerKeysDirty(boolean isChecked) {
        this.brokerKeysDirty = isChecked;
    }

    public void setCanTrade(boolean isChecked) {
        this.settingsRepository.setCanTrade(isChecked);
    }

    /**
     * Shows the language selector.
     */
    public void reloadLanguage() {
        // Shows languageNames as loadLanguages left it, with the stored language selected.
        loadLanguageSelection();
    }

    public void refreshPaymentInfo() {

    }

    /**
     * Shows the testnet switch when testnet is available.
     */
    private void refreshSwitches() {
        // The switch shows the stored testnet state when testnet is available, and the option is
        // hidden otherwise.
        if (settingsRepository.isTestnetAvailable()) {
            boolean value = settingsRepository.isTestnetEnabled();
            view.setTestnetChecked(value);
        } else {
            view.hideTestnetOption();
        }
    }

    /**
     * Warns the user that they are not logged.
     */
    private void showUserNotLogged() {
        String message = context.getString(R.string.broker_user_not_logged_message);
        view.showUserNotLogged(message);
    }

    /**
     * Loads the position mode of the current wallet type and shows it.
     */
    private void loadPositionMode() {
        // The wallet type is read when the call is made. When the load finishes, the selector is
        // rebuilt through loadPositionModes.
        final String positionType = this.settingsRepository.getWalletType();
        this.apiKeyInteractor.loadPositionMode(positionType, new PositionModeCallback() {
            @Override
            public void onResult(PositionModeResponse data) {
                loadPositionModes();
            }
        });
    }

    /**
     * Shows the position mode selector for futures wallets, hides it otherwise.
     */
    public void loadPositionModes() {
        // The two labels are added only on the first call, so repeated refreshes keep exactly two
        // entries.
        if (positionModeNames.isEmpty()) {
            positionModeNames.add(context.getString(R.string.one_sided));
            positionModeNames.add(context.getString(R.string.hedge));
        }
        String positionType = this.settingsRepository.getWalletType();
        // Only the FUTURES and FUT_COIN_M wallet types, compared ignoring case, show the selector.
        // Any other type clears positionMode to "".
        if (positionType.equalsIgnoreCase("FUTURES") || positionType.equalsIgnoreCase("FUT_COIN_M")) {
            // The interactor's answer decides the mode. True selects hedge at index 1, false
            // selects one-sided at index 0.
            boolean hedgeMode = this.apiKeyInteractor.isSymbolAvailable(positionType);
            positionMode = hedgeMode ? "HEDGE" : "ONE_SIDED";
            view.showPositionModeSelector(positionModeNames, hedgeMode ? 1 : 0);
            view.showPositionModeOption();
        } else {
            positionMode = "";
            view.hidePositionModeOption();
        }
    }

    /**
     * Loads the available exchanges and shows them with the selected one.
     */
    private void loadExchangeNames() {
        exchangeInteractor.loadExchanges(new ExchangeListCallback() {
            @Override
            public void onResult(TreeMap data, GenericError error) {
                if (view != null && !canceled) {
                    // A null result leaves the previous list and selector untouched.
                    if (data == null) {
                        return;
                    }
                    exchangeNames.clear();
                    // Entries come out in the TreeMap's key order and are upper-cased, so the
                    // selector is sorted by the original keys.
                    for (Map.Entry item : (Set<Map.Entry>) data.entrySet()) {
                        exchangeNames.add(((String) item.getKey()).toUpperCase());
                    }
                    // The stored exchange is matched ignoring case. No match selects the first
                    // entry.
                    String selected = exchangeInteractor.getSelectedExchange();
                    int positionIndex = 0;
                    for (Object item : exchangeNames) {
                        if (((String) item).equalsIgnoreCase(selected)) {
                            break;
                        }
                        ++positionIndex;
                    }
                    if (positionIndex >= exchangeNames.size()) {
                        positionIndex = 0;
                    }
                    view.showExchangeSelector(exchangeNames, positionIndex);
                }
            }
        });
    }

    /**
     * Stores the compact view switch value in persistence and restarts the activity.
     *
     * @param value
     */
    public void setCompactView(boolean value) {
        // Stored, then the host is restarted when it is a MainRDActivity.
        settingsRepository.setCompactView(value);
        if (activity instanceof MainRDActivity) {
            ((MainRDActivity) activity).prepareRestart();
            activity.recreate();
            ((MainRDActivity) activity).onRestarted();
        }
    }

    public void closeDialog() {
        view.closeDialog();
    }

    /**
     * Validates a value between 0 and 100.
     */
    public boolean isValidPercent(String value) {
        // Inclusive range from 0 to 100. "1e2" parses to 100 and passes. "NaN" parses, but fails
        // both comparisons, so it returns false.
        if (value == null) {
            return false;
        }
        try {
            double number = Double.parseDouble(value);
            if (number >= 0 && number <= 100) {
                return true;
            }
        } catch (NumberFormatException nfe) {
        }
        return false;
    }

    /**
     * Validates a percentage between 0 and 100.
     */
    private boolean isPercentageInRange(String value) {
        // Same inclusive 0 to 100 test as isValidPercent. Null or unparsable text returns false.
        if (value == null) {
            return false;
        }
        try {
            double number = Double.parseDouble(value);
            if (number >= 0.0 && number <= 100.0) {
                return true;
            }
        } catch (NumberFormatException nfe) {
        }
        return false;
    }

    /**
     * Validates a positive number according to user input.
     */
    public boolean isPositiveNumber(String value) {
        // Strictly greater than zero. "0" and "-1" return false, "0.5" returns true, and null or
        // non-numeric text returns false.
        try {
            return value != null ? Double.parseDouble(value) > 0.0 : false;
        } catch (NumberFormatException nfe) {
        }
        return false;
    }

    /**
     * Validates a units value between 0 and 10.
     */
    public boolean isValidUnits(String value) {
        // Inclusive range from 0 to 10. Null or unparsable text returns false.
        if (value == null) {
            return false;
        }
        try {
            double number = Double.parseDouble(value);
            if (number >= 0.0 && number <= 10.0) {
                return true;
            }
        } catch (NumberFormatException nfe) {
        }
        return false;
    }

    /**
     * Validates the exchange credentials and loads the position mode when they are valid.
     */
    private void validateApiKeys(String apiKey, String apiSecret) {
        // Any earlier status is cleared first. The empty-key error respects validationSilenced, so
        // the first refreshAll before onResume stays quiet.
        view.clearApiKeysStatus();
        if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
            if (!validationSilenced) {
                view.showError(context.getString(R.string.fill_both_api_keys_error));
            }
        } else {
            // When the interactor reports open positions, no network check runs; needsRetry is
            // cleared and the position mode is loaded.
            if (this.apiKeyInteractor.hasOpenPositions()) {
                this.needsRetry = false;
                this.loadPositionMode();
            } else {
                apiKeyInteractor.loadAccountInfo(new AccountInfoCallback() {
                    @Override
                    public void onResult(boolean success, GenericError error) {
                        if (view != null) {
                            if (success) {
                                needsRetry = false;
                                loadPositionMode();
                            } else {
                                // A failed check sets needsRetry and shows the exchange message,
                                // or the generic invalid text when there is none.
                                needsRetry = true;
                                if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    view.showApiKeysError(error.getMessage());
                                } else {
                                    view.showApiKeysInvalid();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Validates the bot credentials.
     */
    private void validateBotKeys(String apiKey, String apiSecret) {
        // Unlike the exchange check, the empty bot key error ignores validationSilenced.
        if (apiKey == null || apiKey.isEmpty() || apiSecret == null || apiSecret.isEmpty()) {
            view.showError(context.getString(R.string.fill_both_api_keys_bot_error));
        } else {
            // When the interactor reports pending orders, the bot keys count as valid without a
            // network check.
            if (this.apiKeyInteractor.hasPendingOrders()) {
                this.botKeysInvalid = false;
            } else {
                apiKeyInteractor.loadMarginModeInfo(new BooleanErrorCallback() {
                    @Override
                    public void onResult(boolean success, GenericError error) {
                        if (view != null) {
                            if (success) {
                                botKeysInvalid = false;
                            } else {
                                botKeysInvalid = true;
                                if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    view.showBotKeysError(error.getMessage());
                                } else {
                                    view.showBotKeysInvalid();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the broker info and shows it.
     */
    private void loadBrokerInfo() {
        // Broker info is fetched only with an account, a broker account, and a validated broker.
        // In any other case nothing is shown or changed.
        if (this.settingsRepository.hasAccount() && this.settingsRepository.hasBrokerAccount() && this.settingsRepository.isBrokerValidated()) {
            this.settingsRepository.fetchBrokerInfo(new BrokerInfoListener() {
                @Override
                public void onResult(BrokerInfoItem data) {
                    // The result goes to the view without the null check the other callbacks use.
                    view.showBrokerInfo(data);
                }
            });
        }
    }

}
