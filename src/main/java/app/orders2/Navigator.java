package app.orders2;

import android.app.Activity;

import settings.AppSettings2;

/** Opens the app's screens and sections. */
public class Navigator {

    /** Opens the Trading section of a symbol and records it as the trading mode's market opened last. */
    public static void openSymbol(Activity activity, String symbol, String tradingMode) {
        AppSettings2.getInstance(activity).addRecentMarket(tradingMode, symbol);
        if (activity instanceof ActivityHost.FragmentHost) {
            FragmentRouter.showTradingFragment(((ActivityHost.FragmentHost) activity).getSupportFragmentManager(), null, tradingMode, symbol, true);
        }
    }
}
