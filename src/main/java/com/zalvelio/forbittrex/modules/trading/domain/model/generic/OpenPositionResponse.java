package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import app.orders2.StringUtils;

/**
 * An open futures position: symbol and assets, signed size and side, entry, mark and liquidation
 * prices, leverage, profit, the balances behind it, and what the close screen reads (size, price,
 * limit, take profit / stop loss). updateAmounts, updateTotals and updateProfit derive the size,
 * price, total balance and invested margin once the exchange's fields are set.
 */
public class OpenPositionResponse {
    String symbol;
    String baseAsset;
    String quoteAsset;
    String accountType;
    String positionSide;
    String marginAsset;
    String leverage;
    String orderUuid;
    String orderType;
    String triggerType;
    String type;
    String currencyLong;
    String price;
    ExchangeInfoItem exchangeInfoItem;
    double positionAmount;
    double quantity;
    double notional;
    double entryPrice;
    double markPrice;
    double liquidationPrice;
    double unrealizedProfit;
    double currentBid;
    double currentAsk;
    double walletBalance;
    double marginBalance;
    double availableBalance;
    double remainingBalance;
    double initialMargin;
    double totalBalance;
    double investment;
    double rentability;
    double limit;
    double takeProfit;
    double stopLoss;
    double trailingStop;
    boolean buy;
    boolean hedgeMode;
    boolean isolated;
    boolean futures;

    public OpenPositionResponse() {
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setBaseAsset(String baseAsset) {
        this.baseAsset = baseAsset;
    }

    public void setQuoteAsset(String quoteAsset) {
        this.quoteAsset = quoteAsset;
    }

    /** The market the position is quoted in. */
    public String getTradingMarket() {
        return quoteAsset;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setPositionAmount(double positionAmount) {
        this.positionAmount = positionAmount;
    }

    public void setPositionSide(String positionSide) {
        this.positionSide = positionSide;
    }

    public boolean isBuy() {
        return buy;
    }

    public void setBuy(boolean buy) {
        this.buy = buy;
    }

    public boolean isHedge() {
        return hedgeMode;
    }

    public void setHedgeMode(boolean hedgeMode) {
        this.hedgeMode = hedgeMode;
    }

    public boolean isIsolated() {
        return isolated;
    }

    public void setIsolated(boolean isolated) {
        this.isolated = isolated;
    }

    public void setFutures(boolean futures) {
        this.futures = futures;
    }

    public void setNotional(double notional) {
        this.notional = notional;
    }

    public void setEntryPrice(double entryPrice) {
        this.entryPrice = entryPrice;
    }

    public void setMarkPrice(double markPrice) {
        this.markPrice = markPrice;
    }

    public void setLiquidationPrice(double liquidationPrice) {
        this.liquidationPrice = liquidationPrice;
    }

    public String getLeverage() {
        return leverage;
    }

    public void setLeverage(String leverage) {
        this.leverage = leverage;
    }

    public void setUnrealizedProfit(double unrealizedProfit) {
        this.unrealizedProfit = unrealizedProfit;
    }

    public void setCurrentBid(double currentBid) {
        this.currentBid = currentBid;
    }

    public void setCurrentAsk(double currentAsk) {
        this.currentAsk = currentAsk;
    }

    public void setWalletBalance(double walletBalance) {
        this.walletBalance = walletBalance;
    }

    public void setMarginBalance(double marginBalance) {
        this.marginBalance = marginBalance;
    }

    public String getMarginAsset() {
        return marginAsset;
    }

    public void setMarginAsset(String marginAsset) {
        this.marginAsset = marginAsset;
    }

    public ExchangeInfoItem getExchangeInfoItem() {
        return exchangeInfoItem;
    }

    public void setExchangeInfoItem(ExchangeInfoItem exchangeInfoItem) {
        this.exchangeInfoItem = exchangeInfoItem;
    }

    public void setAvailableBalance(double availableBalance) {
        this.availableBalance = availableBalance;
    }

    public void setRemainingBalance(double remainingBalance) {
        this.remainingBalance = remainingBalance;
    }

    public void setInitialMargin(double initialMargin) {
        this.initialMargin = initialMargin;
    }

    public void setRentability(double rentability) {
        this.rentability = rentability;
    }

    public String getOrderUuid() {
        return orderUuid;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getTriggerType() {
        return triggerType;
    }

    /** The traded asset (BTC of BTCUSDT), the position's exchange currency. */
    public String getExchange() {
        return baseAsset;
    }

    public String getType() {
        return type;
    }

    public String getCurrencyLong() {
        return currencyLong;
    }

    public double getLimit() {
        return limit;
    }

    public double getTakeProfit() {
        return takeProfit;
    }

    public double getStopLoss() {
        return stopLoss;
    }

    public double getTrailingStop() {
        return trailingStop;
    }

    /** The size of the position, without sign. */
    public double getQuantity() {
        return quantity;
    }

    /** The mark price as text, the price a close order starts from. */
    public String getPrice() {
        return price;
    }

    /** The balance behind the position: its wallet balance plus unrealized profit. */
    public double getTotalBalance() {
        return totalBalance;
    }

    /** The margin the position ties up: its notional over the leverage. */
    public double getInvestment() {
        return investment;
    }

    public void updateAmounts() {
        quantity = Math.abs(positionAmount);
        price = StringUtils.getStringValue(markPrice);
    }

    public void updateTotals() {
        totalBalance = walletBalance + unrealizedProfit;
    }

    public void updateProfit() {
        double lev = StringUtils.hasNumericValue(leverage) ? Double.parseDouble(leverage) : 1;
        investment = Math.abs(notional) / Math.max(lev, 1);
    }

    /** The position's value at a price: size times price, or for an inverse contract size times contract size over price. */
    public double getOpenValueAt(double price) {
        if (exchangeInfoItem != null && exchangeInfoItem.isInverse()) {
            return price > 0 ? quantity * exchangeInfoItem.getContractSize() / price : 0;
        }
        return quantity * price;
    }

    /** The profit the position would have if closed at a price. */
    public double getMarkValueAt(double price) {
        if (exchangeInfoItem != null && exchangeInfoItem.isInverse()) {
            if (price <= 0 || entryPrice <= 0) return 0;
            return positionAmount * exchangeInfoItem.getContractSize() * (1 / entryPrice - 1 / price);
        }
        return positionAmount * (price - entryPrice);
    }
}
