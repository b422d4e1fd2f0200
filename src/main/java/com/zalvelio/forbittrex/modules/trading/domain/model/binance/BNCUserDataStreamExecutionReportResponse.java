/*
 * Holds one order execution report from the user data stream, with Gson mapping each one- or
 * two-letter key to a field. Every value, including times, ids and flags, is kept as a string, and
 * each getter returns that string unparsed. Callers convert the values themselves and must handle
 * null for any key that was absent. Several keys differ only by case, such as "c"/"C", "q"/"Q",
 * "l"/"L" and "t"/"T", and each fills its own field.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCUserDataStreamExecutionReportResponse extends BNCAPIResponseBaseObject {

    @SerializedName("e")
    private String eventType; // Event Type

    @SerializedName("E")
    private String eventTime; // Event Time

    @SerializedName("s")
    private String symbol; // Symbol

    @SerializedName("c")
    private String clientOrderId; // Client Order ID

    @SerializedName("S")
    private String side; // Side: BUY or SELL

    @SerializedName("o")
    private String orderType; // Order type

    @SerializedName("f")
    private String timeInForce; // Time in force

    @SerializedName("q")
    private String quantity; // Original Quantity

    @SerializedName("p")
    private String price; // Original Price

    @SerializedName("P")
    private String stopPrice; // Stop price

    @SerializedName("F")
    private String icebergQuantity;

    @SerializedName("g")
    private String orderListId; // Order list ID

    @SerializedName("C")
    private String originalClientOrderId; // Original client order ID

    @SerializedName("x")
    private String executionType; // Current execution type

    @SerializedName("X")
    private String orderStatus; // Current order status

    @SerializedName("r")
    private String rejectReason; // Order reject reason

    @SerializedName("i")
    private String orderId; // Order ID

    @SerializedName("l")
    private String lastExecutedQty; // Last executed quantity

    @SerializedName("z")
    private String cumulativeFilledQty; // Cumulative filled quantity

    @SerializedName("L")
    private String lastExecutedPrice; // Last executed price

    @SerializedName("n")
    private String commissionAmount; // Commission amount

    @SerializedName("N")
    private String commissionAsset; // Commission Asset

    /**
     * Gson's string adapter keeps a JSON number's digits as text, so 1700000000000 comes back as
     * "1700000000000".
     */
    @SerializedName("T")
    private String transactionTime; // Transaction time

    @SerializedName("t")
    private String tradeId; // Trade ID

    @SerializedName("I")
    private String ignoredI; // Ignore

    /**
     * Gson's string adapter turns a JSON boolean into "true" or "false", so callers compare text,
     * for example "true".equals(getIsWorking()).
     */
    @SerializedName("w")
    private String isWorking; // Is the order on the book?

    /**
     * Like isWorking, a JSON boolean here becomes the text "true" or "false".
     */
    @SerializedName("m")
    private String isMaker;

    @SerializedName("M")
    private String ignoredM; // Ignore

    @SerializedName("O")
    private String orderCreationTime; // Order creation time

    @SerializedName("Z")
    private String cumulativeQuoteQty; // Cumulative quote asset transacted quantity

    @SerializedName("Y")
    private String lastQuoteQty; // Last quote asset transacted quantity

    @SerializedName("Q")
    private String quoteOrderQty; // Quote Order Quantity

    @SerializedName("W")
    private String workingTime;

    @SerializedName("D")
    private String trailingTime; // Trailing Time

    /**
     * The two-letter key "ap" is matched whole, so it does not collide with "p".
     */
    @SerializedName("ap")
    private String averagePrice;

    @SerializedName("d")
    private String trailingDelta;

    /**
     * Returned as text; parse it before doing arithmetic on it.
     */
    public String getLastQuoteQty() {
        return this.lastQuoteQty;
    }

    public String getCumulativeQuoteQty() {
        return this.cumulativeQuoteQty;
    }

    public String getIsWorking(){ return this.isWorking; }

    public String getExecutionType(){ return this.executionType; }

    /**
     * A running total for the order; getLastExecutedQty covers only the fill in this report.
     */
    public String getCumulativeFilledQty() {
        return this.cumulativeFilledQty;
    }

    public String getAveragePrice() { return this.averagePrice; }

    public String getClientOrderId() { return this.clientOrderId; }

    public String getTrailingDelta() { return this.trailingDelta; }

    public String getEventType() { return this.eventType; }

    public String getTimeInForce() { return this.timeInForce; }

    public String getOrderListId() { return this.orderListId; }

    public String getOrderId() { return this.orderId; }

    public String getLastExecutedQty() { return this.lastExecutedQty; }

    public String getIsMaker() { return this.isMaker; }

    public String getCommissionAmount() { return this.commissionAmount; }

    public String getOrderType(){ return this.orderType; }

    public String getPrice(){ return this.price; }

    public String getQuantity(){ return this.quantity; }

    public String getSymbol() { return this.symbol; }

    public String getTradeId() { return this.tradeId; }

    public String getTrailingTime() { return this.trailingTime; }

    public String getLastExecutedPrice() { return this.lastExecutedPrice; }

    public String getCommissionAsset() { return this.commissionAsset; }

    public String getOrderCreationTime() { return this.orderCreationTime; }

    public String getStopPrice() { return this.stopPrice; }

    public String getSide() { return this.side; }

    public String getTransactionTime() { return this.transactionTime; }

    public String getOrderStatus() { return this.orderStatus; }
}
