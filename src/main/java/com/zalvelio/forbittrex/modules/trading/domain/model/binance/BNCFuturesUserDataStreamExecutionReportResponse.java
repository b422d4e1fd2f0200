package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

/**
 * Futures user-stream ORDER_TRADE_UPDATE: the order fields sit in the nested object "o". As in
 * the spot report every value, ids and flags included, is bound as a String.
 */
public class BNCFuturesUserDataStreamExecutionReportResponse extends BNCAPIResponseBaseObject {

    @SerializedName("e")
    private String eventType; // Event type

    @SerializedName("E")
    private String eventTime; // Event time

    @SerializedName("o")
    private EventObject eventObject; // Order

    public String getEventType() { return this.eventType; }

    public String getEventTime() { return this.eventTime; }

    /**
     * Null when the message has no "o" object.
     */
    public EventObject getEventObject() { return this.eventObject; }

    public static class EventObject {

        @SerializedName("s")
        private String symbol; // Symbol

        @SerializedName("c")
        private String clientOrderId; // Client order id

        @SerializedName("S")
        private String side; // Side

        @SerializedName("o")
        private String orderType; // Order type

        @SerializedName("ot")
        private String originalType; // Original order type

        @SerializedName("f")
        private String timeInForce; // Time in force

        @SerializedName("q")
        private String quantity; // Original quantity

        @SerializedName("p")
        private String price; // Original price

        @SerializedName("ap")
        private String executedPrice; // Average price

        @SerializedName("sp")
        private String stopPrice; // Stop price

        @SerializedName("x")
        private String executionType; // Execution type

        @SerializedName("X")
        private String orderStatus; // Order status

        @SerializedName("i")
        private String orderId; // Order id

        @SerializedName("l")
        private String lastFilledQuantity; // Last filled quantity

        @SerializedName("z")
        private String filledQuantity; // Cumulative filled quantity

        @SerializedName("L")
        private String lastFilledPrice; // Last filled price

        @SerializedName("N")
        private String commissionAsset; // Commission asset

        @SerializedName("n")
        private String commissionAmount; // Commission

        @SerializedName("T")
        private String time; // Order trade time

        @SerializedName("t")
        private String tradeId; // Trade id

        @SerializedName("m")
        private String maker; // Is this trade the maker side: "true" or "false"

        @SerializedName("R")
        private String reduceOnly; // Is this reduce only: "true" or "false"

        @SerializedName("wt")
        private String triggerPriceType; // Stop price working type

        @SerializedName("ps")
        private String positionSide; // Position side

        @SerializedName("AP")
        private String activationPrice; // Activation price of a trailing stop

        @SerializedName("cr")
        private String trailingDelta; // Callback rate of a trailing stop

        public String getSymbol() { return this.symbol; }

        public String getClientOrderId() { return this.clientOrderId; }

        public String getSide() { return this.side; }

        public String getOrderType() { return this.orderType; }

        public String getOriginalType() { return this.originalType; }

        public String getTimeInForce() { return this.timeInForce; }

        public String getQuantity() { return this.quantity; }

        public String getPrice() { return this.price; }

        public String getExecutedPrice() { return this.executedPrice; }

        public String getStopPrice() { return this.stopPrice; }

        public String getExecutionType() { return this.executionType; }

        public String getOrderStatus() { return this.orderStatus; }

        public String getOrderId() { return this.orderId; }

        public String getLastFilledQuantity() { return this.lastFilledQuantity; }

        public String getFilledQuantity() { return this.filledQuantity; }

        public String getLastFilledPrice() { return this.lastFilledPrice; }

        public String getCommissionAsset() { return this.commissionAsset; }

        public String getCommissionAmount() { return this.commissionAmount; }

        public String getTime() { return this.time; }

        public String getTradeId() { return this.tradeId; }

        public String getMaker() { return this.maker; }

        public String getReduceOnly() { return this.reduceOnly; }

        public String getTriggerPriceType() { return this.triggerPriceType; }

        public String getPositionSide() { return this.positionSide; }

        public String getActivationPrice() { return this.activationPrice; }

        public String getTrailingDelta() { return this.trailingDelta; }
    }
}
