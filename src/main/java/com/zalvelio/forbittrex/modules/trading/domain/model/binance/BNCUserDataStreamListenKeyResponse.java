/*
 * Holds the listen key string for a user data stream, read from key "listenKey" and returned
 * unchanged by its getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCUserDataStreamListenKeyResponse extends BNCAPIResponseBaseObject {

    @SerializedName("listenKey")
    private String listenKey;

    public String getListenKey(){ return this.listenKey; }
}
