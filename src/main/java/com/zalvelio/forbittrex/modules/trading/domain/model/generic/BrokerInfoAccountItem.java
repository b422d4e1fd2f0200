package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The stored figures of one broker sub-account: its slot, balance, equity, currency, leverage and
 * whether loading them failed.
 */
public class BrokerInfoAccountItem {
    int accountIndex;
    double balance;
    double equity;
    double leverage;
    String currency;
    boolean failed;

    public BrokerInfoAccountItem() {
    }

    public int getIndex() {
        return accountIndex;
    }

    public void setAccountIndex(int accountIndex) {
        this.accountIndex = accountIndex;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setEquity(double equity) {
        this.equity = equity;
    }

    public void setLeverage(double leverage) {
        this.leverage = leverage;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
