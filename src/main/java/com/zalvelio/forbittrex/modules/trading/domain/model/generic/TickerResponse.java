package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * A market's ticker: best ask and bid, last price, the size at the best ask and the change. The
 * prices come as the exchange's text or as numbers; text that does not parse leaves the value as
 * it was.
 */
public class TickerResponse {
    double ask;
    double bid;
    double last;
    double askTotal;
    double change;

    public TickerResponse() {
    }

    public void setAsk(double ask) {
        this.ask = ask;
    }

    public void setAsk(String ask) {
        this.ask = parse(ask, this.ask);
    }

    public void setBid(double bid) {
        this.bid = bid;
    }

    public void setBid(String bid) {
        this.bid = parse(bid, this.bid);
    }

    public double getLast() {
        return last;
    }

    public void setLast(double last) {
        this.last = last;
    }

    public void setLast(String last) {
        this.last = parse(last, this.last);
    }

    public void setAskTotal(double askTotal) {
        this.askTotal = askTotal;
    }

    public void setChange(double change) {
        this.change = change;
    }

    private static double parse(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return fallback;
        }
    }
}
