package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicInteger;

import app.orders2.OrderEnums;
import managers.SessionManager;
import storage.FileCache;

/**
 * The rules the stores add on top of plain keys: the selected account's slot, the flags derived
 * from the trading mode, one display mode at a time, the retry schedule, proxy change notices,
 * per-account settings, the session reset and the file cache.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoresTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences(AppSettings2.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void currentKeysLiveInTheSelectedAccountSlot() {
        AppSettings2 settings = AppSettings2.getInstance(app);
        settings.setApiKey("primaryKey123456");
        settings.setApiSecret("secret");
        assertEquals("primaryKey123456", settings.getAccountApiKey(1));
        assertTrue(settings.isCredentialSaved("3456") && settings.isCredentialSaved("primaryKey123456"));

        prefs().edit().putInt("selected_account", 2).commit();
        assertEquals("", settings.getApiKey());
        settings.setApiKey("secondKey");
        assertEquals("secondKey", settings.getAccountApiKey(2));
        assertEquals("secret", settings.getAccountApiSecret(1));
    }

    @Test
    public void tradingModeDecidesTheModeFlags() {
        AppSettings2 settings = AppSettings2.getInstance(app);
        assertEquals("EXCHANGE", settings.getTradingMode());
        assertFalse(settings.isFuturesMode() || settings.isMarginMode());
        prefs().edit().putString("trading_mode", "FUT_COIN_M").commit();
        assertTrue(settings.isFuturesMode() && settings.isCoinMSelected());
        prefs().edit().putString("trading_mode", "MARGIN_ISO").commit();
        assertTrue(settings.isMarginMode() && settings.isIsolatedMarginSelected() && !settings.isFuturesMode());
    }

    @Test
    public void oneDisplayModeAtATimeAndPurchasesNeverForced() {
        AppSettings2 settings = AppSettings2.getInstance(app);
        assertEquals(OrderEnums.DisplayMode.OPTIMAL, settings.getDisplayMode());
        settings.setLiteMode(true);
        settings.setAdvancedMode(false);
        assertEquals(OrderEnums.DisplayMode.LITE, settings.getDisplayMode());
        settings.setLiteMode(false);
        assertEquals(OrderEnums.DisplayMode.OPTIMAL, settings.getDisplayMode());
        assertFalse(settings.isCopyTradingForced() || settings.isPumpForced() || settings.isTradingBotForced()
                || settings.isOrdersNotifForced() || settings.isOrdersNotifV2Forced() || settings.hasUnlimitedAccounts());
    }

    @Test
    public void retryDelaysBackOffThenRunOutAndFollowABan() {
        AppSettings2 settings = AppSettings2.getInstance(app);
        for (int attempt = 0; attempt < AppSettings2.MAX_RETRY_ATTEMPTS; attempt++) {
            assertEquals(Long.valueOf(1000L << attempt), settings.spotRetryDelay(429));
        }
        assertNull(settings.spotRetryDelay(429));
        settings.resetSpotRetry();
        settings.setBanUntil(System.currentTimeMillis() / 1000 + 120);
        long delay = settings.spotRetryDelay(418);
        assertTrue(delay > 110_000 && delay <= 120_000);
    }

    @Test
    public void proxySettingsAreReadBackAndTheirChangeIsAnnounced() {
        AppSettings2 settings = AppSettings2.getInstance(app);
        AtomicInteger spotChanges = new AtomicInteger();
        settings.addProxyListener(spotChanges::incrementAndGet);
        assertNull(settings.spotProxy());
        prefs().edit().putString("spot_proxy_host", "10.0.0.1").putInt("spot_proxy_port", 8080)
                .putString("spot_proxy_user", "u").putBoolean("spot_proxy_enabled", true).commit();
        assertEquals("10.0.0.1", settings.spotProxy().getHost());
        assertEquals(8080, settings.spotProxy().getPort());
        assertTrue(settings.spotProxy().isEnabled() && settings.spotProxy().hasAuth());
        assertEquals(4, spotChanges.get());
        assertFalse(settings.isExchangeProxyEnabled());
    }

    @Test
    public void bookkeepingReadsWhatWasWritten() {
        AppSettings2 settings = AppSettings2.getInstance(app);
        settings.addVerifiedSymbol("someApiKey1234567", "BTCUSDT");
        assertTrue(settings.hasVerifiedSymbol("otherPrefix1234567", "BTCUSDT"));
        assertFalse(settings.hasVerifiedSymbol("someApiKey1234567", "ETHUSDT"));
        KTUserUUIDItem item = new KTUserUUIDItem("uuid-1", "k5", "");
        item.setApiKey("account-7");
        assertTrue(settings.needsUuidUpdate("account-7"));
        settings.saveUserUuid(item);
        assertFalse(settings.needsUuidUpdate("account-7"));
        settings.saveBrokerUser("abc1234");
        assertTrue(settings.getSpotSuffixes().contains("abc1234") && settings.getFuturesSuffixes().isEmpty());
        assertTrue(Long.parseLong(settings.getNonce()) < Long.parseLong(settings.getNonce()));
        assertEquals("$", settings.getFiatSymbol());
    }

    @Test
    public void accountSettingsFollowTheSelectedAccount() {
        SharedPreferences accountPrefs = app.getSharedPreferences(AccountSettings.PREFS_NAME, Context.MODE_PRIVATE);
        accountPrefs.edit().putBoolean("auto_buy_enabled_2", true).commit();
        assertFalse(AccountSettings.getInstance(app).isAutoBuyEnabled());
        prefs().edit().putInt("selected_account", 2).commit();
        assertTrue(AccountSettings.getInstance(app).isAutoBuyEnabled());
    }

    @Test
    public void clearingTheSessionUnvalidatesItsKeys() {
        SessionManager session = SessionManager.getCurrent();
        session.setApiKeysValidated(true);
        assertTrue(SessionManager.getInstance(app).areApiKeysValid());
        session.clearSession();
        assertFalse(session.areApiKeysValid());
    }

    @Test
    public void fileCacheReadsDownloadedFilesAndKeepsThem() throws Exception {
        File file = new File(app.getFilesDir(), "fapiExchangeInfo.json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"symbols\":[]}");
        }
        assertEquals("{\"symbols\":[]}", FileCache.getInstance().readFile("fapiExchangeInfo.json"));
        assertTrue(file.delete());
        assertEquals("{\"symbols\":[]}", FileCache.getInstance().readFile("fapiExchangeInfo.json"));
        assertNull(FileCache.getInstance().readFile("dapiExchangeInfo.json"));
    }
}
