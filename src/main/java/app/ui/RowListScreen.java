package app.ui;

import android.view.View;
import android.widget.TextView;

import o0.RowItem;

/**
 * A screen with a pair of segmented tabs whose first one a RowClickListener serves: a click on it
 * selects that tab for the row's item.
 */
public interface RowListScreen {

    void onRowClicked(View view, TextView titleView, View divider, TextView subtitleView, RowItem item, View clicked);

    static void onRowClicked(View view, RowListScreen presenter, TextView titleView, View divider, TextView subtitleView, RowItem item, View clicked) {
        presenter.onRowClicked(view, titleView, divider, subtitleView, item, clicked);
    }
}
