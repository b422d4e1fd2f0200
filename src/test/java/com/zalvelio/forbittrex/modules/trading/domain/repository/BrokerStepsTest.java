package com.zalvelio.forbittrex.modules.trading.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Looper;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradePartialResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LeverageItem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.observers.TestSubscriber;
import settings.AppSettings2;
import stubs.exchange.ExchangeStandIn;

/** A broker sub-account's steps, run with its own keys (bob) while alice is the stored account. */
@RunWith(RobolectricTestRunner.class)
public class BrokerStepsTest {

    private static final String BOB_KEY = "standinBobApiKey", BOB_SECRET = "standinBobSecretKey";

    private Context context;
    private BrokerRepository broker;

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
        context = RuntimeEnvironment.getApplication();
        AppSettings2.getInstance(context).setApiKey("standinAliceApiKey");
        AppSettings2.getInstance(context).setApiSecret("standinAliceSecretKey");
        OrdersRepository.getInstance(context);
        broker = BrokerRepository.getInstance(context);
    }

    @After
    public void spotMode() {
        // The settings outlive the test in this sandbox.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().remove("trading_mode").commit();
    }

    /** The step's one value; its answers are handled on the main thread, so the main looper runs meanwhile. */
    private static Object result(Observable.OnSubscribe step) throws InterruptedException {
        TestSubscriber subscriber = new TestSubscriber();
        Observable.create(step).subscribe(subscriber);
        for (int i = 0; i < 2000 && subscriber.getOnNextEvents().isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return subscriber.getOnNextEvents().get(0);
    }

    private static Object first(Observable observable) {
        return observable.timeout(20, TimeUnit.SECONDS).toBlocking().first();
    }

    private static double btc(OrdersRepository repository, String key, String secret) {
        return ((CurrencyBalanceResponse) ((Pair) first(repository.buildRequest("BTC", "USDT", "EXCHANGE", key, secret, null, null, 1))).first).getAmount();
    }

    @Test
    public void buysOnASubAccountAndReportsTheFilledOrder() throws Exception {
        BrokerTradePartialResult bought = (BrokerTradePartialResult) result(new BuyOrderOnSubscribe(broker, "USDT", "BTC",
                0, 0.01, "MARKET", false, "", null, BOB_KEY, BOB_SECRET, null, null, 1, -1));
        // Looked up by its client order id: filled against the book's best ask.
        assertNull(bought.getError());
        assertEquals("FILLED", bought.getStatus());
        assertEquals(65010.0, bought.getPrice(), 1e-9);
        // data/accounts.json: bob held 2 BTC, alice 1 BTC.
        OrdersRepository repository = OrdersRepository.getInstance(context);
        assertEquals(2.01, btc(repository, BOB_KEY, BOB_SECRET), 1e-9);
        assertEquals(1.0, btc(repository, "standinAliceApiKey", "standinAliceSecretKey"), 1e-9);
    }

    @Test
    public void setsASubAccountsLeverageAndMarginTypeAndScalesItsAvailableAmount() throws Exception {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("trading_mode", "FUTURES").commit();
        MarginTypePartialResult leverage = (MarginTypePartialResult) result(new LeverageOnSubscribe(broker, "BTCUSDT", "USDT", "BTC",
                BOB_KEY, BOB_SECRET, null, "CROSS", null, "5", 5));
        assertNull(leverage.getError());
        MarginTypePartialResult marginType = (MarginTypePartialResult) result(new MarginTypeOnSubscribe(broker, "ISOLATED", "BTCUSDT",
                BOB_KEY, BOB_SECRET, null, null, 5));
        assertNull(marginType.getError());
        LeverageItem bobs = (LeverageItem) ((Pair) first(OrdersRepository.getInstance(context)
                .getOrdersForAccount("USDT", "BTC", BOB_KEY, BOB_SECRET, null, null))).first;
        assertEquals("ISOLATED", bobs.getMarginType());

        // Bob's 50000 USDT at his leverage 5 (alice's is the exchange's default 20).
        BrokerTradePartialResult available = (BrokerTradePartialResult) result(new AvailableAmountOnSubscribe(broker, null, 2,
                "FUTURES", "USDT", "BTC", BOB_KEY, BOB_SECRET, null, null, "1", false));
        assertNull(available.getError());
        assertEquals(250000.0, available.getAmount(), 1e-6);
    }
}
