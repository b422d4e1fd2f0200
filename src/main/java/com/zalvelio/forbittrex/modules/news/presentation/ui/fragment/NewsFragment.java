/*
 * Builds the News screen from one read of the news database. A single-value read of "sources"
 * fills the source list and every item of every source into allNews, and showFeed then filters and
 * sorts the visible feed. Both adapters are bound to the sources and news lists when the view is
 * created, so those lists are refilled in place and each refill is followed by
 * notifyDataSetChanged. A switch change saves the choice under the source title and runs showFeed
 * again without reading the database; a tap on a row sends the item's link to the system's view
 * intent.
 */
package com.zalvelio.forbittrex.modules.news.presentation.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsConfigItem;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import app.news.NewsAdapter;
import app.news.NewsSelectionAdapter;
import app.ui.ScreenFragment;
import settings.AppSettings2;

/**
 * The News section: the news sources, each with its switch, above the feed of the enabled
 * sources' items, newest first. Both are read once from the news database (the Realtime
 * Database); a switch is kept in the settings store and filters the feed at once, and a tap on
 * an item opens its link.
 */
public class NewsFragment extends ScreenFragment implements NewsAdapter.OnNewsClickListener, NewsSelectionAdapter.OnSelectionChangeListener {
    /**
     * Selects which database instance getInstance opens; every read starts at its "sources" node.
     */
    private static final String NEWS_DATABASE_URL = "https://news-feed.example/";

    /**
     * The adapters hold these exact list objects, so they are cleared and refilled, never
     * replaced.
     */
    private final ArrayList<NewsConfigItem> sources = new ArrayList<>();
    /**
     * Every item that was read, across all sources; news holds the filtered subset the adapter
     * shows and is rebuilt from this list without another read.
     */
    private final ArrayList<NewsItem> allNews = new ArrayList<>();
    private final ArrayList<NewsItem> news = new ArrayList<>();
    private NewsSelectionAdapter selectionAdapter;
    private NewsAdapter newsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState, R.layout.fragment_news);
        RecyclerView sourcesView = view.findViewById(R.id.sourcesRecyclerView);
        sourcesView.setLayoutManager(new LinearLayoutManager(context));
        selectionAdapter = new NewsSelectionAdapter(context, sources);
        selectionAdapter.setSelectionListener(this);
        sourcesView.setAdapter(selectionAdapter);
        RecyclerView newsView = view.findViewById(R.id.newsRecyclerView);
        newsView.setLayoutManager(new LinearLayoutManager(context));
        newsAdapter = new NewsAdapter(context, news);
        newsAdapter.setItemClickListener(this);
        newsView.setAdapter(newsAdapter);
        loadNews();
        return view;
    }

    /** Reads the sources with their items; a source's own "enabled" is its default until the user switches it. */
    private void loadNews() {
        // A single-value read: later changes in the database are not followed until the view is
        // created again.
        FirebaseDatabase.getInstance(NEWS_DATABASE_URL).getReference("sources").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The reply can arrive after the fragment was removed, when context and the
                // activity can no longer be used.
                if (!isAdded()) return;
                AppSettings2 settings = AppSettings2.getInstance(context);
                sources.clear();
                allNews.clear();
                for (DataSnapshot source : snapshot.getChildren()) {
                    String title = text(source, "title");
                    String image = text(source, "image");
                    // Only a stored false disables a source by default; a missing flag or any
                    // other value leaves it on.
                    boolean byDefault = !Boolean.FALSE.equals(source.child("enabled").getValue());
                    // A choice the user saved under this title overrides byDefault.
                    sources.add(new NewsConfigItem(title, text(source, "description"), image, settings.isNewsSourceEnabled(title, byDefault)));
                    for (DataSnapshot item : source.child("items").getChildren()) {
                        Object date = item.child("date").getValue();
                        // The database returns whole numbers as Long, so a date stored as epoch
                        // milliseconds becomes a Date; any other form gives null, and that item
                        // sorts last.
                        allNews.add(new NewsItem(text(item, "title"), text(item, "description"), date instanceof Long ? new Date((Long) date) : null,
                                text(item, "imageUrl"), title, image, text(item, "link")));
                    }
                }
                selectionAdapter.notifyDataSetChanged();
                // The feed is filled before the section is reported as loaded.
                showFeed();
                ((MainRDActivity) getActivity()).onSectionLoaded();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed read still reports the section as loaded, with both lists left empty.
                if (isAdded()) ((MainRDActivity) getActivity()).onSectionLoaded();
            }
        });
    }

    /** The items of the enabled sources, newest first (undated ones last). */
    private void showFeed() {
        news.clear();
        for (NewsConfigItem source : sources) {
            for (NewsItem item : allNews) {
                // Items are matched to their source by title, so before the sort they follow the
                // order of their sources.
                if (source.isEnabled() && source.getTitle().equals(item.getGroupTitle())) news.add(item);
            }
        }
        // Sorts in descending time order, and Collections.sort is stable, so equal times keep
        // source order. For example, dates 300, none and 100 come out as 300, 100, then the
        // undated item (time 0).
        Collections.sort(news, (first, second) -> Long.compare(time(second), time(first)));
        newsAdapter.notifyDataSetChanged();
    }

    private static long time(NewsItem item) {
        return item.getDate() == null ? 0L : item.getDate().getTime();
    }

    private static String text(DataSnapshot snapshot, String key) {
        Object value = snapshot.child(key).getValue();
        // Any value type becomes text through toString; a missing key gives null, which NewsItem
        // and NewsConfigItem keep as null.
        return value == null ? null : value.toString();
    }

    @Override
    public void onSelectionChanged(NewsConfigItem item) {
        // The choice is keyed by source title, the same key isNewsSourceEnabled reads on the next
        // load.
        AppSettings2.getInstance(context).setNewsSourceEnabled(item.getTitle(), item.isEnabled());
        showFeed();
    }

    @Override
    public void onNewsItemClick(NewsItem item) {
        String link = item.getLink();
        // A null or empty link does nothing, so tapping a row without a link has no effect.
        if (link != null && !link.isEmpty()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
