/*
 * Gson model for an order placement reply, used both for a single order and for an order list
 * whose member orders arrive under orderReports as further instances of this class. Prices and
 * quantities stay as strings, and only the ids, transaction time and working flag are numeric or
 * boolean.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCBuyOrderResponse extends BNCAPIResponseBaseObject {

    @SerializedName("clientOrderId")
    String clientOrderId;
    @SerializedName("orderId")
    long orderId;
    @SerializedName("transactTime")
    long transactTime;
    @SerializedName("symbol")
    String symbol;
    @SerializedName("price")
    String price;
    @SerializedName("origQty")
    String origQty;
    @SerializedName("type")
    String type;
    @SerializedName("status")
    String status;
    @SerializedName("stopPrice")
    String stopPrice;
    @SerializedName("trailingDelta")
    String trailingDelta;
    @SerializedName("trailingTime")
    String trailingTime;
    @SerializedName("executedQty")
    String executedQty;
    /**
     * Recursive: each entry is the same class, so a list reply exposes its orders through
     * getOrders.
     */
    @SerializedName("orderReports")
    ArrayList<BNCBuyOrderResponse> orders;

    /**
     * Kept as a string, unlike the numeric orderId.
     */
    @SerializedName("orderListId")
    String orderListId;

    @SerializedName("listClientOrderId")
    String listClientOrderId; //A unique identifier for the order list.

    @SerializedName("limitClientOrderId")
    String limitClientOrderId; //A unique identifier for the limit order.

    /**
     * The field name follows the JSON key spelling; the SerializedName value is what must match
     * the reply.
     */
    @SerializedName("cummulativeQuoteQty")
    String cummulativeQuoteQty;

    @SerializedName("stopClientOrderId")
    String stopClientOrderId; //A unique identifier for the stop loss/stop loss limit leg.

    @SerializedName("isWorking")
    boolean isWorking;

    public boolean hasOrders() {
        // False both when orderReports was absent (null) and when it was an empty array, so check
        // this before iterating getOrders.
        return orders != null && !orders.isEmpty();
    }

    public ArrayList<BNCBuyOrderResponse> getOrders() {
        return orders;
    }

    public long getTransactTime() {
        return transactTime;
    }

    public long getOrderId() { return orderId; }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public String getCummulativeQuoteQty() { return cummulativeQuoteQty; }

    public String getExecutedQty() {
        return executedQty;
    }

    public String getOrderListId() {
        return orderListId;
    }

    public String getOrigQty() {
        return origQty;
    }

    public String getPrice() { return price; }

    public String getStatus() {
        return status;
    }

    public String getStopPrice() {
        return stopPrice;
    }

    public String getType() {
        return type;
    }

    public String getTrailingDelta() {
        return trailingDelta;
    }

    public String getTrailingTime() {
        return trailingTime;
    }

    public boolean hasTrailingDelta() {
        // Treats an absent and an empty trailingDelta alike, so "" counts as no trailing delta.
        return trailingDelta != null && !trailingDelta.isEmpty();
    }

    public boolean isWorking() {
        return isWorking;
    }

}
