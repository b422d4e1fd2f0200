/*
 * Callback contract through which other code pushes loading state, alerts, filtered orders, market
 * lists, chart points, search results and connectivity changes into a chart screen. The ArrayList
 * parameters are raw, so callers and implementers must agree on element types themselves.
 * getSelectedIndex is the only method that returns a value; it lets a caller read back the view's
 * current selection.
 */
package q1;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;

import java.util.ArrayList;

public interface ChartViewListener {
    void onShowLoading();
    void onHideLoading();
    void onConnectStart();
    void onAlertShown(String message, String title, String positiveButton);
    void onSessionReset();
    void onScrollTop();
    /**
     * onOrdersUpdated takes the same five arguments, so the filter state travels with every order
     * list.
     */
    void onOrdersFiltered(ArrayList orders, int orderType, String status, String sort, String query);
    void onEmptyState();
    void onMarketsLoaded(ArrayList markets, ArrayList filteredMarkets, boolean isSearch);
    void onPermissionsResult(int requestCode, String[] permissions);
    void onMenuOpened();
    void onMenuClosed();
    void onRender();
    void onRenderComplete();
    void onSearchCleared();
    void onOrdersUpdated(ArrayList orders, int orderType, String status, String sort, String query);
    void onSwipeRefresh();
    void onPaused();
    void onFavoritesChanged(ArrayList favorites);
    void onMessage(String message);
    void onListUpdated(ArrayList items, int count);
    /**
     * Gives the insert position plus the two neighbouring ticker items around the new point.
     */
    void onChartPointAdded(int position, ChartHistoryTickerItem lastItem, ChartHistoryTickerItem nextItem);
    void onTabData(String selectedTab, ArrayList tabs);
    void onItemsAppended(ArrayList items);
    void onToast(String message);
    void onDialogShown(String message, String positiveText, int orderType, boolean isBuy, boolean discountApplied);
    /**
     * Must answer immediately from the view's own state, since the caller gets an int back.
     */
    int getSelectedIndex();
    void onBackRequested();
    void onFilterApplied(ArrayList exchanges, String currency, boolean isTrading);
    void onSortApplied(ArrayList markets, String search);
    void onStartLoading();
    void onStopLoading();
    void onSearchResults(ArrayList results, String query, boolean isSearch);
    void onPageLoaded(ArrayList items, int page);
    void onSelectionChanged(ArrayList items, boolean selectAll);
    void onDataRefreshed();
    /**
     * The second flag tells the view whether to retry when loading starts again.
     */
    void onNetworkStateChanged(boolean isConnected, boolean retryOnStart);
    void onCopied(String address, String currency);
}
