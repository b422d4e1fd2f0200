/*
 * Holds one 24-hour ticker push message, with Gson filling each field from the single-letter key
 * named in its @SerializedName. Keys are case-sensitive, so pairs such as "p" and "P" or "b" and
 * "B" fill different fields. Prices, volumes, times and counts stay as the strings sent, and the
 * double getters parse one stored string on each call. They return 0 when that string is missing
 * or not numeric. Only the event time is stored as a long.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCTicker24hSocketUpdateResponse {

    /**
     * Read straight into a long, so getEventTime needs no conversion; it stays 0 if "E" is absent.
     */
    @SerializedName("E")
    private long eventTime; // Event time

    @SerializedName("s")
    private String symbol;

    @SerializedName("p")
    private String priceChange; // Price change

    @SerializedName("P")
    private String priceChangePercent; // Price change percent

    @SerializedName("w")
    private String weightedAvgPrice; // Weighted average price

    @SerializedName("x")
    private String firstTradePrice; // First trade price

    @SerializedName("c")
    private String lastPrice; // Last price

    @SerializedName("Q")
    private String lastQuantity; // Last quantity

    @SerializedName("b")
    private String bidPrice; // Best bid price

    @SerializedName("B")
    private String bidQuantity; // Best bid quantity

    @SerializedName("a")
    private String askPrice; // Best ask price

    @SerializedName("A")
    private String askQuantity; // Best ask quantity

    @SerializedName("o")
    private String openPrice; // Open price

    @SerializedName("h")
    private String highPrice; // High price

    @SerializedName("l")
    private String lowPrice; // Low price

    @SerializedName("v")
    private String baseVolume; // Total traded base asset volume

    @SerializedName("q")
    private String quoteVolume; // Total traded quote asset volume

    @SerializedName("O")
    private String openTime; // Statistics open time

    @SerializedName("C")
    private String closeTime; // Statistics close time

    @SerializedName("F")
    private String firstTradeId; // First trade ID

    @SerializedName("L")
    private String lastTradeId; // Last trade Id

    @SerializedName("n")
    private String tradeCount; // Total number of trades

    /**
     * A null field, when "a" was absent, or text such as "abc" makes Double.valueOf throw, and the
     * catch turns that into 0. A real zero price and a missing one therefore look the same, while
     * "27123.50" gives 27123.5.
     */
    public double getAskPrice(){
        double value = 0;
        try{
            value = Double.valueOf(this.askPrice);
        }catch (Exception ex){}
        return value;
    }
    public double getBidPrice(){
        double value = 0;
        try{
            value = Double.valueOf(this.baseVolume);
        }catch (Exception ex){}
        return value;
    }
    public double getLastPrice(){
        double value = 0;
        try{
            value = Double.valueOf(this.bidPrice);
        }catch (Exception ex){}
        return value;
    }

    /**
     * Parses the string read from key "c", with the same 0 fallback as the other getters.
     */
    public double getClosePrice(){
        double value = 0;
        try{
            value = Double.valueOf(this.lastPrice);
        }catch (Exception ex){}
        return value;
    }

    public double getHighPrice(){
        double value = 0;
        try{
            value = Double.valueOf(this.highPrice);
        }catch (Exception ex){}
        return value;
    }

    public double getLowPrice(){
        double value = 0;
        try{
            value = Double.valueOf(this.lowPrice);
        }catch (Exception ex){}
        return value;
    }

    public double getOpenPrice(){
        double value = 0;
        try{
            value = Double.valueOf(this.openPrice);
        }catch (Exception ex){}
        return value;
    }

    /**
     * Stays in percent units: "-1.25" gives -1.25, not -0.0125.
     */
    public double getPriceChangePercent(){
        double value = 0;
        try{
            value = Double.valueOf(this.priceChangePercent);
        }catch (Exception ex){}
        return value;
    }

    /**
     * Parses the string read from key "q"; null or bad text gives 0.
     */
    public double getQuoteVolume(){
        double value = 0;
        try{
            value = Double.valueOf(this.quoteVolume);
        }catch (Exception ex){}
        return value;
    }

    public String getSymbol() {
        return this.symbol;
    }

    /**
     * Returned as stored, with no parsing.
     */
    public long getEventTime() {
        return this.eventTime;
    }
}
