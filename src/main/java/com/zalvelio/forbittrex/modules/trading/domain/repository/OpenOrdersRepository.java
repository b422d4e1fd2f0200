package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;

/**
 * The open orders that carry a notification: the ids that OrderEventRecorder records when an
 * order is placed, so the order lists can tag them.
 */
public class OpenOrdersRepository {

    /** The ids of the orders with a notification, with the error of the lookup. */
    public interface OpenOrdersCallback extends OrderEventRecorder.OpenOrdersCallback {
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
        OrderEventRecorder.getInstance(context).getNotifiedOrders(callback);
    }
}
