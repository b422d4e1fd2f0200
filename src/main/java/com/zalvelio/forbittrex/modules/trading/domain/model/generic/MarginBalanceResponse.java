/*
 * Extends the generic balance holder with margin-account totals, reusing its balance list and
 * wallet sums unchanged. Four totals arrive from their JSON keys through Gson annotations, while
 * the fiat counterparts and the debt, margin and profit values are only stored through setters.
 * Every getter here returns a stored value, and nothing is derived.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class MarginBalanceResponse extends GenericBalanceResponse {
    
    /**
     * Has no annotation or accessor here, so under Gson's default naming it is mapped from a
     * "debtRatio" key.
     */
    double debtRatio;

    @SerializedName("marginLevel")
    double marginLevel;

    @SerializedName("totalAssetOfBtc")
    double totalAssetOfBtc;

    @SerializedName("totalLiabilityOfBtc")
    double totalLiabilityOfBtc;

    /**
     * Fiat figures are not converted from the BTC totals in this class; callers compute them and
     * store them through their setters.
     */
    double totalLiabilityOfBtcFiat;

    @SerializedName("totalNetAssetOfBtc")
    double totalNetAssetOfBtc;

    public double getTotalLiabilityOfBtcFiat() {
        return this.totalLiabilityOfBtcFiat;
    }

    public double getTotalNetAssetOfBtc() {
        return this.totalNetAssetOfBtc;
    }

    public double getTotalNetAssetOfBtcFiat() {
        return this.totalNetAssetOfBtcFiat;
    }

    double totalNetAssetOfBtcFiat;
    /**
     * These four are written by setters only and have no getter in this class.
     */
    double totalDebt;
    double marginBalance;
    double unrealizedProfit;
    String baseCurrency;

    public void setTotalDebt(double totalDebt) {
        this.totalDebt = totalDebt;
    }

    public void setMarginBalance(double marginBalance) {
        this.marginBalance = marginBalance;
    }

    public void setUnrealizedProfit(double unrealizedProfit) {
        this.unrealizedProfit = unrealizedProfit;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }
    
    public void setMarginLevel(double marginLevel) {
        this.marginLevel = marginLevel;
    }

    public void setTotalAssetOfBtc(double totalAssetOfBtc) {
        this.totalAssetOfBtc = totalAssetOfBtc;
    }

    public void setTotalLiabilityOfBtc(double totalLiabilityOfBtc) {
        this.totalLiabilityOfBtc = totalLiabilityOfBtc;
    }

    public void setTotalLiabilityOfBtcFiat(double totalLiabilityOfBtcFiat) {
        this.totalLiabilityOfBtcFiat = totalLiabilityOfBtcFiat;
    }

    public void setTotalNetAssetOfBtc(double totalNetAssetOfBtc) {
        this.totalNetAssetOfBtc = totalNetAssetOfBtc;
    }

    public void setTotalNetAssetOfBtcFiat(double totalNetAssetOfBtcFiat) {
        this.totalNetAssetOfBtcFiat = totalNetAssetOfBtcFiat;
    }

    public double getMarginLevel() {
        return this.marginLevel;
    }

    public double getTotalAssetOfBtc() {
        return this.totalAssetOfBtc;
    }

    public double getTotalLiabilityOfBtc() {
        return this.totalLiabilityOfBtc;
    }



}
