package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem;

/**
 * The stored figures of one broker sub-account: its slot, balance, equity, currency, leverage and
 * whether loading them failed; for a copy-trading copier, its copier settings.
 */
public class BrokerInfoAccountItem {
    int accountIndex;
    double balance;
    double equity;
    double leverage;
    String currency;
    boolean failed;
    CTMECopierInfoItem copierInfo;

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

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public CTMECopierInfoItem getCopierInfo() {
        return copierInfo;
    }

    public void setCopierInfo(CTMECopierInfoItem copierInfo) {
        this.copierInfo = copierInfo;
    }
}
