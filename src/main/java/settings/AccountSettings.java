package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the selected account (AppSettings2's selected slot), kept in SharedPreferences under
 * that slot. When AppSettings2.isAccountSettingsEnabled() is on, these replace the app-wide
 * switches of the same name.
 */
public class AccountSettings {

    static final String PREFS_NAME = "account_settings";

    private static AccountSettings instance;

    private final SharedPreferences prefs;
    private final AppSettings2 appSettings;

    private AccountSettings(Context context) {
        this.appSettings = AppSettings2.getInstance(context);
        this.prefs = appSettings.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AccountSettings getInstance(Context context) {
        if (instance == null || instance.appSettings != AppSettings2.getInstance(context)) {
            instance = new AccountSettings(context);
        }
        return instance;
    }

    public boolean isAutoBuyEnabled() {
        return prefs.getBoolean(key("auto_buy_enabled"), false);
    }

    public boolean isOrderEventsEnabled() {
        return prefs.getBoolean(key("order_events_enabled"), false);
    }

    public boolean isOrderNotificationsEnabled() {
        return prefs.getBoolean(key("order_notifications_enabled"), false);
    }

    /** A switch of the selected account, e.g. "auto_buy_enabled_2" for slot 2. */
    String key(String name) {
        return name + "_" + appSettings.getSelectedAccount();
    }
}
