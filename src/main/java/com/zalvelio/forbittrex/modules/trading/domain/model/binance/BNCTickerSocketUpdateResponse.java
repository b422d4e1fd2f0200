/*
 * Holds a ticker push message with only ask, ask quantity, bid and last price, each filled from a
 * one-letter key. The last price is stored as a double and gives 0 if "c" is absent. The other
 * three are returned as raw strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCTickerSocketUpdateResponse {

    @SerializedName("a")
    private String ask;

    @SerializedName("A")
    private String askTotal; // Best ask quantity

    @SerializedName("b")
    private String bid;

    @SerializedName("c")
    private double last;

    public String getAskPrice() {
        return this.ask;
    }

    public String getAskTotal() {
        return this.askTotal;
    }

    public String getBid() {
        return this.bid;
    }

    public double getLastPrice() {
        return this.last;
    }
}
