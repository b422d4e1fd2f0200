/*
 * Shows a survey page in a web view inside the main activity and hands survey loading to a
 * SurveysPresenter, which calls back into this fragment through the BillingController methods to
 * load a URL and to toggle the loading and empty views. The lifecycle fixes the order: onCreate
 * asks for an options menu, onCreateView inflates and binds the views, onActivityCreated builds
 * and starts the presenter, and onDestroy destroys the presenter and unbinds. Showing the fragment
 * and onResume/onPause are forwarded to the presenter, and the hidden flag gates the options menu.
 */
package com.zalvelio.forbittrex.modules.store.presentation.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import views.BillingController;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;
import com.zalvelio.forbittrex.modules.utils.widget.CustomWebView;

import app.web.SslErrorWebViewClient;

import presenters.SurveysPresenter;

import l0.BaseFragment;

public class SurveysRDFragment extends BaseFragment implements BillingController {

    @BindView(R.id.loadingView)
    View mLoadingView;
    @BindView(R.id.emptyView)
    ViewGroup mEmptyView;
    @BindView(R.id.surveyWebView)
    CustomWebView mSurveyWebView;
    /**
     * Set in onActivityCreated and null before that, which onCreateOptionsMenu checks.
     */
    private MainRDActivity mainActivity;
    private SurveysPresenter presenter;
    private Unbinder unbinder;
    /**
     * Tracks whether the fragment is hidden; reset to false in onActivityCreated and updated in
     * onHiddenChanged.
     */
    private boolean hidden;

    @Override
    public void loadSurveyUrl(String url) {
        try {
            // A new client is installed on each call, so the finished-page callback hides the
            // loading view for the latest load.
            mSurveyWebView.setWebViewClient(new SslErrorWebViewClient(context) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    hideLoading();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the web view follow links itself.
                    return false;
                }
            });

            // If setting the client or loading throws, the exception is dropped and the loading
            // view is not hidden by this path.
            mSurveyWebView.loadUrl(url);
        } catch (Exception e) { }
    }

    @Override
    public void hideLoading() {
        // Null-checked because the bound view field is only set between binding and unbinding.
        if (mLoadingView != null) mLoadingView.setVisibility(View.GONE);
    }

    @Override
    public void hideEmptyView() {
        // Assumes onCreateView has already bound the views.
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
    }

    public void refreshSurveys() {
        // The presenter exists only after onActivityCreated, so an earlier call does nothing.
        if (presenter != null) {
            presenter.refresh();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainRDActivity) getActivity();
        // The presenter must exist before start, and the activity hears about the loaded section
        // only after start.
        presenter = new SurveysPresenter(this, context, mainActivity, this);
        presenter.start();
        hidden = false;
        mainActivity.onSectionLoaded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates only while attached and visible; clearing first replaces any items already in
        // the menu.
        if (mainActivity != null && inflater != null && !hidden) {
            menu.clear();
            inflater.inflate(R.menu.other_apps_fragment_menu, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateView(inflater, container, savedInstanceState, R.layout.fragment_surveys);
        // Kept so onDestroy can release the bindings.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        // Only becoming visible resumes the presenter; hiding does not pause it here.
        if (!hidden) {
            if (presenter != null) {
                presenter.resume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onActivityCreated having created the presenter before the first pause.
        presenter.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.resume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { return false; }

}
