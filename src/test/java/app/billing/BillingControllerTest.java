/*
 * Runs the purchase check against a BillingClient subclass that answers queryPurchasesAsync at
 * once, so a whole check finishes within one idle of the main looper. Each check records the
 * callback's three arguments. The assertions then read the raw preferences and the AppSettings2
 * flags to see what the check stored.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvelio.forbittrex.modules.settings.domain.model.DateUtilAux;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import settings.AppSettings2;

/**
 * The purchase check as the Settings screen starts it (needsBillingCheck, checkPurchases; the
 * unpaid answer of the billing stand-in is SettingsSectionTest's): a purchase that only a test's
 * client holds shows the paid state, a check is not due again once done, and a failed purchases
 * query leaves what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingControllerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This file is read directly so the test checks the stored strings, not only the getters built
     * on them.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    private final AppSettings2 settings = AppSettings2.getInstance(app);
    /**
     * Each entry holds one callback's duration, error and connectivity. check clears the list
     * first, so a count always refers to a single check.
     */
    private final List<Object[]> results = new ArrayList<>();

    /** Test code alone: a client that holds the purchases the test gives it, or fails the query. */
    static class TestClient extends BillingClient {
        final List<Purchase> purchases = new ArrayList<>();
        /**
         * The test changes these fields between checks. responseCode starts at OK, so the first
         * query succeeds.
         */
        int responseCode = BillingResponseCode.OK;

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            // The listener is called on the spot with a copy of the list, so the query needs no
            // background thread.
            listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(responseCode).build(), new ArrayList<>(purchases));
        }
    }

    private void check(BillingController billing) {
        results.clear();
        billing.checkPurchases(Robolectric.buildActivity(Activity.class).get(),
                (duration, error, connectivity) -> results.add(new Object[]{duration, error, connectivity}));
        // Drains the work queued on the main looper, where results scheduled on
        // AndroidSchedulers.mainThread() are delivered. Without this, results could still be empty
        // when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTestPurchaseShowsThePaidStateAndAFailedQueryKeepsIt() throws Exception {
        TestClient client = new TestClient();
        // The order id here must match what the check stores under orders_notif_v2_order_id.
        client.purchases.add(new Purchase("{\"orderId\":\"GPA.3301-0001\",\"productId\":\"orders_notif_enabled_v2\",\"purchaseState\":0}", "signature"));
        BillingController billing = new BillingController(AndroidSchedulers.mainThread(), Schedulers.immediate(), app, client);
        // A new controller needs a check, and once a check has completed the same instance reports
        // that none is needed.
        assertTrue(billing.needsBillingCheck());
        check(billing);
        assertFalse(billing.needsBillingCheck());

        // The successful check calls back five times and the failing one below calls back once, so
        // these counts fix how many results each path delivers.
        assertEquals(5, results.size());
        assertEquals(DateUtilAux.STATUS_ACTIVE, prefs.getString("orders_notif_v2_status", null));
        assertEquals("GPA.3301-0001", prefs.getString("orders_notif_v2_order_id", null));
        assertTrue(settings.isOrdersNotifActive() && settings.isPremiumUser());
        // Only the bought product shows as active: copy trading and bot features stay off.
        assertFalse(settings.isCopyTradingActive() || settings.hasBotFeatures());

        // Changing the code on the same client makes the next query fail without touching its
        // purchase list.
        client.responseCode = BillingClient.BillingResponseCode.ERROR;
        check(billing);
        assertEquals(1, results.size());
        // The single result carries its error in the second slot.
        assertNotNull(results.get(0)[1]);
        assertEquals(DateUtilAux.STATUS_ACTIVE, prefs.getString("orders_notif_v2_status", null));
        assertTrue(settings.isOrdersNotifActive() && settings.isPremiumUser());
    }
}
