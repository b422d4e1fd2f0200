package com.zalvelio.forbittrex.modules.trading.domain.repository;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the orders the app tracks after placing them: one record per order id (or client order id)
 * with symbol, market type, side, order type, quantity, price, label and position index, stored
 * until the order is removed (canceled from the app).
 */
class OrderTracker {

    private static OrderTracker instance;

    private final SharedPreferences prefs;

    private OrderTracker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("tracked_orders", Context.MODE_PRIVATE);
    }

    static synchronized OrderTracker getInstance(Context context) {
        if (instance == null) {
            instance = new OrderTracker(context);
        }
        return instance;
    }

    void trackOrder(String orderId, String symbol, String marketType, String side, String orderType,
                    String quantity, String price, String label, int positionIndex) {
        if (orderId == null || orderId.isEmpty()) {
            return;
        }
        prefs.edit().putString(orderId, symbol + "|" + marketType + "|" + side + "|" + orderType + "|"
                + quantity + "|" + price + "|" + label + "|" + positionIndex).apply();
    }

    void removeOrder(String orderId) {
        if (orderId != null) {
            prefs.edit().remove(orderId).apply();
        }
    }
}
