package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import app.orders.OrdersInteractor;
import app.orders.callback.BuyOrderCallback;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings2;
import stubs.exchange.ExchangeStandIn;

/**
 * The Orders and Wallet sections opened from MainRDActivity's drawer, for alice's account on the
 * exchange stand-in: limit buys placed through OrdersInteractor shown and one canceled from its
 * row, all canceled; one placed elsewhere shown by the stream; a limit buy placed from Trading amended; all pairs' open orders, a partial
 * fill's detail and a cancel; the account's history; the spot wallet's balances shown, and a
 * transfer out of it; the most margin may borrow; an isolated pair's balances, a transfer into a
 * new pair's isolated account, and a pair's isolated account created.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersWalletSectionsTest {

    private Context context;
    private MainRDActivity activity;
    /**
     * Kept so that teardown can pause the same activity that setup built.
     */
    private ActivityController<MainRDActivity> controller;

    @Before
    public void aliceOnBtcUsdt() throws Exception {
        ExchangeStandIn.start();
        // Reset before every test, since the assertions below count open orders and compare
        // balances exactly.
        ExchangeStandIn.reset();
        // A new app process: the repository starts again with this test's application.
        Field instance = OrdersRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // These keys are alice's. placeBobsLimitSell is the one helper that passes keys of its
        // own, bob's.
        AppSettings2.getInstance(context).setApiKey("standinAliceApiKey");
        AppSettings2.getInstance(context).setApiSecret("standinAliceSecretKey");
        // The spot market opened last, as the Markets section records it.
        AppSettings2.getInstance(context).addRecentMarket("EXCHANGE", "ETHUSDT");
        // Added after ETHUSDT so that BTCUSDT is the most recent. The Orders assertions expect BTC
        // orders without a symbol prefix until the all-pairs switch is on.
        AppSettings2.getInstance(context).addRecentMarket("EXCHANGE", "BTCUSDT");
        // setup() takes the activity through create, start, resume and visible, so the drawer's
        // rows exist when a test calls open.
        controller = Robolectric.buildActivity(MainRDActivity.class).setup();
        activity = controller.get();
    }

    /**
     * commit(), unlike apply(), writes the clear before returning, so the next test's setup starts
     * from empty settings.
     */
    @After
    public void forgetAlice() {
        // The settings outlive the test in this sandbox.
        prefs().edit().clear().commit();
        // The main screen leaves the front, which stops its repository's timers before the next test.
        controller.pause();
    }

    @Test
    public void orderCanceledFromItsRow() {
        placeLimitBuy("BTC", "0.01", "60000");
        placeLimitBuy("BTC", "0.02", "61000");
        open("Orders");
        // Compared as sets, because the test does not rely on the order of the rows.
        assertEquals(new HashSet<>(Arrays.asList("Buy 0.01 at 60000", "Buy 0.02 at 61000")),
                new HashSet<>(await(() -> openOrders(), orders -> orders.size() == 2)));
        ViewGroup rows = activity.findViewById(R.id.openOrdersList);
        View row = rows.getChildAt(0);
        // The other row's text is read before the click, since the cancel rebuilds the list and
        // index 1 then no longer exists.
        String kept = ((TextView) rows.getChildAt(1).findViewById(R.id.orderText)).getText().toString();
        row.findViewById(R.id.cancelOrderButton).performClick();
        assertEquals(Arrays.asList(kept), await(() -> openOrders(), orders -> orders.size() == 1));
    }

    @Test
    public void cancelAllEmptiesTheOrders() {
        placeLimitBuy("BTC", "0.01", "60000");
        placeLimitBuy("BTC", "0.02", "61000");
        open("Orders");
        // Both rows must be shown before cancel-all is clicked.
        await(() -> openOrders(), orders -> orders.size() == 2);
        activity.findViewById(R.id.cancelAllButton).performClick();
        // The size check alone would also pass at the moment when one order is still left. The
        // startsWith check makes the wait last until the placeholder row appears instead.
        assertEquals(Arrays.asList("No open orders"), await(() -> openOrders(), orders -> orders.size() == 1 && !orders.get(0).startsWith("Buy")));
    }

    @Test
    public void limitBuyFromTradingAmendedInOrders() {
        open("Trading");
        // The button is looked up inside the predicate because it may not exist yet; a null result
        // just keeps the loop going.
        await(() -> activity.<View>findViewById(R.id.orderButton), button -> button != null && button.isEnabled());
        ((EditText) activity.findViewById(R.id.amountInput)).setText("0.01");
        ((EditText) activity.findViewById(R.id.priceInput)).setText("60000");
        activity.findViewById(R.id.orderButton).performClick();
        // Waiting for the status means the order was accepted before Orders is opened and loads
        // its list.
        await(() -> text(R.id.orderStatus), status -> status.endsWith(", open with a remainder"));
        open("Orders");
        await(() -> openOrders(), orders -> orders.equals(Arrays.asList("Buy 0.01 at 60000")));
        // The arguments go price first, then amount, which is the reverse of the row text "Buy
        // amount at price".
        amendFirstOrder("61000", "0.02");
        // The list is the stand-in's open orders: the old one canceled, the new one on the book.
        await(() -> openOrders(), orders -> orders.equals(Arrays.asList("Buy 0.02 at 61000")));
        // An empty price keeps the order's own, as the replace falls back to it.
        amendFirstOrder("", "0.03");
        await(() -> openOrders(), orders -> orders.equals(Arrays.asList("Buy 0.03 at 61000")));
    }

    @Test
    public void allPairsShowAPartialFillsDetailAndCancelAnOrder() {
        placeLimitBuy("BTC", "0.01", "60000");
        // Bob offers 1.5 ETH at 3399.8 and 0.4 at 3400: 2.5 up to 3400 take both, 0.6 left open.
        placeBobsLimitSell("1.5", "3399.8");
        placeBobsLimitSell("0.4", "3400");
        placeLimitBuy("ETH", "2.5", "3400");
        open("Orders");
        // Without the switch, only the BTCUSDT order is listed, and its row has no symbol prefix.
        await(() -> openOrders(), orders -> orders.equals(Arrays.asList("Buy 0.01 at 60000")));
        ((CompoundButton) activity.findViewById(R.id.allPairsSwitch)).setChecked(true);
        List<String> all = await(() -> openOrders(), orders -> orders.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("BTCUSDT: Buy 0.01 at 60000", "ETHUSDT: Buy 2.5 at 3400")), new HashSet<>(all));
        ViewGroup rows = activity.findViewById(R.id.openOrdersList);
        // The rows' order is not fixed, so the ETH row is found by its text.
        int eth = all.indexOf("ETHUSDT: Buy 2.5 at 3400");
        rows.getChildAt(eth).findViewById(R.id.orderText).performClick();
        // The fill is 1.5 + 0.4 = 1.9 of 2.5. The average is (1.5 × 3399.8 + 0.4 × 3400) / 1.9 =
        // 6459.7 / 1.9 ≈ 3399.842, shown as 3399.84.
        await(() -> text(R.id.orderDetail), detail -> detail.equals("PARTIALLY_FILLED: 1.9 of 2.5 filled, average price 3399.84"));
        // With two rows, 1 - eth is the index of the BTC row, so this cancels the BTC order and
        // keeps the partly filled one.
        rows.getChildAt(1 - eth).findViewById(R.id.cancelOrderButton).performClick();
        assertEquals(Arrays.asList("ETHUSDT: Buy 2.5 at 3400"), await(() -> openOrders(), orders -> orders.size() == 1));
    }

    @Test
    public void anOrderPlacedElsewhereReachesOrdersByTheStream() {
        open("Orders");
        await(() -> openOrders(), orders -> orders.equals(Arrays.asList("No open orders")));
        OrdersRepository repository = OrdersRepository.getInstance(context);
        // The order is placed only after the repository's cached flag for EXCHANGE turns true, so
        // that it is not created before the section is listening to the stream.
        await(() -> repository.getCachedBoolean(null, "EXCHANGE"), open -> open);
        // Another client's limit buy: only the user-data stream's order event tells the section.
        placeLimitBuy("BTC", "0.01", "60000");
        await(() -> openOrders(), orders -> orders.equals(Arrays.asList("Buy 0.01 at 60000")));
    }

    @Test
    public void accountHistoryListsAFilledOrder() {
        // A market sell in the account's default market (BTC/USDC), whose trades its history lists.
        OrdersRepository.getInstance(context).placeSellOrder("USDC", "BTC", 0.01, 0, false, "MARKET", "", null)
                .timeout(20, TimeUnit.SECONDS).toBlocking().first();
        open("Orders");
        List<String> history = await(() -> texts(activity.findViewById(R.id.accountHistoryList)), rows -> rows.size() == 1);
        // Only the end of the row is checked. The row text is also the failure message, so a
        // mismatch shows what was listed.
        assertTrue(history.get(0), history.get(0).endsWith(": 0.01 at 64990"));
    }

    @Test
    public void transferToFuturesLowersTheSpotBalance() {
        open("Wallet");
        assertEquals(new HashSet<>(Arrays.asList("BTC 1", "ETH 10", "BNB 5", "USDT 20000")),
                new HashSet<>(await(() -> balances(), rows -> rows.size() == 4)));
        ((EditText) activity.findViewById(R.id.amountField)).setText("150");
        ((EditText) activity.findViewById(R.id.assetField)).setText("USDT");
        ((EditText) activity.findViewById(R.id.transferToField)).setText("FUTURES");
        activity.findViewById(R.id.transferButton).performClick();
        // The transfer takes 150 from 20000 USDT, leaving 19850.
        await(() -> balances(), rows -> rows.contains("USDT 19850"));
        assertEquals("Done", ((TextView) activity.findViewById(R.id.walletMessage)).getText().toString());
    }

    @Test
    public void maxBorrowableBtcOnMargin() {
        // Alice's margin account: 0.5 BTC and 5000 USDT, 37500 USDT at 65000, borrowable twice over.
        AppSettings2.getInstance(context).setTradingMode("MARGIN");
        open("Wallet");
        ((EditText) activity.findViewById(R.id.assetField)).setText("BTC");
        activity.findViewById(R.id.maxBorrowableButton).performClick();
        // Per the comment above, 37500 USDT twice over is 75000 USDT. Then 75000 / 65000 =
        // 1.1538461538… BTC, shown to eight places as 1.15384615.
        assertEquals("Max borrowable: 1.15384615 BTC", await(() -> text(R.id.maxBorrowableText), text -> !text.isEmpty()));
    }

    @Test
    public void isolatedBalancesOfThePairATransferInAndAnAccountCreated() {
        AppSettings2.getInstance(context).setTradingMode("MARGIN_ISO");
        open("Wallet");
        // Read without await, so the title must already be set when the section opens in
        // MARGIN_ISO mode.
        assertEquals("Isolated Margin wallet", text(R.id.walletTitle));
        ((EditText) activity.findViewById(R.id.isolatedSymbolField)).setText("BTCUSDT");
        assertEquals(new HashSet<>(Arrays.asList("BTC 0.1", "USDT 2000")), new HashSet<>(await(() -> balances(), rows -> rows.size() == 2)));
        // Alice has no BTCUSDC isolated account: the transfer in opens it.
        ((EditText) activity.findViewById(R.id.isolatedSymbolField)).setText("BTCUSDC");
        ((EditText) activity.findViewById(R.id.amountField)).setText("0.05");
        ((EditText) activity.findViewById(R.id.assetField)).setText("BTC");
        ((EditText) activity.findViewById(R.id.transferFromField)).setText("EXCHANGE");
        ((EditText) activity.findViewById(R.id.transferToField)).setText("MARGIN_ISO");
        activity.findViewById(R.id.transferButton).performClick();
        await(() -> text(R.id.walletMessage), text -> text.equals("Done"));
        // The new BTCUSDC account lists only the 0.05 BTC that was just moved in.
        await(() -> balances(), rows -> rows.equals(Arrays.asList("BTC 0.05")));
        ((EditText) activity.findViewById(R.id.assetField)).setText("USDT");
        ((EditText) activity.findViewById(R.id.isolatedSymbolField)).setText("ETHUSDT");
        activity.findViewById(R.id.maxBorrowableButton).performClick();
        assertEquals("Isolated margin account does not exist.", await(() -> text(R.id.maxBorrowableText), text -> !text.isEmpty()));
        // The transfer's "Done" goes, so that the next one is the creation's.
        ((TextView) activity.findViewById(R.id.walletMessage)).setText("");
        activity.findViewById(R.id.createIsolatedButton).performClick();
        await(() -> text(R.id.walletMessage), text -> text.equals("Done"));
        activity.findViewById(R.id.maxBorrowableButton).performClick();
        // The newly created account holds nothing, so there is no equity to borrow against and the
        // answer is 0 USDT.
        await(() -> text(R.id.maxBorrowableText), text -> text.equals("Max borrowable: 0 USDT"));
    }

    /**
     * A missing view makes this throw rather than return an empty string, so an await on it fails
     * at once.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This is the preferences file that teardown empties; the settings written in setup are
     * expected to live there.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Places the order through the app's own OrdersInteractor with USDT as the quote, LIMIT and
     * GTC. The callback is delivered on the main thread, which await's looper idling runs.
     */
    private void placeLimitBuy(String base, String quantity, String price) {
        ArrayList<GenericError[]> done = new ArrayList<>();
        new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context).placeBuyOrderDefault("USDT", base, Double.parseDouble(quantity),
                Double.parseDouble(price), false, "LIMIT", "GTC", new BuyOrderCallback() {
                    @Override
                    public void onBought(BuyOrderResponse item, GenericError error) {
                        done.add(new GenericError[]{error});
                    }

                    @Override
                    public void onTradeResult(BrokerTradeResult result) {
                    }
                });
        // A non-null error from onBought fails the test here, so a rejected order does not show up
        // later as a wrong count.
        assertEquals(null, await(() -> done, list -> !list.isEmpty()).get(0)[0]);
    }

    private void placeBobsLimitSell(String quantity, String price) {
        // Sent with bob's key and secret, so the sell rests as another account's order that
        // alice's buys can take. The call blocks for up to 20 s waiting for the answer.
        OrdersRepository.getInstance(context).createOrderObservable("USDT", "ETH", Double.parseDouble(quantity), Double.parseDouble(price), false,
                "LIMIT", "", null, "standinBobApiKey", "standinBobSecretKey", null, null, -1).timeout(20, TimeUnit.SECONDS).toBlocking().first();
    }

    private void open(String section) {
        ViewGroup rows = activity.findViewById(R.id.drawerItems);
        // Every row whose text equals the section name is clicked. An unknown name clicks nothing
        // and fails only at the caller's later lookups.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(section)) rows.getChildAt(i).performClick();
        }
        // Runs the queued main-thread work, such as the section's fragment change, so its views
        // exist when the caller looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void amendFirstOrder(String price, String amount) {
        View row = ((ViewGroup) activity.findViewById(R.id.openOrdersList)).getChildAt(0);
        // The edit button is clicked first; the price and amount fields and the save button are
        // then looked up in that same row.
        row.findViewById(R.id.editOrderButton).performClick();
        ((EditText) row.findViewById(R.id.editPriceInput)).setText(price);
        ((EditText) row.findViewById(R.id.editAmountInput)).setText(amount);
        row.findViewById(R.id.saveOrderButton).performClick();
    }

    private List<String> openOrders() {
        return texts(activity.findViewById(R.id.openOrdersList));
    }

    private List<String> balances() {
        return texts(activity.findViewById(R.id.balancesList));
    }

    /** The shown texts of a list's rows (an order row's text, not its button's). */
    private static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        // A null list gives an empty result, so await can poll before the list has been inflated.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Placeholder, history and balance rows are plain TextViews. Order rows keep their
            // text in orderText, next to their buttons.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.orderText);
            if (row.getVisibility() == View.VISIBLE) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Runs the main looper until the value holds (results come from io threads), for up to 20 s. */
    private static <T> T await(Supplier<T> value, Predicate<T> holds) {
        // 2000 rounds of 10 ms give the 20 s limit. Each round runs the main looper, so callbacks
        // posted from io threads are delivered.
        for (int i = 0; i < 2000 && !holds.test(value.get()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        // Tested again after the loop, so running out of rounds fails here.
        assertTrue(holds.test(value.get()));
        // value.get() is called once more for the result, so the list suppliers rebuild the list
        // from the views.
        return value.get();
    }
}
