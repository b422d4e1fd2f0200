/*
 * General, margin, USDC-only and USD-only quote asset lists, each kept in the order written.
 */
package app.orders2;

public interface QuoteAssets {
    public static final String[] quoteAssets = {"USDC","BTC","USDT", "TUSD", "PAX", "ETH", "XRP", "BNB", "BUSD", "EUR", "TRX", "TRY", "NGN", "USDS", "RUB"};
    public static final String[] marginQuoteAssets = {"BTC","USDC", "ETH", "USDT", "BUSD"};
    public static final String[] usdcQuoteAssets = {"USDC"};
    public static final String[] usdQuoteAssets = {"USD"};
}
