package app.ui;

import android.view.View;
import android.widget.TextView;

import o0.ListItem;

/**
 * A screen with a pair of segmented tabs whose second one an ItemClickListener serves: a click on
 * it selects that tab for the item.
 */
public interface ItemListScreen {

    void onItemClicked(View view, TextView titleView, View divider, TextView subtitleView, ListItem item, View clicked);

    static void onItemClicked(View view, ItemListScreen presenter, TextView titleView, View divider, TextView subtitleView, ListItem item, View clicked) {
        presenter.onItemClicked(view, titleView, divider, subtitleView, item, clicked);
    }
}
