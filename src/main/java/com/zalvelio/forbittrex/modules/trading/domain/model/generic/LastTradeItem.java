package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One trade of a market's recent trades: price, quantity, side, whether it is confirmed, and its
 * time in milliseconds.
 */
public class LastTradeItem {
    double price;
    double quantity;
    boolean sell;
    boolean confirmed;
    long time;

    public LastTradeItem() {
    }

    public double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setSell(boolean sell) {
        this.sell = sell;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
