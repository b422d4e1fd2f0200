/*
 * Holds an order book snapshot: an update id and lists of ask and bid levels. Each level stays a
 * raw Gson JsonArray that callers index and parse themselves.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCWSOrderBookUpdateResponse extends BNCAPIResponseBaseObject {

    @SerializedName("lastUpdateId")
    private double lastUpdateId;

    @SerializedName("asks")
    private ArrayList<JsonArray> asks;

    @SerializedName("bids")
    private ArrayList<JsonArray> bids;

    /**
     * Returns the stored list itself, or null when "asks" was absent.
     */
    public ArrayList<JsonArray> getAsks() {
        return this.asks;
    }

    public ArrayList<JsonArray> getBids() {
        return this.bids;
    }
}
