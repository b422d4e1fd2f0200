package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import java.util.Date;

/**
 * One chart candle of a symbol: open, high, low, close, volume and quote volume, the time it
 * starts, and whether it belongs to a valid chart interval.
 */
public class ChartHistoryTickerItem {
    String symbol;
    Date date;
    double open;
    double high;
    double low;
    double close;
    double volume;
    double quoteVolume;
    boolean validInterval;

    public ChartHistoryTickerItem() {
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setOpen(double open) {
        this.open = open;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setClose(double close) {
        this.close = close;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setQuoteVolume(double quoteVolume) {
        this.quoteVolume = quoteVolume;
    }

    public void setValidInterval(boolean validInterval) {
        this.validInterval = validInterval;
    }
}
