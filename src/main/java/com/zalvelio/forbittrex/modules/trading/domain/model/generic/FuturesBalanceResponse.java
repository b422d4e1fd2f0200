/*
 * Carries a futures account's balance totals on top of GenericBalanceResponse. Six totals are
 * bound to JSON keys through Gson's SerializedName annotations. The rest have no annotation, and
 * several of them are filled only through setters that store values as given.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class FuturesBalanceResponse extends GenericBalanceResponse {
    /**
     * SerializedName fixes the JSON key Gson reads and writes for the field below, so renaming the
     * Java field leaves the key unchanged.
     */
    @SerializedName("totalWalletBalance")
    double totalWalletBalance;
    @SerializedName("totalMarginBalance")
    double totalMarginBalance;
    @SerializedName("totalUnrealizedProfit")
    double totalUnrealizedProfit;
    @SerializedName("totalInitialMargin")
    double totalInitialMargin;
    @SerializedName("totalPositionInitialMargin")
    double totalPositionInitialMargin;
    @SerializedName("totalMaintMargin")
    double totalMaintMargin;
    /**
     * From here on no field has SerializedName, so Gson matches each by its own name under its
     * default naming policy, and renaming one changes the key it binds to.
     */
    double totalPositionSize;
    double collateral;
    double freeCollateral;
    double totalBalance;
    String accountLabel;
    String marketType;
    String pairLabel;
    String futuresConfig;
    String displayPreference;

    /**
     * Stores the value as given; no related total is recomputed.
     */
    public void setTotalBalance(double totalBalance) {
        this.totalBalance = totalBalance;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public void setMarketType(String marketType) {
        this.marketType = marketType;
    }

    public void setPairLabel(String pairLabel) {
        this.pairLabel = pairLabel;
    }

    public void setFuturesConfig(String futuresConfig) {
        this.futuresConfig = futuresConfig;
    }

    public void setDisplayPreference(String displayPreference) {
        this.displayPreference = displayPreference;
    }

    public double getTotalPositionInitialMargin() {
        return totalPositionInitialMargin;
    }

    public double getTotalUnrealizedProfit() {
        return totalUnrealizedProfit;
    }

    public double getTotalWalletBalance() {
        return totalWalletBalance;
    }

    public void setTotalInitialMargin(double totalInitialMargin) {
        this.totalInitialMargin = totalInitialMargin;
    }

    public void setTotalMaintMargin(double totalMaintMargin) {
        this.totalMaintMargin = totalMaintMargin;
    }

    public void setTotalMarginBalance(double totalMarginBalance) {
        this.totalMarginBalance = totalMarginBalance;
    }

    public void setTotalPositionInitialMargin(double totalPositionInitialMargin) {
        this.totalPositionInitialMargin = totalPositionInitialMargin;
    }

    public void setTotalUnrealizedProfit(double totalUnrealizedProfit) {
        this.totalUnrealizedProfit = totalUnrealizedProfit;
    }

    public void setTotalWalletBalance(double totalWalletBalance) {
        this.totalWalletBalance = totalWalletBalance;
    }

    public double getTotalInitialMargin() {
        return totalInitialMargin;
    }

    public double getTotalMaintMargin() {
        return totalMaintMargin;
    }

    public double getTotalMarginBalance() {
        return totalMarginBalance;
    }
}
