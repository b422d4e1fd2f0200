package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The placed sell order: the exchange's order id and the client order id it was sent with.
 */
public class SellOrderResponse {
    String orderId;
    String clientOrderId;

    public SellOrderResponse() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }
}
