package com.zalvelio.forbittrex.modules.favorites.domain.model;

/**
 * A market the user marked as favorite: its currency, the market it trades in, and its symbol.
 */
public class FavoriteItem {
    String currency;
    String tradingMarket;
    String symbol;

    public String getCurrency() {
        return currency;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public String getSymbol() {
        return symbol;
    }
}
