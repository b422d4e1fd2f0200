package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the exchange info model carries: derived trailing precision, trade currencies, instrument identity. */
public class GenericModelsTest {

    @Test
    public void exchangeInfoDerivesTrailingPercentAndTradeCurrencies() {
        ExchangeInfoItem item = new ExchangeInfoItem();
        item.setTrailingStopPercIncrBIPs(25);
        assertEquals(0.25, item.getTrailingStopPerc(), 1e-12);
        item.setTrailingStopPercIncrBIPs(10);
        assertEquals(2, item.getTrailingStopPercDecimals());
        item.setBaseCurrency("BTC");
        item.setQuoteCurrency("USD");
        item.quoteQuantoCurrency = "USDT";
        item.isQuanto = true;
        assertEquals("USDT", item.getEffectiveQuoteCurrency());
        assertEquals("USD", item.getSettleOrTradeCurrency());
        item.isInverse = true;
        assertEquals("USD", item.getEffectiveQuoteCurrency());
        assertEquals("BTC", item.getSettleOrTradeCurrency());
        item.setSymbol("BTCUSD_PERP");
        item.setTradingMode("FUT_COIN_M");
        assertTrue(item.isFutures());
        ExchangeInfoItem other = new ExchangeInfoItem();
        other.setSymbol("btcusd_perp");
        other.setTradingMode("fut_coin_m");
        assertTrue(item.isSameInstrument(other));
    }
}
