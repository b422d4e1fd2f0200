/*
 * Gson model for the reply describing an API key's permissions: which operations it may perform
 * and when its trading authority expires, on top of the code and message inherited from
 * BNCAPIResponseBaseObject.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCAPIPermissionsResponse extends BNCAPIResponseBaseObject {

    @SerializedName("createTime")
    long createTime;
    /**
     * Gson leaves any flag missing from the reply at false, so an absent permission reads as not
     * granted.
     */
    @SerializedName("enableDeposit")
    boolean enableDeposit;
    @SerializedName("enableFutures")
    boolean enableFutures;
    @SerializedName("enableInternalTransfer")
    boolean enableInternalTransfer;
    @SerializedName("enableMargin")
    boolean enableMargin;
    @SerializedName("enableReading")
    boolean enableReading;
    @SerializedName("enableSpotAndMarginTrading")
    boolean enableSpotAndMarginTrading;
    @SerializedName("enableVanillaOptions")
    boolean enableVanillaOptions;
    @SerializedName("enableWithdrawals")
    boolean enableWithdrawals;
    @SerializedName("ipRestrict")
    boolean ipRestrict;
    @SerializedName("permitsUniversalTransfer")
    boolean permitsUniversalTransfer;
    /**
     * Read through getExpirationTime; stays 0 when the reply omits it.
     */
    @SerializedName("tradingAuthorityExpirationTime")
    long tradingAuthorityExpirationTime;

    /**
     * The getter name drops the trading-authority prefix of the field it returns.
     */
    public long getExpirationTime() { return tradingAuthorityExpirationTime; }

    public boolean isEnableDeposit() {
        return enableDeposit;
    }

    public boolean isEnableWithdrawals() {
        return enableWithdrawals;
    }

    public boolean isEnableInternalTransfer() {
        return enableInternalTransfer;
    }

    public boolean isEnableMargin() {
        return enableMargin;
    }

    public boolean isEnableFutures() {
        return enableFutures;
    }

    public boolean isEnableReading() {
        return enableReading;
    }

    public boolean isEnableSpotAndMarginTrading() {
        return enableSpotAndMarginTrading;
    }

    public boolean isIpRestrict() {
        return ipRestrict;
    }
}
