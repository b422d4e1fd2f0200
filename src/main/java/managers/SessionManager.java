package managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import settings.AppSettings2;

/**
 * The user's session, kept in SharedPreferences apart from the settings: whether its API keys were
 * validated and whether it runs against the exchange's own hosts. A failed TLS handshake clears
 * it, so the keys are checked again.
 */
public class SessionManager {

    static final String PREFS_NAME = "session";

    private static SessionManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new SessionManager(appContext);
        }
        return instance;
    }

    /** The session of the application context AppSettings2 was started with. */
    public static SessionManager getCurrent() {
        return getInstance(AppSettings2.getInstance().getContext());
    }

    public void setApiKeysValidated(boolean validated) {
        prefs.edit().putBoolean("api_keys_validated", validated).apply();
    }

    public boolean areApiKeysValid() {
        return prefs.getBoolean("api_keys_validated", false);
    }

    /** Forgets the session, so its keys count as unchecked again. */
    public void clearSession() {
        prefs.edit().clear().apply();
    }

    /** The language the app runs in, e.g. "en": error messages are translated into it. */
    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /** Requests go straight to the exchange's hosts unless the session says otherwise. */
    public boolean isBinanceMode() {
        return prefs.getBoolean("binance_mode", true);
    }
}
