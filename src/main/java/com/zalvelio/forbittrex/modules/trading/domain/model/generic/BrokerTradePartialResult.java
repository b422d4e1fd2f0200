/*
 * A plain holder filled step by step through its setters. Getters exist only for name, error,
 * amount, price and status. Numbers start at 0, filled at false, and the texts and the error at
 * null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.common.domain.model.GenericError;

/**
 * One step of a broker order (available amount, placement, order detail, close): the step's name,
 * its error, and the amount, price, quantity, fill and status it found.
 */
public class BrokerTradePartialResult {
    String name;
    /**
     * Null unless setError is called, so null means no error was recorded for this step.
     */
    GenericError error;
    /**
     * Primitive doubles: a step that never set one reads 0, and that looks the same as a real 0.
     */
    double amount;
    double price;
    double quantity;
    double filledQuantity;
    double commission;
    String orderType;
    String status;
    /**
     * false until setFilled(true), and it is set apart from filledQuantity. The two are not tied
     * together in this class.
     */
    boolean filled;

    public BrokerTradePartialResult() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setError(GenericError error) {
        this.error = error;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setFilledQuantity(double filledQuantity) {
        this.filledQuantity = filledQuantity;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public String getName() {
        return name;
    }

    public GenericError getError() {
        return error;
    }

    public double getAmount() {
        return amount;
    }

    public double getPrice() {
        return price;
    }

    /**
     * The status text as it was set, null when the step never set one.
     */
    public String getStatus() {
        return status;
    }
}
