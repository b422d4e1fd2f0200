package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderDetailResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OrderHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import java.util.ArrayList;

import app.orders.OrdersInteractor;
import app.orders.callback.TradeCallback;
import app.orders.callback.TradesListCallback;
import app.orders2.StringUtils;
import app.ui.ContentFragment;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings2;

/**
 * The Orders section: the open orders of one symbol in one trading mode (or, with "All pairs", the
 * account's open orders of every pair), each with its cancel, an edit of its price and amount and,
 * on a tap, its detail with its fills; a cancel of them all, the account's trade history of the
 * pair and the account's history, through OrdersInteractor; the account's order events on the
 * user-data stream load them again.
 */
public class OrdersFragment extends ContentFragment {
    private static final String TRADING_MODE = "trading_mode";
    private static final String SYMBOL = "symbol";

    /** The section shown; one listener serves every Orders section, since the repository keeps each listener it is given. */
    private static volatile OrdersFragment shownSection;
    private static final OrdersRepository.OrderDetailCallback ORDER_EVENTS = new OrdersRepository.OrderDetailCallback() {
        @Override
        public void onOrderCanceled(OrderDetailResponse order) {
            onOrderEvent();
        }

        @Override
        public void onOrderFilled(OrderDetailResponse order) {
            onOrderEvent();
        }

        @Override
        public void onOrderUpdated(OrderDetailResponse order) {
            onOrderEvent();
        }
    };

    private OrdersInteractor interactor;
    private String tradingMode;
    private String quote;
    private String base;
    private LinearLayout ordersView;
    private LinearLayout historyView;
    private LinearLayout accountHistoryView;
    private TextView messageView;
    private TextView detailView;
    private CompoundButton allPairs;

    public static OrdersFragment newInstance(String tradingMode, String symbol) {
        Bundle arguments = new Bundle();
        arguments.putString(TRADING_MODE, tradingMode);
        arguments.putString(SYMBOL, symbol);
        OrdersFragment fragment = new OrdersFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** The drawer's market: the stored trading mode's last opened symbol, or that mode's default symbol when none was opened. */
    public static KTNavDrawerInfoItem lastOpenedMarket(Context context) {
        ExchangeInfoItem item = new ExchangeInfoItem();
        item.setTradingMode(AppSettings2.getInstance(context).getTradingMode());
        ArrayList<MarketItem> recent = AppSettings2.getInstance(context).getRecentMarkets(item.getTradingMode());
        item.setSymbol(recent.isEmpty() ? item.getDefaultSymbol() : recent.get(recent.size() - 1).getSymbol());
        return new KTNavDrawerInfoItem(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState, R.layout.fragment_orders);
        tradingMode = requireArguments().getString(TRADING_MODE);
        String symbol = requireArguments().getString(SYMBOL);
        interactor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        // The pair's quote and base as the exchange info has them (a COIN-M contract's base with its
        // code, "BTC(PERP)"); before that is loaded, the symbol split at its base asset.
        ExchangeInfoItem item = interactor.getExchangeInfo(symbol, tradingMode);
        base = item == null ? StringUtils.getBaseAsset(symbol) : tradingMode.equalsIgnoreCase("FUT_COIN_M") ? item.getSymbolAux() : item.getMarket();
        quote = item != null ? item.getTradingMarket() : symbol.substring(base.length());
        ((TextView) view.findViewById(R.id.ordersTitle)).setText(getString(R.string.orders_title, base + "/" + quote, StringUtils.getTradingModeLabel(tradingMode, false)));
        ordersView = view.findViewById(R.id.openOrdersList);
        historyView = view.findViewById(R.id.historyList);
        messageView = view.findViewById(R.id.ordersMessage);
        detailView = view.findViewById(R.id.orderDetail);
        accountHistoryView = view.findViewById(R.id.accountHistoryList);
        allPairs = view.findViewById(R.id.allPairsSwitch);
        allPairs.setOnCheckedChangeListener((button, checked) -> loadOrders());
        view.findViewById(R.id.cancelAllButton).setOnClickListener(button ->
                interactor.cancelAllOrders(quote, base, tradingMode, error -> onDone(error)));
        // An order placed, filled or canceled anywhere (the stream's thread) reloads the lists of the shown section on the main thread.
        shownSection = this;
        interactor.registerOrderListener(ORDER_EVENTS);
        loadOrders();
        return view;
    }

    private static void onOrderEvent() {
        OrdersFragment fragment = shownSection;
        if (fragment != null) fragment.ordersView.post(() -> {
            if (fragment.getView() != null) fragment.loadOrders();
        });
    }

    @Override
    public void onDestroyView() {
        if (shownSection == this) shownSection = null;
        interactor.dispose();
        super.onDestroyView();
    }

    /**
     * The pair's open orders (the account's of every pair with "All pairs"), then the pair's trade
     * history and the account's history (newest first, as the repository sorts them).
     */
    private void loadOrders() {
        boolean everyPair = allPairs.isChecked();
        TradesListCallback shown = (orders, error) -> {
            if (everyPair != allPairs.isChecked()) return;
            ordersView.removeAllViews();
            if (orders != null) {
                for (OpenOrderResponse order : (ArrayList<OpenOrderResponse>) orders) addOrderRow(order, everyPair);
            }
            if (orders != null && orders.isEmpty()) addText(ordersView, getString(R.string.no_open_orders));
            if (error != null) showError(error);
            ((MainRDActivity) getActivity()).onSectionLoaded();
        };
        if (everyPair) interactor.loadActiveOrders(shown);
        else interactor.loadOpenOrders(quote, base, false, shown);
        interactor.loadOrderBook(quote, base, false, (trades, error) -> addHistory(historyView, trades));
        interactor.loadAccountHistory(quote, tradingMode, (trades, error) -> addHistory(accountHistoryView, trades));
    }

    private void addHistory(LinearLayout list, ArrayList trades) {
        list.removeAllViews();
        if (trades == null) return;
        for (OrderHistoryResponse trade : (ArrayList<OrderHistoryResponse>) trades) {
            addText(list, getString(R.string.history_row, StringUtils.getFormattedDateWithLocale(trade.getTimestamp(), "MM/dd/yyyy HH:mm"),
                    StringUtils.getStringValue(trade.getQuantity()), StringUtils.getStringValue(trade.getPrice())));
        }
    }

    private void addOrderRow(OpenOrderResponse order, boolean everyPair) {
        View row = getLayoutInflater().inflate(R.layout.open_order_row, ordersView, false);
        TextView text = row.findViewById(R.id.orderText);
        text.setText(getString(order.isBuy() ? R.string.open_order_buy : R.string.open_order_sell,
                StringUtils.getStringValue(order.getQuantity()), StringUtils.getStringValue(order.getLimit())));
        if (everyPair) text.setText(getString(R.string.open_order_pair, order.getSymbol(), text.getText()));
        text.setOnClickListener(view -> interactor.loadOrderDetail(order.getTradingMarket(), order.getExchange(), order.getOrderUuid(), false,
                tradingMode, (detail, error) -> showDetail(detail, error)));
        TradeCallback canceled = new TradeCallback() {
            @Override
            public void onError(GenericError error) {
                onDone(error);
            }

            @Override
            public void onTradeResult(BrokerTradeResult result) {
                loadOrders();
            }
        };
        // An account order is canceled by its id alone; the pair's through its own market.
        row.findViewById(R.id.cancelOrderButton).setOnClickListener(button -> {
            if (everyPair) interactor.cancelAccountOrder(order.getOrderUuid(), canceled);
            else interactor.cancelOrderForResponse(quote, base, order, false, canceled);
        });
        View editRow = row.findViewById(R.id.orderEditRow);
        row.findViewById(R.id.editOrderButton).setVisibility(order.isOrderIsEditable() ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.editOrderButton).setOnClickListener(button -> editRow.setVisibility(View.VISIBLE));
        // The replace reads the amount first, then the price; an empty one keeps the order's own.
        row.findViewById(R.id.saveOrderButton).setOnClickListener(button -> interactor.modifyOrderDefault(order,
                StringUtils.getDoubleValue(((EditText) row.findViewById(R.id.editAmountInput)).getText().toString()),
                StringUtils.getDoubleValue(((EditText) row.findViewById(R.id.editPriceInput)).getText().toString()),
                0, 0, 0, tradingMode, error -> onDone(error)));
        ordersView.addView(row);
    }

    /** An order's status, its filled and whole amounts, and the average price of its fills. */
    private void showDetail(OrderDetailResponse detail, GenericError error) {
        if (detail == null) {
            showError(error == null ? new GenericError() : error);
            return;
        }
        detailView.setText(getString(R.string.order_detail, detail.getStatus(), StringUtils.getStringValue(detail.getFilledQuantity()),
                StringUtils.getStringValue(detail.getQuantity()), StringUtils.getStringValue(detail.getAvgPrice())));
    }

    private void addText(LinearLayout list, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        list.addView(row);
    }

    /** A cancel's outcome (a null error means done): its message, and the orders as they are now. */
    private void onDone(GenericError error) {
        showError(error);
        loadOrders();
    }

    private void showError(GenericError error) {
        messageView.setText(error == null ? "" : error.getMessage() != null ? error.getMessage() : getString(R.string.generic_error));
    }
}
