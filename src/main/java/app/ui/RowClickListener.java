/*
 * Captures one row's views, its RowListScreen and its RowItem when the row is bound. On click, it
 * passes them, along with the clicked view, to the static RowListScreen.onRowClicked.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import o0.RowItem;

public final class RowClickListener implements View.OnClickListener {
    public final View view;
    public final RowListScreen presenter;
    public final TextView titleView;
    public final View divider;
    public final TextView subtitleView;
    public final RowItem item;

    public RowClickListener(View view, RowListScreen presenter, TextView titleView, View divider, TextView subtitleView, RowItem item) {
        this.view = view;
        this.presenter = presenter;
        this.titleView = titleView;
        this.divider = divider;
        this.subtitleView = subtitleView;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // this.view is the captured row view; the trailing argument is the view the click came
        // from.
        RowListScreen.onRowClicked(this.view, presenter, titleView, divider, subtitleView, item, view);
    }
}
