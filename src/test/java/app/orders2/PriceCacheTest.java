/*
 * Tests the static price caches and the wallet totals built on them: PriceCache keeps rates by
 * symbol and trading mode, ExchangeInfoCache keeps market items by mode, and
 * GenericBalanceResponse prices each balance through both. All of these live in companion-level
 * maps that outlive a test, so clearCaches empties all five maps after each test; otherwise a rate
 * set earlier would make the EXCHANGE BTC rate non-zero in the fallback test.
 */
package app.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.GenericBalanceResponse;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** Rate fallback and coin pricing in PriceCache, symbol resolution in ExchangeInfoCache, and balance totals built on them. */
public class PriceCacheTest {

    /**
     * JUnit runs this after every test, failed ones included, so a failing assertion leaves no
     * rates behind.
     */
    @After
    public void clearCaches() {
        PriceCache.Companion.getExchangeRateMap().clear();
        PriceCache.Companion.getFuturesRateMap().clear();
        PriceCache.Companion.getCoinMRateMap().clear();
        ExchangeInfoCache.Companion.getExchangeMap().clear();
        ExchangeInfoCache.Companion.getCoinMMap().clear();
    }

    /**
     * Sets the symbol and mode on the item and stores it under the same pair, then returns that
     * instance so the symbol test can compare by identity.
     */
    private static ExchangeInfoItem store(String symbol, String mode) {
        ExchangeInfoItem item = new ExchangeInfoItem();
        item.setSymbol(symbol);
        item.setTradingMode(mode);
        ExchangeInfoCache.Companion.storeItem(symbol, item, mode);
        return item;
    }

    @Test
    public void btcRateFallsBackToTheOtherMarketOnlyWhenAsked() {
        PriceCache.Companion.setRate("BTCUSDC", 60000.0, "FUTURES");
        // Only the FUTURES BTCUSDC rate exists, so a plain EXCHANGE read gives 0, while fallback
        // lets MARGIN and FUT_COIN_M reach the 60000.
        assertEquals(0.0, PriceCache.Companion.getRate("EXCHANGE"), 0);
        assertEquals(60000.0, PriceCache.Companion.getRateWithFallback("MARGIN", true), 0);
        assertEquals(60000.0, PriceCache.Companion.getRateWithFallback("FUT_COIN_M", true), 0);
        // Once spot has its own 61000, getBestBtcRate returns it over the FUTURES 60000.
        PriceCache.Companion.setRate("BTCUSDC", 61000.0, "EXCHANGE");
        assertEquals(61000.0, PriceCache.Companion.getBestBtcRate(), 0);
    }

    @Test
    public void coinRateIsStableDirectOrCrossedThroughBtc() {
        PriceCache.Companion.setRate("BTCUSDC", 60000.0, "EXCHANGE");
        PriceCache.Companion.setRate("ETHBTC", 0.05, "EXCHANGE");
        PriceCache.Companion.setRate("BNBUSDC", 600.0, "EXCHANGE");
        store("ETHBTC", "EXCHANGE");
        store("BNBUSDC", "EXCHANGE");
        store("BTCUSDC", "EXCHANGE");
        // USDT is priced at 1 with no pair stored, and BNB reads BNBUSDC directly. ETH has only
        // ETHBTC, so it is crossed through BTC: 0.05 × 60000 = 3000, with a 1e-9 tolerance for
        // floating error.
        assertEquals(1.0, PriceCache.Companion.getCoinRate("USDT", "EXCHANGE"), 0);
        assertEquals(600.0, PriceCache.Companion.getCoinRate("BNB", "EXCHANGE"), 0);
        assertEquals(3000.0, PriceCache.Companion.getCoinRate("ETH", "EXCHANGE"), 1e-9);
        // XBT takes the BTC rate itself, and DOGE, with no pair at all, yields 0 rather than an
        // exception.
        assertEquals(60000.0, PriceCache.Companion.getCoinRate("XBT", "EXCHANGE"), 0);
        assertEquals(0.0, PriceCache.Companion.getCoinRate("DOGE", "EXCHANGE"), 0);
    }

    @Test
    public void symbolsResolveByModeAndCoinMCarriesThePerpetualSuffix() {
        // Lower-case coins and modes resolve before anything is stored: margin gives a USDC pair,
        // and FUT_COIN_M gives a USD pair with the _PERP suffix.
        assertEquals("ETHUSDC", ExchangeInfoCache.Companion.resolveMarketSymbol("eth", "margin"));
        assertEquals("BTCUSD_PERP", ExchangeInfoCache.Companion.resolveMarketSymbol("btc", "FUT_COIN_M"));
        ExchangeInfoItem perp = store("ETHUSD_PERP", "FUT_COIN_M");
        assertSame(perp, ExchangeInfoCache.Companion.getItemForCoin("eth", "FUT_COIN_M"));
        ExchangeInfoItem spot = store("BTCUSDC", "EXCHANGE");
        // A WBTC lookup in MARGIN_ISO returns the spot BTCUSDC item itself.
        assertSame(spot, ExchangeInfoCache.Companion.getItemForCoin("WBTC", "MARGIN_ISO"));
    }

    @Test
    public void walletTotalsPriceTheChosenAmountAndConvertToBtcOnRequest() {
        PriceCache.Companion.setRate("BTCUSDC", 50000.0, "EXCHANGE");
        PriceCache.Companion.setRate("BNBUSDC", 500.0, "EXCHANGE");
        store("BNBUSDC", "EXCHANGE");
        CurrencyBalanceItem bnb = new CurrencyBalanceItem();
        bnb.setCurrency("BNB");
        bnb.setBalance(2);
        bnb.setAvailable(1);
        CurrencyBalanceItem usdt = new CurrencyBalanceItem();
        usdt.setCurrency("USDT");
        usdt.setBalance(100);
        usdt.setAvailable(100);
        GenericBalanceResponse response = new GenericBalanceResponse();
        response.setBalances(new ArrayList<>(Arrays.asList(bnb, usdt)));
        // By default the full balances count: BNB 2 × 500 = 1000 plus USDT 100 × 1, which makes
        // 1100.
        assertEquals(1100.0, response.getWalletBalance(), 1e-9);
        response.setWalletType(OrderEnums.WalletType.AVAILABLE_WALLET);
        // With AVAILABLE_WALLET the available amounts count instead: 1 × 500 + 100 = 600.
        assertEquals(600.0, response.getWalletBalance(), 1e-9);
        response.setSelectedWalletTotalCurrency("btc");
        // The lower-case btc selection divides that 600 by the 50000 BTC rate, giving 0.012.
        assertEquals(0.012, response.getSelectedWalletBalance(), 1e-12);
    }
}
