/*
 * Gson model for a broker new-user reply. brokerId, ifNewUser, apiAgentCode and rebateWorking are
 * mapped from named JSON keys, while tradingMode, apiId and accountIndex carry no SerializedName
 * and have setters so the app can fill them after parsing.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCBrokerNewUserResponse extends BNCAPIResponseBaseObject {

    @SerializedName("brokerId")
    private String brokerId;
    @SerializedName("ifNewUser")
    private boolean ifNewUser;
    @SerializedName("apiAgentCode")
    private String apiAgentCode;
    /**
     * Without SerializedName, Gson matches this and the next two fields by their Java names under
     * its default naming.
     */
    private String tradingMode;
    @SerializedName("rebateWorking")
    private boolean rebateWorking;
    private String apiId;
    private double accountIndex;

    public double getAccountIndex() {
        return accountIndex;
    }

    public String getApiId() {
        return apiId;
    }

    public String getTradingMode() {
        return tradingMode;
    }

    /**
     * Exposes the ifNewUser JSON flag; false when the reply omits it.
     */
    public boolean isNewUser() {
        return ifNewUser;
    }

    public boolean isRebateWorking() {
        return rebateWorking;
    }

    public void setAccountIndex(double accountIndex) {
        this.accountIndex = accountIndex;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setTradingMode(String tradingMode) {
        this.tradingMode = tradingMode;
    }

}
