/*
 * Each getFavorites call reads the JSON stored under "favorites_" plus the trading mode and parses
 * it with Gson into a new list. isFavorite calls it again for every check, so it always sees what
 * is stored at that moment. There is one instance per process.
 */
package favorites;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvelio.forbittrex.modules.favorites.domain.model.FavoriteItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.ArrayList;

/**
 * The markets the user marked as favorite, per trading mode, kept as JSON in the app's
 * preferences; isFavorite tells whether an exchange-info item is one of them.
 */
public class FavoritesStore {

    private static FavoritesStore instance;

    private final SharedPreferences prefs;

    private FavoritesStore(Context context) {
        // Holding the application context keeps the singleton from pinning the first activity that
        // asks for it.
        prefs = context.getApplicationContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    public static synchronized FavoritesStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesStore(context);
        }
        return instance;
    }

    public ArrayList<FavoriteItem> getFavorites(String tradingMode) {
        String json = prefs.getString("favorites_" + tradingMode, null);
        // A missing key gives null here, and Gson can also return null, for example for the JSON
        // literal null. The next line turns both cases into an empty list.
        ArrayList<FavoriteItem> favorites = json == null ? null
                : new Gson().fromJson(json, new TypeToken<ArrayList<FavoriteItem>>() {}.getType());
        return favorites != null ? favorites : new ArrayList<>();
    }

    /** Matched on symbol, or on trading market and currency. */
    public boolean isFavorite(ExchangeInfoItem item, String tradingMode) {
        for (FavoriteItem favorite : getFavorites(tradingMode)) {
            // Case is ignored on both sides. For example, a favorite with no symbol, trading
            // market "usdt" and currency "BTC" matches an item with trading market "USDT" and
            // market "btc". The favorite's currency is compared with the item's market.
            if ((favorite.getSymbol() != null && favorite.getSymbol().equalsIgnoreCase(item.getSymbol()))
                    || (favorite.getTradingMarket() != null && favorite.getTradingMarket().equalsIgnoreCase(item.getTradingMarket())
                    && favorite.getCurrency() != null && favorite.getCurrency().equalsIgnoreCase(item.getMarket()))) {
                return true;
            }
        }
        return false;
    }
}
