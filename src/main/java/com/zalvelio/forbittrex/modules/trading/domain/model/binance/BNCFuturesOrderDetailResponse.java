/*
 * Maps one futures order from JSON by the keys in each @SerializedName, and the getters hand those
 * values back unchanged. isTrailing is the only logic: it checks both the original and the current
 * type.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one futures order, as the order query, the open and all-orders lists and the
 * new-order reply return it. Prices and quantities stay decimal strings, null when absent.
 */
public class BNCFuturesOrderDetailResponse extends BNCAPIResponseBaseObject {

    @SerializedName("symbol")
    String symbol;
    @SerializedName("side")
    String side;
    @SerializedName("status")
    String status;
    @SerializedName("type")
    String type;
    @SerializedName("origType")
    String originalType;
    /**
     * A long, so an order with no orderId key reads as 0 and not as null.
     */
    @SerializedName("orderId")
    long orderId;
    @SerializedName("clientOrderId")
    String clientOrderId;
    /**
     * The order's requested size is bound from origQty, and filledAmount beside it from
     * executedQty. Both are strings, so compare them as numbers, not as text.
     */
    @SerializedName("origQty")
    String amount;
    @SerializedName("executedQty")
    String filledAmount;
    @SerializedName("cumQuote")
    String cumQuote;
    @SerializedName("price")
    String price;
    /**
     * Bound from avgPrice, so it is kept apart from price above; callers wanting the fill price
     * read this one.
     */
    @SerializedName("avgPrice")
    String executedPrice;
    @SerializedName("stopPrice")
    String stopPrice;
    @SerializedName("activatePrice")
    String activatePrice;
    @SerializedName("priceRate")
    String trailingDelta; // callback rate of a trailing stop, in percent
    /**
     * A primitive boolean: a missing key leaves false, so absent and false look the same.
     */
    @SerializedName("reduceOnly")
    boolean reduceOnly;
    @SerializedName("timeInForce")
    String timeInForce;
    @SerializedName("workingType")
    String workingType;
    /**
     * Both times are long and left at 0 when their key is missing.
     */
    @SerializedName("time")
    long time;
    @SerializedName("updateTime")
    long updateTime;

    public String getSymbol() { return symbol; }

    public String getSide() { return side; }

    public String getStatus() { return status; }

    public String getType() { return type; }

    public String getOriginalType() { return originalType; }

    public long getOrderId() { return orderId; }

    public String getClientOrderId() { return clientOrderId; }

    public String getAmount() { return amount; }

    public String getFilledAmount() { return filledAmount; }

    public String getCumQuote() { return cumQuote; }

    public String getPrice() { return price; }

    public String getExecutedPrice() { return executedPrice; }

    public String getStopPrice() { return stopPrice; }

    public String getActivatePrice() { return activatePrice; }

    public String getTrailingDelta() { return trailingDelta; }

    public boolean isReduceOnly() { return reduceOnly; }

    public String getTimeInForce() { return timeInForce; }

    public String getWorkingType() { return workingType; }

    public long getTime() { return time; }

    public long getUpdateTime() { return updateTime; }

    /**
     * A trailing stop: its original or current type is TRAILING_STOP_MARKET.
     */
    public boolean isTrailing() {
        // Either field matching is enough. For example, type "MARKET" with origType
        // "TRAILING_STOP_MARKET" still gives true. Calling equals on the literal keeps a null type
        // from throwing.
        return "TRAILING_STOP_MARKET".equals(originalType) || "TRAILING_STOP_MARKET".equals(type);
    }
}
