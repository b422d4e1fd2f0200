package app.orders2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Locale;
import java.util.Map;

/** The number, symbol and order-type rules the mappers and repositories rely on. */
public class StringUtilsTest {

    @Test
    public void roundsHalfUpToFixedDecimalsAndTruncatesOnRequest() {
        assertEquals("33.34", StringUtils.getDecimalFormattedPrice(33.335, 2));
        assertEquals("1.50", StringUtils.getDecimalFormattedPrice(1.5, 2));
        assertEquals("0.01", StringUtils.getDecimalFormattedPrice("0.01000000", 2));
        assertEquals("n/a", StringUtils.getDecimalFormattedPrice("n/a", 2));
        assertEquals("33.33", StringUtils.truncateDecimals(33.3399, 2));
        assertEquals("-1.23", StringUtils.truncateDecimals(-1.239, 2));
    }

    @Test
    public void printsPlainTextWithoutTrailingZerosOrExponent() {
        assertEquals("100", StringUtils.getStringValue(100.0));
        assertEquals("0.0000001", StringUtils.getStringValue(1e-7));
        assertEquals("0.5", StringUtils.removeTrailingZeros("0.50000000"));
        assertEquals("0", StringUtils.removeTrailingZeros("0.00000000"));
        assertEquals(3, StringUtils.getDecimalsCount("0.1250"));
        assertEquals(0.0, StringUtils.getDoubleValue("abc"), 0.0);
        assertEquals(0.0, StringUtils.getDividedValue(5.0, 0.0), 0.0);
        assertTrue(StringUtils.isNonZero("0.001"));
        assertFalse(StringUtils.isNonZero("0.00000000"));
    }

    @Test
    public void formatsAmountsWithTheFixedNumberLocaleWhateverTheDevice() {
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1,234.50", StringUtils.getDecimalFormattedAmount(1234.5, 2, true));
            assertEquals("1234.50", StringUtils.getDecimalFormattedAmount(1234.5, 2, false));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void coinAmountsGetTheDecimalsTheirPriceNeeds() {
        assertEquals("12.35", StringUtils.getCoinAmountDecimalFormat("USDT", 12.345, 0.0, false));
        assertEquals("12.34", StringUtils.getCoinAmountDecimalFormat("EUR", 12.345, 0.0, true));
        // a cent of a 60000 coin needs 7 decimals
        assertEquals("0.1234568", StringUtils.getCoinAmountDecimalFormat("BTC", 0.123456789, 60000.0, false));
        assertEquals("0.12345678", StringUtils.getCoinAmountDecimalFormat("ETH", 0.123456789, 0.0, true));
    }

    @Test
    public void splitsSymbolsByQuoteAndMapsExchangeOrderTypes() {
        assertEquals("ETH", StringUtils.replaceSuffix("ETHUSDT", "USDT", ""));
        assertEquals("BTCUSDC", StringUtils.replaceSuffix("BTCUSDC", "USDT", ""));
        assertEquals("ETH", StringUtils.getBaseAsset("ETHBTC"));
        assertNull(StringUtils.getBaseAsset("XYZ"));
        assertEquals("USDT", StringUtils.extractFiatSymbol("BTCUSDT"));
        assertTrue(StringUtils.isValidCurrency("EUR"));
        assertFalse(StringUtils.isValidCurrency("BTC"));
        assertEquals(OrderEnums.OrderType.STOP_LOSS, StringUtils.toOrderType("STOP_MARKET"));
        assertEquals(OrderEnums.OrderType.LIMIT, StringUtils.toOrderType("limit_maker"));
        assertNull(StringUtils.toOrderType("ICEBERG"));
        assertTrue(StringUtils.isClientOrderId("x-abc123"));
        assertFalse(StringUtils.isClientOrderId("123456"));
    }

    @Test
    public void exchangeInfoUrlsPointAtTheirCacheFiles() {
        Map urls = ExchangeInfoUrls.exchangeInfoUrls;
        assertEquals(5, urls.size());
        assertEquals("dapiExchangeInfo.json", urls.get("https://dapi.binance.com/dapi/v1/exchangeInfo"));
        assertEquals("fapiExchangeInfoTsnt.json",
                TestnetExchangeInfoUrls.testnetExchangeInfoUrls.get("https://testnet.binancefuture.com/fapi/v1/exchangeInfo"));
    }
}
