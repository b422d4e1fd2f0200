package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.util.ArrayList;

/**
 * An order book: asks from the best (lowest) level up, bids from the deepest shown level up to the
 * best.
 */
public class OrderBookResponse {
    ArrayList<OrderBookItem> asks;
    ArrayList<OrderBookItem> bids;

    public OrderBookResponse() {
    }

    public ArrayList<OrderBookItem> getAsks() {
        return asks;
    }

    public void setAsks(ArrayList<OrderBookItem> asks) {
        this.asks = asks;
    }

    public ArrayList<OrderBookItem> getBids() {
        return bids;
    }

    public void setBids(ArrayList<OrderBookItem> bids) {
        this.bids = bids;
    }
}
