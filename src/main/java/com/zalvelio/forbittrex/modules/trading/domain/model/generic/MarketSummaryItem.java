/*
 * Holds one market's ticker snapshot. Gson fills prices, volumes and open order counts from
 * capitalized keys such as Ask, Bid, Last and PrevDay, while names, display text and flags come
 * from setters or from keys matching field names. Display strings prettyMarket,
 * prettyTradingMarket and marketTag start empty rather than null, so their getters give an empty
 * string until set. Several flags have getters but no setters here, and they read false unless
 * deserialization or same-package code sets them. Nothing is computed, and every getter returns
 * its field.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class MarketSummaryItem {
    /**
     * These unannotated fields take JSON keys equal to their names under Gson's default naming, or
     * are set by the caller.
     */
    String currency;
    String currencyLong;
    double fiatValue;
    String instrumentId;
    String name;
    /**
     * Starts empty, so getPrettyMarket returns an empty string until setPrettyMarket is called,
     * unless a caller stores null.
     */
    String prettyMarket = "";
    String symbol;
    String tradingMarket;
    double volume;
    @SerializedName("Ask")
    double ask;

    @SerializedName("BaseVolume")
    double baseVolume;
    @SerializedName("Bid")
    double bid;
    @SerializedName("Created")
    String created;

    @SerializedName("High")
    double high;
    private ExchangeInfoItem infoItem;

    @SerializedName("Last")
    double last;
    @SerializedName("Low")
    double low;

    @SerializedName("MarketName")
    String marketName;

    @SerializedName("OpenBuyOrders")
    int openBuyOrders;

    @SerializedName("OpenSellOrders")
    int openSellOrders;

    @SerializedName("PrevDay")
    double prevDay;
    /**
     * Set by setPriceIncrement and returned unchanged; its companion flag incrementNotAvailable
     * has no setter here.
     */
    double priceIncrement;


    int priceMaxDecimals;
    /**
     * False by default, and only setFiatMarketInverted changes it in this class.
     */
    boolean isFiatMarketInverted = false;
    String prettyTradingMarket = "";

    String marketTag = "";
    /**
     * priceChange, description, baseCurrency and quoteCurrency are written through setters only
     * and have no getter in this class.
     */
    double priceChange;
    String description;
    String baseCurrency;
    String quoteCurrency;

    /**
     * Mapped from the key TimeStamp, whose capitalization differs from the field name.
     */
    @SerializedName("TimeStamp")
    String timestamp;


    /**
     * Stays false unless setWithNotMainTradingMarket is called or deserialization supplies it.
     */
    boolean withNotMainTradingMarket;



    boolean incrementNotAvailable;

    public boolean isWithNotMainTradingMarket() {
        return this.withNotMainTradingMarket;
    }


    /**
     * These contract-kind flags have getters but no setters here, so they stay false unless Gson
     * or same-package code fills them; indexPrice and markPrice have no accessor in this class at
     * all.
     */
    boolean isInverseFutures;
    boolean isInversePerpetual;
    double indexPrice;
    boolean isUSDTPerpetual;
    double markPrice;

    public boolean isUSDTPerpetual() {
        return this.isUSDTPerpetual;
    }


    /**
     * No setter here, so it is false by default.
     */
    boolean titleIsSymbol;

    public boolean isTitleIsSymbol() {
        return this.titleIsSymbol;
    }


    public void setAsk(double d) {
        this.ask = d;
    }

    public void setBaseVolume(double d) {
        this.baseVolume = d;
    }

    public void setBid(double d) {
        this.bid = d;
    }

    public void setCreated(String str) {
        this.created = str;
    }

    public void setCurrency(String str) {
        this.currency = str;
    }

    public void setCurrencyLong(String str) {
        this.currencyLong = str;
    }

    public void setFiatMarketInverted(boolean z) {
        this.isFiatMarketInverted = z;
    }

    public void setFiatValue(double d) {
        this.fiatValue = d;
    }

    public void setHigh(double d) {
        this.high = d;
    }

    public void setInfoItem(ExchangeInfoItem exchangeInfoItem) {
        this.infoItem = exchangeInfoItem;
    }

    public void setInstrumentId(String str) {
        this.instrumentId = str;
    }

    public void setLast(double d) {
        this.last = d;
    }

    public void setLow(double d) {
        this.low = d;
    }

    public void setMarketName(String str) {
        this.marketName = str;
    }

    public void setMarketTag(String str) {
        this.marketTag = str;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setOpenBuyOrders(int i) {
        this.openBuyOrders = i;
    }

    public void setOpenSellOrders(int i) {
        this.openSellOrders = i;
    }

    public void setPrettyMarket(String str) {
        this.prettyMarket = str;
    }

    public void setPrettyTradingMarket(String str) {
        this.prettyTradingMarket = str;
    }

    public void setPrevDay(double d) {
        this.prevDay = d;
    }

    public void setPriceIncrement(double d) {
        this.priceIncrement = d;
    }

    public void setPriceMaxDecimals(int i) {
        this.priceMaxDecimals = i;
    }

    public double getAsk() {
        return this.ask;
    }

    public void setSymbol(String str) {
        this.symbol = str;
    }

    public double getBaseVolume() {
        return this.baseVolume;
    }

    public void setPriceChange(double priceChange) {
        this.priceChange = priceChange;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public void setQuoteCurrency(String quoteCurrency) {
        this.quoteCurrency = quoteCurrency;
    }

    public void setTimestamp(String str) {
        this.timestamp = str;
    }

    public double getBid() {
        return this.bid;
    }

    public void setTradingMarket(String str) {
        this.tradingMarket = str;
    }

    public String getCurrency() {
        return this.currency;
    }

    public void setVolume(double d) {
        this.volume = d;
    }

    public String getCurrencyLong() {
        return this.currencyLong;
    }

    public void setWithNotMainTradingMarket(boolean z) {
        this.withNotMainTradingMarket = z;
    }

    public double getFiatValue() {
        return this.fiatValue;
    }

    public double getHigh() {
        return this.high;
    }

    /**
     * Returns the same ExchangeInfoItem reference passed to setInfoItem, or null if none was set.
     */
    public ExchangeInfoItem getInfoItem() {
        return this.infoItem;
    }

    public String getInstrumentId() {
        return this.instrumentId;
    }

    public double getLast() {
        return this.last;
    }

    public double getLow() {
        return this.low;
    }

    public String getMarketName() {
        return this.marketName;
    }

    public String getMarketTag() {
        return this.marketTag;
    }

    public String getName() {
        return this.name;
    }

    public String getPrettyMarket() {
        return this.prettyMarket;
    }

    public String getPrettyTradingMarket() {
        return this.prettyTradingMarket;
    }

    public double getPrevDay() {
        return this.prevDay;
    }

    public double getPriceIncrement() {
        return this.priceIncrement;
    }

    /**
     * Returns 0 when setPriceMaxDecimals was never called and the JSON had no matching key.
     */
    public int getPriceMaxDecimals() {
        return this.priceMaxDecimals;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public String getTradingMarket() {
        return this.tradingMarket;
    }

    public double getVolume() {
        return this.volume;
    }

    public boolean isFiatMarketInverted() {
        return this.isFiatMarketInverted;
    }

    public boolean isIncrementNotAvailable() {
        return this.incrementNotAvailable;
    }

    public boolean isInverseFutures() {
        return this.isInverseFutures;
    }

    public boolean isInversePerpetual() {
        return this.isInversePerpetual;
    }
}
