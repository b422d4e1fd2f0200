package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

import java.util.ArrayList;

/**
 * Keeps the orders whose events (fills, cancels) the user asked to be told about: one record per
 * order id with its market type, symbol, order type and account key, stored until the order is
 * removed (canceled from the app). getNotifiedOrders hands the ids on, so the open orders list can
 * mark those orders.
 */
public class OrderEventRecorder {

    /** Receives the ids of the orders with notifications, or an error. */
    public interface OpenOrdersCallback {
        void onOpenOrders(ArrayList openOrdersList, GenericError errorData);
    }

    private static OrderEventRecorder instance;

    private final SharedPreferences prefs;

    private OrderEventRecorder(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("order_events", Context.MODE_PRIVATE);
    }

    public static synchronized OrderEventRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new OrderEventRecorder(context);
        }
        return instance;
    }

    void recordOrder(String orderId, String marketType, String symbol, String orderType, String accountKey) {
        if (orderId == null || orderId.isEmpty()) {
            return;
        }
        prefs.edit().putString(orderId, marketType + "|" + symbol + "|" + orderType + "|" + accountKey).apply();
    }

    void removeOrder(String orderId) {
        if (orderId != null) {
            prefs.edit().remove(orderId).apply();
        }
    }

    public void getNotifiedOrders(OpenOrdersCallback callback) {
        if (callback != null) {
            callback.onOpenOrders(new ArrayList<>(prefs.getAll().keySet()), null);
        }
    }
}
