/*
 * Callback contract for a market screen. It declares every method of ChartViewListener with the
 * same signatures, plus ten more: price changes, market selection, drawer, focus, title, resume,
 * retry and sign-in events. It does not extend ChartViewListener, so an implementation of one
 * cannot be passed where the other is expected. Lists are raw ArrayLists whose contents callers
 * and implementers must agree on. getSelectedIndex is the one method that returns a value.
 */
package q1;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ChartHistoryTickerItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

public interface MarketViewListener {
    void onShowLoading();
    void onHideLoading();
    void onConnectStart();
    void onAlertShown(String message, String title, String positiveButton);
    void onSessionReset();
    /**
     * Separate from onRetryClicked further down; both exist and an implementer must handle each.
     */
    void onRetry();
    void onScrollTop();
    void onPriceChanged(double price, String currency);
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
    void onResumed();
    void onFavoritesChanged(ArrayList favorites);
    void onDrawerOpened();
    void onDrawerClosed();
    void onMessage(String message);
    void onListUpdated(ArrayList items, int count);
    /**
     * The market item comes first here, whereas ExchangeListener.onExchangeMarketSelected puts the
     * exchange and currency strings before it.
     */
    void onMarketSelected(MarketSummaryItem marketSummaryItem, String marketId, String currency, double price, int position, boolean isFavorite);
    void onFocus();
    void onChartPointAdded(int position, ChartHistoryTickerItem lastItem, ChartHistoryTickerItem nextItem);
    /**
     * Subtitle comes before title, the reverse of the usual reading order.
     */
    void onTitleSet(String subtitle, String title);
    void onTabData(String selectedTab, ArrayList tabs);
    void onItemsAppended(ArrayList items);
    void onToast(String message);
    void onDialogShown(String message, String positiveText, int orderType, boolean isBuy, boolean discountApplied);
    /**
     * The only query in the contract; the caller needs the int right away.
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
    void onSignIn();
    void onRetryClicked();
}
