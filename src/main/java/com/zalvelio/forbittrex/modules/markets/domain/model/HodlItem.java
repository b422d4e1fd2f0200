package com.zalvelio.forbittrex.modules.markets.domain.model;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;

import java.util.Date;
import java.util.Locale;

import app.orders2.ExchangeInfoCache;

/**
 * A holding the user tracks (HODL): an amount of an asset bought at a price in a market (the quote
 * currency) on a date, in one trading mode, with the current price, value and profit the app
 * works out for it. Items are stored and synced per trading mode, which is their key.
 */
public class HodlItem {
    final String market;
    final String exchange;
    final double amount;
    final double buyPrice;
    final Date date;
    final String asset;
    final String tradingMode;
    String currencyName;
    double lastPrice;
    double currentValue;
    double profitFiat;
    double profitPercent;
    double profitQuote;

    public HodlItem(String market, String exchange, double amount, double buyPrice, Date date, String asset, String tradingMode) {
        this.market = market;
        this.exchange = exchange;
        this.amount = amount;
        this.buyPrice = buyPrice;
        this.date = date;
        this.asset = asset;
        this.tradingMode = tradingMode;
    }

    public double getAmount() {
        return amount;
    }

    public String getAsset() {
        return asset;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public String getQuoteCurrency() {
        return market;
    }

    public String getKey() {
        return tradingMode;
    }

    public String getExchange() {
        return exchange;
    }

    public Date getDate() {
        return date;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public double getProfitFiat() {
        return profitFiat;
    }

    public double getProfitPercent() {
        return profitPercent;
    }

    public double getProfitQuote() {
        return profitQuote;
    }

    /** The market of the asset against its quote currency, e.g. ETHUSDT, from the exchange info held; null when unknown. */
    public ExchangeInfoItem getExchangeInfoItem() {
        if (asset == null || market == null || tradingMode == null) return null;
        return ExchangeInfoCache.Companion.getItemBySymbol((asset + market).toUpperCase(Locale.ROOT), tradingMode);
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public void setCurrentValue(double currentValue) {
        this.currentValue = currentValue;
    }

    public void setProfitFiat(double profitFiat) {
        this.profitFiat = profitFiat;
    }

    public void setProfitPercent(double profitPercent) {
        this.profitPercent = profitPercent;
    }

    public void setProfitQuote(double profitQuote) {
        this.profitQuote = profitQuote;
    }
}
