package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The open orders that carry a notification: their ids, kept in the app's own preferences
 * ("open_orders"), so the order lists can tag them.
 */
public class OpenOrdersRepository {

    /** The ids of the orders with a notification, with the error of the lookup. */
    public interface OpenOrdersCallback {
        void onOpenOrders(ArrayList openOrders, GenericError error);
    }

    private static OpenOrdersRepository instance;

    private final Context context;

    private OpenOrdersRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized OpenOrdersRepository getInstance(Context context) {
        if (instance == null) {
            instance = new OpenOrdersRepository(context);
        }
        return instance;
    }

    public void getNotifiedOrders(OpenOrdersCallback callback) {
        callback.onOpenOrders(new ArrayList(context.getSharedPreferences("open_orders", Context.MODE_PRIVATE)
                .getStringSet("notified_orders", new HashSet<String>())), null);
    }
}
