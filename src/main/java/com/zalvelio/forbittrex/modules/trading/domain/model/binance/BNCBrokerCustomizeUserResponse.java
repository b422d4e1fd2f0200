/*
 * Gson model for a broker customize-user reply; only the customer id is readable, and its setter
 * lets callers replace the parsed value.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCBrokerCustomizeUserResponse extends BNCAPIResponseBaseObject {

    @SerializedName("brokerId")
    private String brokerId;
    @SerializedName("customerId")
    private String customerId;
    @SerializedName("apiAgentCode")
    private String apiAgentCode;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

}
