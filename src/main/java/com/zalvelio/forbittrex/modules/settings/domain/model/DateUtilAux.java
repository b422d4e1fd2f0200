package com.zalvelio.forbittrex.modules.settings.domain.model;

/**
 * A purchase as the billing check reads it: its status, STATUS_ACTIVE while the subscription runs,
 * and the order it comes from. A new one carries no status, so it counts as not purchased.
 */
public class DateUtilAux {
    public static final String STATUS_ACTIVE = "ACTIVE";

    String status = "";
    String orderId;

    public DateUtilAux() {
    }

    public DateUtilAux(String status, String orderId) {
        this.status = status;
        this.orderId = orderId;
    }

    public String getStatus() {
        return status;
    }

    public String getOrderId() {
        return orderId;
    }
}
