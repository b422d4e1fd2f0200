package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import settings.AppSettings2;

/**
 * The app's Firebase Analytics source: hands out the FirebaseAnalytics instance (AnalyticsHelper
 * logs its events through it), names the user and reports placed orders.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance;

    private final Context context;
    private FirebaseAnalytics firebaseAnalytics;

    private AnalyticsTracker(Context context) {
        this.context = context;
        refresh();
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new AnalyticsTracker(appContext);
        }
        return instance;
    }

    /** The tracker of the application context AppSettings2 was started with. */
    public static AnalyticsTracker getInstance() {
        return getInstance(AppSettings2.getInstance().getContext());
    }

    /** Takes FirebaseAnalytics again and tags it with the stored user id. */
    public void refresh() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserId(AppSettings2.getInstance(context).getUserId());
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public void setUserId(String userId) {
        firebaseAnalytics.setUserId(userId);
    }

    /** Logs an "order_placed" event with the given parameters. */
    public void trackOrder(Bundle data) {
        firebaseAnalytics.logEvent("order_placed", data);
    }
}
