package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * The broker check of one API key: its suffix and account slot, whether the slot is allowed and
 * the check went through, the referral result (new user, rebate working, eligible) and the spot
 * and futures trade/read permissions, plus the account figures that OrdersInteractor copies to
 * the account's record.
 */
public class BrokerInfoItem {
    String keySuffix;
    int index;
    boolean allowed;
    boolean checkFailed;
    boolean newUser;
    boolean rebateWorking;
    boolean eligible;
    boolean exchangeEnabled;
    boolean exchangeTradeEnabled;
    boolean exchangeReadEnabled;
    boolean futuresEnabled;
    boolean futuresTradeEnabled;
    boolean futuresReadEnabled;
    double balance;
    double equity;
    double leverage;
    String currency;

    public BrokerInfoItem() {
    }

    public void setKeySuffix(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    public String getKeySuffix() {
        return keySuffix;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public void setCheckFailed(boolean checkFailed) {
        this.checkFailed = checkFailed;
    }

    /** True when the key check got no answer. */
    public boolean isFailed() {
        return checkFailed;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public void setRebateWorking(boolean rebateWorking) {
        this.rebateWorking = rebateWorking;
    }

    public void setEligible(boolean eligible) {
        this.eligible = eligible;
    }

    public boolean isEligible() {
        return eligible;
    }

    public void setExchangeEnabled(boolean exchangeEnabled) {
        this.exchangeEnabled = exchangeEnabled;
    }

    public void setExchangeTradeEnabled(boolean exchangeTradeEnabled) {
        this.exchangeTradeEnabled = exchangeTradeEnabled;
    }

    public void setExchangeReadEnabled(boolean exchangeReadEnabled) {
        this.exchangeReadEnabled = exchangeReadEnabled;
    }

    public void setFuturesEnabled(boolean futuresEnabled) {
        this.futuresEnabled = futuresEnabled;
    }

    public void setFuturesTradeEnabled(boolean futuresTradeEnabled) {
        this.futuresTradeEnabled = futuresTradeEnabled;
    }

    public void setFuturesReadEnabled(boolean futuresReadEnabled) {
        this.futuresReadEnabled = futuresReadEnabled;
    }

    /** Futures counts only when both trading and reading were granted. */
    public boolean hasFuturesPermission() {
        return futuresEnabled;
    }

    public boolean hasSpotPermission() {
        return exchangeEnabled;
    }

    /** The key was refused by the check. */
    public boolean isInvalid() {
        return checkFailed;
    }

    /** The key passed, its slot is allowed and it may trade spot or futures. */
    public boolean isValid() {
        return !checkFailed && allowed && (exchangeEnabled || futuresEnabled);
    }

    /** The key passed and its slot is allowed, but trading and reading are not both granted yet. */
    public boolean isPendingVerification() {
        return !checkFailed && allowed && !exchangeEnabled && !futuresEnabled;
    }

    /** A new user whose rebate is not working yet. */
    public boolean isPendingApproval() {
        return !checkFailed && newUser && !rebateWorking;
    }

    public double getBalance() {
        return balance;
    }

    public double getEquity() {
        return equity;
    }

    public double getLeverage() {
        return leverage;
    }

    public String getCurrency() {
        return currency;
    }
}
