/*
 * Holds a best bid and ask push message for one symbol. The prices are kept as strings and parsed
 * to doubles by the getters. A missing or non-numeric price reads as 0, so a 0 result may mean
 * there was no data rather than a zero quote.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCWSBookTickerUpdateResponse {

    @SerializedName("s")
    private String symbol;  // Symbol

    @SerializedName("b")
    private String bestBidPrice; // The best bid price

    @SerializedName("B")
    private String bestBidQuantity; // The best bid price quantity

    @SerializedName("a")
    private String bestAskPrice; // The best ask price

    @SerializedName("A")
    private String bestAskQuantity; // The best ask price quantity

    @SerializedName("E")
    private long eventTime; // Event Time

    @SerializedName("T")
    private String transactionTime;

    /**
     * For example, "0.5012" gives 0.5012, and null gives 0.
     */
    public double getBestAskPrice() {
        double value = 0;
        try{
            value = Double.valueOf(this.bestAskPrice);
        }catch (Exception ex){}
        return value;
    }
    public double getBestBidPrice() {
        double value = 0;
        try{
            value = Double.valueOf(this.bestBidPrice);
        }catch (Exception ex){}
        return value;
    }
    public String getSymbol() {
        return this.symbol;
    }
    /**
     * The field is already a long, and boxing and unboxing it does not throw. This returns the
     * field as is, or 0 when "E" was absent.
     */
    public long getEventTime() {
        long value = 0;
        try{
            value = Long.valueOf(this.eventTime);
        }catch (Exception ex){}
        return value;
    }
}
