package com.zalvelio.forbittrex.modules.main.presentation.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The main activity: it hosts the app's sections, and shows a loading indicator until the section
 * it opened has loaded.
 */
@AndroidEntryPoint(AppCompatActivity.class)
public class MainRDActivity extends Hilt_MainRDActivity {
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_rd);
        loadingView = findViewById(R.id.loadingView);
        // The repository the splash screen created now works with this activity's context.
        OrdersRepository.getInstance(this);
    }

    /** Called before the activity is recreated on purpose: the loading indicator shows until it is back. */
    public void prepareRestart() {
        loadingView.setVisibility(View.VISIBLE);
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
