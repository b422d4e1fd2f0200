package com.zalvelio.forbittrex.modules.main.presentation;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import com.zalvelio.forbittrex.modules.trading.domain.repository.TradingRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.WebSocketRepository;

import dagger.hilt.android.HiltAndroidApp;
import lifecycle.AppStateObserver;
import settings.AppSettings2;

/**
 * The app's Application: the root of Hilt's components, which the Hilt fragments of the main
 * activity are attached to. It starts the settings store, which code without a context of its
 * own reaches through AppSettings2.getInstance(), applies the stored language, and lets
 * AppStateObserver follow its activities. It creates the one WebSocketRepository (the market and
 * user-data streams), which follows the app into the foreground and out of it; the trading
 * sections listen to it.
 */
@HiltAndroidApp(android.app.Application.class)
public class Application extends Hilt_Application {
    private static Application instance;
    private WebSocketRepository webSocketRepository;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSettings2.start(this);
        updateLocale();
        registerActivityLifecycleCallbacks(AppStateObserver.getInstance());
        webSocketRepository = new WebSocketRepository(new TradingRepository());
    }

    public WebSocketRepository getWebSocketRepository() {
        return webSocketRepository;
    }

    /** Applies the language chosen in settings: the app's texts and formats follow it from now on. */
    public static void updateLocale() {
        String language = AppSettings2.getInstance().getLanguage();
        Locale locale = new Locale(language);
        if (!language.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            Locale.setDefault(locale);
        }
        Resources resources = instance.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
