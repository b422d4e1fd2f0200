package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

/**
 * One futures ticker stream message: a 24hrTicker event carries the last price, a bookTicker
 * event the best ask and its quantity. The keys of the other event stay null.
 */
public class BNCFuturesTickerSocketUpdateResponse extends BNCAPIResponseBaseObject {

    @SerializedName("e")
    private String eventType; // "24hrTicker" or "bookTicker"

    @SerializedName("c")
    private String lastPrice; // Last price

    @SerializedName("a")
    private String askPrice; // Best ask price

    @SerializedName("A")
    private String askTotal; // Best ask quantity

    public String getEventType() { return this.eventType; }

    public String getLastPrice() { return this.lastPrice; }

    public String getAskPrice() { return this.askPrice; }

    public String getAskTotal() { return this.askTotal; }
}
