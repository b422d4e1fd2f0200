package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import settings.AppSettings2;

/**
 * The app's Firebase Analytics source: hands out the FirebaseAnalytics instance (AnalyticsHelper
 * logs its events through it), names the user and reports placed orders. When Firebase cannot be
 * reached the instance is null and nothing is reported.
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
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new AnalyticsTracker(appContext != null ? appContext : context);
        }
        return instance;
    }

    /** The tracker of the application context AppSettings2 was started with. */
    public static AnalyticsTracker getInstance() {
        return getInstance(AppSettings2.getInstance().getContext());
    }

    /** Takes FirebaseAnalytics again and tags it with the stored user id. */
    public void refresh() {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.setUserId(AppSettings2.getInstance(context).getUserId());
        } catch (RuntimeException e) {
            // Firebase is not set up in this process (no FirebaseApp)
            firebaseAnalytics = null;
        }
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public void setUserId(String userId) {
        if (firebaseAnalytics != null) firebaseAnalytics.setUserId(userId);
    }

    /** Logs an "order_placed" event with the given parameters. */
    public void trackOrder(Bundle data) {
        if (firebaseAnalytics != null) firebaseAnalytics.logEvent("order_placed", data);
    }
}
