/*
 * Static wrappers that send Firebase Analytics events. Each public method funnels into trackEvent,
 * which fetches the tracker, enriches the parameter bundle and logs the event.
 */
package app.orders2;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.AnalyticsTracker;
import settings.AppSettings2;

/**
 * Helper class for analytics tracking
 * - User identification
 * - Custom parameters
 */
public abstract class AnalyticsHelper {

    /**
     * Track purchase
     */
    public static void logPurchase(Context context, Purchase purchase, String productId, double price, String currency, Bundle extraParams) {
        // A null bundle is replaced; otherwise the caller's own bundle is changed in place by the
        // two puts below.
        if (extraParams == null) extraParams = new Bundle();
        extraParams.putDouble("value", price);
        extraParams.putString("currency", currency);
        // The product id is used as the event name.
        trackEvent(context, productId, extraParams);
    }

    public static void logEvent(Context context, String eventName, Bundle params) {
        trackEvent(context, eventName, params);
    }

    public static void logEvent(Context context, String item) {

        // Null params are allowed; trackEvent supplies an empty bundle.
        trackEvent(context, item, null);
    }

    /**
     * Track login
     */
    public static void logLogin(Context context, Bundle params) {
        trackEvent(context, FirebaseAnalytics.Event.LOGIN, params);

    }

    /**
     * Track share
     */
    public static void logShare(Context context) {
        trackEvent(context, FirebaseAnalytics.Event.SHARE, null);
    }

    /**
     * Core event tracking; adds the user's email and device id to the parameters
     */
    public static void trackEvent(Context context, String eventName, Bundle params) {
        // With no context, or below with no tracker instance, the event is dropped silently.
        if (context == null) return;

        FirebaseAnalytics analytics = AnalyticsTracker.getInstance(context).getFirebaseAnalytics();

        if (analytics == null) return;
        if(params == null){
            params = new Bundle();
        }
        AppSettings2 settings = AppSettings2.getInstance(context);
        String userEmail = settings.getUserEmail();
        if(userEmail != null && !userEmail.isEmpty()){
            params.putString("email", userEmail);
        }

        // Device id is the platform ANDROID_ID, read through the application context and sent only
        // when non-empty.
        String user_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if(user_id != null && !user_id.isEmpty()){
            params.putString("user_device", user_id);
        }

        analytics.logEvent(eventName, params);
    }

}
