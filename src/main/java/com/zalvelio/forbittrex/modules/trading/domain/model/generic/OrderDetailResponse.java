/*
 * Setters fill the fields from the exchange's reply or stream event, and computeFields then
 * derives the remaining quantity, the partial-fill flag and a missing average price from them, so
 * it must run after quantity, filledQuantity and the prices are set. The status methods read the
 * stored flags in a fixed order: canceled or closed first, then a full fill, then any fill,
 * otherwise NEW. getFilledQuantity serves both sources, preferring a streamed cumulative fill and
 * otherwise taking the quantity minus the remaining quantity.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One order as the order detail call or the user data stream reports it: ids, market, side,
 * type, quantities and prices, times, and the open / closed / canceled flags from which its
 * status is derived (NEW, PARTIALLY_FILLED, FILLED or CANCELED).
 */
public class OrderDetailResponse {
    String orderId;
    String clientOrderId;
    String symbol;
    String side;
    String orderType;
    String timeInForce;
    String marketType;
    String marketCurrency;
    String baseCurrency;
    String tradingMarket;
    ExchangeInfoItem exchangeInfo;
    double quantity;
    double quantityRemaining;
    double filledQuantity;
    double price;
    double avgPrice;
    double stopPrice;
    double lastFilledPrice;
    double commission;
    String triggerDirection;
    String time;
    String createdAt;
    String updatedAt;
    /**
     * Only isActive reads this flag; getStatus never consults it, so an open order shows as NEW or
     * PARTIALLY_FILLED.
     */
    boolean open;
    boolean closed;
    boolean canceled;
    boolean partiallyFilled;

    public OrderDetailResponse() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setTimeInForce(String timeInForce) {
        this.timeInForce = timeInForce;
    }

    public void setMarketType(String marketType) {
        this.marketType = marketType;
    }

    public void setMarketCurrency(String marketCurrency) {
        this.marketCurrency = marketCurrency;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    public void setExchangeInfo(ExchangeInfoItem exchangeInfo) {
        this.exchangeInfo = exchangeInfo;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setQuantityRemaining(double quantityRemaining) {
        this.quantityRemaining = quantityRemaining;
    }

    public void setFilledQuantity(double filledQuantity) {
        this.filledQuantity = filledQuantity;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getAvgPrice() {
        return avgPrice;
    }

    public void setAvgPrice(double avgPrice) {
        this.avgPrice = avgPrice;
    }

    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public void setLastFilledPrice(double lastFilledPrice) {
        this.lastFilledPrice = lastFilledPrice;
    }

    public double getCommission() {
        return commission;
    }

    public void setTriggerDirection(String triggerDirection) {
        this.triggerDirection = triggerDirection;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setPartiallyFilled(boolean partiallyFilled) {
        this.partiallyFilled = partiallyFilled;
    }

    /** The stream's cumulative fill, or else what the detail's remaining quantity leaves of the quantity. */
    public double getFilledQuantity() {
        // Example: with filledQuantity 0, quantity 5 and quantityRemaining 2, this returns 3; a
        // remaining quantity above the quantity clamps the result to 0, not a negative.
        return filledQuantity > 0 ? filledQuantity : Math.max(quantity - quantityRemaining, 0);
    }

    /** Derives the remaining quantity, the partial fill and, when unset, the average price. */
    public void computeFields() {
        // This overwrites any remaining quantity set before: quantity 10 and filled 4 give 6, and
        // filled 12 gives 0 rather than -2.
        quantityRemaining = Math.max(quantity - filledQuantity, 0);
        // This is false when nothing is filled or when filledQuantity equals quantity, because an
        // exact fill is complete, not partial.
        partiallyFilled = filledQuantity > 0 && filledQuantity < quantity;
        // A zero avgPrice counts as unset. The last fill price is preferred, then the order price;
        // if both are 0, avgPrice stays 0.
        if (avgPrice == 0) avgPrice = lastFilledPrice > 0 ? lastFilledPrice : price;
    }

    public boolean isActive() {
        return open;
    }

    /** Canceled on the stream, or closed (canceled, rejected or expired) in the order detail. */
    public boolean isCanceled() {
        // Either flag marks the order canceled, so isFilled and getStatus treat an exchange
        // rejection the same way as a user cancel.
        return canceled || closed;
    }

    /** Closed by the exchange rather than canceled through the stream. */
    public boolean isRejected() {
        return closed && !canceled;
    }

    public boolean isFilled() {
        // The quantity check keeps an order with zero quantity from reading as filled, since its
        // fill of 0 would otherwise satisfy 0 >= 0.
        return !isCanceled() && quantity > 0 && getFilledQuantity() >= quantity;
    }

    public String getStatus() {
        // A cancel takes precedence over fills, so an order canceled after filling 3 of 10 reports
        // CANCELED, not PARTIALLY_FILLED.
        if (isCanceled()) return "CANCELED";
        if (isFilled()) return "FILLED";
        // The stored flag or any derived fill marks a partial fill; quantity 10 with
        // quantityRemaining 10 and no stream fill gives 0 filled, hence NEW.
        return partiallyFilled || getFilledQuantity() > 0 ? "PARTIALLY_FILLED" : "NEW";
    }
}
