package com.zalvelio.forbittrex.modules.settings.domain.model;

/**
 * A purchase as the billing check reads it: its status, STATUS_ACTIVE while the subscription runs.
 * A new one carries no status, so it counts as not purchased.
 */
public class DateUtilAux {
    public static final String STATUS_ACTIVE = "ACTIVE";

    String status = "";

    public DateUtilAux() {
    }

    public String getStatus() {
        return status;
    }
}
