/*
 * Declares the calls a settings presenter makes on its screen. The interface has no default
 * methods and no fields, so it holds no state. Each method builds one section, fills a field or
 * switch with a value, opens a selector or confirmation, or reports how saving or checking a set
 * of keys turned out. The main account, bot, futures and broker key groups share one shape: calls
 * that show the stored key, secret and passphrase, then outcome calls for saved, error, invalid
 * and stored-invalid.
 */
package ui;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;

import java.util.ArrayList;

/**
 * The settings screen as its presenter sees it: the sections it sets up, the stored values and
 * keys it shows, the selectors and confirmations it opens, and the results of key checks.
 */
public interface SettingsView {

    /**
     * The init methods take no arguments, so no data passes through the interface at this step.
     */
    void initGeneralSection();

    void initExchangeSection();

    void initBotSection();

    void initFuturesSection();

    void initBrokerSection();

    void initTradingSection();

    void initLiveSection();

    void initAboutSection();

    void initSupportSection();

    void initSecuritySection();

    void initDisplaySection();

    void initIpSection();

    void initAccountSection();

    void initBotKeysSection();

    void initFuturesKeysSection();

    /**
     * The eight links arrive as separate strings in a fixed order, and the compiler cannot catch
     * two of them being swapped, so callers and implementers must agree on that order.
     */
    void showSocialLinks(String webUrl, String twitterUrl, String telegramUrl, String facebookUrl, String youtubeUrl, String mediumUrl, String redditUrl, String redditPremiumUrl);

    void showLanguage(String language);

    /**
     * Every selector call pairs a raw ArrayList of entries with an int position. Because the list
     * has no element type, the compiler checks nothing about what it holds.
     */
    void showLanguageSelector(ArrayList names, int selectedIndex);

    void showDefaultScreenSelector(ArrayList names, int selectedIndex);

    void showDefaultBuyPriceSelector(ArrayList names, int selectedIndex);

    void showDefaultSellPriceSelector(ArrayList names, int selectedIndex);

    void showExchangeSelector(ArrayList names, int selectedIndex);

    void showPrimaryCurrency(String currency);

    void showPositionModeSelector(ArrayList names, int selectedIndex);

    /**
     * Visibility comes as separate show and hide calls rather than one boolean, so the caller
     * picks the method that matches the state.
     */
    void showPositionModeOption();

    void hidePositionModeOption();

    void showApiAccountLabel(String label);

    void showApiKey(String apiKey);

    void showApiSecret(String apiSecret);

    void showApiPassphrase(String passphrase);

    void showSelectedAccount(int accountId, boolean refreshSummary);

    /**
     * The main account's outcomes are split more finely than the other groups'. They include saved
     * with or without sync, a retry, and separate calls that stop the loading state and clear the
     * status.
     */
    void showApiKeysSaved();

    void showApiKeysSavedWithSync();

    void showApiKeysRetry();

    void showApiKeysError(String message);

    void showApiKeysInvalid();

    /**
     * The stored-keys outcome is a separate call from showApiKeysInvalid, so the screen can treat
     * the two cases differently.
     */
    void showStoredApiKeysInvalid();

    void hideApiKeysLoading();

    void clearApiKeysStatus();

    void onApiKeysRestored();

    void showBotAccountLabel(String label);

    void showBotApiKey(String apiKey);

    void showBotApiSecret(String apiSecret);

    void showBotApiPassphrase(String passphrase);

    void showSelectedBotAccount(int accountId);

    void showBotKeysSaved();

    void showBotKeysError(String message);

    void showBotKeysInvalid();

    void showStoredBotKeysInvalid();

    void onBotKeysRestored();

    void showFuturesApiKey(String apiKey);

    void showFuturesApiSecret(String apiSecret);

    void showFuturesApiPassphrase(String passphrase);

    void showFuturesKeysSaved();

    void showFuturesKeysError(String message);

    void showFuturesKeysInvalid();

    void showStoredFuturesKeysInvalid();

    void onFuturesKeysRestored();

    void showBrokerSection();

    void hideBrokerSection();

    void showExchangeSection();

    void hideExchangeSection();

    void setupBrokerMode(boolean brokerMode, int selectedAccount, int maxAccounts);

    void setExchangeEnabledChecked(boolean checked);

    /**
     * Two account numbers are passed, the selected one and the edited one, and they may differ.
     */
    void showBrokerAccounts(int selectedAccount, int editedAccount, ArrayList accounts);

    void showBrokerAccountSelector();

    void hideBrokerAccountSelector();

    void updateBrokerAccountSelection();

    void showBrokerAccountConfirm(String message);

    void showBrokerUserId(String userId);

    void showBrokerApiKey(String apiKey);

    void showBrokerApiSecret(String apiSecret);

    void showBrokerApiPassphrase(String passphrase);

    void showBrokerKeyStatus(String status);

    void showBrokerKeysSaved();

    /**
     * Only the broker group has a pending outcome besides saved and invalid.
     */
    void showBrokerKeysPending();

    void showBrokerKeysInvalid();

    void showBrokerKeysError(String message);

    void showStoredBrokerKeysInvalid();

    void showBrokerInfo(BrokerInfoItem info);

    void setConfirmOrdersChecked(boolean checked);

    void setPremiumState(boolean premium);

    void setAutoTradingChecked(boolean checked);

    void setLiveModeChecked(boolean checked);

    void setMarginModeChecked(boolean checked);

    void setMarginEnabledChecked(boolean checked);

    void setHedgeChecked(boolean checked);

    void setReduceOnlyChecked(boolean checked);

    void setTrailingStopChecked(boolean checked);

    void setSyncChecked(boolean checked);

    void setCanTradeChecked(boolean checked);

    void setSpareOptionChecked(boolean checked);

    void setCompactViewChecked(boolean checked);

    void setShowPositionsChecked(boolean checked);

    void setDarkModeChecked(boolean checked);

    void setLocalOptionChecked(boolean checked);

    void setSoundChecked(boolean checked);

    void setBiometricLoginChecked(boolean checked);

    void setBiometricChecked(boolean checked);

    void setPinChecked(boolean checked);

    void setTestnetChecked(boolean checked);

    void showBiometricOption();

    void hideBiometricOption();

    void showPinOption();

    void hidePinOption();

    void showTestnetOption();

    void hideTestnetOption();

    void showSpareUnitsOption();

    void hideSpareUnitsOption();

    void showFuturesOptions();

    void hideFuturesOptions();

    void showBotOptions();

    void hideBotOptions();

    void showFuturesStatus();

    void hideFuturesStatus();

    void showFuturesStatusText(String status);

    void showSpareUnits(double units);

    /**
     * This call sets both percentages at once, while showStopLossPercent and showStopPercent each
     * take a single value.
     */
    void showStopPercents(double stopLoss, double takeProfit);

    void showStopLossPercent(double percent);

    void showStopPercent(double percent);

    void showBuyMultiplier(double multiplier);

    void showSellMultiplier(double multiplier);

    void showTrailingStopPercent(double percent);

    /**
     * The investment amount is an int while the other numeric values here are doubles, so a
     * fractional amount cannot reach the screen through this call.
     */
    void showInvestmentAmount(int amount);

    /**
     * The notification options: indicators, order alerts, price alerts, trade alerts (the order
     * notifications bought), notify, auto close, auto save, notify alerts, sound alerts and futures.
     */
    void showNotificationOptions(boolean indicators, boolean orderAlerts, boolean priceAlerts, boolean tradeAlerts, boolean notify, boolean autoClose, boolean autoSave, boolean notifyAlerts, boolean soundAlerts, boolean futures);

    /**
     * The IP list arrives as one string, so any splitting or joining happens outside this
     * interface.
     */
    void showIpList(String ipList);

    void setIpRestrictionChecked(boolean checked);

    void showApiUserId(String userId);

    void showUserId(String userId);

    void showLoading();

    void hideLoading();

    void showError(String message);

    void showMessage(String message);

    void showPositionModeError(String message);

    void showTestnetConfirm(String message, boolean enable);

    void showUserNotLogged(String message);

    void closeDialog();
}
