package com.zalvelio.forbittrex.modules.currencies.domain.repository;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.orders2.PriceCache;
import settings.AppSettings2;

/** Currency names and the conversions read from the spot prices held. */
@RunWith(RobolectricTestRunner.class)
public class CurrenciesRepositoryTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void clearRates() {
        PriceCache.Companion.getExchangeRateMap().clear();
    }

    @Test
    public void namesComeFromTheCoinTableThenTheFiatCurrencies() {
        CurrenciesRepository currencies = CurrenciesRepository.getInstance(app);
        assertEquals("Bitcoin", currencies.getCurrencyName("btc"));
        assertEquals("Euro", currencies.getCurrencyName("EUR"));
        assertEquals("XYZ1", currencies.getCurrencyName("XYZ1"));
    }

    @Test
    public void ratesUseTheDirectPairThenTheInverseAndFiatFollowsTheSelectedCurrency() {
        CurrenciesRepository currencies = CurrenciesRepository.getInstance(app);
        PriceCache.Companion.setRate("ETHBTC", 0.05, "EXCHANGE");
        PriceCache.Companion.setRate("BTCUSDT", 50000.0, "EXCHANGE");
        PriceCache.Companion.setRate("EURUSDT", 1.25, "EXCHANGE");
        assertEquals(0.05, currencies.getRate("eth", "BTC"), 0);
        assertEquals(1 / 50000.0, currencies.getRate("USDT", "BTC"), 1e-15);
        assertEquals(1.0, currencies.getRate("USDC", "USDT"), 0);
        assertEquals(0.0, currencies.getRate("DOGE", "BTC"), 0);
        AppSettings2.getInstance(app).setBaseCurrency("USD");
        assertEquals(1.0, currencies.getFiatRate(), 0);
        AppSettings2.getInstance(app).setBaseCurrency("EUR");
        assertEquals(0.8, currencies.getFiatRate(), 1e-12);
    }
}
