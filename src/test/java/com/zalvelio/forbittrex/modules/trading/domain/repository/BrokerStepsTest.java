/*
 * Drives the broker steps end to end against the exchange started once for the class. Each step is
 * wrapped as an Observable.OnSubscribe and run through result, which pumps the main looper until
 * the step completes. Before each test both repository singletons are cleared by reflection and
 * rebuilt with alice's keys stored, so a step meant for bob must carry his keys itself. Balances,
 * positions and orders are read back through OrdersRepository with each account's own keys to show
 * which account a step touched. After each test the trading mode returns to EXCHANGE, since the
 * futures tests change it.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerInfoAccountItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.observers.TestSubscriber;
import settings.AppSettings2;
import stubs.exchange.ExchangeStandIn;

/**
 * A broker sub-account's steps, run with its own keys (bob) while alice is the stored account; the
 * broker close of a sub-account's position, and a master trade over a master and its sub-account.
 */
@RunWith(RobolectricTestRunner.class)
public class BrokerStepsTest {

    /**
     * Bob's credentials, passed explicitly to each step that should act for him.
     */
    private static final String BOB_KEY = "standinBobApiKey", BOB_SECRET = "standinBobSecretKey";
    /**
     * Alice's credentials, stored in the settings as the account in use.
     */
    private static final String ALICE_KEY = "standinAliceApiKey", ALICE_SECRET = "standinAliceSecretKey";

    private Context context;
    private BrokerRepository broker;

    /**
     * The exchange starts once for the class, and each test only resets it.
     */
    @BeforeClass
    public static void startExchange() {
        ExchangeStandIn.start();
    }

    @Before
    public void newRepository() throws Exception {
        // Reset before every test, so each one starts from the exchange's seeded accounts and the
        // balances asserted below hold.
        ExchangeStandIn.reset();
        // Both repositories are singletons; nulling their instance fields makes getInstance build
        // new ones for this test's application.
        Field instance = OrdersRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field brokerInstance = BrokerRepository.class.getDeclaredField("instance");
        brokerInstance.setAccessible(true);
        brokerInstance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // The keys are stored before either repository is made, so alice is the stored account
        // when they are built.
        AppSettings2.getInstance(context).setApiKey(ALICE_KEY);
        AppSettings2.getInstance(context).setApiSecret(ALICE_SECRET);
        OrdersRepository.getInstance(context);
        broker = BrokerRepository.getInstance(context);
    }

    @After
    public void spotMode() {
        // The settings outlive the test in this sandbox.
        AppSettings2.getInstance(context).setTradingMode("EXCHANGE");
    }

    /** The step's last value once it completes; its answers are handled on the main thread, so the main looper runs meanwhile. */
    private static Object result(Observable.OnSubscribe step) throws InterruptedException {
        TestSubscriber subscriber = new TestSubscriber();
        Observable.create(step).subscribe(subscriber);
        // Polls up to 2000 times with a 10 ms sleep, about 20 s plus the looper's work, and idles
        // the main looper each time so the answers posted to it get handled.
        for (int i = 0; i < 2000 && subscriber.getCompletions() == 0; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns the last value even if the step did not complete in time. A step that emitted
        // nothing makes the index -1, and the get then throws.
        return subscriber.getOnNextEvents().get(subscriber.getOnNextEvents().size() - 1);
    }

    /**
     * Blocks for the first emission and fails with a timeout after 20 s.
     */
    private static Object first(Observable observable) {
        return observable.timeout(20, TimeUnit.SECONDS).toBlocking().first();
    }

    /**
     * The balance request answers a Pair whose first is the currency balance; its amount is the
     * BTC held by the account whose keys are passed.
     */
    private static double btc(OrdersRepository repository, String key, String secret) {
        return ((CurrencyBalanceResponse) ((Pair) first(repository.buildRequest("BTC", "USDT", "EXCHANGE", key, secret, null, null, 1))).first).getAmount();
    }

    @Test
    public void buysOnASubAccountAndReportsTheFilledOrder() throws Exception {
        // A market buy of 0.01 BTC paid in USDT, run with bob's keys.
        BrokerTradePartialResult bought = (BrokerTradePartialResult) result(new BuyOrderOnSubscribe(broker, "USDT", "BTC",
                0, 0.01, "MARKET", false, "", null, BOB_KEY, BOB_SECRET, null, null, 1, -1));
        // Looked up by its client order id: filled against the book's best ask.
        assertNull(bought.getError());
        assertEquals("FILLED", bought.getStatus());
        assertEquals(65010.0, bought.getPrice(), 1e-9);
        // data/accounts.json: bob held 2 BTC, alice 1 BTC.
        OrdersRepository repository = OrdersRepository.getInstance(context);
        // Bob's 2 plus the 0.01 bought gives 2.01, while alice's 1 BTC is untouched, so the buy
        // used bob's keys and not the stored ones.
        assertEquals(2.01, btc(repository, BOB_KEY, BOB_SECRET), 1e-9);
        assertEquals(1.0, btc(repository, "standinAliceApiKey", "standinAliceSecretKey"), 1e-9);
    }

    @Test
    public void setsASubAccountsLeverageAndMarginTypeAndScalesItsAvailableAmount() throws Exception {
        // Set before the steps so they work on futures; spotMode sets it back.
        AppSettings2.getInstance(context).setTradingMode("FUTURES");
        // Sets leverage 5 with CROSS, then switches the margin type to ISOLATED, both with bob's
        // keys.
        MarginTypePartialResult leverage = (MarginTypePartialResult) result(new LeverageOnSubscribe(broker, "BTCUSDT", "USDT", "BTC",
                BOB_KEY, BOB_SECRET, null, "CROSS", null, "5", 5));
        assertNull(leverage.getError());
        MarginTypePartialResult marginType = (MarginTypePartialResult) result(new MarginTypeOnSubscribe(broker, "ISOLATED", "BTCUSDT",
                BOB_KEY, BOB_SECRET, null, null, 5));
        assertNull(marginType.getError());
        // Read back with bob's keys, the margin type shows that the second step took effect.
        LeverageItem bobs = (LeverageItem) ((Pair) first(OrdersRepository.getInstance(context)
                .getOrdersForAccount("USDT", "BTC", BOB_KEY, BOB_SECRET, null, null))).first;
        assertEquals("ISOLATED", bobs.getMarginType());

        // Bob's 50000 USDT at his leverage 5 (alice's is the exchange's default 20).
        BrokerTradePartialResult available = (BrokerTradePartialResult) result(new AvailableAmountOnSubscribe(broker, null, 2,
                "FUTURES", "USDT", "BTC", BOB_KEY, BOB_SECRET, null, null, "1", false));
        assertNull(available.getError());
        // 50000 × 5 = 250000, while alice's leverage of 20 would give 1000000, so the amount was
        // scaled by bob's setting.
        assertEquals(250000.0, available.getAmount(), 1e-6);
    }

    /**
     * Reads bob's futures positions with his keys and returns the first one, or null when he holds
     * none.
     */
    private OpenPositionResponse bobsPosition() {
        ArrayList positions = (ArrayList) ((Pair) first(OrdersRepository.getInstance(context)
                .getOrdersWithParams("USDT", "BTC", false, false, BOB_KEY, BOB_SECRET, null, null, null, "FUTURES"))).first;
        return positions.isEmpty() ? null : (OpenPositionResponse) positions.get(0);
    }

    @Test
    public void closesASubAccountsPositionWithItsKeysAndCancelsTheCloseLeftOpen() throws Exception {
        AppSettings2.getInstance(context).setTradingMode("FUTURES");
        // Waits for the exchange info download to finish before the position is opened.
        first(OrdersRepository.getInstance(context).loadExchangeInfo(false));
        // Opens bob's 0.01 BTC position with a market buy.
        result(new BuyOrderOnSubscribe(broker, "USDT", "BTC", 0, 0.01, "MARKET", false, "", null, BOB_KEY, BOB_SECRET, null, null, 1, -1));
        ClosePositionRequest request = new ClosePositionRequest(bobsPosition());

        // A limit close far above the book rests, so the position check finds the position open;
        // the close's order is then canceled by the account's index.
        request.setOrderType("LIMIT");
        request.setLimit(90000);
        BrokerTradePartialResult open = (BrokerTradePartialResult) result(new ClosePositionOnSubscribe(broker, request, BOB_KEY, BOB_SECRET, null, null, 2));
        assertEquals(context.getString(com.zalvelio.forbittrex.R.string.error_closing_broker_position_still_open), open.getName());
        // Cancels by the account index 2 given to the close step, not by an order id.
        BrokerRepository.cancelOrder(broker, 2);
        OrderDetailResponse canceled = null;
        // Polls up to 100 times, 50 ms apart, reading the close order by its id until it shows as
        // canceled.
        for (int i = 0; i < 100 && (canceled == null || !canceled.isCanceled()); i++, Thread.sleep(50)) {
            canceled = (OrderDetailResponse) ((Pair) first(OrdersRepository.getInstance(context).placeOrder("USDT", "BTC",
                    request.getCloseOrderId(), false, "FUTURES", BOB_KEY, BOB_SECRET, null, null))).first;
        }
        assertTrue(canceled.isCanceled());

        // The same request as a market close leaves no position behind, so the step reports
        // success and bob's position list is empty.
        request.setOrderType("MARKET");
        BrokerTradePartialResult closed = (BrokerTradePartialResult) result(new ClosePositionOnSubscribe(broker, request, BOB_KEY, BOB_SECRET, null, null, 2));
        assertNull(closed.getError());
        assertEquals(context.getString(com.zalvelio.forbittrex.R.string.close_position_ok), closed.getName());
        assertNull(bobsPosition());
    }

    @Test
    public void sellsAMasterTradesSharesOnTheMasterAndItsSubAccountEachWithItsOwnKeys() throws Exception {
        // bob is the master (broker slot 0), alice his sub-account (slot 1); the referral check finds bob eligible.
        AppSettings2 settings = AppSettings2.getInstance(context);
        // Slot 0 of the broker keys holds the master's keys.
        settings.setBrokerApiKey(BOB_KEY, 0);
        settings.setBrokerApiSecret(BOB_SECRET, 0);
        BrokerInfoAccountItem alice = new BrokerInfoAccountItem();
        alice.setAccountIndex(1);
        // Alice is saved as the copier account at index 1, with her own keys.
        settings.saveCopierAccount(alice, ALICE_KEY, ALICE_SECRET);
        OrdersRepository repository = OrdersRepository.getInstance(context);
        first(repository.checkBrokerNewUser(BOB_KEY, BOB_SECRET, 0, null));

        // Sells 0.4 BTC, with the master's share set to 0.25 of it. No keys are passed to the
        // step, so each account's keys come from the settings saved above.
        BrokerTradeResult trade = (BrokerTradeResult) result(new MasterTradeOnSubscribe(broker, 0.4, 0.25, "EXCHANGE", "USDT", "BTC", null, false, null));
        assertNull(trade.getError());
        assertTrue(trade.isCompleted() && trade.isAllDone());
        // The master sold a quarter of 0.4 BTC, the sub-account the rest (read once the balance cache's 2 s have passed).
        Thread.sleep(2000);
        // Bob sold 0.25 × 0.4 = 0.1 of his 2, and alice sold the remaining 0.3 of her 1.
        assertEquals(1.9, btc(repository, BOB_KEY, BOB_SECRET), 1e-9);
        assertEquals(0.7, btc(repository, ALICE_KEY, ALICE_SECRET), 1e-9);
    }
}
