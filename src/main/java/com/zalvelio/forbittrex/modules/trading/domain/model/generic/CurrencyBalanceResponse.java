package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The balance of one currency in one wallet: total and free amounts for spot and margin, wallet
 * and margin balances for futures.
 */
public class CurrencyBalanceResponse {
    String currency;
    double balance;
    double available;
    double walletBalance;
    double marginBalance;

    public CurrencyBalanceResponse() {
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /** The total: spot and margin balances, or a futures wallet's wallet balance. */
    public double getBalance() {
        return balance != 0 ? balance : walletBalance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setAvailable(double available) {
        this.available = available;
    }

    public void setWalletBalance(double walletBalance) {
        this.walletBalance = walletBalance;
    }

    public void setMarginBalance(double marginBalance) {
        this.marginBalance = marginBalance;
    }

    /** The amount an order can use: the free amount, or for a futures wallet its margin balance. */
    public double getAmount() {
        return available > 0 ? available : marginBalance;
    }
}
