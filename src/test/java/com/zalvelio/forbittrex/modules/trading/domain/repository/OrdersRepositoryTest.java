/*
 * Runs each trading job of OrdersRepository once against the exchange started for the class and
 * checks what comes back. Each test gets a new repository with alice's keys stored. Most jobs
 * return an Observable of a Pair whose first is the answer and whose second is the error, so a
 * null second means success. Results are taken with first, which blocks for up to 20 s. The
 * expected figures come from the exchange's seeded books and accounts, which are reset before each
 * test.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CancelOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBrokerNewUserResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarginBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TickerResponse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import settings.AppSettings2;
import stubs.exchange.ExchangeStandIn;

/** The trading jobs that start in OrdersRepository, through its own clients, against the exchange stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersRepositoryTest {

    /**
     * Rebuilt before each test by newRepository.
     */
    private OrdersRepository repository;

    /**
     * Started once for the class; newRepository resets it for each test.
     */
    @BeforeClass
    public static void startExchange() {
        ExchangeStandIn.start();
    }

    @Before
    public void newRepository() throws Exception {
        ExchangeStandIn.reset();
        // Each test runs in a new application, and the repository is an app-wide singleton.
        Field instance = OrdersRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The keys are stored before the repository is made, so its jobs act for alice.
        Context context = RuntimeEnvironment.getApplication();
        AppSettings2 settings = AppSettings2.getInstance(context);
        settings.setApiKey("standinAliceApiKey");
        settings.setApiSecret("standinAliceSecretKey");
        repository = OrdersRepository.getInstance(context);
    }

    /**
     * Blocks for the first emission and fails with a timeout after 20 s instead of hanging.
     */
    private static Object first(rx.Observable observable) {
        return observable.timeout(20, TimeUnit.SECONDS).toBlocking().first();
    }

    @Test
    public void loadsExchangeInfoOfEveryMarketType() throws Exception {
        // Asks for a fresh download rather than the cached copy.
        Pair result = (Pair) first(repository.loadExchangeInfo(false));
        assertNull(result.second);
        // COIN-M's info loads beside the futures one, whose answer ends the emission: it may come later. The
        // repository's own load from its start runs beside this one and clears each map before refilling it.
        for (int i = 0; i < 200 && (((Map) result.first).get("BTCUSDT") == null || OrdersRepository.fetchExchangeInfo(repository, "BTCUSDT", "FUTURES") == null
                || OrdersRepository.fetchExchangeInfo(repository, "BTCUSD_PERP", "FUT_COIN_M") == null); i++) Thread.sleep(50);
        // The spot item carries its quote market and its tick size of 0.01.
        ExchangeInfoItem spot = (ExchangeInfoItem) ((Map) result.first).get("BTCUSDT");
        assertEquals("USDT", spot.getTradingMarket());
        assertEquals(0.01, spot.getTickSize(), 1e-12);
        // The futures and COIN-M items are read through fetchExchangeInfo with their modes.
        assertNotNull(OrdersRepository.fetchExchangeInfo(repository, "BTCUSDT", "FUTURES"));
        assertNotNull(OrdersRepository.fetchExchangeInfo(repository, "BTCUSD_PERP", "FUT_COIN_M"));
    }

    @Test
    public void readsSpotBalancesOfTheStoredAccount() {
        // Reads the balances of the account the settings select, which is alice's.
        Pair result = (Pair) first(repository.requestBalance(AppSettings2.getInstance(RuntimeEnvironment.getApplication()).getSelectedAccount(), false, true, ""));
        assertNull(result.second);
        // The loop skips other currencies, and a currency missing from the answer leaves its value
        // at 0.
        double btc = 0, usdt = 0;
        for (Object item : ((ExchangeBalanceResponse) result.first).getBalances()) {
            CurrencyBalanceItem balance = (CurrencyBalanceItem) item;
            if (balance.getCurrency().equals("BTC")) btc = balance.getBalance();
            if (balance.getCurrency().equals("USDT")) usdt = balance.getBalance();
        }
        assertEquals(1.0, btc, 1e-9);
        assertEquals(20000.0, usdt, 1e-9);
    }

    @Test
    public void placesQueriesListsAndCancelsALimitOrder() {
        // A buy well below the book's best ask (65010) rests on the book.
        Pair placed = (Pair) first(repository.placeBuyOrder("USDT", "BTC", 0.01, 60000, false, "LIMIT", "", null));
        // The order id from the answer is used to look the order up, list it and cancel it.
        assertNull(placed.second);
        String orderId = ((BuyOrderResponse) placed.first).getOrderId();

        // The detail read back carries the quantity and limit price that were sent.
        Pair detail = (Pair) first(repository.getOrdersWithAccount("USDT", "BTC", orderId, false, "EXCHANGE"));
        OrderDetailResponse order = (OrderDetailResponse) detail.first;
        assertEquals(0.01, order.getQuantity(), 1e-12);
        assertEquals(60000.0, order.getPrice(), 1e-9);

        // The open orders hold exactly the order just placed.
        Pair open = (Pair) first(repository.getOpenOrders2("USDT", "BTC", false));
        ArrayList orders = (ArrayList) open.first;
        assertEquals(1, orders.size());
        assertEquals(orderId, ((OpenOrderResponse) orders.get(0)).getOrderUuid());

        // Cancels with alice's keys given explicitly; a null generic error means the cancel went
        // through, and the open list is then empty.
        CancelOrderResponse canceled = (CancelOrderResponse) first(repository.cancelOrder("USDT", "BTC", orderId, false, "EXCHANGE",
                "standinAliceApiKey", "standinAliceSecretKey", null, null));
        assertNull(canceled.getGenericError());
        assertEquals(0, ((ArrayList) ((Pair) first(repository.getOpenOrders2("USDT", "BTC", false))).first).size());
    }

    @Test
    public void aBuyRefusedForItsTimestampSyncsTheServerTime() throws Exception {
        // The start's own sync of the server time has ended by then.
        Thread.sleep(2000);
        // Shifts the repository's clock back by 60000 ms, so the exchange refuses the next signed
        // request for its timestamp.
        OrdersRepository.setTimeOffset(repository, -60000);
        // The refused buy answers with an error in second.
        assertNotNull(((Pair) first(repository.placeBuyOrder("USDT", "BTC", 0.01, 60000, false, "LIMIT", "", null))).second);
        // The refusal starts a sync of the server time, and this loop waits up to 100 × 50 ms for
        // the offset to change.
        for (int i = 0; i < 100 && repository.getServerTimeOffset() == -60000; i++) Thread.sleep(50);
        // With the synced offset, the same buy goes through.
        assertNull(((Pair) first(repository.placeBuyOrder("USDT", "BTC", 0.01, 60000, false, "LIMIT", "", null))).second);
    }

    @Test
    public void replacesAnOpenOrderAndReadsTheTradeHistory() {
        // A resting limit buy at 60000, to be replaced.
        first(repository.placeBuyOrder("USDT", "BTC", 0.01, 60000, false, "LIMIT", "", null));
        OpenOrderResponse open = (OpenOrderResponse) ((ArrayList) ((Pair) first(repository.getOpenOrders2("USDT", "BTC", false))).first).get(0);
        // Cancels the order and places it again with the new quantity and price.
        assertNull(first(repository.createOrder(open, 0.02, 59000, 0, 0, 0, 0, 0, "EXCHANGE")));
        ArrayList orders = (ArrayList) ((Pair) first(repository.getOpenOrders2("USDT", "BTC", false))).first;
        // Still one open order, so the old one is gone, and the new one has 0.02 at 59000.
        assertEquals(1, orders.size());
        OpenOrderResponse replaced = (OpenOrderResponse) orders.get(0);
        assertEquals(0.02, replaced.getQuantity(), 1e-12);
        assertEquals(59000.0, replaced.getLimit(), 1e-9);

        // A market buy fills against the book's best ask (65010) and shows in the history.
        assertNull(((Pair) first(repository.placeBuyOrder("USDT", "BTC", 0.01, 0, false, "MARKET", "", null))).second);
        // Only the market fill shows in the history, since the resting limit orders made no
        // trades.
        ArrayList trades = (ArrayList) ((Pair) first(repository.fetchHistory("USDT", "BTC", false))).first;
        assertEquals(1, trades.size());
        assertEquals(0.01, ((OrderHistoryResponse) trades.get(0)).getQuantity(), 1e-12);
        assertEquals(65010.0, ((OrderHistoryResponse) trades.get(0)).getPrice(), 1e-9);
    }

    @Test
    public void readsTheSpotTickerOfTheSeededBook() {
        // In spot mode, fetchOrders answers with the ticker for the pair.
        Pair result = (Pair) first(repository.fetchOrders("USDT", "BTC", false, "EXCHANGE"));
        TickerResponse ticker = (TickerResponse) result.first;
        // data/books.json: best bid 64990, best ask 65010, last trade 65000.
        assertEquals(65000.0, ticker.getLast(), 1e-9);
    }

    @Test
    public void opensAFuturesPositionSetsItsLeverageAndReadsIt() {
        HashMap params = new HashMap();
        // The futures mode goes in the params map, since placeBuyOrder takes no mode argument.
        params.put("TRADING_MODE", "FUTURES");
        assertNull(((Pair) first(repository.placeBuyOrder("USDT", "BTC", 0.01, 0, false, "MARKET", "", params))).second);
        // Sets leverage 5 on the futures account; a null answer means success.
        assertNull(first(repository.setLeverageWithCredentials("5", "USDT", "BTC", "FUTURES", "false", "FUTURES")));

        // Read with the futures mode, the positions show the filled buy as a BTCUSDT position of
        // 0.01 at leverage 5.
        ArrayList positions = (ArrayList) ((Pair) first(repository.getOrdersWithCredentials("USDT", "BTC", true, null, "FUTURES"))).first;
        OpenPositionResponse position = (OpenPositionResponse) positions.get(0);
        assertEquals("BTCUSDT", position.getSymbol());
        assertEquals(0.01, position.getQuantity(), 1e-12);
        assertEquals(5.0, Double.parseDouble(position.getLeverage()), 1e-9);

        // The fill, at the futures book's best ask (65000), shows in the futures trade history.
        AppSettings2.getInstance(RuntimeEnvironment.getApplication()).setTradingMode("FUTURES");
        // fetchHistory takes no mode argument, so the futures history is read only after the mode
        // is set in the settings.
        OrderHistoryResponse trade = (OrderHistoryResponse) ((ArrayList) ((Pair) first(repository.fetchHistory("USDT", "BTC", false))).first).get(0);
        assertEquals(0.01, trade.getQuantity(), 1e-12);
        assertEquals(65000.0, trade.getPrice(), 1e-9);
    }

    @Test
    public void readsTheCrossMarginAccount() {
        // Reads the cross margin balances of account 1, and BTC is taken from the list.
        Pair result = (Pair) first(repository.getMarginBalance(1, false, true, true, ""));
        double btc = 0;
        for (Object item : ((MarginBalanceResponse) result.first).getBalances()) {
            if (((CurrencyBalanceItem) item).getCurrency().equals("BTC")) btc = ((CurrencyBalanceItem) item).getBalance();
        }
        assertEquals(0.5, btc, 1e-9);
    }

    @Test
    public void checksWhetherAKeyIsANewBrokerUser() {
        // data/accounts.json: bob is a new user, alice is not.
        BNCBrokerNewUserResponse bob = (BNCBrokerNewUserResponse) first(repository.checkBrokerNewUserByKeys("standinBobApiKey", "standinBobSecretKey", 2));
        BNCBrokerNewUserResponse alice = (BNCBrokerNewUserResponse) first(repository.checkBrokerNewUserByKeys("standinAliceApiKey", "standinAliceSecretKey", 1));
        assertEquals(true, bob.isNewUser());
        assertEquals(false, alice.isNewUser());
    }
}
