/*
 * Gson model for one asset balance, keeping the free and locked amounts as the strings received,
 * so any numeric parsing is up to the caller.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BNCBalanceItemResponse extends BNCAPIResponseBaseObject {

    @SerializedName("asset")
    @Expose
    String asset;
    @SerializedName("free")
    @Expose
    String free;
    @SerializedName("locked")
    @Expose
    String locked;

    public String getAsset() {
        return asset;
    }

    public String getFree() {
        return free;
    }

    public String getLocked() {
        return locked;
    }

}
