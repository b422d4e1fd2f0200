package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the recent trades list of a market (spot or futures).
 */
public class BNCLastTradeResponse extends BNCAPIResponseBaseObject {

    @SerializedName("price")
    String price;
    @SerializedName("qty")
    String qty;
    @SerializedName("isBuyerMaker")
    boolean isBuyerMaker;
    @SerializedName("time")
    long time;

    public String getPrice() { return price; }

    public String getQty() { return qty; }

    public boolean isBuyerMaker() { return isBuyerMaker; }

    public long getTime() { return time; }
}
