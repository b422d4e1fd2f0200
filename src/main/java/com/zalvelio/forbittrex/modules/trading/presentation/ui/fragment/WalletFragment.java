package com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import java.util.concurrent.TimeUnit;

import app.orders.OrdersInteractor;
import app.orders2.StringUtils;
import app.ui.ContentFragment;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The Wallet section: the balances of one trading mode's wallet (each of the mode's currencies
 * that holds something), and the margin borrow and repay, the most the margin account may borrow
 * of an asset, the creation of a pair's isolated margin account and the transfer between wallets,
 * through OrdersInteractor. Borrow, repay and the maximum act on the stored mode's margin account.
 */
public class WalletFragment extends ContentFragment {
    private static final String TRADING_MODE = "trading_mode";

    private OrdersInteractor interactor;
    private String tradingMode;
    private LinearLayout balancesView;
    private TextView messageView;
    private TextView maxBorrowableView;
    private EditText amountField;
    private EditText assetField;
    private EditText isolatedSymbolField;
    private EditText fromField;
    private EditText toField;

    public static WalletFragment newInstance(String tradingMode) {
        Bundle arguments = new Bundle();
        arguments.putString(TRADING_MODE, tradingMode);
        WalletFragment fragment = new WalletFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState, R.layout.fragment_wallet);
        tradingMode = requireArguments().getString(TRADING_MODE);
        interactor = new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), context);
        ((TextView) view.findViewById(R.id.walletTitle)).setText(getString(R.string.wallet_title, StringUtils.getTradingModeLabel(tradingMode, false)));
        balancesView = view.findViewById(R.id.balancesList);
        messageView = view.findViewById(R.id.walletMessage);
        maxBorrowableView = view.findViewById(R.id.maxBorrowableText);
        amountField = view.findViewById(R.id.amountField);
        assetField = view.findViewById(R.id.assetField);
        isolatedSymbolField = view.findViewById(R.id.isolatedSymbolField);
        fromField = view.findViewById(R.id.transferFromField);
        toField = view.findViewById(R.id.transferToField);
        fromField.setText(tradingMode);
        view.findViewById(R.id.borrowButton).setOnClickListener(button ->
                interactor.setMarginMode(amount(), text(assetField), text(isolatedSymbolField), error -> onDone(error)));
        view.findViewById(R.id.repayButton).setOnClickListener(button ->
                interactor.updateLeverage(amount(), text(assetField), text(isolatedSymbolField), error -> onDone(error)));
        view.findViewById(R.id.maxBorrowableButton).setOnClickListener(button ->
                interactor.loadMarketValue(text(assetField), text(isolatedSymbolField), (amount, error) -> showMaxBorrowable(amount, error)));
        view.findViewById(R.id.createIsolatedButton).setOnClickListener(button -> createIsolatedAccount());
        view.findViewById(R.id.transferButton).setOnClickListener(button -> transfer());
        if (tradingMode.equalsIgnoreCase("MARGIN_ISO")) isolatedSymbolField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable text) {
                loadBalances();
            }
        });
        interactor.loadMarketsIfNeeded((markets, error) -> {
            loadBalances();
            ((MainRDActivity) getActivity()).onSectionLoaded();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        interactor.dispose();
        super.onDestroyView();
    }

    /**
     * One row for each currency of the mode's wallet, shown once its balance is above zero. In
     * isolated margin the balances are those of the pair in the isolated-pair field, each asked
     * with the pair's other asset.
     */
    private void loadBalances() {
        balancesView.removeAllViews();
        String pair = tradingMode.equalsIgnoreCase("MARGIN_ISO") ? text(isolatedSymbolField).toUpperCase() : "";
        for (Object currency : interactor.getOpenOrdersList(tradingMode)) {
            String asset = (String) currency;
            String other = pair.startsWith(asset) ? pair.substring(asset.length()) : pair.endsWith(asset) ? pair.substring(0, pair.length() - asset.length()) : "";
            if (tradingMode.equalsIgnoreCase("MARGIN_ISO") && other.isEmpty()) continue;
            TextView row = new TextView(context);
            row.setVisibility(View.GONE);
            balancesView.addView(row);
            // COIN-M's balances are its margin assets', asked with the asset's perpetual contract, "BTC(PERP)" against USD.
            boolean coinM = tradingMode.equalsIgnoreCase("FUT_COIN_M");
            interactor.loadBalanceForType(coinM ? asset + "(PERP)" : asset, coinM ? "USD" : other, tradingMode, (balance, error) -> {
                if (error != null) showMessage(error);
                if (balance <= 0) return;
                row.setText(getString(R.string.balance_row, currency, StringUtils.getStringValue(balance)));
                row.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * A job's outcome (a null error means done), then the balances as they are now, and again once
     * the repository's balance cache (2 s) no longer answers with the ones read before the job.
     */
    private void onDone(GenericError error) {
        if (error == null) messageView.setText(R.string.wallet_job_done);
        else showMessage(error);
        loadBalances();
        Observable.timer(2, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
            if (getView() != null) loadBalances();
        });
    }

    /** The transfer; one into or out of an isolated account names its pair as "BTC/BTCUSDC". */
    private void transfer() {
        boolean isolated = text(fromField).equalsIgnoreCase("MARGIN_ISO") || text(toField).equalsIgnoreCase("MARGIN_ISO");
        String asset = isolated ? text(assetField) + "/" + text(isolatedSymbolField).toUpperCase() : text(assetField);
        interactor.updateStopPrice(amount(), asset, text(fromField), text(toField), error -> onDone(error));
    }

    private void showMaxBorrowable(double amount, GenericError error) {
        if (error == null) maxBorrowableView.setText(getString(R.string.max_borrowable, StringUtils.getStringValue(amount), text(assetField)));
        else maxBorrowableView.setText(error.getMessage() != null ? error.getMessage() : getString(R.string.generic_error));
    }

    /** The isolated margin account of the pair in the isolated-pair field, split at its base asset. */
    private void createIsolatedAccount() {
        String pair = text(isolatedSymbolField).toUpperCase();
        String base = StringUtils.getBaseAsset(pair);
        interactor.clearOrderHistory(base == null ? "" : pair.substring(base.length()), base, error -> onDone(error));
    }

    private void showMessage(GenericError error) {
        messageView.setText(error.getMessage() != null ? error.getMessage() : getString(R.string.generic_error));
    }

    private double amount() {
        return StringUtils.getDoubleValue(text(amountField));
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }
}
