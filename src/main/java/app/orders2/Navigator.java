package app.orders2;

import android.app.Activity;

import settings.AppSettings2;

/**
 * Navigation between the app's sections and screens.
 */
public class Navigator {

    /** A screen of the app. */
    public interface Screen {

        /** Where a screen was opened from. */
        interface Source {
        }
    }

    /** Opens the Trading section of a symbol (back returns to the section shown before) and records it as the mode's market opened last. */
    public static void openSymbol(Activity activity, String symbol, String tradingMode) {
        AppSettings2.getInstance(activity).addRecentMarket(tradingMode, symbol);
        if (activity instanceof ActivityHost.FragmentHost) {
            FragmentRouter.showTradingFragment(((ActivityHost.FragmentHost) activity).getSupportFragmentManager(), null, tradingMode, symbol, true);
        }
    }
}
