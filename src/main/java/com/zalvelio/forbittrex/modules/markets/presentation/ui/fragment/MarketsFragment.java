package com.zalvelio.forbittrex.modules.markets.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;

import app.orders.OrdersInteractor;
import app.orders2.OpenSymbolRunnable;
import app.orders2.OrderEnums;
import app.orders2.StringUtils;
import app.ui.ContentFragment;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings2;

/**
 * The Markets section: the market summaries of one trading mode, as much of each as the stored
 * display mode shows (Lite: symbol and last price; Optimal: also the 24h change; Advanced: also the
 * 24h high, low and volume), loaded through OrdersInteractor once the exchange info is there; a
 * tap opens the market in the Trading section.
 */
public class MarketsFragment extends ContentFragment {
    private static final String TRADING_MODE = "trading_mode";
    // The summaries filter that keeps every market of the mode.
    public static final String ALL_MARKETS = "\u2611\ufe0f";

    private final ArrayList<MarketSummaryItem> markets = new ArrayList<>();
    private OrdersInteractor interactor;
    private ArrayAdapter<String> adapter;
    private View emptyView;
    private String tradingMode;

    public static MarketsFragment newInstance(String tradingMode) {
        Bundle arguments = new Bundle();
        arguments.putString(TRADING_MODE, tradingMode);
        MarketsFragment fragment = new MarketsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState, R.layout.fragment_markets);
        tradingMode = requireArguments().getString(TRADING_MODE);
        emptyView = view.findViewById(R.id.marketsEmpty);
        ListView list = view.findViewById(R.id.marketsList);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) ->
                new OpenSymbolRunnable(markets.get(position).getSymbol(), getActivity(), tradingMode).run());
        interactor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        interactor.loadMarketMap((items, error) -> interactor.loadSymbolTrades(tradingMode, ALL_MARKETS, "", this::showMarkets));
        return view;
    }

    /** One row a market; null (a failed load) shows the empty view. */
    private void showMarkets(ArrayList items) {
        if (!isAdded()) return;
        markets.clear();
        adapter.clear();
        if (items != null) markets.addAll(items);
        OrderEnums.DisplayMode mode = AppSettings2.getInstance(context).getDisplayMode();
        for (MarketSummaryItem item : markets) {
            String last = StringUtils.getStringValue(item.getLast());
            if (mode == OrderEnums.DisplayMode.LITE) {
                adapter.add(getString(R.string.market_row_lite, item.getSymbol(), last));
            } else if (mode == OrderEnums.DisplayMode.ADVANCED) {
                adapter.add(getString(R.string.market_row_advanced, item.getSymbol(), last, StringUtils.formatPercent(item.getPriceIncrement()),
                        StringUtils.getStringValue(item.getHigh()), StringUtils.getStringValue(item.getLow()), StringUtils.getStringValue(item.getVolume())));
            } else {
                adapter.add(getString(R.string.market_row, item.getSymbol(), last, StringUtils.formatPercent(item.getPriceIncrement())));
            }
        }
        emptyView.setVisibility(markets.isEmpty() ? View.VISIBLE : View.GONE);
        ((MainRDActivity) getActivity()).onSectionLoaded();
    }

    @Override
    public void onDestroyView() {
        interactor.dispose();
        super.onDestroyView();
    }
}
