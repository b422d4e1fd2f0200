package com.zalvelio.forbittrex.modules.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import settings.AppSettings2;
import stubs.exchange.ExchangeStandIn;

/**
 * The Settings section opened from MainRDActivity's drawer and worked through its views, against
 * the exchange stand-in (alice's keys) and the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSectionTest {
    // Alice's key pair of the exchange's own length (64), which the app's key check asks for.
    private static final String LONG_KEY = "standinAliceLongApiKey012345678901234567890123456789012345678901";
    private static final String LONG_SECRET = "standinAliceLongSecretKey987654321098765432109876543210987654321";

    /**
     * Captured when the test instance is built, before any test changes the default, and put back
     * in restoreLocale.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Created by the first openSettings call and reused by later ones, so a test can reopen the
     * section on the same activity.
     */
    private ActivityController<MainRDActivity> controller;

    @Before
    public void startStandIn() throws Exception {
        ExchangeStandIn.start();
        // Reset after start, so every test sees the seeded accounts and nothing left by an earlier
        // test.
        ExchangeStandIn.reset();
        dropRepository();
    }

    /** The next OrdersRepository.getInstance starts a new repository, which knows only what it reads. */
    private static void dropRepository() throws Exception {
        // Clears the static singleton so the next getInstance builds a repository that loads
        // everything again.
        java.lang.reflect.Field instance = OrdersRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void restoreLocale() {
        // The language test changes the JVM default locale; restoring it keeps later tests reading
        // English texts.
        Locale.setDefault(locale);
        // The main screen leaves the front, which stops its repository's timers before the next test.
        if (controller != null) controller.pause();
    }

    @Test
    public void savesExchangeKeysAndChecksThem() {
        openSettings();
        type(R.id.apiKeyField, LONG_KEY);
        type(R.id.apiSecretField, LONG_SECRET);
        click(R.id.saveApiKeysButton);
        waitFor(() -> text(R.id.apiKeysStatus).equals("API keys saved and valid"));
        assertEquals(LONG_KEY, settings().getApiKey());

        // Every '9' in the secret becomes '8', so the length stays 64 and passes the length check,
        // but the signature fails.
        String wrongSecret = LONG_SECRET.replace('9', '8');
        type(R.id.apiSecretField, wrongSecret);
        click(R.id.saveApiKeysButton);
        waitFor(() -> text(R.id.apiKeysStatus).contains("Signature"));
        // A secret that fails the check is still stored.
        assertEquals(wrongSecret, settings().getApiSecret());

        type(R.id.apiKeyField, "");
        type(R.id.apiSecretField, "");
        // Saving with both fields empty clears the stored key.
        click(R.id.saveApiKeysButton);
        idle();
        assertEquals("", settings().getApiKey());
        // The account shown again with both fields empty asks for both.
        click(R.id.accountValue);
        pick("Account 2");
        assertEquals("Fill in both the API key and the API secret", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesANumberOutOfRangeAndStoresOneInRange() {
        openSettings();
        // 150 is outside 0 to 100, so a toast explains the range and the field shows 0 again.
        done(R.id.stopLossPercentField, "150");
        assertEquals("Enter a percentage from 0 to 100", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(R.id.stopLossPercentField));
        done(R.id.stopLossPercentField, "12.5");
        assertEquals("12.5", text(R.id.stopLossPercentField));
        // openSettings on the same activity rebuilds the section, so 12.5 showing again proves it
        // was stored.
        openSettings();
        assertEquals("12.5", text(R.id.stopLossPercentField));
        // The investment amount in range keeps its whole part.
        done(R.id.investmentAmountField, "12.5");
        assertEquals("12", text(R.id.investmentAmountField));
    }

    @Test
    public void testnetIsConfirmedAndApplied() {
        openSettings();
        MainRDActivity before = controller.get();
        // The switch opens a confirm dialog, and its positive button applies the change.
        click(R.id.testnetSwitch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings().isTestnetEnabled());
        // Applying testnet recreates the activity, so the controller now holds a new instance, and
        // the switch is read from that instance.
        assertNotSame(before, controller.get());
        assertTrue(((CompoundButton) view(R.id.testnetSwitch)).isChecked());
    }

    @Test
    public void ipRestrictionSwitchShowsWhatIsStored() {
        // The value is stored before the section opens, so the switch's first state comes from
        // storage.
        new app.billing.SettingsRepository(null, null, RuntimeEnvironment.getApplication()).setIpRestriction(true);
        openSettings();
        CompoundButton ipRestriction = (CompoundButton) view(R.id.ipRestrictionSwitch);
        assertTrue(ipRestriction.isChecked());
        click(R.id.ipRestrictionSwitch);
        // Each getBoolean default is the opposite of the value expected: false with default true
        // here, true with default false below. Each assertion therefore passes only if a value was
        // written.
        assertFalse(prefs().getBoolean("ip_restriction", true));
        // Switched on again with no proxy host to list, it stays on.
        click(R.id.ipRestrictionSwitch);
        assertTrue(prefs().getBoolean("ip_restriction", false));
        assertTrue(ipRestriction.isChecked());
    }

    @Test
    public void languageIsChangedAndApplied() {
        openSettings();
        click(R.id.languageValue);
        // Picking a language updates AppSettings2, the JVM default locale and the app's resource
        // configuration, as the next three assertions check.
        pick("Español");
        assertEquals("es", settings().getLanguage());
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Español", text(R.id.languageValue));
        // The recreated main screen speaks Spanish, in its drawer rows and the section; English brings them back.
        assertEquals("Modo oscuro", text(R.id.darkModeSwitch));
        // drawerRows() is also the failure message, so a failed check prints every row.
        assertTrue(drawerRows(), drawerRows().contains("Mercados · Margen cruzado") && drawerRows().contains("Ajustes"));
        click(R.id.languageValue);
        pick("English");
        assertEquals("Dark mode", text(R.id.darkModeSwitch));
        assertTrue(drawerRows(), drawerRows().contains("Markets · Cross Margin") && drawerRows().contains("Settings"));
    }

    @Test
    public void positionModeChangesOnTheFuturesAccount() throws Exception {
        // Futures mode and valid keys are set before the section opens, because the position-mode
        // row is loaded from the futures account.
        settings().setTradingMode("FUTURES");
        settings().setApiKey(LONG_KEY);
        settings().setApiSecret(LONG_SECRET);
        openSettings();
        waitFor(() -> view(R.id.positionModeContainer).getVisibility() == View.VISIBLE && text(R.id.positionModeValue).equals("One-way"));
        click(R.id.positionModeValue);
        pick("Hedge");
        // The change has finished once the loading view is gone.
        waitFor(() -> view(R.id.settingsLoadingView).getVisibility() == View.GONE);
        // Pausing, dropping the repository and resuming makes the reopened section read the mode
        // again rather than from a cached repository. Hedge showing again means the exchange kept
        // it.
        controller.pause();
        dropRepository();
        controller.resume();
        openSettings();
        waitFor(() -> text(R.id.positionModeValue).equals("Hedge"));
    }

    @Test
    public void scannedKeysLogInForBrokerModeWhoseKeysAreChecked() {
        openSettings();
        // The device's scanner answers the exchange keys' reader: a wrong secret is refused and stores nothing.
        scan(R.id.apiKeyQrButton, "{\"apiKey\":\"" + LONG_KEY + "\",\"secretKey\":\"" + LONG_SECRET.replace('9', '8') + "\"}");
        waitFor(() -> text(R.id.apiKeysStatus).contains("Signature"));
        assertEquals("", settings().getApiKey());
        // With no key stored, the switch click leaves broker mode off.
        click(R.id.brokerModeSwitch);
        assertFalse(settings().isBrokerEnabled());
        // A code from the web carries the pair rotated and reversed.
        scan(R.id.apiKeyQrButton, "{\"apiKey\":\"" + webForm(LONG_KEY, 6) + "\",\"secretKey\":\"" + webForm(LONG_SECRET, 8) + "\",\"comment\":\"qr_web\"}");
        waitFor(() -> text(R.id.apiKeysStatus).equals("API keys saved and valid"));
        assertEquals(LONG_SECRET, settings().getApiSecret());
        assertEquals(LONG_KEY, text(R.id.apiKeyField));

        // With checked keys stored, broker mode turns on, and the broker section replaces the
        // exchange key section.
        click(R.id.brokerModeSwitch);
        assertTrue(settings().isBrokerEnabled());
        assertEquals(View.VISIBLE, view(R.id.brokerSection).getVisibility());
        assertEquals(View.GONE, view(R.id.exchangeSection).getVisibility());
        type(R.id.brokerUserIdField, "bob");
        type(R.id.brokerApiKeyField, "standinBobApiKey");
        // A secret with an extra trailing character fails the signature check; the corrected
        // secret then passes.
        type(R.id.brokerApiSecretField, "standinBobSecretKeyX");
        click(R.id.saveBrokerKeysButton);
        waitFor(() -> text(R.id.brokerKeysStatus).contains("Signature"));
        type(R.id.brokerApiSecretField, "standinBobSecretKey");
        click(R.id.saveBrokerKeysButton);
        waitFor(() -> text(R.id.brokerKeysStatus).equals("API keys saved and valid"));
        assertEquals("bob", settings().getBrokerUserId(0));
        // The list shows one line per broker slot with its check state, and slot #0 is marked in
        // use.
        assertEquals("#0: keys checked (in use)", text(R.id.brokerAccountsList));
        // The account to trade on is the first slot before any pick; reopened, the section shows what its check found.
        assertEquals("#0", text(R.id.brokerTradeAccountValue));
        openSettings();
        // Reopening reads the check results back, including the permissions found for slot #0.
        waitFor(() -> text(R.id.brokerInfoValue).equals("#0: keys checked, Spot and margin trading, Futures"));
        // The exchange switched off turns broker mode off.
        click(R.id.exchangeEnabledSwitch);
        assertFalse(settings().isBrokerEnabled());
        // The switch view is updated too, and the exchange section shows again.
        assertFalse(((CompoundButton) view(R.id.brokerModeSwitch)).isChecked());
        assertEquals(View.VISIBLE, view(R.id.exchangeSection).getVisibility());
    }

    @Test
    public void startsTheSupportEmailAndTheShare() {
        openSettings();
        click(R.id.supportEmailButton);
        // getNextStartedActivity takes the intent the click started; each later call returns the
        // next one.
        Intent email = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getDataString().startsWith("mailto:support@mail.example"));
        // The mailto data includes the user id from settings.
        assertTrue(email.getDataString(), email.getDataString().contains(settings().getUserId()));
        click(R.id.shareButton);
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text points to the app's store listing.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void openingSettingsChecksPurchasesAndShowsNotificationsUnpaid() {
        settings().setApiKey(LONG_KEY);
        settings().setApiSecret(LONG_SECRET);
        openSettings();
        // Each product's check finished against the billing stand-in, which holds no purchase.
        for (String product : new String[]{"copy_trading", "orders_notif", "orders_notif_v2", "pump", "trading_bot"}) {
            // getLong defaults to 0, so a positive value means a check for that product stored its
            // time.
            assertTrue(product, prefs().getLong(product + "_checked_at", 0L) > 0);
        }
        assertEquals("Order notifications need a purchase", text(R.id.ordersNotifStatus));
        // Without a purchase the order-alerts switch is disabled and the bot options are hidden.
        assertFalse(view(R.id.orderAlertsSwitch).isEnabled());
        assertEquals("Free version", text(R.id.premiumLabel));
        assertEquals(View.GONE, view(R.id.botOptions).getVisibility());
    }

    // ---- helpers ----

    private void openSettings() {
        // Builds the activity on first use. Every call then clicks the drawer's Settings row,
        // which reopens the section on the existing activity.
        if (controller == null) controller = Robolectric.buildActivity(MainRDActivity.class).setup();
        ViewGroup rows = controller.get().findViewById(R.id.drawerItems);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals("Settings")) rows.getChildAt(i).performClick();
        }
        idle();
    }

    /** The texts of the drawer's rows, one a line. */
    private String drawerRows() {
        // Used both as an assertion message and as the text searched with contains.
        ViewGroup rows = controller.get().findViewById(R.id.drawerItems);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) texts.append(((TextView) rows.getChildAt(i)).getText()).append('\n');
        return texts.toString();
    }

    /** The QR reader this button opens, answered by the device's scanner with the code's text. */
    private void scan(int button, String code) {
        // The click starts the reader; receiveResult answers that same intent with RESULT_OK and
        // the code under SCAN_RESULT.
        click(button);
        ShadowActivity main = shadowOf(controller.get());
        main.receiveResult(main.getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        idle();
    }

    /** A key as a code from the web carries it: reversed, its first characters moved to the end. */
    private static String webForm(String key, int moved) {
        // Example: key ABCDEFGH with moved 2 reverses to HGFEDCBA and becomes FEDCBAHG; a moved
        // value larger than the key's length makes substring throw.
        String reversed = new StringBuilder(key).reverse().toString();
        return reversed.substring(moved) + reversed.substring(0, moved);
    }

    private static AppSettings2 settings() {
        return AppSettings2.getInstance();
    }

    private static android.content.SharedPreferences prefs() {
        // The app's settings preferences file, read directly to check what the section wrote.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Sets the text directly; nothing is saved until a button or the done key acts on it.
     */
    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void click(int id) {
        // Each click is followed by an idle, so the listeners' posted work has run before the next
        // assertion.
        view(id).performClick();
        idle();
    }

    /** A value typed and confirmed with the keyboard's done key. */
    private void done(int id, String text) {
        // The done action goes through onEditorAction, which passes it to the field's
        // editor-action listener as the keyboard's key would.
        type(id, text);
        ((TextView) view(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Picks the row with this text in the selector sheet just opened. */
    private void pick(String row) {
        // Searches only the rows laid out in the sheet's list, so a row off screen, or no match at
        // all, clicks nothing and the later assertions fail.
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView rows = sheet.findViewById(R.id.selectorRecyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View item = rows.getChildAt(i);
            if (((TextView) item.findViewById(R.id.selectorTitle)).getText().toString().equals(row)) item.performClick();
        }
        idle();
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The exchange stand-in answers on another thread. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of idle, check and a 20 ms sleep, about 20 seconds in all. Idling in
        // each round lets results posted back to the main thread arrive.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
