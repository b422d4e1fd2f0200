/*
 * Holds a mark price push for one symbol. The mark, index and estimated settle prices and the
 * funding rate are each stored as a string and parsed to a double by their getter, giving 0 on
 * missing or bad text. The next funding time and the event time are stored as longs.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCWSMarkPriceUpdateResponse {

    @SerializedName("s")
    private String symbol; // Symbol

    @SerializedName("p")
    private String markPrice; // Mark Price

    @SerializedName("P")
    private String estimatedSettlePrice; // Estimated Settle Price

    @SerializedName("i")
    private String indexPrice; // Index Price

    @SerializedName("r")
    private String fundingRate; // Estimated Funding Rate

    @SerializedName("T")
    private long nextFundingTime; // Next Funding Time

    @SerializedName("E")
    private long eventTime;

    /**
     * For example, "0.00010000" gives 1.0E-4, and a missing "r" gives 0.
     */
    public double getFundingRate() {
        double value = 0;
        try{
            value = Double.valueOf(this.fundingRate);
        }catch (Exception ex){}
        return value;
    }

    public double getIndexPrice() {
        double value = 0;
        try{
            value = Double.valueOf(this.indexPrice);
        }catch (Exception ex){}
        return value;
    }

    public double getMarkPrice() {
        double value = 0;
        try{
            value = Double.valueOf(this.markPrice);
        }catch (Exception ex){}
        return value;
    }

    /**
     * The field is already a long, so the catch is not reached. This returns 0 when "T" was
     * absent.
     */
    public long getNextFundingTime() {
        long value = 0;
        try{
            value = Long.valueOf(this.nextFundingTime);
        }catch (Exception ex){}
        return value;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public double getEstimatedSettlePrice() {
        double value = 0;
        try{
            value = Double.valueOf(this.estimatedSettlePrice);
        }catch (Exception ex){}
        return value;
    }
}
