/*
 * Binds the Settings layout to SettingsPresenter in both directions. As SettingsView, the fragment
 * receives init...Section calls that attach listeners, and show, set and hide calls that push
 * values into widgets; each listener hands the user's action back to a presenter method. Picker
 * lists and selected positions arrive through the show...Selector calls and are kept in fields
 * that the click handlers read only when tapped, so a list shown after its listener was attached
 * is still used. Every widget is found through root, so each method here needs onCreateView to
 * have run first.
 */
package com.zalvelio.forbittrex.modules.settings.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoItem;
import com.zalvelio.forbittrex.modules.hodl.presentation.ui.fragment.HodlFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import app.orders2.DialogHelper;
import app.orders2.StringUtils;
import app.selector.SelectorAdapter;
import app.ui.ScreenFragment;
import settings.SettingsPresenter;
import ui.SettingsView;

/**
 * The Settings section: shows what SettingsPresenter reads from the settings store and hands each
 * widget's event to the presenter's entry; the pickers and confirmations are DialogHelper's.
 */
public class SettingsFragment extends ScreenFragment implements SettingsView {
    /**
     * Created in onCreateView with this fragment as its view; every listener here calls into it.
     */
    private SettingsPresenter presenter;
    /**
     * The inflated layout; view(id) searches under it, so it must be set before any helper runs.
     */
    private View root;
    // The choices of each picker the presenter has shown, and the one selected.
    private ArrayList screenNames, buyPriceNames, sellPriceNames, exchangeNames, positionModeNames;
    /**
     * Positions in the matching name lists; pick opens at these positions and the selection
     * callbacks update them.
     */
    private int screenIndex, buyPriceIndex, sellPriceIndex, exchangeIndex, positionModeIndex;
    /**
     * maxBrokerAccounts comes from setupBrokerMode and sets the size of the broker account picker;
     * editedBrokerAccount comes from showBrokerAccounts and is the picker's starting position.
     */
    private int maxBrokerAccounts, editedBrokerAccount;
    // The broker accounts the broker check kept, as last shown.
    private ArrayList brokerAccounts = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflateView(inflater, container, savedInstanceState, R.layout.fragment_settings);
        presenter = new SettingsPresenter(this, context, (AppCompatActivity) getActivity(), this);
        // Called after root is set, because every value it pushes is written to widgets found
        // through root.
        presenter.refreshAll();
        ((MainRDActivity) getActivity()).onSectionLoaded();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume is passed on after the framework's own onResume.
        presenter.onResume();
    }

    @Override
    public void onPause() {
        // The presenter is paused first, while the views are still in place, and only then the
        // fragment.
        presenter.pause();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment, for example when another section is shown in the same activity,
        // does not trigger onPause, so it is passed on separately.
        presenter.onHiddenChanged(hidden);
    }

    /** The text of a QR code the device's scanner read, under the request code its reader was opened with. */
    public void onQrCodeScanned(String code, int requestCode) {
        // Several QR buttons on this screen open a reader through the presenter; the request code
        // passed back is what tells those readers apart.
        presenter.readQrCode(code, requestCode);
    }

    // ---- sections: each hands its widgets' events to the presenter ----

    @Override
    public void initGeneralSection() {
        // Unlike the pickers below, no language list is kept here; the language picker is opened
        // by showLanguageSelector with the presenter's list.
        click(R.id.languageValue, presenter::reloadLanguage);
        // The lambda reads screenNames and screenIndex when tapped, so it uses what
        // showDefaultScreenSelector stored last.
        click(R.id.defaultScreenValue, () -> pick(R.string.default_screen_title, screenNames, screenIndex, R.id.defaultScreenValue, position -> {
            screenIndex = position;
            presenter.setDefaultScreen(position);
        }));
        click(R.id.buyPriceValue, () -> pick(R.string.default_buy_price_title, buyPriceNames, buyPriceIndex, R.id.buyPriceValue, position -> {
            buyPriceIndex = position;
            presenter.setDefaultBuyPrice(position);
        }));
        click(R.id.sellPriceValue, () -> pick(R.string.default_sell_price_title, sellPriceNames, sellPriceIndex, R.id.sellPriceValue, position -> {
            sellPriceIndex = position;
            presenter.setDefaultSellPrice(position);
        }));
        click(R.id.exchangeValue, () -> pick(R.string.exchange_title, exchangeNames, exchangeIndex, R.id.exchangeValue, position -> {
            exchangeIndex = position;
            presenter.setExchange(position);
        }));
        // The currency list is rebuilt from HodlFragment.BASE_CURRENCIES on every tap, and its
        // starting position comes from the text currently shown, -1 when that text is not in the
        // list; the chosen position is mapped back into the same array.
        click(R.id.primaryCurrencyValue, () -> pick(R.string.primary_currency_title, new ArrayList<>(Arrays.asList(HodlFragment.BASE_CURRENCIES)),
                Arrays.asList(HodlFragment.BASE_CURRENCIES).indexOf(text(R.id.primaryCurrencyValue)), R.id.primaryCurrencyValue,
                position -> presenter.setPrimaryCurrency(HodlFragment.BASE_CURRENCIES[position])));
    }

    @Override
    public void initDisplaySection() {
        toggle(R.id.darkModeSwitch, presenter::setDarkMode);
        toggle(R.id.localOptionSwitch, presenter::setLocalOption);
        toggle(R.id.compactViewSwitch, presenter::setCompactView);
        toggle(R.id.soundSwitch, presenter::setSoundOn);
    }

    @Override
    public void initAccountSection() {
        click(R.id.accountValue, () -> {
            ArrayList<String> accounts = new ArrayList<>();
            // Five fixed accounts numbered from 1, so position 0 is account 1, hence position + 1.
            // For example, tapping the third row selects account 3.
            for (int i = 1; i <= 5; i++) accounts.add(getString(R.string.account_number, i));
            DialogHelper.showSelectorBottomSheet(getActivity(), getString(R.string.account_title), accounts, -1, position -> presenter.setSelectedBroker(position + 1));
        });
        // Saved only when the keyboard's done key is pressed, not on each keystroke or when focus
        // leaves the field.
        done(R.id.apiAccountLabelField, presenter::setDefaultAccountName);
        click(R.id.saveApiKeysButton, () -> {
            // This progress view is hidden again by apiKeysStatus, which each of the six API-key
            // status methods goes through, or by hideApiKeysLoading.
            view(R.id.apiKeysProgress).setVisibility(View.VISIBLE);
            // The fields are read when the button is tapped, so whatever is typed there is
            // submitted, whether or not it changed.
            presenter.submitApiKeys(text(R.id.apiKeyField), text(R.id.apiSecretField));
        });
        click(R.id.apiKeyQrButton, presenter::openApiKeyQr);
        click(R.id.accountHelpButton, presenter::openAccountScreen);
        click(R.id.accountValidationHelpButton, presenter::openAccountValidation);
        click(R.id.apiKeysGuideButton, presenter::openApiKeysGuide);
        click(R.id.apiKeyHelpButton, presenter::openApiKeyHelp);
        // A click listener, not a checked-change one, so setTestnetChecked does not trigger it.
        // The state it reads is the one after the tap, and showTestnetConfirm can turn it back.
        view(R.id.testnetSwitch).setOnClickListener(v -> presenter.showTestnetConfirm(((CompoundButton) v).isChecked()));
        // Same pattern as the general pickers: the lambda reads positionModeNames and
        // positionModeIndex when tapped.
        click(R.id.positionModeValue, () -> pick(R.string.position_mode_title, positionModeNames, positionModeIndex, R.id.positionModeValue, position -> {
            positionModeIndex = position;
            presenter.setPositionModeByIndex(position);
        }));
    }

    @Override
    public void initExchangeSection() {
        // The tap has already flipped the switch when this runs. If the presenter refuses broker
        // mode, the switch is set back off, and that does not re-enter this listener because it
        // only listens to clicks.
        view(R.id.brokerModeSwitch).setOnClickListener(v -> {
            CompoundButton brokerMode = (CompoundButton) v;
            if (!presenter.setBrokerEnabled(brokerMode.isChecked())) brokerMode.setChecked(false);
        });
        toggle(R.id.exchangeEnabledSwitch, presenter::setExchangeEnabled);
    }

    @Override
    public void initBrokerSection() {
        click(R.id.brokerAccountValue, () -> {
            ArrayList<String> accounts = new ArrayList<>();
            // Accounts are numbered from 0 here and the position equals the account number, unlike
            // the 1-based pickers; before setupBrokerMode the count is 0 and the list is empty.
            for (int i = 0; i < maxBrokerAccounts; i++) accounts.add("#" + i);
            DialogHelper.showSelectorBottomSheet(getActivity(), getString(R.string.broker_account_title), accounts, editedBrokerAccount, presenter::selectBrokerAccount);
        });
        click(R.id.confirmBrokerAccountButton, presenter::confirmBrokerAccount);
        // The account to trade on, one of those the broker check kept: its slot is stored.
        click(R.id.brokerTradeAccountValue, () -> {
            ArrayList<String> rows = new ArrayList<>();
            for (Object account : brokerAccounts) rows.add(brokerAccountRow((BrokerInfoAccountItem) account));
            DialogHelper.showSelectorBottomSheet(getActivity(), getString(R.string.broker_trade_account_title), rows, -1, position -> {
                // The position indexes brokerAccounts in the order shown, but the stored value is
                // the account's own index, not the position. For example, with kept accounts #0
                // and #3, the second row stores 3.
                BrokerInfoAccountItem account = (BrokerInfoAccountItem) brokerAccounts.get(position);
                presenter.setAccountIndex(account.getIndex());
                // The presenter is then asked to redraw the broker views with the new slot.
                presenter.refreshBrokerView();
            });
        });
        click(R.id.saveBrokerKeysButton, () -> {
            // The user id is handed over before the keys are submitted.
            presenter.setBrokerUserId(text(R.id.brokerUserIdField));
            presenter.submitBrokerKeys(text(R.id.brokerApiKeyField), text(R.id.brokerApiSecretField));
        });
        click(R.id.brokerQrButton, presenter::openBrokerApiKeyQr);
        click(R.id.brokerFuturesQrButton, presenter::openFuturesApiKeyQr);
    }

    @Override
    public void initBotSection() {
        click(R.id.botAccountValue, () -> {
            ArrayList<String> accounts = new ArrayList<>();
            for (int i = 1; i <= 5; i++) accounts.add(getString(R.string.account_number, i));
            // Same 1-based numbering as the account picker: position + 1 becomes the exchange id.
            DialogHelper.showSelectorBottomSheet(getActivity(), getString(R.string.bot_account_title), accounts, -1, position -> presenter.setExchangeId(position + 1));
        });
        click(R.id.saveBotKeysButton, () -> presenter.submitBotKeys(text(R.id.botApiKeyField), text(R.id.botApiSecretField)));
        click(R.id.botQrButton, presenter::openBotApiKeyQr);
        // Passed on as raw text; turning it into the stored amount is left to the presenter.
        done(R.id.investmentAmountField, presenter::setInvestmentAmount);
        toggle(R.id.showPositionsSwitch, presenter::setShowPositions);
    }

    @Override
    public void initBotKeysSection() {
    }

    @Override
    public void initFuturesSection() {
        click(R.id.saveFuturesKeysButton, () -> presenter.submitFuturesKeys(text(R.id.futuresApiKeyField), text(R.id.futuresApiSecretField)));
        click(R.id.futuresQrButton, presenter::openFuturesQr);
    }

    @Override
    public void initFuturesKeysSection() {
    }

    @Override
    public void initTradingSection() {
        toggle(R.id.confirmOrdersSwitch, presenter::setConfirmExit);
        toggle(R.id.autoTradingSwitch, presenter::setAutoTradingEnabled);
        toggle(R.id.marginModeSwitch, presenter::setMarginMode);
        toggle(R.id.marginEnabledSwitch, presenter::setMarginEnabled);
        toggle(R.id.hedgeSwitch, presenter::setHedgeFlag);
        toggle(R.id.reduceOnlySwitch, presenter::setReduceOnly);
        toggle(R.id.trailingStopSwitch, presenter::setTrailingStop);
        toggle(R.id.syncSwitch, presenter::setSyncEnabled);
        toggle(R.id.canTradeSwitch, presenter::setCanTrade);
        toggle(R.id.spareOptionSwitch, presenter::setSpareOption);
        // Each number field is passed on as raw text when done is pressed; the matching show
        // method writes the formatted value back.
        done(R.id.spareUnitsField, presenter::setSpareUnits);
        done(R.id.stopPercentField, presenter::setStopPercent);
        done(R.id.stopLossPercentField, presenter::setStopLossPercent);
        done(R.id.trailingStopPercentField, presenter::setTrailingStopPercent);
        done(R.id.buyMultiplierField, presenter::setBuyMultiplier);
        done(R.id.sellMultiplierField, presenter::setSellMultiplier);
        toggle(R.id.orderAlertsSwitch, presenter::setOrderAlertsEnabled);
        toggle(R.id.priceAlertsSwitch, presenter::setPriceAlertsEnabled);
        toggle(R.id.notifySwitch, presenter::setNotifyEnabled);
        toggle(R.id.autoCloseSwitch, presenter::setAutoClose);
        toggle(R.id.autoSaveSwitch, presenter::setAutoSave);
        toggle(R.id.notificationsSwitch, presenter::setNotificationsEnabled);
        toggle(R.id.soundAlertsSwitch, presenter::setSoundAlerts);
        toggle(R.id.futuresSwitch, presenter::setFuturesEnabled);
        click(R.id.resetIndicatorsButton, presenter::resetIndicators);
    }

    @Override
    public void initLiveSection() {
        toggle(R.id.liveModeSwitch, presenter::setLiveMode);
    }

    @Override
    public void initSecuritySection() {
        toggle(R.id.biometricLoginSwitch, presenter::setBiometricLogin);
    }

    @Override
    public void initIpSection() {
        toggle(R.id.ipRestrictionSwitch, presenter::setIpRestriction);
        // The list shown in ipListValue is copied by the presenter, not read from the view here.
        click(R.id.copyIpButton, presenter::copyIpList);
    }

    @Override
    public void initAboutSection() {
        click(R.id.privacyButton, presenter::openPrivacyPolicy);
        click(R.id.termsButton, presenter::openTerms);
        click(R.id.defaultScreenHelpButton, presenter::openDefaultScreen);
        click(R.id.rateButton, presenter::openRateApp);
        click(R.id.shareButton, presenter::shareApp);
    }

    @Override
    public void initSupportSection() {
        click(R.id.supportEmailButton, presenter::openSupportEmail);
    }

    @Override
    public void showSocialLinks(String webUrl, String twitterUrl, String telegramUrl, String facebookUrl, String youtubeUrl, String mediumUrl, String redditUrl, String redditPremiumUrl) {
        // link hides a button whose URL is null or empty; the click goes to a presenter method,
        // which is not given the URL here.
        link(R.id.webButton, webUrl, presenter::openWeb);
        link(R.id.twitterButton, twitterUrl, presenter::openTwitter);
        link(R.id.telegramButton, telegramUrl, presenter::openTelegram);
        link(R.id.facebookButton, facebookUrl, presenter::openFacebook);
        link(R.id.youtubeButton, youtubeUrl, presenter::openYoutube);
        link(R.id.mediumButton, mediumUrl, presenter::openMedium);
        link(R.id.redditButton, redditUrl, presenter::openReddit);
        link(R.id.redditPremiumButton, redditPremiumUrl, presenter::openRedditPremium);
    }

    // ---- selectors ----

    @Override
    public void showLanguage(String language) {
        setText(R.id.languageValue, language);
    }

    @Override
    public void showLanguageSelector(ArrayList names, int selectedIndex) {
        // Opened directly with the presenter's list; unlike the other pickers, the list is not
        // kept, and the result goes straight to changeLanguage.
        DialogHelper.showSelectorBottomSheet(getActivity(), getString(R.string.language_title), names, selectedIndex, presenter::changeLanguage);
    }

    @Override
    public void showDefaultScreenSelector(ArrayList names, int selectedIndex) {
        // Kept so the row's click can reopen the picker with this list; the row's text shows the
        // selected name.
        screenNames = names;
        screenIndex = selectedIndex;
        setText(R.id.defaultScreenValue, names.get(selectedIndex));
    }

    @Override
    public void showDefaultBuyPriceSelector(ArrayList names, int selectedIndex) {
        // Same pattern for the default buy price: the list is kept for the next tap, and the
        // selected name is shown.
        buyPriceNames = names;
        buyPriceIndex = selectedIndex;
        setText(R.id.buyPriceValue, names.get(selectedIndex));
    }

    @Override
    public void showDefaultSellPriceSelector(ArrayList names, int selectedIndex) {
        sellPriceNames = names;
        sellPriceIndex = selectedIndex;
        setText(R.id.sellPriceValue, names.get(selectedIndex));
    }

    @Override
    public void showExchangeSelector(ArrayList names, int selectedIndex) {
        exchangeNames = names;
        exchangeIndex = selectedIndex;
        // An empty list leaves the row blank instead of reading a position from it.
        setText(R.id.exchangeValue, names.isEmpty() ? "" : names.get(selectedIndex));
    }

    @Override
    public void showPrimaryCurrency(String currency) {
        setText(R.id.primaryCurrencyValue, currency);
    }

    @Override
    public void showPositionModeSelector(ArrayList names, int selectedIndex) {
        positionModeNames = names;
        positionModeIndex = selectedIndex;
        setText(R.id.positionModeValue, names.get(selectedIndex));
    }

    @Override
    public void showPositionModeOption() {
        // The container holds the position mode row whose picker uses positionModeNames.
        visible(R.id.positionModeContainer, true);
    }

    @Override
    public void hidePositionModeOption() {
        visible(R.id.positionModeContainer, false);
    }

    // ---- exchange keys ----

    @Override
    public void showApiAccountLabel(String label) {
        setText(R.id.apiAccountLabelField, label);
    }

    @Override
    public void showApiKey(String apiKey) {
        setText(R.id.apiKeyField, apiKey);
    }

    @Override
    public void showApiSecret(String apiSecret) {
        setText(R.id.apiSecretField, apiSecret);
    }

    @Override
    public void showApiPassphrase(String passphrase) {
        setText(R.id.apiPassphraseField, passphrase);
    }

    @Override
    public void showSelectedAccount(int accountId, boolean refreshSummary) {
        // Uses the same account_number text as the picker rows, so account 3 reads like the
        // picker's third row.
        setText(R.id.accountValue, getString(R.string.account_number, accountId));
    }

    @Override
    public void showApiKeysSaved() {
        // Each API-key outcome in this group also ends the progress indicator, through
        // apiKeysStatus.
        apiKeysStatus(getString(R.string.keys_saved));
    }

    @Override
    public void showApiKeysSavedWithSync() {
        apiKeysStatus(getString(R.string.keys_saved_sync));
    }

    @Override
    public void showApiKeysRetry() {
        apiKeysStatus(getString(R.string.keys_retry));
    }

    @Override
    public void showApiKeysError(String message) {
        // The presenter's message is shown as given.
        apiKeysStatus(message);
    }

    @Override
    public void showApiKeysInvalid() {
        apiKeysStatus(getString(R.string.not_valid_api_keys));
    }

    @Override
    public void showStoredApiKeysInvalid() {
        apiKeysStatus(getString(R.string.stored_keys_invalid));
    }

    @Override
    public void hideApiKeysLoading() {
        visible(R.id.apiKeysProgress, false);
    }

    @Override
    public void clearApiKeysStatus() {
        // Only the text is cleared; the progress view stays as it is.
        setText(R.id.apiKeysStatus, "");
    }

    /** Keys stored elsewhere are checked on the next save even when the fields are not changed. */
    @Override
    public void onApiKeysRestored() {
        presenter.setApiKeysDirty(true);
    }

    // ---- bot and futures keys ----

    @Override
    public void showBotAccountLabel(String label) {
        setText(R.id.botAccountLabel, label);
    }

    @Override
    public void showBotApiKey(String apiKey) {
        setText(R.id.botApiKeyField, apiKey);
    }

    @Override
    public void showBotApiSecret(String apiSecret) {
        setText(R.id.botApiSecretField, apiSecret);
    }

    @Override
    public void showBotApiPassphrase(String passphrase) {
        setText(R.id.botApiPassphraseField, passphrase);
    }

    @Override
    public void showSelectedBotAccount(int accountId) {
        setText(R.id.botAccountValue, getString(R.string.account_number, accountId));
    }

    @Override
    public void showBotKeysSaved() {
        // Bot, futures and broker keys show only a status text; none of their methods here touches
        // a progress view.
        setText(R.id.botKeysStatus, getString(R.string.keys_saved));
    }

    @Override
    public void showBotKeysError(String message) {
        setText(R.id.botKeysStatus, message);
    }

    @Override
    public void showBotKeysInvalid() {
        setText(R.id.botKeysStatus, getString(R.string.not_valid_api_keys));
    }

    @Override
    public void showStoredBotKeysInvalid() {
        setText(R.id.botKeysStatus, getString(R.string.stored_keys_invalid));
    }

    @Override
    public void onBotKeysRestored() {
        presenter.setBotKeysDirty(true);
    }

    @Override
    public void showFuturesApiKey(String apiKey) {
        setText(R.id.futuresApiKeyField, apiKey);
    }

    @Override
    public void showFuturesApiSecret(String apiSecret) {
        setText(R.id.futuresApiSecretField, apiSecret);
    }

    @Override
    public void showFuturesApiPassphrase(String passphrase) {
        setText(R.id.futuresApiPassphraseField, passphrase);
    }

    @Override
    public void showFuturesKeysSaved() {
        setText(R.id.futuresKeysStatus, getString(R.string.keys_saved));
    }

    @Override
    public void showFuturesKeysError(String message) {
        setText(R.id.futuresKeysStatus, message);
    }

    @Override
    public void showFuturesKeysInvalid() {
        setText(R.id.futuresKeysStatus, getString(R.string.not_valid_api_keys));
    }

    @Override
    public void showStoredFuturesKeysInvalid() {
        setText(R.id.futuresKeysStatus, getString(R.string.stored_keys_invalid));
    }

    @Override
    public void onFuturesKeysRestored() {
        presenter.setFuturesKeysDirty(true);
    }

    // ---- broker ----

    @Override
    public void showBrokerSection() {
        // The broker and exchange sections are shown and hidden independently; each method changes
        // only its own container.
        visible(R.id.brokerSection, true);
    }

    @Override
    public void hideBrokerSection() {
        visible(R.id.brokerSection, false);
    }

    @Override
    public void showExchangeSection() {
        visible(R.id.exchangeSection, true);
    }

    @Override
    public void hideExchangeSection() {
        visible(R.id.exchangeSection, false);
    }

    @Override
    public void setupBrokerMode(boolean brokerMode, int selectedAccount, int maxAccounts) {
        // The account count sets the size of the picker in initBrokerSection; the picker's
        // starting position comes from showBrokerAccounts.
        checked(R.id.brokerModeSwitch, brokerMode);
        maxBrokerAccounts = maxAccounts;
    }

    @Override
    public void setExchangeEnabledChecked(boolean checked) {
        checked(R.id.exchangeEnabledSwitch, checked);
    }

    /** The broker accounts with what their check found, the one in use marked; the account being edited in the picker. */
    @Override
    public void showBrokerAccounts(int selectedAccount, int editedAccount, ArrayList accounts) {
        editedBrokerAccount = editedAccount;
        // Kept for the trade-account picker, which builds its rows from this list in the same
        // order.
        brokerAccounts = accounts;
        setText(R.id.brokerAccountValue, "#" + editedAccount);
        setText(R.id.brokerTradeAccountValue, "#" + selectedAccount);
        StringBuilder list = new StringBuilder();
        for (Object item : accounts) {
            BrokerInfoAccountItem account = (BrokerInfoAccountItem) item;
            // Rows are joined by line breaks, with none before the first. For example, account 0
            // checked and account 2 failed, with 2 selected, give the row for 0, a line break,
            // then the row for 2 followed by the active label.
            list.append(list.length() == 0 ? "" : "\n").append(brokerAccountRow(account));
            if (account.getIndex() == selectedAccount) list.append(" ").append(getString(R.string.broker_account_active));
        }
        // setText takes any object and calls toString, so the builder can be passed as it is.
        setText(R.id.brokerAccountsList, list);
    }

    private String brokerAccountRow(BrokerInfoAccountItem account) {
        // One row per account: its index and either the failed or the checked text, chosen by
        // isFailed. The list and the picker rows both use it, so they read alike.
        return getString(R.string.broker_accounts_row, account.getIndex(), getString(account.isFailed() ? R.string.broker_account_failed : R.string.broker_account_checked));
    }

    @Override
    public void showBrokerAccountSelector() {
        visible(R.id.brokerAccountSelector, true);
    }

    @Override
    public void hideBrokerAccountSelector() {
        visible(R.id.brokerAccountSelector, false);
    }

    @Override
    public void updateBrokerAccountSelection() {
        // The view asks the presenter to redraw; what gets pushed back is up to the presenter.
        presenter.refreshBrokerView();
    }

    @Override
    public void showBrokerAccountConfirm(String message) {
        // The listener passed here calls resetAccount; no other action is attached.
        DialogHelper.showConfirmDialog(context, getString(R.string.broker_account_title), message, (dialog, which) -> presenter.resetAccount());
    }

    @Override
    public void showBrokerUserId(String userId) {
        setText(R.id.brokerUserIdField, userId);
    }

    @Override
    public void showBrokerApiKey(String apiKey) {
        setText(R.id.brokerApiKeyField, apiKey);
    }

    @Override
    public void showBrokerApiSecret(String apiSecret) {
        setText(R.id.brokerApiSecretField, apiSecret);
    }

    @Override
    public void showBrokerApiPassphrase(String passphrase) {
        setText(R.id.brokerApiPassphraseField, passphrase);
    }

    @Override
    public void showBrokerKeyStatus(String status) {
        // Writes a status text from the presenter into the same line the fixed broker key texts
        // below use, so the last call wins.
        setText(R.id.brokerKeysStatus, status);
    }

    @Override
    public void showBrokerKeysSaved() {
        setText(R.id.brokerKeysStatus, getString(R.string.keys_saved));
    }

    @Override
    public void showBrokerKeysPending() {
        setText(R.id.brokerKeysStatus, getString(R.string.keys_pending));
    }

    @Override
    public void showBrokerKeysInvalid() {
        setText(R.id.brokerKeysStatus, getString(R.string.not_valid_api_keys));
    }

    @Override
    public void showBrokerKeysError(String message) {
        setText(R.id.brokerKeysStatus, message);
    }

    @Override
    public void showStoredBrokerKeysInvalid() {
        setText(R.id.brokerKeysStatus, getString(R.string.stored_keys_invalid));
    }

    @Override
    public void showBrokerInfo(BrokerInfoItem info) {
        // A null info blanks the line instead of keeping an older result.
        if (info == null) {
            setText(R.id.brokerInfoValue, "");
            return;
        }
        // What the check found, in the account rows' words: whether it went through, what the key may trade, or that it waits.
        StringBuilder found = new StringBuilder(getString(info.isFailed() ? R.string.broker_account_failed : R.string.broker_account_checked));
        // For example, a checked key with spot and futures permission and pending approval reads:
        // checked, spot, futures. pending.
        if (info.hasSpotPermission()) found.append(", ").append(getString(R.string.permission_spot));
        if (info.hasFuturesPermission()) found.append(", ").append(getString(R.string.permission_futures));
        if (info.isPendingVerification() || info.isPendingApproval()) found.append(". ").append(getString(R.string.keys_pending));
        // Wrapped in the same row format as the account list, with the info's index.
        setText(R.id.brokerInfoValue, getString(R.string.broker_accounts_row, info.getIndex(), found.toString()));
    }

    // ---- switches and values ----

    @Override
    public void setConfirmOrdersChecked(boolean checked) {
        checked(R.id.confirmOrdersSwitch, checked);
    }

    @Override
    public void setPremiumState(boolean premium) {
        // Only the label changes; the premium state enables or disables no option here.
        setText(R.id.premiumLabel, getString(premium ? R.string.premium : R.string.premium_inactive));
    }

    @Override
    public void setAutoTradingChecked(boolean checked) {
        checked(R.id.autoTradingSwitch, checked);
    }

    @Override
    public void setLiveModeChecked(boolean checked) {
        checked(R.id.liveModeSwitch, checked);
    }

    @Override
    public void setMarginModeChecked(boolean checked) {
        checked(R.id.marginModeSwitch, checked);
    }

    @Override
    public void setMarginEnabledChecked(boolean checked) {
        checked(R.id.marginEnabledSwitch, checked);
    }

    @Override
    public void setHedgeChecked(boolean checked) {
        checked(R.id.hedgeSwitch, checked);
    }

    @Override
    public void setReduceOnlyChecked(boolean checked) {
        checked(R.id.reduceOnlySwitch, checked);
    }

    @Override
    public void setTrailingStopChecked(boolean checked) {
        checked(R.id.trailingStopSwitch, checked);
    }

    @Override
    public void setSyncChecked(boolean checked) {
        checked(R.id.syncSwitch, checked);
    }

    @Override
    public void setCanTradeChecked(boolean checked) {
        checked(R.id.canTradeSwitch, checked);
    }

    @Override
    public void setSpareOptionChecked(boolean checked) {
        checked(R.id.spareOptionSwitch, checked);
    }

    @Override
    public void setCompactViewChecked(boolean checked) {
        checked(R.id.compactViewSwitch, checked);
    }

    @Override
    public void setShowPositionsChecked(boolean checked) {
        checked(R.id.showPositionsSwitch, checked);
    }

    @Override
    public void setDarkModeChecked(boolean checked) {
        checked(R.id.darkModeSwitch, checked);
    }

    @Override
    public void setLocalOptionChecked(boolean checked) {
        checked(R.id.localOptionSwitch, checked);
    }

    @Override
    public void setSoundChecked(boolean checked) {
        checked(R.id.soundSwitch, checked);
    }

    @Override
    public void setBiometricLoginChecked(boolean checked) {
        checked(R.id.biometricLoginSwitch, checked);
    }

    @Override
    public void setBiometricChecked(boolean checked) {
        checked(R.id.biometricSwitch, checked);
    }

    @Override
    public void setPinChecked(boolean checked) {
        checked(R.id.pinSwitch, checked);
    }

    @Override
    public void setTestnetChecked(boolean checked) {
        // Setting the switch from code does not reach its click listener, so no confirmation
        // opens.
        checked(R.id.testnetSwitch, checked);
    }

    @Override
    public void showBiometricOption() {
        // Each show and hide pair changes only its container's visibility; the switch inside keeps
        // its checked state.
        visible(R.id.biometricContainer, true);
    }

    @Override
    public void hideBiometricOption() {
        visible(R.id.biometricContainer, false);
    }

    @Override
    public void showPinOption() {
        visible(R.id.pinContainer, true);
    }

    @Override
    public void hidePinOption() {
        visible(R.id.pinContainer, false);
    }

    @Override
    public void showTestnetOption() {
        visible(R.id.testnetContainer, true);
    }

    @Override
    public void hideTestnetOption() {
        visible(R.id.testnetContainer, false);
    }

    @Override
    public void showSpareUnitsOption() {
        visible(R.id.spareUnitsContainer, true);
    }

    @Override
    public void hideSpareUnitsOption() {
        visible(R.id.spareUnitsContainer, false);
    }

    @Override
    public void showFuturesOptions() {
        visible(R.id.futuresOptions, true);
    }

    @Override
    public void hideFuturesOptions() {
        visible(R.id.futuresOptions, false);
    }

    @Override
    public void showBotOptions() {
        visible(R.id.botOptions, true);
    }

    @Override
    public void hideBotOptions() {
        visible(R.id.botOptions, false);
    }

    @Override
    public void showFuturesStatus() {
        // Shows or hides the status line itself; its text comes from showFuturesStatusText.
        visible(R.id.futuresStatusValue, true);
    }

    @Override
    public void hideFuturesStatus() {
        visible(R.id.futuresStatusValue, false);
    }

    @Override
    public void showFuturesStatusText(String status) {
        setText(R.id.futuresStatusValue, status);
    }

    @Override
    public void showSpareUnits(double units) {
        // Numbers are written back as text through StringUtils.getStringValue.
        setText(R.id.spareUnitsField, StringUtils.getStringValue(units));
    }

    @Override
    public void showStopPercents(double stopPercent, double stopLossPercent) {
        // Writes both fields through the single-field methods below.
        showStopPercent(stopPercent);
        showStopLossPercent(stopLossPercent);
    }

    @Override
    public void showStopLossPercent(double percent) {
        setText(R.id.stopLossPercentField, StringUtils.getStringValue(percent));
    }

    @Override
    public void showStopPercent(double percent) {
        setText(R.id.stopPercentField, StringUtils.getStringValue(percent));
    }

    @Override
    public void showBuyMultiplier(double multiplier) {
        setText(R.id.buyMultiplierField, StringUtils.getStringValue(multiplier));
    }

    @Override
    public void showSellMultiplier(double multiplier) {
        setText(R.id.sellMultiplierField, StringUtils.getStringValue(multiplier));
    }

    @Override
    public void showTrailingStopPercent(double percent) {
        setText(R.id.trailingStopPercentField, StringUtils.getStringValue(percent));
    }

    @Override
    public void showInvestmentAmount(int amount) {
        // An int, written without any formatting.
        setText(R.id.investmentAmountField, String.valueOf(amount));
    }

    /** Order notifications can be switched on only once they are bought. */
    @Override
    public void showNotificationOptions(boolean indicators, boolean orderAlerts, boolean priceAlerts, boolean tradeAlerts, boolean notify, boolean autoClose, boolean autoSave, boolean notifyAlerts, boolean soundAlerts, boolean futures) {
        checked(R.id.indicatorsSwitch, indicators);
        // For example, orderAlerts on with tradeAlerts off shows the switch off, disabled and with
        // the unpaid text; once tradeAlerts is on, the stored state shows and the switch can be
        // used.
        checked(R.id.orderAlertsSwitch, orderAlerts && tradeAlerts);
        view(R.id.orderAlertsSwitch).setEnabled(tradeAlerts);
        setText(R.id.ordersNotifStatus, getString(tradeAlerts ? R.string.orders_notif_active : R.string.orders_notif_unpaid));
        checked(R.id.priceAlertsSwitch, priceAlerts);
        checked(R.id.notifySwitch, notify);
        checked(R.id.autoCloseSwitch, autoClose);
        checked(R.id.autoSaveSwitch, autoSave);
        checked(R.id.notificationsSwitch, notifyAlerts);
        checked(R.id.soundAlertsSwitch, soundAlerts);
        checked(R.id.futuresSwitch, futures);
    }

    /** The IP list is empty unless IP restriction is on. */
    @Override
    public void showIpList(String ipList) {
        setText(R.id.ipListValue, ipList);
    }

    @Override
    public void setIpRestrictionChecked(boolean checked) {
        checked(R.id.ipRestrictionSwitch, checked);
    }

    @Override
    public void showApiUserId(String userId) {
        setText(R.id.apiUserIdValue, userId);
    }

    @Override
    public void showUserId(String userId) {
        setText(R.id.userIdValue, userId);
    }

    // ---- dialogs and messages ----

    @Override
    public void showLoading() {
        // The loading view stays up until hideLoading or closeDialog runs.
        visible(R.id.settingsLoadingView, true);
    }

    @Override
    public void hideLoading() {
        visible(R.id.settingsLoadingView, false);
    }

    @Override
    public void showError(String message) {
        // Errors stay on screen longer than plain messages.
        StringUtils.showToast(context, message, Toast.LENGTH_LONG);
    }

    @Override
    public void showMessage(String message) {
        StringUtils.showToast(context, message, Toast.LENGTH_SHORT);
    }

    @Override
    public void showPositionModeError(String message) {
        StringUtils.showToast(context, message, Toast.LENGTH_LONG);
    }

    /** Confirmed, the presenter applies the change; declined, the switch goes back. */
    @Override
    public void showTestnetConfirm(String message, boolean enable) {
        // enable is the state the tap asked for; declining sets the switch to the opposite, which
        // is its state before the tap.
        DialogHelper.showAcceptCancelDialog(context, getString(R.string.testnet_title), message,
                (dialog, which) -> presenter.setTestnetMode(enable), (dialog, which) -> checked(R.id.testnetSwitch, !enable));
    }

    @Override
    public void showUserNotLogged(String message) {
        DialogHelper.showDismissableInfoDialog(context, getString(R.string.broker_mode), message, true);
    }

    /** The loading cover is the one dialog this screen keeps open itself. */
    @Override
    public void closeDialog() {
        hideLoading();
    }

    // ---- helpers ----

    private View view(int id) {
        // Nothing is cached; each call searches under root again.
        return root.findViewById(id);
    }

    private String text(int id) {
        // The id must belong to a TextView or a subclass such as EditText; the text is copied at
        // the time of the call.
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * null shows as empty text; any other value goes through toString, so a StringBuilder or a raw
     * list element can be passed as it is.
     */
    private void setText(int id, Object value) {
        ((TextView) view(id)).setText(value == null ? "" : value.toString());
    }

    private void apiKeysStatus(String status) {
        // The progress view is hidden before the text is set, so every API-key status ends the
        // loading state.
        hideApiKeysLoading();
        setText(R.id.apiKeysStatus, status);
    }

    private void visible(int id, boolean visible) {
        // GONE, not INVISIBLE, so hidden rows take up no space in the layout.
        view(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void checked(int id, boolean checked) {
        ((CompoundButton) view(id)).setChecked(checked);
    }

    private void click(int id, Runnable action) {
        // Takes a Runnable so that references to presenter methods without arguments fit.
        view(id).setOnClickListener(v -> action.run());
    }

    /** A switch the user turns: only the user's turns reach the presenter, not the values shown. */
    private void toggle(int id, Consumer<Boolean> action) {
        // The click fires after the switch has flipped, so isChecked gives the new state.
        view(id).setOnClickListener(v -> action.accept(((CompoundButton) v).isChecked()));
    }

    /** A value typed and confirmed with the keyboard's done key. */
    private void done(int id, Consumer<String> action) {
        ((TextView) view(id)).setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions, such as next, are ignored; returning false leaves the
            // keyboard's own handling of done in place.
            if (actionId == EditorInfo.IME_ACTION_DONE) action.accept(v.getText().toString());
            return false;
        });
    }

    private void link(int id, String url, Runnable action) {
        // A null or empty URL hides the button; the click handler is attached either way.
        visible(id, url != null && !url.isEmpty());
        click(id, action);
    }

    private void pick(int title, ArrayList names, int index, final int valueId, final SelectorAdapter.OnItemSelectedListener listener) {
        DialogHelper.showSelectorBottomSheet(getActivity(), getString(title), names, index, position -> {
            // The row text is updated before the listener runs, so the row already shows the
            // choice when the presenter is told.
            setText(valueId, names.get(position));
            listener.onItemSelected(position);
        });
    }
}
