/*
 * Holds one currency's balance figures: spot amounts, their crypto and fiat values, margin and
 * borrowing data, and the same figures for an associated trading market. Both constructors set the
 * same baseline: empty currency and trading-market strings, zero amounts, type BALANCE_EXCHANGE
 * and a collapsed view state. The three-argument constructor also sets the currency, long name and
 * balance. Values are then filled through setters or by Gson deserialization, where
 * @SerializedName maps the JSON keys Available, Interest, NetAsset and Borrowed to their fields.
 * No getter computes anything; each returns the stored value.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class CurrencyBalanceItem {
    private String mCurrency;
    private String mCurrencyLong;
    /**
     * Neither constructor sets it, unlike mCurrency, so getInstrumentId returns null until it is
     * assigned.
     */
    String mInstrumentId;
    private double mBalance;
    private double mBalanceCrypto;
    private double mBalanceFiat;
    private double mPriceFiat;
    private double mBalanceIncrement;
    private double mLocked;

    /**
     * Neither constructor sets these two, so getTradingMarketLong and getMarketIdentifier return
     * null unless the fields are assigned.
     */
    String mTradingMarketLong;
    String mMarketIdentifier;

    /**
     * Read from the JSON key Available instead of the field name.
     */
    @SerializedName("Available")
    double available;
    double equityValue;
    double availableMargin;
    double unrealizedPNL;
    double realizedPNL;
    double walletBalance;
    boolean mWithTradingMarket;
    String mTradingMarket;
    double availableWithdraw;
    private double mPriceIncrement;

    @SerializedName("Interest")
    double interest;
    double trInterest;
    boolean mPriceIsFiat;
    double marginLevel;
    @SerializedName("NetAsset")
    double netAsset;
    double usedMargin;
    private boolean mIsExpanded;
    /**
     * Kind of balance; both constructors start it at BALANCE_EXCHANGE.
     */
    private BalanceItemType mType;
    private boolean mIsBalanceCryptoFromMain;

    private double mTradingMarketAvailable;

    private double mTradingMarketBalance;
    private double mTradingMarketBalanceCrypto;
    private double mTradingMarketBalanceFiat;


    private double mBorrowedCrypto;
    private double mBorrowedFiat;
    private double mMargin;
    private double mOrderMargin;
    /**
     * Trading-market counterparts of borrowed and equityValue, zeroed by both constructors;
     * trInterest plays the same role for interest.
     */
    double trMarketBorrowed;
    double trMarketEquityValue;

    @SerializedName("Borrowed")
    double borrowed;
    private double mMarginBalance;
    private double mPositionMargin;

    private boolean mIsBTCBased;
    private double mLast;
    boolean mIsInverse;

    /**
     * Declared as 0 and left alone by both constructors, so getFiatRate returns 0 until
     * setFiatRate is called.
     */
    private double mFiatRate = 0;
    private double mBaseCurrencyHoldings;
    boolean mWithNotMainTradingMarket;

    /**
     * Balance categories; this class only stores and returns them and never branches on them.
     */
    public enum BalanceItemType {
        BALANCE_EXCHANGE,
        BALANCE_MARGIN,
        BALANCE_FUTURE,
        BALANCE_FUTURE_V2,
        BALANCE_VIRTUAL
    }

    /**
     * Baseline for an empty item; Gson uses a no-argument constructor when one exists, so these
     * defaults remain for fields missing from the JSON.
     */
    public CurrencyBalanceItem() {
        mCurrency = "";
        mCurrencyLong = "";
        mBalance = 0;
        mBalanceCrypto = 0;
        mBalanceFiat = 0;
        mPriceFiat = 0;
        mBalanceIncrement = 0;
        mLocked = 0;
        mType = BalanceItemType.BALANCE_EXCHANGE;
        mIsExpanded = false;
        mWithTradingMarket = false;
        // Empty rather than null, so getTradingMarket returns an empty string until a market is
        // set.
        mTradingMarket = "";

        mTradingMarketBalance = 0;
        mTradingMarketBalanceCrypto = 0;
        mTradingMarketBalanceFiat = 0;

        mBorrowedCrypto = 0;
        mBorrowedFiat = 0;
        mMargin = 0;
        mOrderMargin = 0;
        equityValue = 0;
        trMarketBorrowed = 0;
        trMarketEquityValue = 0;
        trInterest = 0;
        marginLevel = 0;
    }

    public String getTradingMarketLong() {
        return mTradingMarketLong;
    }

    public BalanceItemType getType() {
        return mType;
    }

    public double getUnrealizedPNL() {
        return unrealizedPNL;
    }

    /**
     * Plain flag that is not derived from mTradingMarket, so a non-empty market name can coexist
     * with false.
     */
    public boolean isWithTradingMarket(){

            return mWithTradingMarket;

    }

    public boolean isBalanceCryptoFromMain() {
        return mIsBalanceCryptoFromMain;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public boolean isBTCBased() {
        return mIsBTCBased;
    }

    public boolean isInverse() {
        return mIsInverse;
    }

    public boolean isPriceFiat() {
        return mPriceIsFiat;
    }

    /**
     * Set independently of isWithTradingMarket; neither flag changes the other.
     */
    public boolean isWithNotMainTradingMarket() {
        return mWithNotMainTradingMarket;
    }

    public void setAvailable(double available) {
        this.available = available;
    }

    public void setAvailableMargin(double availableMargin) {
        this.availableMargin = availableMargin;
    }

    public void setAvailableWithdraw(double availableWithdraw) {
        this.availableWithdraw = availableWithdraw;
    }

    /**
     * Sets the raw amount only; mBalanceCrypto and mBalanceFiat are not recomputed from it.
     */
    public void setBalance(double balance) {
        this.mBalance = balance;
    }

    public void setBalanceCrypto(double balanceCrypto) {
        this.mBalanceCrypto = balanceCrypto;
    }

    public void setBalanceFiat(double balanceFiat) {
        this.mBalanceFiat = balanceFiat;
    }

    public void setBalanceIncrement(double balanceIncrement) {
        this.mBalanceIncrement = balanceIncrement;
    }

    public void setBaseCurrencyHoldings(double baseCurrencyHoldings) {
        this.mBaseCurrencyHoldings = baseCurrencyHoldings;
    }

    public void setBorrowed(double borrowed) {
        this.borrowed = borrowed;
    }

    public void setBorrowedCrypto(double borrowedCrypto) {
        this.mBorrowedCrypto = borrowedCrypto;
    }

    public void setBorrowedFiat(double borrowedFiat) {
        this.mBorrowedFiat = borrowedFiat;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    public void setCurrencyLong(String currencyLong) {
        this.mCurrencyLong = currencyLong;
    }

    public void setEquityValue(double equityValue) {
        this.equityValue = equityValue;
    }

    /**
     * Stored as given with no check, so 0 or a negative rate is kept.
     */
    public void setFiatRate(double fiatRate) {
        this.mFiatRate = fiatRate;
    }

    public void setInstrumentId(String instrumentId) {
        this.mInstrumentId = instrumentId;
    }

    /**
     * Returns the value read from the key Available or set through setAvailable; available margin
     * and withdrawable amount are held in separate fields.
     */
    public double getAvailable() {
        return available;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public double getAvailableMargin() {
        return availableMargin;
    }

    /**
     * View state kept on the data object; both constructors start it collapsed.
     */
    public void setExpanded(boolean expanded) {
        this.mIsExpanded = expanded;
    }

    public double getAvailableWithdraw() {
        return availableWithdraw;
    }

    /**
     * Plain flag; no amount in this class is recomputed when it changes.
     */
    public void setInverse(boolean inverse) {
        this.mIsInverse = inverse;
    }

    public double getBalance() {
        return mBalance;
    }

    public void setLast(double last) {
        this.mLast = last;
    }

    public double getBalanceCrypto() {
        return mBalanceCrypto;
    }

    /**
     * Zeroed by both constructors and stored without any range check.
     */
    public void setMarginLevel(double marginLevel) {
        this.marginLevel = marginLevel;
    }

    public double getBalanceFiat() {
        return mBalanceFiat;
    }

    public void setNetAsset(double netAsset) {
        this.netAsset = netAsset;
    }

    public double getBalanceIncrement() {
        return mBalanceIncrement;
    }

    /**
     * Stored independently; it does not recompute mBalanceFiat from the balance.
     */
    public void setPriceFiat(double priceFiat) {
        this.mPriceFiat = priceFiat;
    }

    public double getBorrowed() {
        return borrowed;
    }

    public void setPriceIncrement(double priceIncrement) {
        this.mPriceIncrement = priceIncrement;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setTrInterest(double trInterest) {
        this.trInterest = trInterest;
    }

    public String getCurrencyLong() {
        return mCurrencyLong;
    }

    public void setTrMarketBorrowed(double trMarketBorrowed) {
        this.trMarketBorrowed = trMarketBorrowed;
    }

    public double getEquityValue() {
        return equityValue;
    }

    public void setTrMarketEquityValue(double trMarketEquityValue) {
        this.trMarketEquityValue = trMarketEquityValue;
    }

    public double getFiatRate() {
        return mFiatRate;
    }

    public void setTradingMarket(String tradingMarket) {
        this.mTradingMarket = tradingMarket;
    }

    public String getInstrumentId() {
        return mInstrumentId;
    }

    public void setTradingMarketAvailable(double tradingMarketAvailable) {
        this.mTradingMarketAvailable = tradingMarketAvailable;
    }

    public double getInterest() {
        return interest;
    }

    public void setTradingMarketBalance(double tradingMarketBalance) {
        this.mTradingMarketBalance = tradingMarketBalance;
    }

    public double getMarginLevel() {
        return marginLevel;
    }

    public void setTradingMarketBalanceFiat(double tradingMarketBalanceFiat) {
        this.mTradingMarketBalanceFiat = tradingMarketBalanceFiat;
    }

    public String getMarketIdentifier() {return mMarketIdentifier;}

    public void setTradingMarketLong(String tradingMarketLong) {
        this.mTradingMarketLong = tradingMarketLong;
    }

    public double getNetAsset() {
        return netAsset;
    }

    /**
     * Accepts null, after which getType returns null instead of the BALANCE_EXCHANGE default.
     */
    public void setType(BalanceItemType mType) {
        this.mType = mType;
    }

    public double getPositionMargin() {
        return mPositionMargin;
    }

    public void setUnrealizedPNL(double unrealizedPNL) {
        this.unrealizedPNL = unrealizedPNL;
    }

    public double getPriceFiat() {
        return mPriceFiat;
    }

    public void setWithNotMainTradingMarket(boolean NotMainTradingMarket) {
        mWithNotMainTradingMarket = NotMainTradingMarket;
    }

    public double getPriceIncrement() {
        return mPriceIncrement;
    }

    public void setWithTradingMarket(boolean havingTradingMarket) {
        mWithTradingMarket = havingTradingMarket;
    }

    public double getTrInterest() {
        return trInterest;
    }

    public double getTrMarketBorrowed() {
        return trMarketBorrowed;
    }

    public double getTrMarketEquityValue() {
        return trMarketEquityValue;
    }

    public String getTradingMarket() {
        return mTradingMarket;
    }

    public double getTradingMarketAvailable() {
        return mTradingMarketAvailable;
    }

    /**
     * Zeroed by both constructors and changed through setTradingMarketBalance.
     */
    public double getTradingMarketBalance() {
        return mTradingMarketBalance;
    }

    /**
     * Same baseline as the no-argument constructor, except that currency, long name and balance
     * come from the arguments, e.g. ("BTC", "Bitcoin", 0.5) gives a balance of 0.5 with every
     * other amount 0. Arguments are stored as given, so a null currency replaces the empty-string
     * default.
     */
    public CurrencyBalanceItem(String currency, String currencyLong, double balance) {
        this.mCurrency = currency;
        this.mCurrencyLong = currencyLong;
        this.mBalance = balance;
        mBalanceCrypto = 0;
        mBalanceFiat = 0;
        mPriceFiat = 0;
        mBalanceIncrement = 0;
        mLocked = 0;
        mType = BalanceItemType.BALANCE_EXCHANGE;
        mIsExpanded = false;
        mWithTradingMarket = false;
        mTradingMarket = "";

        mTradingMarketBalance = 0;
        mTradingMarketBalanceCrypto = 0;
        mTradingMarketBalanceFiat = 0;

        mBorrowedCrypto = 0;
        mBorrowedFiat = 0;
        mMargin = 0;
        mOrderMargin = 0;
        equityValue = 0;
        trMarketBorrowed = 0;
        trMarketEquityValue = 0;
        trInterest = 0;
        marginLevel = 0;
    }

}
