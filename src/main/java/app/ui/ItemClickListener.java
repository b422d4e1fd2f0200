/*
 * Binds one row's views, its ItemListScreen and its ListItem at bind time. When clicked, it hands
 * all of them to the static ItemListScreen.onItemClicked, so the handler keeps no row state of its
 * own.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import o0.ListItem;

public final class ItemClickListener implements View.OnClickListener {
    public final View view;
    public final ItemListScreen presenter;
    public final TextView titleView;
    public final View divider;
    public final TextView subtitleView;
    public final ListItem item;

    public ItemClickListener(View view, ItemListScreen presenter, TextView titleView, View divider, TextView subtitleView, ListItem item) {
        this.view = view;
        this.presenter = presenter;
        this.titleView = titleView;
        this.divider = divider;
        this.subtitleView = subtitleView;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // this.view is the view captured at bind time, and the last argument is whichever view
        // fired the click.
        ItemListScreen.onItemClicked(this.view, presenter, titleView, divider, subtitleView, item, view);
    }
}
