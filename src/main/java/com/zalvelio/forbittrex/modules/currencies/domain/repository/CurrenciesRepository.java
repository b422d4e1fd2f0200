package com.zalvelio.forbittrex.modules.currencies.domain.repository;

import android.content.Context;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.orders2.PriceCache;
import app.orders2.StringUtils;
import settings.AppSettings2;

/**
 * The currencies the app shows: their names (a table of the common coins, the platform's names for
 * fiat currencies, the code itself otherwise), the fiat currency the user selected, and rates
 * between currencies read from the spot prices the app holds in PriceCache. A rate that is not
 * known reads as 0.
 */
public class CurrenciesRepository {
    private static final Map<String, String> COIN_NAMES = new HashMap<>();

    static {
        String[] names = {"BTC", "Bitcoin", "ETH", "Ethereum", "BNB", "BNB", "USDT", "Tether", "USDC", "USD Coin",
                "BUSD", "Binance USD", "TUSD", "TrueUSD", "XRP", "XRP", "ADA", "Cardano", "SOL", "Solana",
                "DOGE", "Dogecoin", "DOT", "Polkadot", "LTC", "Litecoin", "TRX", "TRON", "LINK", "Chainlink",
                "AVAX", "Avalanche", "MATIC", "Polygon", "BCH", "Bitcoin Cash", "XLM", "Stellar",
                "ATOM", "Cosmos", "ETC", "Ethereum Classic", "XMR", "Monero", "SHIB", "Shiba Inu"};
        for (int i = 0; i < names.length; i += 2) {
            COIN_NAMES.put(names[i], names[i + 1]);
        }
    }

    private static CurrenciesRepository instance;

    private final Context context;

    private CurrenciesRepository(Context context) {
        this.context = context;
    }

    public static synchronized CurrenciesRepository getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CurrenciesRepository(context.getApplicationContext());
        }
        return instance;
    }

    /** The repository of the running application (whose Application started AppSettings2). */
    public static CurrenciesRepository getInstance() {
        return getInstance(AppSettings2.getInstance().getContext());
    }

    /** The fiat currency values are shown in, e.g. "USD". */
    public String getSelectedCurrency() {
        return AppSettings2.getInstance(context).getBaseCurrency();
    }

    /** The currency's name, e.g. "Bitcoin" for BTC or "Euro" for EUR; an unknown code gives the code. */
    public String getCurrencyName(String code) {
        if (code == null) return "";
        String upper = code.trim().toUpperCase(Locale.ROOT);
        String name = COIN_NAMES.get(upper);
        if (name != null) return name;
        if (StringUtils.isFiatCurrency(upper)) return Currency.getInstance(upper).getDisplayName(Locale.US);
        return code;
    }

    /** The price of one unit of currency in base from the spot prices: the direct pair, else the inverse of the reverse pair. */
    public double getRate(String currency, String base) {
        if (currency == null || base == null) return 0;
        String from = currency.toUpperCase(Locale.ROOT);
        String to = base.toUpperCase(Locale.ROOT);
        if (from.equals(to) || (StringUtils.isStableCoin(from) && StringUtils.isStableCoin(to))) return 1;
        double direct = PriceCache.Companion.getSymbolRate(from + to, "EXCHANGE");
        if (direct > 0) return direct;
        double reverse = PriceCache.Companion.getSymbolRate(to + from, "EXCHANGE");
        return reverse > 0 ? 1 / reverse : 0;
    }

    /** Units of the selected currency per dollar, from its pair with USDT or USDC; 1 for USD and the stable coins. */
    public double getFiatRate() {
        String selected = getSelectedCurrency();
        if ("USD".equalsIgnoreCase(selected) || StringUtils.isStableCoin(selected)) return 1;
        double rate = getRate("USDT", selected);
        return rate > 0 ? rate : getRate("USDC", selected);
    }
}
