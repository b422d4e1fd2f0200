/*
 * Describes one tradable market pair as received from JSON, with Gson mapping capitalized keys
 * such as MarketName and MinTradeSize onto fields. Callers can also build or adjust an item
 * through setters, and attach exchange metadata as an ExchangeInfoItem. The class only stores
 * values, and no getter computes anything.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class MarketItem {

    @SerializedName("BaseCurrency")
    String baseCurrency;

    @SerializedName("BaseCurrencyLong")
    String baseCurrencyLong;
    /**
     * contractSize, maxMargin and multiplier have no annotation and no accessor here, so they are
     * filled by Gson under their own field names or by same-package code.
     */
    double contractSize;

    @SerializedName("Created")
    String created;
    /**
     * Private and unannotated; setInfoItem stores the given object itself, and getInfoItem hands
     * back that same reference.
     */
    private ExchangeInfoItem infoItem;

    /**
     * Written through setActive, but no getter in this class reads it.
     */
    @SerializedName("IsActive")
    boolean isActive;

    @SerializedName("MarketCurrency")
    String marketCurrency;

    @SerializedName("MarketCurrencyLong")
    String marketCurrencyLong;

    @SerializedName("MarketId")
    String marketId;

    @SerializedName("MarketName")
    String marketName;
    double maxMargin;

    @SerializedName("MinTradeSize")
    double minTradeSize;
    double multiplier;

    @SerializedName("Symbol")
    String symbol;
    /**
     * Written only through their setters in this class, and none of them has a getter here.
     */
    boolean coinMargined;
    double price;
    String notice;
    String description;
    /**
     * Stays false until setContractInMarketName changes it; the setter name drops the is prefix
     * that the field and getter keep.
     */
    boolean isContractInMarketName = false;

    public String getBaseCurrency() {
        return this.baseCurrency;
    }

    public ExchangeInfoItem getInfoItem() {
        return this.infoItem;
    }

    public String getMarketCurrency() {
        return this.marketCurrency;
    }

    public String getMarketCurrencyLong() {
        return this.marketCurrencyLong;
    }

    public String getMarketName() {
        return this.marketName;
    }

    public String getSymbol() {
        return this.symbol;
    }

    public boolean isContractInMarketName() {
        return this.isContractInMarketName;
    }

    public void setActive(boolean z) {
        this.isActive = z;
    }

    public void setBaseCurrency(String str) {
        this.baseCurrency = str;
    }

    public void setBaseCurrencyLong(String str) {
        this.baseCurrencyLong = str;
    }

    public void setContractInMarketName(boolean z) {
        this.isContractInMarketName = z;
    }

    public void setCreated(String str) {
        this.created = str;
    }

    public void setInfoItem(ExchangeInfoItem exchangeInfoItem) {
        this.infoItem = exchangeInfoItem;
    }

    public void setMarketCurrency(String str) {
        this.marketCurrency = str;
    }

    public void setMarketCurrencyLong(String str) {
        this.marketCurrencyLong = str;
    }

    public void setMarketName(String str) {
        this.marketName = str;
    }

    public void setCoinMargined(boolean coinMargined) {
        this.coinMargined = coinMargined;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMinTradeSize(double d) {
        this.minTradeSize = d;
    }

    public void setSymbol(String str) {
        this.symbol = str;
    }
}
