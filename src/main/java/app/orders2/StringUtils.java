package app.orders2;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Toast;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * String, number and symbol helpers shared by the whole app: parsing and plain printing of the
 * exchange's decimal strings, rounding to a number of decimals, symbol and currency checks, and a
 * few Android conveniences (theme colors, assets, toasts). Numbers are always read and written
 * with OrderEnums.NumberLocale.locale, never the device's.
 */
public abstract class StringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /** Wrapped or renamed bitcoins, valued through the BTC/USDC pair. */
    private static final List<String> BTC_ALIASES = Arrays.asList("BTC", "WBTC", "BTCB", "XBT");

    // ---- emptiness and number checks ----

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** True when the text reads as a number, e.g. "12", "-0.5" or "1E-8". */
    public static boolean hasNumericValue(String value) {
        if (isNullOrBlank(value)) return false;
        try {
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True when the text is a number other than zero; "0.00000000" is not. */
    public static boolean isNonZero(String value) {
        return hasNumericValue(value) && new BigDecimal(value.trim()).signum() != 0;
    }

    /** A date the exchange sends as epoch milliseconds is valid when it is a positive number. */
    public static boolean isValidDate(String value) {
        return hasNumericValue(value) && new BigDecimal(value.trim()).signum() > 0;
    }

    // ---- parsing ----

    /** The number in the text, or 0.0 when it is null, empty or not a number. */
    public static double getDoubleValue(String value) {
        return hasNumericValue(value) ? new BigDecimal(value.trim()).doubleValue() : 0.0;
    }

    public static long getLongValue(String value) {
        return hasNumericValue(value) ? new BigDecimal(value.trim()).longValue() : 0L;
    }

    /** The whole number in the text, or 0 when there is none (e.g. a missing header). */
    public static int toIntSafe(String value) {
        return hasNumericValue(value) ? new BigDecimal(value.trim()).intValue() : 0;
    }

    // ---- arithmetic ----

    public static double getSumValue(double first, double second) {
        return BigDecimal.valueOf(first).add(BigDecimal.valueOf(second)).doubleValue();
    }

    public static double getMultipliedValue(double first, double second) {
        return BigDecimal.valueOf(first).multiply(BigDecimal.valueOf(second)).doubleValue();
    }

    public static double getProductValue(double first, double second, double third) {
        return getMultipliedValue(getMultipliedValue(first, second), third);
    }

    /** A division by zero gives 0.0, the value callers treat as "no value". */
    public static double getDividedValue(double dividend, double divisor) {
        if (divisor == 0.0 || Double.isNaN(divisor) || Double.isNaN(dividend)) return 0.0;
        return dividend / divisor;
    }

    // ---- printing ----

    /** Plain decimal text with no exponent and no trailing zeros: 100.0 gives "100", 1e-7 "0.0000001". */
    public static String getStringValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        return plain(BigDecimal.valueOf(value));
    }

    public static String longToString(Long value) {
        return value == null ? "" : String.valueOf(value.longValue());
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * The exchange's decimal text without trailing zeros, e.g. "0.50000000" gives "0.5". Text that
     * is not a number comes back unchanged.
     */
    public static String removeTrailingZeros(String value) {
        return hasNumericValue(value) ? plain(new BigDecimal(value.trim())) : value;
    }

    /** The same for a number: 1520.50 gives "1520.5". */
    public static String removeTrailingZeros(double value) {
        return getStringValue(value);
    }

    /** Rounds half up to exactly that many decimals: (33.335, 2) gives "33.34", (1.5, 2) "1.50". */
    public static String getDecimalFormattedPrice(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        return BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
    }

    /** Same rounding for decimal text; text that is not a number comes back unchanged. */
    public static String getDecimalFormattedPrice(String value, int decimals) {
        if (!hasNumericValue(value)) return value;
        return new BigDecimal(value.trim()).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
    }

    /** Cuts toward zero to at most that many decimals: (33.3333, 2) gives "33.33". */
    public static String truncateDecimals(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "0";
        return plain(BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), RoundingMode.DOWN));
    }

    /**
     * Exactly that many decimals, rounded half up, optionally with thousands separators:
     * (1234.5, 2, true) gives "1,234.50".
     */
    public static String getDecimalFormattedAmount(double value, int decimals, boolean grouping) {
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(OrderEnums.NumberLocale.locale);
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setGroupingUsed(grouping);
        format.setMinimumFractionDigits(Math.max(decimals, 0));
        format.setMaximumFractionDigits(Math.max(decimals, 0));
        return format.format(value);
    }

    public static String formatPercent(double value) {
        return getDecimalFormattedPrice(value, 2) + "%";
    }

    public static String formatCount(int value) {
        return String.valueOf(value);
    }

    /**
     * A coin amount with the decimals its value needs: fiat and stable coins get 2; other coins
     * enough decimals to show a cent of refPrice (e.g. 7 at a price of 60000), or 8 when no price
     * is known. Crypto amounts drop trailing zeros. roundDown cuts instead of rounding half up.
     */
    public static String getCoinAmountDecimalFormat(String currency, double amount, double refPrice, boolean roundDown) {
        RoundingMode mode = roundDown ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        if (Double.isNaN(amount) || Double.isInfinite(amount)) return "0";
        if (isValidCurrency(currency)) {
            return BigDecimal.valueOf(amount).setScale(2, mode).toPlainString();
        }
        int decimals = 8;
        if (refPrice > 0.0) {
            decimals = Math.min(8, Math.max(2, (int) Math.ceil(Math.log10(refPrice)) + 2));
        }
        return plain(BigDecimal.valueOf(amount).setScale(decimals, mode));
    }

    /** Digits after the decimal point in the plain text, e.g. "0.125" gives 3 and "10" gives 0. */
    public static int getDecimalsCount(String value) {
        if (!hasNumericValue(value)) return 0;
        return Math.max(0, plainBig(new BigDecimal(value.trim())).scale());
    }

    public static int getDecimalsCount(double value) {
        return getDecimalsCount(getStringValue(value));
    }

    public static String getFormattedDateWithLocale(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /** Now, in UTC, e.g. "2024-03-01 12:00:00". */
    public static String currentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String randomAlphanumeric(int length) {
        StringBuilder builder = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            builder.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    // ---- symbols, currencies and modes ----

    /** A symbol or asset code: letters, digits and '_' only, e.g. "BTCUSDT" or "BTCUSD_PERP". */
    public static boolean isValidSymbol(String symbol) {
        return symbol != null && symbol.matches("[A-Za-z0-9_]+");
    }

    public static boolean isFuturesMode(String tradingMode) {
        return "FUTURES".equalsIgnoreCase(tradingMode) || "FUT_COIN_M".equalsIgnoreCase(tradingMode);
    }

    public static boolean isStableCoin(String coin) {
        return coin != null && OrderEnums.STABLE_COINS.contains(coin.trim().toUpperCase(Locale.ROOT));
    }

    /** An ISO 4217 currency such as USD or EUR; crypto codes like BTC are not. */
    public static boolean isFiatCurrency(String code) {
        if (isNullOrBlank(code)) return false;
        try {
            Currency.getInstance(code.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A quote currency that is already worth dollars: a stable coin or a fiat currency. */
    public static boolean isValidCurrency(String code) {
        return isStableCoin(code) || isFiatCurrency(code);
    }

    public static boolean usesBtcUsdcPair(String coin) {
        return coin != null && BTC_ALIASES.contains(coin.trim().toUpperCase(Locale.ROOT));
    }

    /** The value of an amount of a coin at its dollar rate, in the selected fiat currency (currency). */
    public static double toFiatValue(String currency, double value, double rate) {
        return getMultipliedValue(getMultipliedValue(value, rate), CurrenciesRepository.getInstance().getFiatRate());
    }

    /** The symbol with the suffix replaced, or unchanged when it does not end with it: ("ETHUSDT", "USDT", "") gives "ETH". */
    public static String replaceSuffix(String value, String suffix, String replacement) {
        if (value == null || isNullOrEmpty(suffix) || !value.endsWith(suffix)) return value;
        return value.substring(0, value.length() - suffix.length()) + (replacement == null ? "" : replacement);
    }

    /** The base asset of a symbol quoted in one of QuoteAssets.quoteAssets, e.g. "ETHBTC" gives "ETH"; null otherwise. */
    public static String getBaseAsset(String symbol) {
        if (isNullOrEmpty(symbol)) return null;
        String upper = symbol.toUpperCase(Locale.ROOT);
        for (String quote : QuoteAssets.quoteAssets) {
            if (upper.length() > quote.length() && upper.endsWith(quote)) {
                return replaceSuffix(upper, quote, "");
            }
        }
        return null;
    }

    /** The quote currency as the first part of its own dollar pair, e.g. "btc" gives "BTC" (BTCUSDC). */
    public static String getQuotePrefix(String quoteCurrency) {
        return quoteCurrency == null ? "" : quoteCurrency.trim().toUpperCase(Locale.ROOT);
    }

    /** The last fiat or stable coin of QuoteAssets.quoteAssets that ends the symbol, e.g. "BTCUSDT" gives "USDT"; "" if none. */
    public static String extractFiatSymbol(String symbol) {
        if (isNullOrEmpty(symbol)) return "";
        String upper = symbol.toUpperCase(Locale.ROOT);
        for (String quote : QuoteAssets.quoteAssets) {
            if (isValidCurrency(quote) && upper.length() > quote.length() && upper.endsWith(quote)) {
                return quote;
            }
        }
        return "";
    }

    /** The same symbol in spot and futures gives different keys: ("BTCUSDT", "FUTURES") gives "BTCUSDT_FUTURES". */
    public static String getMarketIdentifier(String symbol, String tradingMode) {
        return symbol + "_" + tradingMode;
    }

    /** The dollar coin prices are kept in: USD for coin-margined futures, USDC otherwise. */
    public static String getReferenceCurrency(String tradingMode) {
        return "FUT_COIN_M".equalsIgnoreCase(tradingMode) ? "USD" : "USDC";
    }

    public static String normalizeSymbol(String symbol) {
        if (symbol == null) return null;
        return symbol.trim().toUpperCase(Locale.ROOT).replace("/", "").replace("-", "").replace(" ", "");
    }

    /** An account is known by the last seven characters of its key or id, as broker info is. */
    public static String toAccountKey(String keyOrId) {
        if (keyOrId == null) return "";
        return keyOrId.length() > 7 ? keyOrId.substring(keyOrId.length() - 7) : keyOrId;
    }

    /** Broker order ids carry "brk" (the generated client ids are "x-...brk..."). */
    public static boolean isBrokerOrderId(String orderId) {
        return orderId != null && orderId.contains("brk");
    }

    /** The exchange's own order ids are numbers; anything else is a client order id. */
    public static boolean isClientOrderId(String orderId) {
        return isNotEmpty(orderId) && !orderId.matches("[0-9]+");
    }

    /**
     * The app's order type for an exchange order type name, e.g. "STOP_MARKET" gives STOP_LOSS and
     * "LIMIT_MAKER" gives LIMIT; null for a name with no counterpart.
     */
    public static OrderEnums.OrderType toOrderType(String name) {
        if (name == null) return null;
        switch (name.trim().toUpperCase(Locale.ROOT)) {
            case "LIMIT_MAKER": return OrderEnums.OrderType.LIMIT;
            case "STOP_MARKET": return OrderEnums.OrderType.STOP_LOSS;
            case "STOP": return OrderEnums.OrderType.STOP_LOSS_LIMIT;
            case "TAKE_PROFIT_MARKET": return OrderEnums.OrderType.TAKE_PROFIT;
            case "TRAILING_STOP_MARKET": return OrderEnums.OrderType.TRAILING_STOP;
            default:
                for (OrderEnums.OrderType type : OrderEnums.OrderType.values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) return type;
                }
                return null;
        }
    }

    /** A display label for a trading mode, in the app's language; shortLabel leaves out the market word. */
    public static String getTradingModeLabel(String tradingMode, boolean shortLabel) {
        String mode = tradingMode == null ? "" : tradingMode.toUpperCase(Locale.ROOT);
        switch (mode) {
            case "EXCHANGE": return ResourceStrings.localizedString(R.string.spot);
            case "MARGIN": return ResourceStrings.localizedString(shortLabel ? R.string.trading_mode_cross : R.string.trading_mode_cross_margin);
            case "MARGIN_ISO": return ResourceStrings.localizedString(shortLabel ? R.string.trading_mode_isolated : R.string.trading_mode_isolated_margin);
            case "FUTURES": return shortLabel ? "USDⓈ-M" : ResourceStrings.localizedString(R.string.trading_mode_usdm_futures);
            case "FUT_COIN_M": return shortLabel ? "COIN-M" : ResourceStrings.localizedString(R.string.trading_mode_coinm_futures);
            default: return tradingMode == null ? "" : tradingMode;
        }
    }

    public static String formatAlias(String alias) {
        return isNullOrBlank(alias) ? "-" : alias.trim();
    }

    // ---- Android ----

    public static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /**
     * An image given as a URL is used as is; a bare name stands for a drawable of the app, e.g.
     * "android.resource://<package>/drawable/logo". Unknown names and empty input give "".
     */
    public static String resolveImageUrl(String image, Context context) {
        if (isNullOrBlank(image)) return "";
        String trimmed = image.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed;
        int id = context.getResources().getIdentifier(trimmed, "drawable", context.getPackageName());
        return id == 0 ? "" : "android.resource://" + context.getPackageName() + "/drawable/" + trimmed;
    }

    /** The text of a file bundled in the app's assets, or null when there is none. */
    public static String readAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    private static String plain(BigDecimal value) {
        return plainBig(value).toPlainString();
    }

    private static BigDecimal plainBig(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }
}
