/*
 * Each order or trade is filled through its setters. Only status, price, quantity and time have
 * getters, and the rest are stored without being read here. isFilled combines the status text with
 * the historical flag, so rows that come without a status can still be classed by how they were
 * loaded. Set historical before calling isFilled on any row whose status is null, because that
 * flag then decides the result alone.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One order or trade of the order history: ids, market, side, type and status, quantities and
 * prices, commission, realized profit and fiat value, and its time.
 */
public class OrderHistoryResponse {
    String orderId;
    String clientOrderId;
    String market;
    /**
     * This field can be null, and isFilled then falls back to historical instead of comparing
     * text.
     */
    String status;
    String orderType;
    String side;
    String marketType;
    String baseCurrency;
    String quoteCurrency;
    ExchangeInfoItem exchangeInfoItem;
    double price;
    double averagePrice;
    double limitPrice;
    double stopPrice;
    double quantity;
    double executedQuantity;
    double commission;
    double realizedPnl;
    double fiatValue;
    double futuresPrice;
    /**
     * This flag is read only by isFilled, and only when status is null. It stays false unless it
     * is set.
     */
    boolean historical;
    /**
     * The raw time, handed out as getTimestamp. dateTime is a separate text form, and nothing
     * keeps the two in step.
     */
    long time;
    String dateTime;

    public OrderHistoryResponse() {
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public void setMarketType(String marketType) {
        this.marketType = marketType;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public void setQuoteCurrency(String quoteCurrency) {
        this.quoteCurrency = quoteCurrency;
    }

    public void setExchangeInfoItem(ExchangeInfoItem exchangeInfoItem) {
        this.exchangeInfoItem = exchangeInfoItem;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setAveragePrice(double averagePrice) {
        this.averagePrice = averagePrice;
    }

    public void setLimitPrice(double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setExecutedQuantity(double executedQuantity) {
        this.executedQuantity = executedQuantity;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public void setRealizedPnl(double realizedPnl) {
        this.realizedPnl = realizedPnl;
    }

    public void setFiatValue(double fiatValue) {
        this.fiatValue = fiatValue;
    }

    public void setFuturesPrice(double futuresPrice) {
        this.futuresPrice = futuresPrice;
    }

    public void setHistorical(boolean historical) {
        this.historical = historical;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public long getTimestamp() {
        return time;
    }

    /** FILLED status, or a trade of the history, which has no status and was filled. */
    public boolean isFilled() {
        // Examples: a status of filled in lower case counts; PARTIALLY_FILLED does not, because
        // the whole string must match; a null status with historical true counts as filled.
        return status == null ? historical : status.equalsIgnoreCase("FILLED");
    }
}
