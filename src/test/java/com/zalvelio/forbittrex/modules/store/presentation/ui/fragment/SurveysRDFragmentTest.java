package com.zalvelio.forbittrex.modules.store.presentation.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.exchange.ExchangeStandIn;

/** The Surveys section, opened from MainRDActivity's drawer, shows the stored survey page. */
@RunWith(RobolectricTestRunner.class)
public class SurveysRDFragmentTest {

    // The survey page's address as AppSettings2 keeps it by default.
    private static final String SURVEYS_URL = "https://surveys.example/";

    @Test
    public void loadsTheStoredSurveyPageAndRefreshesIt() {
        ExchangeStandIn.start();
        ActivityController<MainRDActivity> controller = Robolectric.buildActivity(MainRDActivity.class).setup();
        MainRDActivity activity = controller.get();
        openSurveys(activity);

        View section = activity.findViewById(R.id.sectionContainer);
        WebView webView = section.findViewById(R.id.surveyWebView);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals(SURVEYS_URL, shadowWebView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, section.findViewById(R.id.loadingView).getVisibility());

        shadowWebView.getWebViewClient().onPageFinished(webView, SURVEYS_URL);
        assertEquals(View.GONE, section.findViewById(R.id.loadingView).getVisibility());
        assertEquals(View.GONE, section.findViewById(R.id.emptyView).getVisibility());

        // The user follows the survey to its next page; the Surveys row tapped again refreshes the
        // shown section, whose web view loads the stored page again.
        webView.loadUrl(SURVEYS_URL + "/page2");
        openSurveys(activity);
        assertEquals(SURVEYS_URL, shadowWebView.getLastLoadedUrl());
        // The main screen leaves the front, which stops its repository's timers before the next test.
        controller.pause();
    }

    private static void openSurveys(MainRDActivity activity) {
        ViewGroup rows = activity.findViewById(R.id.drawerItems);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals("Surveys")) rows.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
