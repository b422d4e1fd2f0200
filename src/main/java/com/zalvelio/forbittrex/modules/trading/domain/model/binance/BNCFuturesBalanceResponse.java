/*
 * Holds one parsed futures account reply for reading. Gson matches each JSON key to the field
 * named in its SerializedName annotation and fills the two lists with one nested object per array
 * element; callers then read values through the getters. No method changes state after parsing,
 * and the isolated balance of an asset is the only computed value. A key missing from the reply
 * leaves its double at 0, its boolean false and its list null.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model of the futures account reply (USD-M and COIN-M): account totals, one entry per
 * margin asset and one per symbol and position side. Amounts arrive as decimal strings and are
 * bound to double; COIN-M replies carry no totals, which then stay 0.
 */
public class BNCFuturesBalanceResponse extends BNCAPIResponseBaseObject {

    /**
     * A reply lacking any of these total keys still parses and that total simply reads 0, so a 0
     * here cannot be told apart from an absent value.
     */
    @SerializedName("totalWalletBalance")
    double totalWalletBalance;
    @SerializedName("totalUnrealizedProfit")
    double totalUnrealizedProfit;
    @SerializedName("totalInitialMargin")
    double totalInitialMargin;
    @SerializedName("totalMaintMargin")
    double totalMaintMargin;
    @SerializedName("totalMarginBalance")
    double totalMarginBalance;
    @SerializedName("totalPositionInitialMargin")
    double totalPositionInitialMargin;
    @SerializedName("availableBalance")
    double availableBalance;
    /**
     * Both list getters return these lists themselves, not copies, so a caller that adds or
     * removes entries changes this response; check for null before iterating, since an absent key
     * leaves the field null.
     */
    @SerializedName("assets")
    ArrayList<AssetResponseObject> assets;
    @SerializedName("positions")
    ArrayList<AssetResponsePositions> positions;

    public double getTotalWalletBalance() { return totalWalletBalance; }

    public double getTotalUnrealizedProfit() { return totalUnrealizedProfit; }

    public double getTotalInitialMargin() { return totalInitialMargin; }

    public double getTotalMaintMargin() { return totalMaintMargin; }

    public double getTotalMarginBalance() { return totalMarginBalance; }

    public double getTotalPositionInitialMargin() { return totalPositionInitialMargin; }

    public double getAvailableBalance() { return availableBalance; }

    public ArrayList<AssetResponseObject> getAssets() { return assets; }

    public ArrayList<AssetResponsePositions> getPositions() { return positions; }

    /**
     * Declared static so Gson can create each entry without an enclosing response instance.
     */
    public static class AssetResponseObject {
        @SerializedName("asset")
        String asset;
        @SerializedName("walletBalance")
        double walletBalance;
        @SerializedName("unrealizedProfit")
        double unrealizedProfit;
        @SerializedName("marginBalance")
        double marginBalance;
        @SerializedName("availableBalance")
        double availableBalance;
        @SerializedName("maxWithdrawAmount")
        double maxWithdrawAmount;
        /**
         * getIsolatedBalance subtracts this value from walletBalance, so if the key is missing the
         * whole wallet counts as isolated, e.g. 100 - 0 = 100.
         */
        @SerializedName("crossWalletBalance")
        double crossWalletBalance;
        @SerializedName("crossUnPnl")
        double crossUnPnl;

        public String getAsset() { return asset; }

        public double getWalletBalance() { return walletBalance; }

        public double getUnrealizedProfit() { return unrealizedProfit; }

        public double getMarginBalance() { return marginBalance; }

        public double getAvailableBalance() { return availableBalance; }

        public double getMaxWithdrawAmount() { return maxWithdrawAmount; }

        public double getCrossWalletBalance() { return crossWalletBalance; }

        public double getCrossUnPnl() { return crossUnPnl; }

        /**
         * The part of the wallet held by isolated positions: wallet balance less cross wallet
         * balance, e.g. 100 - 70 = 30.
         */
        public double getIsolatedBalance() { return walletBalance - crossWalletBalance; }
    }

    /**
     * Static for the same reason as AssetResponseObject; each instance maps exactly one element of
     * the positions array and is filled independently of the others.
     */
    public static class AssetResponsePositions {
        @SerializedName("symbol")
        String symbol;
        @SerializedName("positionSide")
        String positionSide;
        /**
         * Read straight from a JSON boolean; when the key is absent the position reads as not
         * isolated.
         */
        @SerializedName("isolated")
        boolean isolated;
        @SerializedName("leverage")
        double leverage;
        @SerializedName("entryPrice")
        double entryPrice;
        @SerializedName("positionAmt")
        double positionAmt;
        @SerializedName("initialMargin")
        double initialMargin;
        @SerializedName("maintMargin")
        double maintMargin;
        @SerializedName("positionInitialMargin")
        double positionInitialMargin;
        @SerializedName("openOrderInitialMargin")
        double openOrderInitialMargin;
        @SerializedName("unrealizedProfit")
        double unrealizedProfit;
        @SerializedName("maxNotional")
        double maxNotional;
        /**
         * Reported per position and separate from the asset-level figure that getIsolatedBalance
         * derives; nothing here reconciles the two.
         */
        @SerializedName("isolatedWallet")
        double isolatedWallet;

        public String getSymbol() { return symbol; }

        public String getPositionSide() { return positionSide; }

        public boolean isIsolated() { return isolated; }

        public double getLeverage() { return leverage; }

        public double getEntryPrice() { return entryPrice; }

        public double getPositionAmt() { return positionAmt; }

        public double getInitialMargin() { return initialMargin; }

        public double getMaintMargin() { return maintMargin; }

        public double getPositionInitialMargin() { return positionInitialMargin; }

        public double getOpenOrderInitialMargin() { return openOrderInitialMargin; }

        public double getUnrealizedProfit() { return unrealizedProfit; }

        public double getMaxNotional() { return maxNotional; }

        public double getIsolatedWallet() { return isolatedWallet; }
    }
}
