/*
 * Opens the News section through MainRDActivity's drawer and checks its feed, its source switches
 * and a tap on an item, all through the activity's real views. Expected rows are built as a title
 * followed by its date text. feed() binds each adapter position into a fresh view holder to read
 * what the adapter shows, and source() reads the laid-out source rows. Each drawer action is
 * followed by idling the main looper, so posted work finishes before the assertions.
 */
package com.zalvelio.forbittrex.modules.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.news.NewsAdapter;
import app.news.NewsSelectionAdapter;
import stubs.exchange.ExchangeStandIn;

/**
 * The News section opened from MainRDActivity's drawer, over the seeded news database: the feed of
 * the enabled sources, a source switched off (and still off once the section reopens), a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsSectionTest {

    @Test
    public void feedShowsEnabledSourcesAndATapOpensTheItem() {
        ExchangeStandIn.start();
        ActivityController<MainRDActivity> controller = Robolectric.buildActivity(MainRDActivity.class).setup();
        MainRDActivity activity = controller.get();
        openNews(activity);
        // Expected rows, newest first, each as a title followed by its date text.
        String spotPairs = row("New spot pairs listed", 1767261600000L), btc = row("BTC holds above its weekly open", 1767175200000L);
        String maintenance = row("Scheduled wallet maintenance", 1767096000000L), flows = row("Stablecoin flows in December", 1766998800000L);
        // "Community" is off by the feed's own default.
        assertEquals(Arrays.asList(spotPairs, btc, maintenance, flows), feed(activity));

        NewsSelectionAdapter.SelectionViewHolder markets = source(activity, 2);
        assertEquals("Market analysis", markets.groupTitle.getText().toString());
        // The switch is marked pressed before the click, so the click reaches it in the state a
        // touch would leave.
        markets.enableSwitch.setPressed(true);
        markets.enableSwitch.performClick();
        // Switching Market analysis off removes the BTC and stablecoin rows, which shows those two
        // came from that source.
        assertEquals(Arrays.asList(spotPairs, maintenance), feed(activity));

        // Reopening the section rebuilds its lists; the switch is still off and the feed is still
        // filtered.
        openNews(activity);
        assertFalse(source(activity, 2).enableSwitch.isChecked());
        assertEquals(Arrays.asList(spotPairs, maintenance), feed(activity));

        RecyclerView feedView = activity.findViewById(R.id.newsRecyclerView);
        // The first row has to be laid out, or findViewHolderForAdapterPosition returns null and
        // the click throws.
        feedView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news-feed.example/announcements/new-spot-pairs", opened.getDataString());
        // The main screen leaves the front, which stops its repository's timers before the next test.
        controller.pause();
    }

    /**
     * Clicks each drawer row whose text is News, then idles the main looper so the section's
     * posted work runs.
     */
    private static void openNews(MainRDActivity activity) {
        ViewGroup rows = activity.findViewById(R.id.drawerItems);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals("News")) rows.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(String title, long date) {
        // Formats in the JVM's default time zone and locale, so the expected text follows the
        // run's settings.
        return title + " " + new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date(date));
    }

    /** Each feed row's title and date, as the section's adapter binds them. */
    private static List<String> feed(MainRDActivity activity) {
        RecyclerView feed = activity.findViewById(R.id.newsRecyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            // A new holder bound for each position also reads rows that are not on screen; view
            // type 0 is passed for every row.
            NewsAdapter.NewsViewHolder holder = (NewsAdapter.NewsViewHolder) feed.getAdapter().createViewHolder(feed, 0);
            feed.getAdapter().bindViewHolder(holder, i);
            rows.add(holder.newsTitle.getText() + " " + holder.newsDate.getText());
        }
        return rows;
    }

    /**
     * Returns null when the row at that position is not laid out.
     */
    private static NewsSelectionAdapter.SelectionViewHolder source(MainRDActivity activity, int position) {
        RecyclerView sources = activity.findViewById(R.id.sourcesRecyclerView);
        return (NewsSelectionAdapter.SelectionViewHolder) sources.findViewHolderForAdapterPosition(position);
    }
}
