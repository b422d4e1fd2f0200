package com.zalvelio.forbittrex.modules.main.presentation.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.store.presentation.ui.fragment.SurveysRDFragment;
import com.zalvelio.forbittrex.modules.hodl.presentation.ui.fragment.HodlFragment;
import com.zalvelio.forbittrex.modules.news.presentation.ui.fragment.NewsFragment;
import com.zalvelio.forbittrex.modules.settings.presentation.ui.fragment.SettingsFragment;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.OrdersFragment;
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.TradingFragment;
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.WalletFragment;

import app.billing.SettingsRepository;
import app.orders.OrdersInteractor;
import app.orders2.AccountConstants;
import app.orders2.ActivityHost;
import app.orders2.ApplyModeRunnable;
import app.orders2.FragmentRouter;
import app.orders2.Navigator;
import app.orders2.OrderEnums;
import app.orders2.RestartMainActivityRunnable;
import app.orders2.ShowFragmentRunnable;
import app.orders2.ShowTradingFragmentRunnable;
import app.orders2.StringUtils;
import app.ui.MyCopiesFragment;
import app.orders2.ShowOrdersFragmentRunnable;
import dagger.hilt.android.AndroidEntryPoint;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings2;

/**
 * The main activity: it hosts the app's sections in its section container, opened from the rows
 * of its navigation drawer, and shows a loading indicator until the section it opened has loaded.
 */
@AndroidEntryPoint(AppCompatActivity.class)
public class MainRDActivity extends Hilt_MainRDActivity implements ActivityHost.FragmentHost {
    private View loadingView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ViewGroup drawerItems;
    private SettingsRepository settingsRepository;

    /** The stored dark mode switch sets this screen's night mode before its resources are made (at start, and on each recreation). */
    @Override
    protected void attachBaseContext(Context newBase) {
        settingsRepository = new SettingsRepository(AndroidSchedulers.mainThread(), Schedulers.io(), newBase);
        getDelegate().setLocalNightMode(settingsRepository.isDarkMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Compact view: the Markets rows are denser.
        if (settingsRepository.isCompactView()) getTheme().applyStyle(R.style.CompactView, true);
        setContentView(R.layout.activity_main_rd);
        loadingView = findViewById(R.id.loadingView);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerItems = findViewById(R.id.drawerItems);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();
        // The drawer's rows: Markets of each trading mode, Trading (for the last opened market), Orders and
        // Wallet, the display modes, then the app's other screens. Then the start section.
        for (String mode : AccountConstants.allAccountTypes) {
            addDrawerRow(getString(R.string.markets_section_title, StringUtils.getTradingModeLabel(mode, false)), () -> openMarkets(mode));
        }
        addDrawerRow(R.string.trading_section_title, () -> new ShowTradingFragmentRunnable(this, OrdersFragment.lastOpenedMarket(this)).run());
        addDrawerRow(R.string.orders_section_title, () -> new ShowOrdersFragmentRunnable(this, OrdersFragment.lastOpenedMarket(this)).run());
        addDrawerRow(R.string.wallet_section_title, () -> FragmentRouter.show(getSupportFragmentManager(), WalletFragment.newInstance(AppSettings2.getInstance(this).getTradingMode())));
        addDrawerRow(R.string.display_mode_optimal, new ApplyModeRunnable(OrderEnums.DisplayMode.OPTIMAL, this));
        addDrawerRow(R.string.display_mode_advanced, new ApplyModeRunnable(OrderEnums.DisplayMode.ADVANCED, this));
        addDrawerRow(R.string.display_mode_lite, new ApplyModeRunnable(OrderEnums.DisplayMode.LITE, this));
        addDrawerRow(R.string.settings_section_title, () -> FragmentRouter.show(getSupportFragmentManager(), new SettingsFragment()));
        addDrawerRow(R.string.my_copies_title, () -> FragmentRouter.show(getSupportFragmentManager(), new MyCopiesFragment()));
        addDrawerRow(R.string.hodl_section_title, () -> FragmentRouter.show(getSupportFragmentManager(), new HodlFragment()));
        addDrawerRow(R.string.news_section_title, () -> FragmentRouter.show(getSupportFragmentManager(), new NewsFragment()));
        addDrawerRow(R.string.surveys_title, this::openSurveys);
        // The repository the splash screen created now works with this activity's context.
        OrdersRepository.getInstance(this);
        if (savedInstanceState == null) openStartSection();
    }

    /** While the main screen is in front, the repository keeps its streams, periodic price tasks and BTC/USDC ticker polling running. */
    @Override
    protected void onResume() {
        super.onResume();
        new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), this).resumeRepositoryUpdates();
    }

    @Override
    protected void onPause() {
        new OrdersInteractor(AndroidSchedulers.mainThread(), Schedulers.io(), this).pauseRepositoryUpdates();
        super.onPause();
    }

    private void addDrawerRow(int title, Runnable action) {
        addDrawerRow(getString(title), action);
    }

    /** A row of the navigation drawer: it closes the drawer and runs the action that opens its section. */
    private void addDrawerRow(CharSequence title, Runnable action) {
        TextView row = (TextView) getLayoutInflater().inflate(R.layout.drawer_row, drawerItems, false);
        row.setText(title);
        row.setOnClickListener(view -> {
            drawerLayout.closeDrawers();
            action.run();
        });
        drawerItems.addView(row);
    }

    /** Markets of a trading mode; another mode than the stored one becomes the trading mode, and the main screen restarts in it. */
    private void openMarkets(String mode) {
        ExchangeInfoItem item = new ExchangeInfoItem();
        item.setTradingMode(mode);
        new ShowFragmentRunnable(this, new KTNavDrawerInfoItem(item)).run();
        if (!mode.equals(AppSettings2.getInstance(this).getTradingMode())) {
            AppSettings2.getInstance(this).setTradingMode(mode);
            new RestartMainActivityRunnable(this).run();
        }
    }

    /** Surveys; tapped again while it is shown, the section loads its page again. */
    private void openSurveys() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.sectionContainer);
        if (shown instanceof SurveysRDFragment) ((SurveysRDFragment) shown).refreshSurveys();
        else FragmentRouter.show(getSupportFragmentManager(), new SurveysRDFragment());
    }

    /** The stored default screen (AccountConstants.homeSections) in the stored trading mode; Trading and Orders of the market opened last. */
    private void openStartSection() {
        String mode = AppSettings2.getInstance(this).getTradingMode();
        String symbol = OrdersFragment.lastOpenedMarket(this).getInfoItem().getSymbol();
        String section = AppSettings2.getInstance(this).getDefaultScreen();
        switch (section) {
            case "buy_section":
            case "sell_section":
                Bundle side = new Bundle();
                side.putBoolean(TradingFragment.IS_BUY, section.equals("buy_section"));
                FragmentRouter.showTradingFragment(getSupportFragmentManager(), side, mode, symbol, false);
                break;
            case "orders_section":
                FragmentRouter.showOrdersFragment(getSupportFragmentManager(), null, mode, symbol, false);
                break;
            case "wallet_section":
                FragmentRouter.show(getSupportFragmentManager(), WalletFragment.newInstance(mode));
                break;
            default:
                FragmentRouter.showFragment(getSupportFragmentManager(), null, mode);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Called before the activity is recreated on purpose: the loading indicator shows until it is back. */
    public void prepareRestart() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /** Called on the activity that was recreated on purpose (new language or look): its loading indicator is done. */
    public void onRestarted() {
        loadingView.setVisibility(View.GONE);
    }

    /** The settings changed the account, currency or broker account: the account data kept for the sections is dropped, so each section loads it again. */
    public void refreshSettings() {
        OrdersRepository.getInstance(this).clearOrderState();
    }

    /** Broker mode was turned on, or the exchange off: the sections load for the new mode. */
    public void refreshTradingMode() {
        refreshSettings();
    }

    /** Broker mode was turned off: the sections load for the account's own mode. */
    public void resetTradingMode() {
        refreshSettings();
    }

    /** The device's QR scanner answered: the code's text goes to the Settings section, for the keys its reader was opened for, or to My copies' API keys sheet. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object section = getSupportFragmentManager().findFragmentById(R.id.sectionContainer);
        if (Navigator.isQrReaderRequest(requestCode) && resultCode == RESULT_OK && data != null && section instanceof SettingsFragment) {
            ((SettingsFragment) section).onQrCodeScanned(data.getStringExtra("SCAN_RESULT"), requestCode);
        } else if (requestCode == Navigator.COPIER_QR_READER_REQUEST && resultCode == RESULT_OK && data != null && section instanceof MyCopiesFragment) {
            ((MyCopiesFragment) section).onQrCodeScanned(data.getStringExtra("SCAN_RESULT"));
        }
    }

    /** A section fragment finished loading its content. */
    public void onSectionLoaded() {
        loadingView.setVisibility(View.GONE);
    }

    /** A child fragment of a section became visible again. */
    public void onChildFragmentShown() {
        loadingView.setVisibility(View.GONE);
    }
}
