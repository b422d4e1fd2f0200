package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One level of an order book side: the price as the exchange wrote it (rate) and parsed, the size
 * at that level, and the running total from the best level.
 */
public class OrderBookItem {
    String rate;
    double price;
    Double amount;
    float total;

    public OrderBookItem() {
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setTotal(float total) {
        this.total = total;
    }
}
