package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The spot wallet's balances, with the exchange they come from.
 */
public class ExchangeBalanceResponse extends GenericBalanceResponse {
    String exchange;

    public ExchangeBalanceResponse() {
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }
}
