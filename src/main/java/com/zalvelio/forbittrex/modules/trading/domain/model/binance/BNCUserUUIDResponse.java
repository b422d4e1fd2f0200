/*
 * Holds account flags such as enableFutures and ipRestrict, plus two long times, read by Gson from
 * keys with the same names. The booleans stay false and the longs stay 0 when their keys are
 * absent.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCUserUUIDResponse extends BNCAPIResponseBaseObject {

    /**
     * Read from a JSON number; a millisecond value such as 1700000000000 fits easily in a long.
     */
    @SerializedName("createTime")
    long createTime;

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

    @SerializedName("tradingAuthorityExpirationTime")
    long tradingAuthorityExpirationTime;
}
