/*
 * Gson binds the account totals to double fields and the asset list to nested
 * CurrencyBalanceResponseObject entries. The getters return the bound values directly.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model of the cross-margin account reply. The totals and the margin level map to double,
 * while each asset's amounts stay decimal strings.
 */
public class BNCMarginBalanceResponse extends BNCAPIResponseBaseObject {

    /**
     * A primitive double: a missing key leaves 0, which looks the same as a real level of 0.
     */
    @SerializedName("marginLevel")
    double marginLevel;
    @SerializedName("totalAssetOfBtc")
    double totalAssetOfBtc;
    @SerializedName("totalLiabilityOfBtc")
    double totalLiabilityOfBtc;
    @SerializedName("totalNetAssetOfBtc")
    double totalNetAssetOfBtc;
    /**
     * Null when the reply has no userAssets key. The getter returns this same list, so a caller's
     * changes show up here.
     */
    @SerializedName("userAssets")
    ArrayList<CurrencyBalanceResponseObject> userAssets;

    public double getMarginLevel() { return marginLevel; }

    public double getTotalAssetOfBtc() { return totalAssetOfBtc; }

    public double getTotalLiabilityOfBtc() { return totalLiabilityOfBtc; }

    public double getTotalNetAssetOfBtc() { return totalNetAssetOfBtc; }

    public ArrayList<CurrencyBalanceResponseObject> getUserAssets() { return userAssets; }

    /**
     * The element type Gson builds for each userAssets entry. Its amount fields are null when
     * their key is absent.
     */
    public static class CurrencyBalanceResponseObject {
        @SerializedName("asset")
        String asset;
        @SerializedName("free")
        String free;
        @SerializedName("locked")
        String locked;
        @SerializedName("borrowed")
        String borrowed;
        @SerializedName("interest")
        String interest;
        /**
         * netAsset is bound as given and not worked out here from free, locked, borrowed and
         * interest.
         */
        @SerializedName("netAsset")
        String netAsset;

        public String getAsset() { return asset; }

        public String getFree() { return free; }

        public String getLocked() { return locked; }

        public String getBorrowed() { return borrowed; }

        public String getInterest() { return interest; }

        public String getNetAsset() { return netAsset; }
    }
}
