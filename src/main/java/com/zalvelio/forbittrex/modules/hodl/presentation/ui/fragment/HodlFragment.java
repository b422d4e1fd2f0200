/*
 * Shows this device's stored holdings for one trading mode, each with its value and profit, and
 * lets the user add, edit, delete, fetch or restore them. Every change ends in loadItems: the
 * presenter finds the mode's items and works out their profits, then the converter turns each
 * item's last price into BTC, and onDataLoaded redraws the list. items and btcPrices are filled
 * side by side, and the adapter reads both at the same position. Two fields decide what the
 * actions do: tradingMode picks the holdings for fetch, restore, add and load, and editing decides
 * whether save adds a holding or updates one.
 */
package com.zalvelio.forbittrex.modules.hodl.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.backup.domain.model.HodlBackupItem;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.markets.domain.model.HodlItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.melsatra.presenter.HodlItemPresenter;
import app.melsatra.presenter.HodlPriceConverter;
import app.melsatra.view.HodlListView;
import app.melsatra.view.HodlSelectionView;
import app.orders2.AccountConstants;
import app.orders2.ExchangeInfoCache;
import app.orders2.StringUtils;
import app.ui.ScreenFragment;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings2;

/**
 * The HODL section: the holdings of the chosen trading mode with amount, buy price, current value
 * and profit from the exchange's prices, in the base currency (values in BTC when that is BTC);
 * a form that adds a holding by hand or saves a row's edit, a delete on each row, a fetch of the
 * synced copy into this device's holdings and a restore of the mode's backup.
 */
public class HodlFragment extends ScreenFragment implements HodlListView, HodlSelectionView {
    /**
     * Positions here are the currency spinner's positions; its listener reads the chosen currency
     * back from this array by index.
     */
    public static final String[] BASE_CURRENCIES = {"USD", "EUR", "BTC"};

    /**
     * Rebuilt together with btcPrices in loadItems and never changed apart, so both lists have the
     * same length when the adapter reads them.
     */
    private final ArrayList<HodlItem> items = new ArrayList<>();
    // Each holding's last price in BTC (as its fiat value), at the same index as items.
    private final ArrayList<MarketSummaryItem> btcPrices = new ArrayList<>();
    /**
     * Handles storing, syncing and profit work for the holdings; it is released in onDestroyView.
     */
    private HodlItemPresenter presenter;
    private HodlPriceConverter converter;
    /**
     * Starts from the stored setting but is changed only by onSelect, so switching mode here does
     * not write the setting.
     */
    private String tradingMode;
    /**
     * Null means save adds a new holding; otherwise save replaces this holding's amount and buy
     * price. edit(null) clears it after each save and on a mode change.
     */
    private HodlItem editing;
    private Spinner modeSpinner;
    private EditText marketField;
    private EditText amountField;
    private EditText buyPriceField;
    private Button saveButton;
    private TextView errorView;
    private HodlAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState, R.layout.fragment_hodl);
        presenter = new HodlItemPresenter(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        converter = new HodlPriceConverter(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        tradingMode = AppSettings2.getInstance(context).getTradingMode();
        marketField = view.findViewById(R.id.marketField);
        amountField = view.findViewById(R.id.amountField);
        buyPriceField = view.findViewById(R.id.buyPriceField);
        saveButton = view.findViewById(R.id.saveButton);
        errorView = view.findViewById(R.id.errorView);
        RecyclerView list = view.findViewById(R.id.hodlRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new HodlAdapter();
        list.setAdapter(adapter);

        ArrayList<String> modes = new ArrayList<>();
        for (String mode : AccountConstants.allAccountTypes) modes.add(StringUtils.getTradingModeLabel(mode, false));
        modeSpinner = view.findViewById(R.id.tradingModeSpinner);
        modeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, modes));
        // indexOf gives -1 for a stored mode missing from the list; Math.max then falls back to
        // the first entry.
        modeSpinner.setSelection(Math.max(0, Arrays.asList(AccountConstants.allAccountTypes).indexOf(tradingMode)));
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View row, int position, long id) {
                // The equality check keeps a selection of the current mode, such as the initial
                // one, from reloading.
                if (!AccountConstants.allAccountTypes[position].equals(tradingMode)) onSelect(AccountConstants.allAccountTypes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Puts the spinner back on the current mode's entry.
                onCancel();
            }
        });
        Spinner currencySpinner = view.findViewById(R.id.baseCurrencySpinner);
        currencySpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, BASE_CURRENCIES));
        // As with the mode spinner, an unknown stored currency falls back to the first entry.
        currencySpinner.setSelection(Math.max(0, Arrays.asList(BASE_CURRENCIES).indexOf(converter.getBaseCurrency())));
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View row, int position, long id) {
                // Only a real change sets the converter's currency and reloads, so the rows are
                // redrawn in it.
                if (!BASE_CURRENCIES[position].equals(converter.getBaseCurrency())) {
                    converter.setBaseCurrency(BASE_CURRENCIES[position]);
                    loadItems();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        saveButton.setOnClickListener(v -> save());
        // Each fetched holding is created again in local storage with all its fields, including
        // its mode key, and then the list reloads.
        view.findViewById(R.id.fetchButton).setOnClickListener(v -> presenter.fetchItems(tradingMode, fetched -> {
            for (Object entry : fetched) {
                HodlItem item = (HodlItem) entry;
                presenter.createItem(item.getQuoteCurrency(), item.getExchange(), item.getAmount(), item.getBuyPrice(), item.getAsset(), item.getDate(), item.getKey());
            }
            loadItems();
        }));
        // Restores the backup of the current mode; a failure shows the error view instead of
        // reloading.
        view.findViewById(R.id.restoreButton).setOnClickListener(v -> presenter.restoreBackup(new HodlBackupItem(tradingMode), error -> {
            if (error != null) onError();
            else loadItems();
        }));
        loadItems();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the presenter before the view is torn down.
        presenter.release();
        super.onDestroyView();
    }

    /** This device's holdings of the mode, with prices and profits worked out from the market summaries. */
    private void loadItems() {
        // Items are looked up for the mode at the time of the call; a later mode change starts its
        // own load.
        presenter.calculateProfits(presenter.findItems(tradingMode), tradingMode, (found, error) -> {
            // A result arriving after the fragment has left its activity is dropped, since the
            // code below needs getActivity and its resources.
            if (!isAdded()) return;
            items.clear();
            btcPrices.clear();
            for (Object entry : found) {
                HodlItem item = (HodlItem) entry;
                // Each price entry carries the item's last price with its quote currency as the
                // market, which is the input the converter turns into a BTC price.
                MarketSummaryItem price = new MarketSummaryItem();
                price.setLast(item.getLastPrice());
                price.setTradingMarket(item.getQuoteCurrency());
                items.add(item);
                btcPrices.add(price);
            }
            // onDataLoaded runs for every outcome of the conversion, and the rows are drawn from
            // the lists as they stand.
            converter.convertPricesToBtc(null, btcPrices, (converted, convertError) -> onDataLoaded());
        });
    }

    /** Adds the form's holding (its market looked up in the mode's exchange info), or saves the edited row's amount and buy price. */
    private void save() {
        String amount = amountField.getText().toString();
        // An empty or non-numeric amount marks the field and stops here, so nothing is stored.
        if (!StringUtils.hasNumericValue(amount)) {
            amountField.setError(getString(R.string.hodl_amount_required));
            return;
        }
        double buyPrice = StringUtils.getDoubleValue(buyPriceField.getText().toString());
        if (editing != null) {
            // Market, exchange, date, asset and mode key come from the edited holding; only the
            // amount and buy price are taken from the form.
            presenter.updateItem(new HodlItem(editing.getQuoteCurrency(), editing.getExchange(), StringUtils.getDoubleValue(amount), buyPrice,
                    editing.getDate(), editing.getAsset(), editing.getKey()));
        } else {
            // The typed symbol is trimmed and upper-cased, e.g. " ethusdt " becomes "ETHUSDT",
            // then looked up in the current mode's exchange info.
            ExchangeInfoItem info = ExchangeInfoCache.Companion.getItemBySymbol(marketField.getText().toString().trim().toUpperCase(Locale.ROOT), tradingMode);
            if (info == null) {
                marketField.setError(getString(R.string.hodl_market_unknown));
                return;
            }
            // The quote currency comes from the info's trading market and the asset from its
            // market; the date is now and the key is the current mode.
            presenter.createItem(info.getTradingMarket(), AppSettings2.getInstance(context).getExchange(), StringUtils.getDoubleValue(amount), buyPrice,
                    info.getMarket(), new Date(), tradingMode);
        }
        // Empties the form and leaves edit mode before reloading, so the next save adds a new
        // holding.
        edit(null);
        loadItems();
    }

    /** Fills the form with the row's holding to edit it (its market stays), or empties it for a new one. */
    private void edit(HodlItem item) {
        editing = item;
        // Shows asset plus quote, e.g. "ETH" + "USDT" = "ETHUSDT". The field is disabled while
        // editing because an update keeps the market anyway.
        marketField.setText(item == null ? "" : item.getAsset() + item.getQuoteCurrency());
        marketField.setEnabled(item == null);
        amountField.setText(item == null ? "" : StringUtils.getStringValue(item.getAmount()));
        buyPriceField.setText(item == null ? "" : StringUtils.getStringValue(item.getBuyPrice()));
        // The button's label follows the form's state: add for a new holding, save for an edit.
        saveButton.setText(item == null ? R.string.hodl_add : R.string.hodl_save);
    }

    @Override
    public void onDataLoaded() {
        // Clears an error left by an earlier failure before the rows are redrawn.
        errorView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        ((MainRDActivity) getActivity()).onSectionLoaded();
    }

    @Override
    public void onError() {
        // The activity is told the section loaded even on failure, so its loading indicator goes
        // away.
        errorView.setVisibility(View.VISIBLE);
        ((MainRDActivity) getActivity()).onSectionLoaded();
    }

    @Override
    public void onSelect(String mode) {
        // Switching mode drops any edit in progress from the old mode before the new mode's
        // holdings load.
        tradingMode = mode;
        edit(null);
        loadItems();
    }

    @Override
    public void onCancel() {
        modeSpinner.setSelection(Arrays.asList(AccountConstants.allAccountTypes).indexOf(tradingMode));
    }

    /** The holdings' rows: market, amount and buy price, current value and profit, with edit and delete. */
    class HodlAdapter extends RecyclerView.Adapter<HodlViewHolder> {
        @Override
        public HodlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HodlViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.hodl_item_row, parent, false));
        }

        @Override
        public void onBindViewHolder(HodlViewHolder holder, int position) {
            // The same position indexes btcPrices, which is filled in the same order.
            HodlItem item = items.get(position);
            String base = converter.getBaseCurrency();
            // The base currency is compared without regard to case.
            boolean inBtc = "BTC".equalsIgnoreCase(base);
            holder.marketLabel.setText(getString(R.string.hodl_row_market, item.getCurrencyName(), item.getAsset(), item.getQuoteCurrency()));
            holder.amountLabel.setText(getString(R.string.hodl_row_amount, StringUtils.getStringValue(item.getAmount()), StringUtils.getStringValue(item.getBuyPrice())));
            // In BTC the value is the amount times the converted price, to 8 decimals, e.g. 2 ×
            // 0.05 = 0.10000000 BTC. Otherwise it is the item's current value, to 2 decimals,
            // labeled with its quote currency.
            holder.valueLabel.setText(inBtc
                    ? getString(R.string.hodl_row_value, StringUtils.getDecimalFormattedPrice(item.getAmount() * btcPrices.get(position).getFiatValue(), 8), "BTC")
                    : getString(R.string.hodl_row_value, StringUtils.getDecimalFormattedPrice(item.getCurrentValue(), 2), item.getQuoteCurrency()));
            // The profit amount is profitQuote to 8 decimals in BTC, otherwise profitFiat to 2
            // decimals; both are labeled with the base currency.
            holder.profitLabel.setText(getString(R.string.hodl_row_profit, StringUtils.formatPercent(item.getProfitPercent()),
                    inBtc ? StringUtils.getDecimalFormattedPrice(item.getProfitQuote(), 8) : StringUtils.getDecimalFormattedPrice(item.getProfitFiat(), 2), base));
            // Fills the form with this holding, so the next save updates it.
            holder.editButton.setOnClickListener(v -> edit(item));
            holder.deleteButton.setOnClickListener(v -> {
                // The list reloads after the delete call, so the row disappears once the reload
                // finishes.
                presenter.deleteItem(item);
                loadItems();
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the row's views, found once when the row is created so each bind can reuse them.
     */
    static class HodlViewHolder extends RecyclerView.ViewHolder {
        final TextView marketLabel;
        final TextView amountLabel;
        final TextView valueLabel;
        final TextView profitLabel;
        final Button editButton;
        final Button deleteButton;

        HodlViewHolder(View view) {
            super(view);
            marketLabel = view.findViewById(R.id.marketLabel);
            amountLabel = view.findViewById(R.id.amountLabel);
            valueLabel = view.findViewById(R.id.valueLabel);
            profitLabel = view.findViewById(R.id.profitLabel);
            editButton = view.findViewById(R.id.editButton);
            deleteButton = view.findViewById(R.id.deleteButton);
        }
    }
}
