package com.zalvelio.forbittrex.modules.trading.domain.repository;

import java.util.ArrayList;

import android.content.Context;

/**
 * Holds the automatic orders queued after a trade (one per filled order id): the pair, symbol,
 * quantity, price, side and market type of the order to place next. getCount is how many are
 * queued, which the callers keep under the user's auto-buy limit.
 */
class AutoBuyManager {

    private static AutoBuyManager instance;

    private final ArrayList<String[]> orders = new ArrayList<>();

    static synchronized AutoBuyManager getInstance(Context context) {
        if (instance == null) {
            instance = new AutoBuyManager();
        }
        return instance;
    }

    synchronized int getCount() {
        return orders.size();
    }

    synchronized void submitAutoBuy(String quoteAsset, String baseAsset, String symbol, String quantity,
                                    String price, String side, String orderId, String marketType) {
        for (String[] order : orders) {
            if (order[6].equals(orderId)) {
                return;
            }
        }
        orders.add(new String[]{quoteAsset, baseAsset, symbol, quantity, price, side, orderId, marketType});
    }
}
