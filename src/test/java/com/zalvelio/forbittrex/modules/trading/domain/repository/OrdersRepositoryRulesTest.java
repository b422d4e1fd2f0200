package com.zalvelio.forbittrex.modules.trading.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderBookResponse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.exchange.ExchangeStandIn;

/** The rules the trading jobs rest on: symbol names, the exchange-info cache, the order book. */
@RunWith(RobolectricTestRunner.class)
public class OrdersRepositoryRulesTest {

    private OrdersRepository repository;

    @BeforeClass
    public static void startExchange() {
        ExchangeStandIn.start();
    }

    @Before
    public void newRepository() throws Exception {
        ExchangeStandIn.reset();
        Field instance = OrdersRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        repository = OrdersRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    private Map loadExchangeInfo(boolean fromCache) {
        Pair result = (Pair) repository.loadExchangeInfo(fromCache).timeout(20, TimeUnit.SECONDS).toBlocking().first();
        return (Map) result.first;
    }

    @Test
    public void resolvesSymbolsToQuoteAndBaseAndBack() {
        loadExchangeInfo(false);
        // Spot: the quote asset the symbol ends with, then the rest.
        assertEquals(new Pair<>("BTC", "ETH"), OrdersRepository.getPair(repository, "ETHBTC", "EXCHANGE"));
        // Futures: the item's markets, a perpetual's suffix in parentheses; buildFuturesSymbol reverses it.
        Pair coinM = OrdersRepository.getPair(repository, "BTCUSD_PERP", "FUT_COIN_M");
        assertEquals(new Pair<>("USD", "BTC(PERP)"), coinM);
        assertEquals("BTCUSD_PERP", repository.buildFuturesSymbol((String) coinM.first, (String) coinM.second));
        assertEquals("BTCUSDT", repository.buildFuturesSymbol("USDT", "BTC"));
        assertNull(OrdersRepository.getPair(repository, "NOPE", "FUTURES"));
    }

    @Test
    public void servesTheCachedExchangeInfoWithoutAskingTheExchange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The repository starts a download when made; its futures step runs after the spot one.
        long end = System.currentTimeMillis() + 20000;
        while (OrdersRepository.fetchExchangeInfo(repository, "BTCUSDT", "FUTURES") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A downloaded copy that lists a symbol the exchange does not have.
        Files.write(new File(context.getFilesDir(), "apiExchangeInfo.json").toPath(),
                ("{\"symbols\":[{\"symbol\":\"XRPUSDT\",\"status\":\"TRADING\",\"baseAsset\":\"XRP\",\"quoteAsset\":\"USDT\","
                        + "\"filters\":[{\"filterType\":\"PRICE_FILTER\",\"tickSize\":\"0.0001\"}]}]}").getBytes(StandardCharsets.UTF_8));
        Map cached = loadExchangeInfo(true);
        assertNotNull(cached.get("XRPUSDT"));
        assertNull(cached.get("BTCUSDT"));
        assertNotNull(OrdersRepository.fetchExchangeInfo(repository, "XRPUSDT", "EXCHANGE"));
        // A download replaces it with the exchange's list.
        assertNotNull(loadExchangeInfo(false).get("BTCUSDT"));
    }

    @Test
    public void buildsTheOrderBookAroundTheMidPrice() {
        final OrderBookResponse[] book = new OrderBookResponse[1];
        OrdersRepository.getListeners(repository).add((OrdersRepository.OrderBookCallback) (orderBook, error) -> book[0] = orderBook);
        Map asks = new HashMap();
        asks.put("102", 2.0);
        asks.put("101", 1.0);
        asks.put("103", 0.0);   // a removed level
        asks.put("200", 1.0);   // beyond the mirror of the deepest bid
        Map bids = new HashMap();
        bids.put("99", 1.0);
        bids.put("90", 3.0);
        OrdersRepository.applyBookMaps(repository, asks, bids);

        // Mid price 100, deepest bid 90: asks up to 110 stay, best first, with running totals.
        assertEquals(2, book[0].getAsks().size());
        assertEquals(101.0, book[0].getAsks().get(0).getPrice(), 1e-9);
        assertEquals(3.0, total(book[0].getAsks().get(1)), 1e-6);
        // Bids run from the deepest shown up to the best; totals grow from the best.
        assertEquals(90.0, book[0].getBids().get(0).getPrice(), 1e-9);
        assertEquals(4.0, total(book[0].getBids().get(0)), 1e-6);
        assertEquals(1.0, total(book[0].getBids().get(1)), 1e-6);
    }

    private static double total(OrderBookItem item) {
        try {
            Field total = OrderBookItem.class.getDeclaredField("total");
            total.setAccessible(true);
            return ((Number) total.get(item)).doubleValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
