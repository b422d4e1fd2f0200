package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.Application;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.markets.presentation.ui.fragment.MarketsFragment;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BrokerTradeResult;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.BuyOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionRequest;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ClosePositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.LastTradeItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.SellOrderResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TransactionHistoryResponse;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeValueItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookEntryItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderBookItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.WebSocketRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import app.orders.OrdersInteractor;
import app.orders.TradingPresenter;
import app.orders.callback.BuyOrderCallback;
import app.orders.callback.ClosePositionCallback;
import app.orders.callback.SellOrderCallback;
import app.orders2.StringUtils;
import app.ui.ContentFragment;
import listeners.MarketStreamListener;
import listeners.UserStreamListener;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The Trading section: one symbol in one trading mode. It shows the last price and 24h change
 * (the market summary, then the market stream), the account's balances of the pair, and places
 * orders on the chosen side through OrdersInteractor: limit with a price, market without. Under
 * the order form: the market's recent trades and its order book, kept live (full depth) while the
 * section is shown. In the futures modes it sets the leverage, margin type and position mode
 * through TradingPresenter and lists the open positions of the symbol, each with its margin (added
 * or removed) and a Close (of a percentage, or whole), a Close all, the account's margin
 * (balance, initial and maintenance) and its income.
 * Prices, fills and balances come live from the app's WebSocketRepository.
 */
public class TradingFragment extends ContentFragment implements MarketStreamListener, UserStreamListener {
    private static final String TRADING_MODE = "trading_mode";
    private static final String SYMBOL = "symbol";
    /** An argument: the side the section opens on, buy unless it is false. */
    public static final String IS_BUY = "is_buy";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OrdersInteractor interactor;
    private TradingPresenter presenter;
    private WebSocketRepository webSocketRepository;
    private String tradingMode, symbol, base, quote;
    private boolean futures;
    private int lookups;
    private TextView lastPrice, priceChange, baseBalance, quoteBalance, orderStatus, leverageLabel, userMargin, minAmount;
    private RadioButton buySide;
    private EditText amountInput, priceInput, leverageInput;
    private Button orderButton;
    private CheckBox isolatedMargin, hedgeMode;
    private LinearLayout positionsList;
    private TextView bookAsks, bookBids, tradesList, incomeList;
    // The book as the depth streams tell it: price to amount, best first.
    private final TreeMap<Double, Double> asks = new TreeMap<>(), bids = new TreeMap<>(Collections.reverseOrder());
    private final ArrayList<OpenPositionResponse> openPositions = new ArrayList<>();

    public static TradingFragment newInstance(String tradingMode, String symbol) {
        Bundle arguments = new Bundle();
        arguments.putString(TRADING_MODE, tradingMode);
        arguments.putString(SYMBOL, symbol);
        TradingFragment fragment = new TradingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState, R.layout.fragment_trading);
        tradingMode = requireArguments().getString(TRADING_MODE);
        symbol = requireArguments().getString(SYMBOL);
        futures = StringUtils.isFuturesMode(tradingMode);
        ((TextView) view.findViewById(R.id.tradingTitle)).setText(getString(R.string.trading_title, symbol, StringUtils.getTradingModeLabel(tradingMode, false)));
        lastPrice = view.findViewById(R.id.lastPrice);
        priceChange = view.findViewById(R.id.priceChange);
        baseBalance = view.findViewById(R.id.baseBalance);
        quoteBalance = view.findViewById(R.id.quoteBalance);
        orderStatus = view.findViewById(R.id.orderStatus);
        buySide = view.findViewById(R.id.buySide);
        ((RadioButton) view.findViewById(requireArguments().getBoolean(IS_BUY, true) ? R.id.buySide : R.id.sellSide)).setChecked(true);
        ((RadioGroup) view.findViewById(R.id.sideGroup)).setOnCheckedChangeListener((group, checkedId) -> showSide());
        amountInput = view.findViewById(R.id.amountInput);
        minAmount = view.findViewById(R.id.minAmount);
        priceInput = view.findViewById(R.id.priceInput);
        orderButton = view.findViewById(R.id.orderButton);
        orderButton.setOnClickListener(button -> placeOrder());
        view.findViewById(R.id.futuresSection).setVisibility(futures ? View.VISIBLE : View.GONE);
        leverageLabel = view.findViewById(R.id.leverageLabel);
        userMargin = view.findViewById(R.id.userMargin);
        leverageInput = view.findViewById(R.id.leverageInput);
        view.findViewById(R.id.leverageButton).setOnClickListener(button -> setLeverage());
        isolatedMargin = view.findViewById(R.id.isolatedMargin);
        isolatedMargin.setOnClickListener(box -> setMarginType());
        hedgeMode = view.findViewById(R.id.hedgeMode);
        hedgeMode.setOnClickListener(box -> setPositionMode());
        positionsList = view.findViewById(R.id.positionsList);
        view.findViewById(R.id.closeAllButton).setOnClickListener(button -> closeAllPositions());
        bookAsks = view.findViewById(R.id.bookAsks);
        bookBids = view.findViewById(R.id.bookBids);
        tradesList = view.findViewById(R.id.tradesList);
        incomeList = view.findViewById(R.id.incomeList);
        interactor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        presenter = new TradingPresenter(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        webSocketRepository = ((Application) requireActivity().getApplication()).getWebSocketRepository();
        interactor.loadMarketMap((items, error) -> loadMarket());
        return view;
    }

    /** The pair of the symbol, its summary, balances and futures settings; a symbol the exchange does not list shows an error. */
    private void loadMarket() {
        if (!isAdded()) return;
        ExchangeInfoItem infoItem = interactor.getExchangeInfo(symbol, tradingMode);
        // The mode's info may still be loading (COIN-M's comes last): ask again shortly, for about ten seconds.
        if (infoItem == null && !interactor.isMarketDataLoaded(tradingMode) && ++lookups < 20) {
            orderStatus.postDelayed(() -> {
                if (getView() != null) loadMarket();
            }, 500);
            return;
        }
        if (infoItem == null) {
            orderStatus.setText(R.string.generic_error);
            ((MainRDActivity) getActivity()).onSectionLoaded();
            return;
        }
        // A COIN-M contract's base carries its code, "BTC(PERP)" (symbolAux), the form the repository builds its symbol from.
        boolean coinM = tradingMode.equalsIgnoreCase("FUT_COIN_M");
        base = coinM ? infoItem.getSymbolAux() : infoItem.getBaseCurrency();
        quote = infoItem.getQuoteCurrency();
        showSide();
        // The pair's minimum order amount, from its exchange info; COIN-M's is in contracts.
        minAmount.setText(getString(R.string.trading_min_amount, StringUtils.removeTrailingZeros(infoItem.getMinTrade()), coinM ? "" : base).trim());
        orderButton.setEnabled(true);
        interactor.loadSymbolTrades(tradingMode, MarketsFragment.ALL_MARKETS, symbol, items -> showSummary(items, infoItem));
        loadBalances();
        loadTrades();
        if (futures) loadFuturesSettings();
        if (futures) loadIncome();
    }

    /** The summary's price and change; then the market stream takes over, and the user stream tells fills and balances. */
    private void showSummary(ArrayList items, ExchangeInfoItem infoItem) {
        if (!isAdded()) return;
        if (items != null) {
            for (Object item : items) {
                MarketSummaryItem summary = (MarketSummaryItem) item;
                if (symbol.equalsIgnoreCase(summary.getSymbol())) showPrice(summary.getLast(), summary.getPriceIncrement());
            }
        }
        webSocketRepository.changeCurrentItem(infoItem);
        webSocketRepository.enableFullDepth();
        webSocketRepository.addMarketListener(this);
        webSocketRepository.addUserListener(this);
        ((MainRDActivity) getActivity()).onSectionLoaded();
    }

    private void showPrice(double last, double change) {
        lastPrice.setText(getString(R.string.trading_last_price, StringUtils.getStringValue(last)));
        priceChange.setText(getString(R.string.trading_change, StringUtils.formatPercent(change)));
    }

    private void showSide() {
        orderButton.setText(getString(buySide.isChecked() ? R.string.trading_place_buy : R.string.trading_place_sell, base));
    }

    /** Each asset's balance with the pair's other asset: an isolated margin account is the pair's. */
    private void loadBalances() {
        interactor.loadBalanceForType(base, quote, tradingMode, (total, error) -> showBalance(baseBalance, base, total, error));
        interactor.loadBalanceForType(quote, base, tradingMode, (total, error) -> showBalance(quoteBalance, quote, total, error));
    }

    /** After an order: the balances now, and again once the repository's balance cache (2 s) no longer answers with the ones read before it. */
    private void reloadBalances() {
        loadBalances();
        Observable.timer(2, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
            if (getView() != null) loadBalances();
        });
    }

    private void showBalance(TextView view, String currency, double amount, GenericError error) {
        if (isAdded()) view.setText(getString(R.string.trading_balance, currency, error == null ? StringUtils.getStringValue(amount) : "-"));
    }

    /** A buy or a sell of the amount: limit at the price when one is given, else at market. */
    private void placeOrder() {
        double amount = StringUtils.getDoubleValue(amountInput.getText().toString());
        if (amount <= 0) {
            orderStatus.setText(R.string.trading_amount_empty);
            return;
        }
        double price = StringUtils.getDoubleValue(priceInput.getText().toString());
        String type = price > 0 ? "LIMIT" : "MARKET";
        HashMap params = new HashMap();
        params.put("TRADING_MODE", tradingMode);
        if (buySide.isChecked()) {
            interactor.placeBuyOrderWithMap(quote, base, amount, price, false, type, "", params, new BuyOrderCallback() {
                @Override
                public void onBought(BuyOrderResponse item, GenericError error) {
                    showOrderResult(item == null ? null : item.getOrderId(), error);
                }

                @Override
                public void onTradeResult(BrokerTradeResult result) {
                    // A broker trade's steps before it ends (preparing, executing) show nothing.
                    if (result == null || result.isCompleted() || result.isFailed()) showTradeResult(result);
                }
            });
        } else {
            interactor.placeSellOrderDefault(quote, base, amount, price, false, type, "", params, new SellOrderCallback() {
                @Override
                public void onSold(SellOrderResponse item, GenericError error) {
                    showOrderResult(item == null ? null : item.getOrderId(), error);
                }

                @Override
                public void onTradeResult(BrokerTradeResult result) {
                    if (result == null || result.isCompleted() || result.isFailed()) showTradeResult(result);
                }
            });
        }
    }

    private void showOrderResult(String orderId, GenericError error) {
        if (!isAdded()) return;
        if (error != null || orderId == null) {
            showError(error);
            return;
        }
        orderStatus.setText(getString(R.string.trading_order_placed, orderId));
        // Whether the order just placed is still active with a remainder (the interactor's last order).
        interactor.loadOrderState(quote, buySide.isChecked(), (open, stateError) -> {
            if (isAdded() && open) orderStatus.setText(getString(R.string.order_still_open, orderId));
        });
        reloadBalances();
        loadTrades();
        if (futures) loadPositions();
    }

    /** A broker trade that ended: done when every account's order settled, else its error; then, as after an order, what it changed is read again. */
    private void showTradeResult(BrokerTradeResult result) {
        if (!isAdded()) return;
        if (result != null && result.isAllDone()) orderStatus.setText(R.string.trading_broker_trade_done);
        else showError(result == null ? null : result.getError());
        if (result == null || !result.needsRefresh()) return;
        reloadBalances();
        loadTrades();
        if (futures) loadPositions();
    }

    private void showError(GenericError error) {
        String message = error == null ? null : error.getMessage();
        orderStatus.setText(message == null || message.isEmpty() ? getString(R.string.generic_error) : message);
    }

    /** The market's recent public trades, newest first. */
    private void loadTrades() {
        interactor.loadListForMarket(quote, base, tradingMode, (items, error) -> {
            if (!isAdded() || items == null) return;
            StringBuilder text = new StringBuilder();
            for (Object item : items) {
                LastTradeItem trade = (LastTradeItem) item;
                text.append(getString(R.string.trading_trade_row, StringUtils.getStringValue(trade.getQuantity()), StringUtils.getStringValue(trade.getPrice()))).append('\n');
            }
            tradesList.setText(text.toString().trim());
        });
    }

    /** Levels of a depth message into the kept book: an amount of zero takes its level out. */
    private void mergeBook(KTOrderBookItem orderBook) {
        ArrayList<KTOrderBookEntryItem> newAsks = new ArrayList<>(orderBook.getAsks().values()), newBids = new ArrayList<>(orderBook.getBids().values());
        mainHandler.post(() -> {
            if (!isAdded()) return;
            for (KTOrderBookEntryItem level : newAsks) setLevel(asks, level);
            for (KTOrderBookEntryItem level : newBids) setLevel(bids, level);
            bookAsks.setText(bookText(asks));
            bookBids.setText(bookText(bids));
        });
    }

    private static void setLevel(TreeMap<Double, Double> side, KTOrderBookEntryItem level) {
        if (level.getAmount() > 0) side.put(level.getPrice(), level.getAmount());
        else side.remove(level.getPrice());
    }

    /** The best ten levels of a side, one a line. */
    private String bookText(TreeMap<Double, Double> side) {
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (Map.Entry<Double, Double> level : side.entrySet()) {
            if (shown++ == 10) break;
            text.append(getString(R.string.trading_book_level, StringUtils.getStringValue(level.getKey()), StringUtils.getStringValue(level.getValue()))).append('\n');
        }
        return text.toString().trim();
    }

    // ---- futures: leverage, margin type, position mode and positions ----

    private void loadFuturesSettings() {
        presenter.getLeverage(quote, base, (item, error) -> {
            if (!isAdded()) return;
            leverageLabel.setText(getString(R.string.trading_leverage, item.getFormattedLeverage(), item.getMarginType()));
            isolatedMargin.setChecked("ISOLATED".equalsIgnoreCase(item.getMarginType()));
        });
        interactor.loadPositionMode(tradingMode, response -> {
            if (isAdded() && response != null) hedgeMode.setChecked(response.isDualSidePosition());
        });
        loadPositions();
    }

    private void setLeverage() {
        presenter.setLeverage(leverageInput.getText().toString(), quote, base, tradingMode, String.valueOf(!isolatedMargin.isChecked()), this::showSettingResult);
    }

    private void setMarginType() {
        presenter.setMarginType(isolatedMargin.isChecked() ? "ISOLATED" : "CROSS", quote, base, this::showSettingResult);
    }

    private void setPositionMode() {
        presenter.setPositionMode(hedgeMode.isChecked() ? "HEDGE" : "ONE_SIDED", this::showSettingResult);
    }

    /** A change the exchange refused is shown, and the settings are read again either way. */
    private void showSettingResult(GenericError error) {
        if (!isAdded()) return;
        if (error == null) orderStatus.setText(R.string.trading_saved);
        else showError(error);
        loadFuturesSettings();
    }

    /** The open positions of the symbol, each with a Close, and the account's margin. */
    private void loadPositions() {
        loadUserMargin();
        presenter.fetchOrdersSimple(quote, base, true, (items, error) -> {
            if (!isAdded()) return;
            positionsList.removeAllViews();
            openPositions.clear();
            if (items == null) return;
            for (Object item : items) {
                OpenPositionResponse position = (OpenPositionResponse) item;
                if (!symbol.equalsIgnoreCase(position.getSymbol()) || position.getQuantity() == 0) continue;
                openPositions.add(position);
                View row = getLayoutInflater().inflate(R.layout.trading_position_row, positionsList, false);
                ((TextView) row.findViewById(R.id.positionText)).setText(getString(R.string.trading_position,
                        getString(position.isBuy() ? R.string.long_title : R.string.short_title), StringUtils.getStringValue(Math.abs(position.getQuantity())), position.getSymbol()));
                // An isolated position's own margin (the isolated wallet with its unrealised profit).
                row.findViewById(R.id.positionMarginRow).setVisibility(position.isIsolated() ? View.VISIBLE : View.GONE);
                ((TextView) row.findViewById(R.id.positionMargin)).setText(getString(R.string.trading_position_margin, StringUtils.getStringValue(position.getTotalBalance())));
                EditText marginInput = row.findViewById(R.id.marginInput);
                row.findViewById(R.id.addMarginButton).setOnClickListener(button -> changeMargin(position, marginInput, true));
                row.findViewById(R.id.removeMarginButton).setOnClickListener(button -> changeMargin(position, marginInput, false));
                EditText percentInput = row.findViewById(R.id.closePercentInput);
                row.findViewById(R.id.closePositionButton).setOnClickListener(button -> closePosition(position, percentInput.getText().toString()));
                positionsList.addView(row);
            }
        });
    }

    /** The account's margin balance, initial and maintenance margin, asked with the pair's quote asset. */
    private void loadUserMargin() {
        presenter.fetchUserMargin(symbol, quote, (margin, error) -> {
            if (isAdded() && margin != null) userMargin.setText(getString(R.string.trading_user_margin, StringUtils.getStringValue(margin.getMarginBalance()),
                    StringUtils.getStringValue(margin.getInitialMargin()), StringUtils.getStringValue(margin.getMaintMargin())));
        });
    }

    /** Adds margin to an isolated position, or removes it; an empty amount is refused and nothing is sent. */
    private void changeMargin(OpenPositionResponse position, EditText marginInput, boolean add) {
        double amount = StringUtils.getDoubleValue(marginInput.getText().toString());
        if (amount <= 0) {
            orderStatus.setText(R.string.trading_amount_empty);
            return;
        }
        presenter.updateLeverage(amount, add, position.getSymbol(), position.isBuy(), error -> {
            if (!isAdded()) return;
            if (error == null) orderStatus.setText(R.string.trading_saved);
            else showError(error);
            loadPositions();
        });
    }

    /** Every open position of the symbol closed at market. */
    private void closeAllPositions() {
        ArrayList<ClosePositionRequest> requests = new ArrayList<>();
        for (OpenPositionResponse position : openPositions) requests.add(new ClosePositionRequest(position));
        presenter.closeAllPositions(requests, symbol, error -> {
            if (!isAdded()) return;
            if (error == null) orderStatus.setText(R.string.trading_position_closed);
            else showError(error);
            afterClose();
        });
    }

    /** The futures income (realised profit, funding, fees), newest first. */
    private void loadIncome() {
        interactor.loadOrderList(tradingMode, tradingMode, (items, error) -> {
            if (!isAdded() || items == null) return;
            StringBuilder text = new StringBuilder();
            for (Object item : items) {
                TransactionHistoryResponse income = (TransactionHistoryResponse) item;
                text.append(getString(R.string.trading_income_row, income.getType(), StringUtils.removeTrailingZeros(income.getAmount()),
                        income.getAsset(), income.getSymbol())).append('\n');
            }
            incomeList.setText(text.toString().trim());
        });
    }

    private void afterClose() {
        loadPositions();
        reloadBalances();
        loadIncome();
    }

    /** The position closed at market: the percentage given of it, or all of it. */
    private void closePosition(OpenPositionResponse position, String percent) {
        ClosePositionCallback callback = new ClosePositionCallback() {
            @Override
            public void onClosed(ClosePositionResponse response, GenericError error) {
                if (!isAdded()) return;
                if (error == null) orderStatus.setText(R.string.trading_position_closed);
                else showError(error);
                afterClose();
            }

            @Override
            public void onTradeResult(BrokerTradeResult result) {
                if (isAdded()) loadPositions();
            }
        };
        double percentage = StringUtils.getDoubleValue(percent);
        if (percentage > 0) presenter.closePositionPartial(position, percentage, "MARKET", callback);
        else presenter.closePosition(new ClosePositionRequest(position), callback);
    }

    @Override
    public void onDestroyView() {
        webSocketRepository.disableFullDepth();
        webSocketRepository.removeMarketListener(this);
        webSocketRepository.removeUserListener(this);
        interactor.dispose();
        presenter.release();
        presenter.closeSubscriptions();
        super.onDestroyView();
    }

    // ---- the streams (called on their own threads) ----

    @Override
    public void onTicker(KTTicker24hItem ticker) {
        // Book tickers carry bid and ask only, no last price.
        if (ticker.getLastPrice() > 0 && symbol.equalsIgnoreCase(ticker.getSymbol())) {
            mainHandler.post(() -> {
                if (isAdded()) showPrice(ticker.getLastPrice(), ticker.getChange24());
            });
        }
    }

    @Override
    public void onOrderFilled(KTOrderDetailItem order) {
        if (!symbol.equalsIgnoreCase(order.getInfoItem().getSymbol())) return;
        mainHandler.post(() -> {
            if (!isAdded()) return;
            orderStatus.setText(getString(R.string.trading_order_filled, order.getOrderId()));
            if (futures) loadPositions();
        });
    }

    @Override
    public void onBalance(KTMarketBalanceItem balance) {
        mainHandler.post(() -> {
            if (!isAdded()) return;
            if (balance.getCurrency().equalsIgnoreCase(base)) showBalance(baseBalance, base, balance.getTotal(), null);
            if (balance.getCurrency().equalsIgnoreCase(quote)) showBalance(quoteBalance, quote, balance.getTotal(), null);
        });
    }

    @Override
    public void onPositionUpdate(KTPositionInfoItem position) {
        mainHandler.post(() -> {
            if (isAdded()) loadPositions();
        });
    }

    @Override
    public void onAccountConfig(String leverage) {
        mainHandler.post(() -> {
            if (isAdded()) loadFuturesSettings();
        });
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    @Override
    public void onLastTrade(KTLastTradeValueItem lastTrade) {
    }

    @Override
    public void onFiatQuoteTicker(KTTicker24hItem ticker) {
    }

    @Override
    public void onFiatExchangeTicker(KTTicker24hItem ticker) {
    }

    @Override
    public void onKline(KTKlineItem kline) {
    }

    @Override
    public void onOrderBook(KTOrderBookItem orderBook) {
        mergeBook(orderBook);
    }

    /** Top-of-book snapshots and the full depth's changes both come here; merging a level twice does no harm. */
    @Override
    public void onDepthUpdate(KTOrderBookItem orderBook) {
        mergeBook(orderBook);
    }

    @Override
    public void onMarkInfo(KTMarkInfoItem markInfo) {
    }

    @Override
    public void onOrderUpdate(KTOrderDetailItem order) {
    }

    @Override
    public void onOrderNew(KTOrderDetailItem order) {
    }

    @Override
    public void onOrderPartiallyFilled(KTOrderDetailItem order) {
    }

    @Override
    public void onOrderCanceled(KTOrderDetailItem order) {
    }

    @Override
    public void onModeChanged(String tradingMode, boolean connected) {
    }
}
