/*
 * Default quote assets, in order: USDC first, then BTC.
 */
package app.orders2;

public interface DefaultQuoteAssets {
    public static final String[] defaultQuoteAssets = {"USDC", "BTC"};
}
