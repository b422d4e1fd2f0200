/*
 * Holds one 24-hour ticker record from the REST API, with JSON keys matching the field names. Most
 * values stay as the strings the server sent. For several of them there are two getters: one
 * returns the raw string, and a ...Value twin parses it to a double on each call. Times, trade ids
 * and the count are stored as doubles, and getCloseTime turns the close time into a long. Parse
 * failures are silenced and give 0.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BNCTickerResponse extends BNCAPIResponseBaseObject {

    @SerializedName("symbol")
    @Expose
    private String symbol;

    @SerializedName("priceChange")
    @Expose
    private String priceChange;

    @SerializedName("priceChangePercent")
    @Expose
    private String priceChangePercent;

    @SerializedName("weightedAvgPrice")
    @Expose
    private String weightedAvgPrice;

    @SerializedName("prevClosePrice")
    @Expose
    private String prevClosePrice;

    @SerializedName("lastPrice")
    @Expose
    private String lastPrice;

    @SerializedName("lastQty")
    @Expose
    private String lastQty;

    @SerializedName("bidPrice")
    @Expose
    private String bidPrice;

    @SerializedName("bidQty")
    @Expose
    private String bidQty;

    @SerializedName("askPrice")
    @Expose
    private String askPrice;

    @SerializedName("askQty")
    @Expose
    private String askQty;

    @SerializedName("openPrice")
    @Expose
    private String openPrice;

    @SerializedName("highPrice")
    @Expose
    private String highPrice;

    @SerializedName("lowPrice")
    @Expose
    private String lowPrice;

    @SerializedName("volume")
    @Expose
    private String volume;

    @SerializedName("quoteVolume")
    @Expose
    private String quoteVolume;

    /**
     * Stored as a double; a millisecond time such as 1700000000000 is below 2^53 and so is held
     * exactly.
     */
    @SerializedName("openTime")
    @Expose
    private double openTime;

    @SerializedName("closeTime")
    @Expose
    private double closeTime;

    @SerializedName("firstId")
    @Expose
    private double firstId;

    @SerializedName("lastId")
    @Expose
    private double lastId;

    /**
     * getCount returns this double unconverted, so a count of 1234 reads back as 1234.0.
     */
    @SerializedName("count")
    @Expose
    private double count;

    @SerializedName("baseVolume")
    @Expose
    private String baseVolume;



    /**
     * Parses on every call. A null field, when "askPrice" was absent, or non-numeric text makes
     * Double.valueOf throw, and the catch returns 0 instead. Callers that must tell 0 apart from
     * missing can check getAskPrice for null.
     */
    public double getAskPriceValue(){
        double value = 0;
        try{
            value = Double.valueOf(this.askPrice);
        }catch (Exception ex){}
        return value;
    }
    /**
     * Returns the text exactly as received, keeping trailing digits such as those in "0.00012300".
     */
    public String getAskPrice() {
        return this.askPrice;
    }
    /**
     * Only the raw string is offered here; no parsed twin exists.
     */
    public String getBaseVolume() {
        return this.baseVolume;
    }

    public double getBidPriceValue(){
        double value = 0;
        try{
            value = Double.valueOf(this.bidPrice);
        }catch (Exception ex){}
        return value;
    }
    public String getBidPrice() {
        return this.bidPrice;
    }

    public double getLastPriceValue(){
        double value = 0;
        try{
            value = Double.valueOf(this.lastPrice);
        }catch (Exception ex){}
        return value;
    }

    public double getCount() {
        return this.count;
    }

    public double getHighPriceValue(){
        double value = 0;
        try{
            value = Double.valueOf(this.highPrice);
        }catch (Exception ex){}
        return value;
    }
    public String getHighPrice() {
        return this.highPrice;
    }

    public String getLastPrice() {
        return this.lastPrice;
    }

    public double getLowPriceValue(){
        double value = 0;
        try{
            value = Double.valueOf(this.lowPrice);
        }catch (Exception ex){}
        return value;
    }
    public String getLowPrice() {
        return this.lowPrice;
    }

    public double getOpenPriceValue(){
        double value = 0;
        try{
            value = Double.valueOf(this.openPrice);
        }catch (Exception ex){}
        return value;
    }
    public String getOpenPrice() {
        return this.openPrice;
    }

    public String getPrevClosePrice() {
        return this.prevClosePrice;
    }

    public String getPriceChange() {
        return this.priceChange;
    }
    public String getPriceChangePercent() {
        return this.priceChangePercent;
    }
    /**
     * Stays in percent units: "2.5" gives 2.5.
     */
    public double getPriceChangePercentValue(){
        double value = 0;
        try{
            value = Double.valueOf(this.priceChangePercent);
        }catch (Exception ex){}
        return value;
    }

    public String getQuoteVolume() {
        return this.quoteVolume;
    }
    public double getQuoteVolumeValue(){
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
     * Truncates the stored double toward zero, so 1700000000999.0 becomes 1700000000999L. Boxing a
     * primitive does not throw, so the result is the field value, or 0 when "closeTime" was
     * absent.
     */
    public long getCloseTime(){
        long value=0L;
        try{
            value=Double.valueOf(this.closeTime).longValue();
        }catch(Exception ex){}
        return value;
    }

    public String getVolume() {
        return this.volume;
    }
    /**
     * Parses the string read from key "volume"; null or bad text gives 0.
     */
    public double getVolumeValue(){
        double value = 0;
        try{
            value = Double.valueOf(this.volume);
        }catch (Exception ex){}
        return value;
    }
}
