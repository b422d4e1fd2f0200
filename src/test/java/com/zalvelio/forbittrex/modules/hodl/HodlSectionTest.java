/*
 * Exercises the HODL section through MainRDActivity's views. Before each test, the holdings node
 * of the Firebase database at HodlSyncRepository's URL is cleared and the activity is built. The
 * test then waits for BNBUSDT's spot info and a last price, and opens the section from the drawer.
 * Holdings are entered through the form and read back by binding fresh holders from the recycler
 * view's adapter. Because prices arrive asynchronously, the row checks poll until the rows match.
 */
package com.zalvelio.forbittrex.modules.hodl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.melsatra.database.HodlDatabase;
import app.melsatra.repository.HodlSyncRepository;
import app.orders2.ExchangeInfoCache;
import stubs.exchange.ExchangeStandIn;

/**
 * The HODL section opened from MainRDActivity's drawer, over the exchange stand-in's prices
 * (BTCUSDT 65000, ETHUSDT 3400, BNBUSDT 580, EURUSDT 1.08; BTCUSDC 64990, the polled BTC rate) and the sync
 * store's stand-in (its seeded backup of account 1's spot holdings: 0.5 BTC bought at 40000, 10 BNB at 300).
 */
@RunWith(RobolectricTestRunner.class)
public class HodlSectionTest {

    private MainRDActivity activity;
    private ActivityController<MainRDActivity> controller;

    @Before
    public void openHodl() {
        ExchangeStandIn.start();
        ExchangeStandIn.reset();
        // setValue(null) removes the holdings node before the activity is built.
        FirebaseDatabase.getInstance(HodlSyncRepository.DATABASE_URL).getReference("holdings").setValue(null);
        controller = Robolectric.buildActivity(MainRDActivity.class).setup();
        activity = controller.get();
        // Waits up to 2000 idle steps (about 40 seconds of sleeps) for BNBUSDT spot info and a
        // non-zero last price. The loop ends without failing if neither arrives.
        for (int i = 0; i < 2000 && (ExchangeInfoCache.Companion.getItemBySymbol("BNBUSDT", "EXCHANGE") == null
                || OrdersRepository.getInstance(activity).getLastPrice() == 0); i++) idle();
        openSection();
    }

    /** The main screen leaves the front, which stops its repository's timers before the next test. */
    @After
    public void pauseMainScreen() {
        controller.pause();
    }

    @Test
    public void addsEditsAndDeletesHoldingsWithProfitsFromPrices() {
        // An empty amount is refused, and the amount field gets an error.
        add("ETHUSDT", "", "3000");
        assertNotNull(((EditText) activity.findViewById(R.id.amountField)).getError());
        add("ETHUSDT", "2", "3000");
        add("btcusdt", "0.1", "60000");
        // ETH is worth 2 × 3400 = 6800, with a profit of 400 / 3000 = 13.33%. The BTC market was
        // typed in lower case, and it is worth 0.1 × 65000 = 6500, with a profit of 5000 / 60000 =
        // 8.33%.
        awaitRows(Arrays.asList("Ethereum (ETH/USDT) | Amount 2 · Buy price 3000 | Value 6800.00 USDT | Profit 13.33%",
                "Bitcoin (BTC/USDT) | Amount 0.1 · Buy price 60000 | Value 6500.00 USDT | Profit 8.33%"));
        // The fiat profit: 0.1 BTC gained 500 USDT, 0.00769231 BTC at 65000, worth 499.92 USD at BTC/USDC's 64990.
        assertEquals("Profit 8.33% · 499.92 USD", text(row(1), R.id.profitLabel));
        // In EUR, at the stand-in's EURUSDT rate (1.08 USDT a euro): 462.89 EUR.
        ((Spinner) activity.findViewById(R.id.baseCurrencySpinner)).setSelection(1);
        String inEuros = "Profit 8.33% · 462.89 EUR";
        // Polls because the converted label appears only once the spinner change has been handled.
        for (int i = 0; i < 1000 && !text(row(1), R.id.profitLabel).equals(inEuros); i++) idle();
        assertEquals(inEuros, text(row(1), R.id.profitLabel));

        // Edit loads the ETH row into the form. A null market keeps that row's market, and saving
        // replaces the row rather than adding one.
        row(0).itemView.findViewById(R.id.editButton).performClick();
        add(null, "3", "3000");
        // 3 × 3400 = 10200; the profit percentage stays the same because the buy price did not
        // change.
        awaitRows(Arrays.asList("Ethereum (ETH/USDT) | Amount 3 · Buy price 3000 | Value 10200.00 USDT | Profit 13.33%",
                "Bitcoin (BTC/USDT) | Amount 0.1 · Buy price 60000 | Value 6500.00 USDT | Profit 8.33%"));
        row(1).itemView.findViewById(R.id.deleteButton).performClick();
        awaitRows(Arrays.asList("Ethereum (ETH/USDT) | Amount 3 · Buy price 3000 | Value 10200.00 USDT | Profit 13.33%"));
    }

    @Test
    public void fetchesTheSyncedCopyRestoresTheBackupAndShowsValuesInBtc() {
        add("ETHUSDT", "2", "3000");
        add("BNBUSDT", "10", "500");
        List<String> added = Arrays.asList("Ethereum (ETH/USDT) | Amount 2 · Buy price 3000 | Value 6800.00 USDT | Profit 13.33%",
                "BNB (BNB/USDT) | Amount 10 · Buy price 500 | Value 5800.00 USDT | Profit 16.00%");
        awaitRows(added);
        // This device's holdings are lost (as after a reinstall); the synced copy brings them back.
        HodlDatabase.getInstance(activity).replaceForAccount(1, "EXCHANGE");
        openSection();
        // After the local holdings are replaced and the section is reopened, the list is empty
        // until fetch brings the synced copy back.
        awaitRows(new ArrayList<>());
        activity.findViewById(R.id.fetchButton).performClick();
        awaitRows(added);

        // Restore replaces the rows with the backup rather than merging, so the ETH row is gone.
        // BTC is worth 0.5 × 65000 = 32500, with a profit of 25000 / 40000 = 62.50%. BNB is worth
        // 10 × 580 = 5800, with a profit of 280 / 300 = 93.33%.
        activity.findViewById(R.id.restoreButton).performClick();
        awaitRows(Arrays.asList("Bitcoin (BTC/USDT) | Amount 0.5 · Buy price 40000 | Value 32500.00 USDT | Profit 62.50%",
                "BNB (BNB/USDT) | Amount 10 · Buy price 300 | Value 5800.00 USDT | Profit 93.33%"));

        ((Spinner) activity.findViewById(R.id.baseCurrencySpinner)).setSelection(2);
        // In BTC the values divide by 65000: BNB is 5800 / 65000 = 0.08923077. The BTC profit is
        // 0.5 × 25000 = 12500, and 12500 / 65000 = 0.19230769. The BNB profit is 2800 / 65000 =
        // 0.04307692.
        awaitRows(Arrays.asList("Bitcoin (BTC/USDT) | Amount 0.5 · Buy price 40000 | Value 0.50000000 BTC | Profit 62.50% · 0.19230769 BTC",
                "BNB (BNB/USDT) | Amount 10 · Buy price 300 | Value 0.08923077 BTC | Profit 93.33% · 0.04307692 BTC"));
    }

    @Test
    public void aModeWithNoBackupKeepsItsHoldingsAndShowsTheError() {
        Spinner modes = activity.findViewById(R.id.tradingModeSpinner);
        // Index 1 moves the section off its first trading mode, to one without a backup.
        modes.setSelection(1);
        idle();
        add("ETHUSDT", "2", "3000");
        List<String> added = Arrays.asList("Ethereum (ETH/USDT) | Amount 2 · Buy price 3000 | Value 6800.00 USDT | Profit 13.33%");
        awaitRows(added);
        // Restoring in a mode with no backup shows the error view instead of replacing the rows.
        activity.findViewById(R.id.restoreButton).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        // Switching away and back reloads the mode's holdings, and the row added before the failed
        // restore is still there.
        modes.setSelection(0);
        idle();
        modes.setSelection(1);
        awaitRows(added);
    }

    private void openSection() {
        ViewGroup rows = activity.findViewById(R.id.drawerItems);
        // Clicks every drawer row labelled HODL; the cast expects each row to be a TextView.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals("HODL")) rows.getChildAt(i).performClick();
        }
        idle();
    }

    /** Fills the form (a null market leaves the field as it is) and saves it. */
    private void add(String market, String amount, String buyPrice) {
        if (market != null) ((EditText) activity.findViewById(R.id.marketField)).setText(market);
        ((EditText) activity.findViewById(R.id.amountField)).setText(amount);
        ((EditText) activity.findViewById(R.id.buyPriceField)).setText(buyPrice);
        activity.findViewById(R.id.saveButton).performClick();
        idle();
    }

    private void idle() {
        // Advances main-looper time by 20 ms so that delayed posts run, then sleeps 20 ms of wall
        // time so background threads can post results. An interruption is rethrown unchecked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows as shown once the prices have come; in the base currency (USD by default) the fiat profit is left out. */
    private void awaitRows(List<String> expected) {
        List<String> rows = rows();
        // Re-reads the rows after each idle, up to 1000 times, then asserts on the last reading,
        // so a mismatch fails showing both lists.
        for (int i = 0; i < 1000 && !rows.equals(expected); i++, rows = rows()) idle();
        assertEquals(expected, rows);
    }

    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.hodlRecyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = row(i);
            String profit = text(holder, R.id.profitLabel);
            // In a fiat base the profit label ends in an amount after the last " · ", and that
            // part is cut off. A BTC profit ends in " BTC" and is kept whole.
            rows.add(text(holder, R.id.marketLabel) + " | " + text(holder, R.id.amountLabel) + " | " + text(holder, R.id.valueLabel) + " | "
                    + (profit.endsWith(" BTC") ? profit : profit.substring(0, profit.lastIndexOf(" · "))));
        }
        return rows;
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = activity.findViewById(R.id.hodlRecyclerView);
        // Creates and binds a detached holder instead of reading the laid-out list, so any
        // position below getItemCount works whether or not it is on screen. View type 0 is passed
        // for every row.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
