/*
 * Drives MainRDActivity under Robolectric against the exchange that ExchangeStandIn serves,
 * checking what each section shows and what the repositories report. Before each test,
 * storeAccount resets that exchange, clears the OrdersRepository singleton and the app_settings
 * preferences, and stores spot API keys; a test then adjusts settings, calls start(), moves
 * between sections through openDrawerRow, and types and clicks through the order form. Work that
 * finishes later shows up only after main-looper tasks run, so assertions on it go through await,
 * which idles the looper and polls. The controller field set by start() is shared with the @After
 * method, which pauses it.
 */
package com.zalvelio.forbittrex.modules.trading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.CurrencyBalanceResponse;
import com.zalvelio.forbittrex.modules.trading.domain.repository.BrokerRepository;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.orders2.OrderEnums;
import settings.AppSettings2;
import stubs.exchange.ExchangeStandIn;

/**
 * The Markets and Trading sections, from MainRDActivity's drawer and start section through their
 * views, against the exchange stand-in with Alice's keys stored as Settings stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingSectionsTest {
    /**
     * Read back after drawer rows recreate the main screen, to check the trading mode, display
     * mode and recent markets those rows stored.
     */
    private AppSettings2 settings;
    /**
     * Assigned by start(); a drawer row that changes mode recreates the activity, so tests call
     * controller.get() again instead of keeping the old instance.
     */
    private ActivityController<MainRDActivity> controller;

    @Before
    public void storeAccount() throws Exception {
        ExchangeStandIn.start();
        // Called before every test because several tests place orders while later ones assert
        // exact balances, book levels and open-order counts.
        ExchangeStandIn.reset();
        // The repository is an app-wide singleton, and each test runs in a new application.
        Field instance = OrdersRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the cleared preferences are on disk before
        // AppSettings2.getInstance reads them below.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().clear().commit();
        settings = AppSettings2.getInstance(context);
        // These are the spot keys; the futures keys are stored separately and are set only by the
        // test that needs them.
        settings.setApiKey("standinAliceApiKey");
        settings.setApiSecret("standinAliceSecretKey");
    }

    /** The main screen leaves the front, which stops its repository's timers before the next test. */
    @After
    public void pauseMainScreen() {
        controller.pause();
    }

    @Test
    public void marketsOfTheModeAreListedAndAnotherModeRestartsInIt() throws Exception {
        // start() waits only for the loading view to hide; the default section lists every spot
        // market in adapter order.
        MainRDActivity activity = start();
        assertEquals(Arrays.asList("BTCUSDT", "ETHUSDT", "ETHBTC", "BNBUSDT", "BTCUSDC", "EURUSDT"), marketSymbols(activity));

        // The row stores the FUTURES trading mode and recreates the activity, which is why
        // restarted must differ from activity.
        openDrawerRow(activity, "Markets · USDⓈ-M Futures");
        MainRDActivity restarted = controller.get();
        assertTrue(restarted != activity);
        awaitLoaded(restarted);
        assertEquals("FUTURES", settings.getTradingMode());
        // The futures mode lists three of the six spot symbols.
        assertEquals(Arrays.asList("BTCUSDT", "ETHUSDT", "BTCUSDC"), marketSymbols(restarted));
    }

    @Test
    public void marginMarketsAreListedAndALimitBuyInIsolatedMarginShowsInOrders() throws Exception {
        openDrawerRow(start(), "Markets · Cross Margin");
        awaitLoaded(controller.get());
        // Cross Margin lists four symbols; the Isolated Margin row after it recreates the screen
        // again and narrows the list to three.
        assertEquals(Arrays.asList("BTCUSDT", "ETHUSDT", "ETHBTC", "BTCUSDC"), marketSymbols(controller.get()));

        openDrawerRow(controller.get(), "Markets · Isolated Margin");
        MainRDActivity activity = controller.get();
        awaitLoaded(activity);
        assertEquals(Arrays.asList("BTCUSDT", "ETHUSDT", "BTCUSDC"), marketSymbols(activity));
        ListView markets = activity.findViewById(R.id.marketsList);
        // A row's text is symbol, last price and change, separated by spaces; marketSymbols keeps
        // only the first token.
        assertEquals("BTCUSDT 65000 1.25%", markets.getAdapter().getItem(0));
        shadowOf(markets).performItemClick(0);
        awaitTrading(activity);
        // Clicking a market opens Trading and records the symbol first in the recent list kept
        // under MARGIN_ISO.
        assertEquals("BTCUSDT", settings.getRecentMarkets("MARGIN_ISO").get(0).getSymbol());
        await(() -> text(activity, R.id.quoteBalance).equals("USDT balance: 2000"));

        // 60000 is below the 65000 last price, so this buy rests as an open order for Orders to
        // list.
        order(activity, "0.01", "60000");
        await(() -> text(activity, R.id.orderStatus).startsWith("Order placed"));
        openDrawerRow(activity, "Orders");
        assertEquals("BTC/USDT · Isolated Margin", text(activity, R.id.ordersTitle));
        ViewGroup orders = activity.findViewById(R.id.openOrdersList);
        // The orders list fills after the section opens, so its single row is polled for.
        await(() -> orders.getChildCount() == 1 && text(orders.getChildAt(0), R.id.orderText).equals("Buy 0.01 at 60000"));
    }

    @Test
    public void theDisplayModesDarkModeAndCompactViewRestartTheMainScreenInTheirLook() throws Exception {
        MainRDActivity activity = start();
        assertEquals("BTCUSDT 65000 1.25%", marketRow(activity));
        // Measured at the default look, to compare with the compact row later.
        int rowHeight = firstMarketRow(activity).getMeasuredHeight();
        // A luminance above 0.9 means the default background is light.
        assertTrue(Color.luminance(background(activity)) > 0.9);
        // Lite view stores DisplayMode.LITE and recreates the screen; its rows drop the change
        // column.
        openDrawerRow(activity, "Lite view");
        assertEquals(OrderEnums.DisplayMode.LITE, settings.getDisplayMode());
        assertTrue(controller.get() != activity);
        awaitLoaded(controller.get());
        assertEquals("BTCUSDT 65000", marketRow(controller.get()));
        openDrawerRow(controller.get(), "Advanced view");
        awaitLoaded(controller.get());
        // Advanced view adds high, low and volume to the same row.
        assertEquals("BTCUSDT 65000 1.25% H 65000 L 64200 Vol 0.402", marketRow(controller.get()));

        // Settings' dark mode and compact view switches each recreate the main screen in their look.
        openDrawerRow(controller.get(), "Settings");
        // Each switch is clicked and then the looper idled, so the recreation it triggers runs
        // before the next click.
        controller.get().findViewById(R.id.darkModeSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.compactViewSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        openDrawerRow(controller.get(), "Markets · Spot");
        MainRDActivity restarted = controller.get();
        // The loading view may still be hidden from Settings: wait for the rows themselves.
        await(() -> restarted.findViewById(R.id.marketsList) != null && !marketSymbols(restarted).isEmpty());
        assertTrue(Color.luminance(background(restarted)) < 0.1);
        assertTrue(Color.luminance(((TextView) firstMarketRow(restarted)).getCurrentTextColor()) > 0.8);
        assertTrue(firstMarketRow(restarted).getMeasuredHeight() < rowHeight);
    }

    @Test
    public void anEmptyOrTooSmallOrderPlacesNothingAndShowsThePairsMinimumAmount() throws Exception {
        // Trading opens on the most recently added market, so ETHBTC, added second, is the one
        // shown.
        settings.addRecentMarket("EXCHANGE", "ETHUSDT");
        settings.addRecentMarket("EXCHANGE", "ETHBTC");
        MainRDActivity activity = start();
        openDrawerRow(activity, "Trading");
        awaitTrading(activity);
        assertEquals("ETHBTC · Spot", text(activity, R.id.tradingTitle));
        assertEquals("Minimum amount: 0.001 ETH", text(activity, R.id.minAmount));

        // An empty amount is refused at once, with no await, and the repository reports no open
        // orders.
        order(activity, "", "60000");
        assertEquals("Enter an amount", text(activity, R.id.orderStatus));
        // The first element of openOrders' Pair is the list of open orders.
        assertEquals(0, ((ArrayList) openOrders().first).size());

        // A buy, then a sell, worth less than the pair's minimum notional (0.0001 BTC): each refused with the pair's minimum amount.
        order(activity, "0.001", "0.05");
        // 0.001 × 0.05 = 0.00005 BTC, under the 0.0001 BTC minimum notional.
        await(() -> text(activity, R.id.orderStatus).equals("The amount is below the minimum trade of this market - 0.00100000"));
        // Clicking with empty inputs sets the status to "Enter an amount", so the next await
        // cannot pass on the previous message.
        order(activity, "", "");
        ((RadioButton) activity.findViewById(R.id.sellSide)).setChecked(true);
        // 0.002 × 0.04 = 0.00008 BTC, again under the minimum, now as a sell.
        order(activity, "0.002", "0.04");
        await(() -> text(activity, R.id.orderStatus).equals("The amount is below the minimum trade of this market - 0.00100000"));
    }

    @Test
    public void theBalancesEndAtTheAccountsFiguresAfterTwoQuickOrders() throws Exception {
        // With buy_section as the default screen, start() opens Trading directly on the recent
        // market.
        settings.setDefaultScreen("buy_section");
        settings.addRecentMarket("EXCHANGE", "BNBUSDT");
        MainRDActivity activity = start();
        awaitTrading(activity);
        await(() -> text(activity, R.id.quoteBalance).equals("USDT balance: 20000"));

        // A limit buy of 1.2 at 575.5 rests (690.6 USDT locked); at once, a market sell of 1.5 at the best bid, 579.9.
        order(activity, "1.2", "575.5");
        ((RadioButton) activity.findViewById(R.id.sellSide)).setChecked(true);
        // An empty price makes this a market order, placed right after the limit buy without
        // waiting.
        order(activity, "1.5", "");
        // The sell time starts the 3 s window the condition below must outlast, so a late, wrong
        // figure would still be caught.
        long sold = System.currentTimeMillis();
        List<String> shown = new ArrayList<>();
        // shown.add always returns true, so each poll only records the quote text. Expected: 20000
        // + 1.5 × 579.9 = 20869.85, with 690.6 still locked but included; the free figures are
        // 20000 − 690.6 = 19309.4 and 19309.4 + 869.85 = 20179.25.
        await(() -> shown.add(text(activity, R.id.quoteBalance)) && System.currentTimeMillis() - sold > 3000
                && text(activity, R.id.baseBalance).equals("BNB balance: 3.5") && text(activity, R.id.quoteBalance).equals("USDT balance: 20869.85"));
        // The free figures (19309.4, then 20179.25) never show: both paths show the balance, free plus locked.
        assertFalse(shown.contains("USDT balance: 19309.4") || shown.contains("USDT balance: 20179.25"));
    }

    @Test
    public void aCompletedBrokerTradeShowsItIsDone() throws Exception {
        // Broker mode: a copier added in My copies holds alice's keys (slot 1); then bob's keys are saved in Settings as the broker account (slot 0, the master).
        Field broker = BrokerRepository.class.getDeclaredField("instance");
        broker.setAccessible(true);
        broker.set(null, null);
        settings.setBrokerEnabled(true);
        settings.setDefaultScreen("buy_section");
        settings.addRecentMarket("EXCHANGE", "ETHUSDT");
        MainRDActivity activity = start();
        openDrawerRow(activity, "My copies");
        // My copies opens its forms as dialogs, so buttons are found from the window's decor view
        // and each new form through sheet().
        click(activity.getWindow().getDecorView(), R.id.addCopierButton);
        View copier = sheet();
        type(copier, R.id.accountAliasTextField, "Alice copier");
        click(copier, R.id.setApiKeysButton);
        // The keys sheet opens on top of the copier sheet; both references are kept because
        // closing the keys sheet returns to the copier sheet, whose save comes last.
        View keys = sheet();
        type(keys, R.id.apiKeyTextField, "standinAliceApiKey");
        type(keys, R.id.apiSecretTextField, "standinAliceSecretKey");
        click(keys, R.id.saveButton);
        // Key validation finishes later, so its status is polled.
        await(() -> text(keys, R.id.apiKeyGeneralStatus).equals("Valid API keys"));
        click(keys, R.id.closeButton);
        click(copier, R.id.saveButton);

        openDrawerRow(activity, "Settings");
        View screen = activity.getWindow().getDecorView();
        type(screen, R.id.brokerUserIdField, "bob");
        type(screen, R.id.brokerApiKeyField, "standinBobApiKey");
        type(screen, R.id.brokerApiSecretField, "standinBobSecretKey");
        click(screen, R.id.saveBrokerKeysButton);
        await(() -> text(activity, R.id.brokerKeysStatus).equals("API keys saved and valid"));
        openDrawerRow(activity, "My copies");
        // The copier saved above is counted once.
        assertEquals("(1)", text(activity, R.id.copiersNumLabel));
        openDrawerRow(activity, "Trading");
        awaitTrading(activity);

        // Split evenly over the master and its one sub-account (data/accounts.json: bob held 20 ETH, alice 10).
        order(activity, "0.02", "");
        await(() -> text(activity, R.id.orderStatus).equals("Broker trade done"));
        // eth reads each account's balance straight from the repository, compared exactly while
        // polling.
        await(() -> eth("standinBobApiKey", "standinBobSecretKey") == 20.01 && eth("standinAliceApiKey", "standinAliceSecretKey") == 10.01);

        // Far above bob's balance: refused, and nobody buys.
        order(activity, "1000", "");
        // Waits for any status other than the earlier success, then sleeps 2 s so a late fill
        // would show in the balances checked next.
        await(() -> !text(activity, R.id.orderStatus).equals("Broker trade done"));
        Thread.sleep(2000);
        assertEquals(20.01, eth("standinBobApiKey", "standinBobSecretKey"), 1e-9);
        assertEquals(10.01, eth("standinAliceApiKey", "standinAliceSecretKey"), 1e-9);
    }

    /**
     * Asks the repository for the ETH balance under the given keys on EXCHANGE, blocks for the
     * first emission with a 20 s timeout, and reads the amount from the Pair's first element.
     */
    private static double eth(String key, String secret) {
        return ((CurrencyBalanceResponse) ((Pair) OrdersRepository.getInstance(RuntimeEnvironment.getApplication())
                .buildRequest("ETH", "USDT", "EXCHANGE", key, secret, null, null, 1).timeout(20, TimeUnit.SECONDS).toBlocking().first()).first).getAmount();
    }

    @Test
    public void aFuturesLeverageIsSetAndAPositionClosed() throws Exception {
        settings.setTradingMode("FUTURES");
        settings.setDefaultScreen("buy_section");
        settings.addRecentMarket("FUTURES", "BTCUSDT");
        MainRDActivity activity = start();
        awaitTrading(activity);

        ((TextView) activity.findViewById(R.id.leverageInput)).setText("5");
        activity.findViewById(R.id.leverageButton).performClick();
        await(() -> text(activity, R.id.leverageLabel).equals("Leverage: 5.00 · CROSS"));
        // With no position, both margins are 0 and the margin balance is the full 10000.
        await(() -> text(activity, R.id.userMargin).equals("Margin balance: 10000 · Initial margin: 0 · Maintenance margin: 0"));

        // A market buy of 0.01 opens one long position; the margin balance then drops by 0.1 and
        // the initial and maintenance margins become nonzero.
        order(activity, "0.01", "");
        ViewGroup positions = activity.findViewById(R.id.positionsList);
        await(() -> positions.getChildCount() == 1);
        await(() -> text(activity, R.id.userMargin).equals("Margin balance: 9999.9 · Initial margin: 129.98 · Maintenance margin: 2.5996"));
        assertEquals("Long 0.01 BTCUSDT", text(positions.getChildAt(0), R.id.positionText));
        // The row's close button closes the whole position; the list empties and the status
        // reports it.
        positions.getChildAt(0).findViewById(R.id.closePositionButton).performClick();
        await(() -> text(activity, R.id.orderStatus).equals("Position closed") && positions.getChildCount() == 0);
    }

    @Test
    public void aCoinMContractIsTradedInTradingOrdersAndWallet() throws Exception {
        openDrawerRow(start(), "Markets · COIN-M Futures");
        MainRDActivity activity = controller.get();
        awaitLoaded(activity);
        // The contract row is polled for by name, and its index is used for the click.
        await(() -> marketSymbols(activity).contains("BTCUSD_PERP"));
        shadowOf((ListView) activity.findViewById(R.id.marketsList)).performItemClick(marketSymbols(activity).indexOf("BTCUSD_PERP"));
        awaitTrading(activity);
        // The contract's margin asset is BTC, of which alice holds 1 (data/accounts.json).
        await(() -> text(activity, R.id.baseBalance).equals("BTC(PERP) balance: 1"));
        // Trade sizes here are counts of contracts.
        await(() -> text(activity, R.id.tradesList).equals("20 at 64995\n100 at 64400"));

        order(activity, "2", "");
        ViewGroup positions = activity.findViewById(R.id.positionsList);
        await(() -> text(activity, R.id.orderStatus).startsWith("Order placed") && positions.getChildCount() == 1);
        assertEquals("Long 2 BTCUSD_PERP", text(positions.getChildAt(0), R.id.positionText));
        positions.getChildAt(0).findViewById(R.id.closePositionButton).performClick();
        await(() -> text(activity, R.id.orderStatus).equals("Position closed") && positions.getChildCount() == 0);

        // A limit buy rests; Orders lists it and cancels it from its row.
        order(activity, "1", "60000");
        await(() -> text(activity, R.id.orderStatus).startsWith("Order placed"));
        openDrawerRow(activity, "Orders");
        // The title pairs the margin asset with the USD quote and names the mode.
        assertEquals("BTC(PERP)/USD · COIN-M Futures", text(activity, R.id.ordersTitle));
        ViewGroup orders = activity.findViewById(R.id.openOrdersList);
        // The findViewById null check matters because an empty list holds a plain TextView row
        // without orderText; after the cancel that row, reading "No open orders", is the only
        // child.
        await(() -> orders.getChildCount() == 1 && orders.getChildAt(0).findViewById(R.id.orderText) != null
                && text(orders.getChildAt(0), R.id.orderText).equals("Buy 1 at 60000"));
        orders.getChildAt(0).findViewById(R.id.cancelOrderButton).performClick();
        await(() -> orders.getChildAt(0) instanceof TextView && ((TextView) orders.getChildAt(0)).getText().toString().equals("No open orders"));

        // The wallet's margin assets, each asked with its perpetual contract.
        openDrawerRow(activity, "Wallet");
        ViewGroup balances = activity.findViewById(R.id.balancesList);
        // && binds tighter than ||, so the BTC 1 row may be either the first or the second child.
        await(() -> balances.getChildCount() > 0 && text(balances.getChildAt(0)).equals("BTC 1") || balances.getChildCount() > 1 && text(balances.getChildAt(1)).equals("BTC 1"));
    }

    @Test
    public void aPricePushedByTheStreamReachesTrading() throws Exception {
        settings.setDefaultScreen("sell_section");
        settings.addRecentMarket("EXCHANGE", "BTCUSDT");
        MainRDActivity activity = start();
        awaitTrading(activity);
        // sell_section opens Trading on the sell side, as the button text shows.
        assertEquals("Sell BTC", text(activity, R.id.orderButton));
        assertEquals("Last price: 65000", text(activity, R.id.lastPrice));

        // Another client's market buy trades at the best ask; the stream tells the section.
        OrdersRepository.getInstance(activity).placeBuyOrder("USDT", "BTC", 0.01, 0, false, "MARKET", "", null)
                .timeout(20, TimeUnit.SECONDS).toBlocking().first();
        await(() -> text(activity, R.id.lastPrice).equals("Last price: 65010"));

        // Trading left for Markets, then opened on another symbol: its own stream reaches it.
        openDrawerRow(activity, "Markets · Spot");
        await(() -> !marketSymbols(activity).isEmpty());
        // Index 1 is ETHUSDT in the spot list order checked in the first test.
        shadowOf((ListView) activity.findViewById(R.id.marketsList)).performItemClick(1);
        awaitTrading(activity);
        await(() -> text(activity, R.id.lastPrice).equals("Last price: 3400"));
        OrdersRepository.getInstance(activity).placeBuyOrder("USDT", "ETH", 0.1, 0, false, "MARKET", "", null)
                .timeout(20, TimeUnit.SECONDS).toBlocking().first();
        await(() -> text(activity, R.id.lastPrice).equals("Last price: 3400.5"));

        // The main screen paused closes the repository's user-data streams; resumed, it opens them again.
        OrdersRepository repository = OrdersRepository.getInstance(activity);
        // Polled before pausing, so the false read right after pause shows the pause closed the
        // stream.
        await(() -> repository.getCachedBoolean(null, "EXCHANGE"));
        controller.pause();
        assertFalse(repository.getCachedBoolean(null, "EXCHANGE"));
        controller.resume();
        // On resume both the EXCHANGE and FUTURES streams must be open again.
        await(() -> repository.getCachedBoolean(null, "EXCHANGE") && repository.getCachedBoolean(null, "FUTURES"));
    }

    @Test
    public void ethUsdtListsItsRecentTradesAndALiveBook() throws Exception {
        settings.setDefaultScreen("buy_section");
        settings.addRecentMarket("EXCHANGE", "ETHUSDT");
        MainRDActivity activity = start();
        awaitTrading(activity);
        await(() -> text(activity, R.id.tradesList).equals("0.5 at 3400\n2 at 3380\n1.5 at 3350"));
        await(() -> text(activity, R.id.bookAsks).equals("3400.5 · 4\n3401 · 12\n3405 · 30") && text(activity, R.id.bookBids).startsWith("3399.5 · 5\n"));

        // A limit buy between the best bid and ask becomes the top of the book; canceled, its level goes, which only the full depth tells.
        order(activity, "0.1", "3400");
        // 3400 lies between the 3399.5 best bid and the 3400.5 best ask, so it becomes the top
        // bid, listed with the full depth below it.
        await(() -> text(activity, R.id.bookBids).equals("3400 · 0.1\n3399.5 · 5\n3399 · 10\n3395 · 25") && text(activity, R.id.orderStatus).startsWith("Order placed"));
        // The order id comes from the status text with every non-digit stripped, and the cancel
        // goes through the repository.
        OrdersRepository.getInstance(activity).cancelOrder("USDT", "ETH", text(activity, R.id.orderStatus).replaceAll("\\D", ""), true, "EXCHANGE",
                "standinAliceApiKey", "standinAliceSecretKey", null, null).timeout(20, TimeUnit.SECONDS).toBlocking().first();
        await(() -> text(activity, R.id.bookBids).equals("3399.5 · 5\n3399 · 10\n3395 · 25"));
    }

    @Test
    public void anIsolatedPositionsMarginChangesAndItClosesByHalfThenAll() throws Exception {
        settings.setTradingMode("FUTURES");
        settings.setDefaultScreen("buy_section");
        settings.addRecentMarket("FUTURES", "ETHUSDT");
        // A position's margin moves with the futures keys, which Settings keeps apart.
        settings.setFuturesApiKey("standinAliceApiKey");
        settings.setFuturesApiSecret("standinAliceSecretKey");
        MainRDActivity activity = start();
        awaitTrading(activity);
        // Isolated margin switches the label to ISOLATED at leverage 20.
        activity.findViewById(R.id.isolatedMargin).performClick();
        await(() -> text(activity, R.id.leverageLabel).equals("Leverage: 20.00 · ISOLATED"));

        // 0.2 bought at 3400 with leverage 20: 34 of margin, less 0.1 unrealised at the mark 3399.5.
        order(activity, "0.2", "");
        ViewGroup positions = activity.findViewById(R.id.positionsList);
        await(() -> positions.getChildCount() == 1 && text(positions.getChildAt(0), R.id.positionMargin).equals("Margin: 33.9"));
        positions.getChildAt(0).findViewById(R.id.addMarginButton).performClick();
        // An empty margin input is refused at once, with no await.
        assertEquals("Enter an amount", text(activity, R.id.orderStatus));
        ((TextView) positions.getChildAt(0).findViewById(R.id.marginInput)).setText("10");
        positions.getChildAt(0).findViewById(R.id.addMarginButton).performClick();
        // 33.9 + 10 = 43.9; the remove below gives 43.9 − 4 = 39.9.
        await(() -> text(positions.getChildAt(0), R.id.positionMargin).equals("Margin: 43.9"));
        ((TextView) positions.getChildAt(0).findViewById(R.id.marginInput)).setText("4");
        positions.getChildAt(0).findViewById(R.id.removeMarginButton).performClick();
        await(() -> text(positions.getChildAt(0), R.id.positionMargin).equals("Margin: 39.9"));

        ((TextView) positions.getChildAt(0).findViewById(R.id.closePercentInput)).setText("50");
        positions.getChildAt(0).findViewById(R.id.closePositionButton).performClick();
        await(() -> positions.getChildCount() == 1 && text(positions.getChildAt(0), R.id.positionText).equals("Long 0.1 ETHUSDT"));
        // Close all takes the remaining 0.1, so the income list ends with two entries.
        activity.findViewById(R.id.closeAllButton).performClick();
        await(() -> positions.getChildCount() == 0);
        // Each close sold 0.1 at the best bid, 3399: a realised loss of 0.1.
        await(() -> text(activity, R.id.incomeList).equals("REALIZED_PNL -0.1 USDT ETHUSDT\nREALIZED_PNL -0.1 USDT ETHUSDT"));
    }

    private MainRDActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainRDActivity.class).setup();
        awaitLoaded(controller.get());
        return controller.get();
    }

    /**
     * The loading view hides once a section has its data.
     */
    private static void awaitLoaded(MainRDActivity activity) throws InterruptedException {
        await(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    /**
     * The order button is only present in Trading, and enabled once the market is ready, so both
     * checks come before the loading view.
     */
    private static void awaitTrading(MainRDActivity activity) throws InterruptedException {
        await(() -> activity.findViewById(R.id.orderButton) != null && activity.findViewById(R.id.orderButton).isEnabled()
                && activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    /**
     * Polls up to 2000 times with 10 ms sleeps, about 20 s plus looper work, running queued
     * main-looper tasks each round; the final assertTrue evaluates the condition once more, so a
     * condition with side effects runs again.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Clicks every row whose text matches exactly; a title with no match clicks nothing, and the
     * single idle runs only work already queued, so loads that finish later still need await.
     */
    private static void openDrawerRow(MainRDActivity activity, String title) {
        ViewGroup rows = activity.findViewById(R.id.drawerItems);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(title)) rows.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> marketSymbols(MainRDActivity activity) {
        ListView markets = activity.findViewById(R.id.marketsList);
        List<String> symbols = new ArrayList<>();
        // Each adapter item must be a String; its first space-separated token is the symbol.
        for (int i = 0; i < markets.getAdapter().getCount(); i++) symbols.add(((String) markets.getAdapter().getItem(i)).split(" ")[0]);
        return symbols;
    }

    private static View firstMarketRow(MainRDActivity activity) {
        ListView markets = activity.findViewById(R.id.marketsList);
        // A fresh row comes from the adapter rather than the list's children, which may not be
        // laid out; the exact 1080 px width with unspecified height makes the measured height
        // follow the row's style and text.
        View row = markets.getAdapter().getView(0, null, markets);
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        return row;
    }

    private static String marketRow(MainRDActivity activity) {
        return ((TextView) firstMarketRow(activity)).getText().toString();
    }

    private static int background(MainRDActivity activity) {
        // The decor view's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    /**
     * Both inputs are set even when empty; an empty price makes the button place a market order,
     * as the tests use it.
     */
    private static void order(MainRDActivity activity, String amount, String price) {
        ((TextView) activity.findViewById(R.id.amountInput)).setText(amount);
        ((TextView) activity.findViewById(R.id.priceInput)).setText(price);
        activity.findViewById(R.id.orderButton).performClick();
    }

    /** The latest sheet shown, as its window's views. */
    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Idles after clicking so the sheet or work the click posts is in place before the next step;
     * type does not idle.
     */
    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    /**
     * The three text overloads read a TextView's text by id under a view, from a view itself, or
     * by id in the activity.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(MainRDActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Blocks for the repository's first emission with a 20 s timeout; the raw Pair's first element
     * holds the open orders.
     */
    private Pair openOrders() {
        return (Pair) OrdersRepository.getInstance(RuntimeEnvironment.getApplication()).getOpenOrders2("BTC", "ETH", false)
                .timeout(20, TimeUnit.SECONDS).toBlocking().first();
    }
}

