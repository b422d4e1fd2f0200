/*
 * Gson model for an account balance reply: a list of per-asset balances plus commission rates,
 * account flags and a user id. The nested CurrencyBalanceResponseObject converts its string
 * amounts to doubles on request and returns 0 when parsing fails.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCBalanceResponse extends BNCAPIResponseBaseObject {

    @SerializedName("balances")
    @Expose
    private ArrayList<CurrencyBalanceResponseObject> balances;
    @SerializedName("buyerCommission")
    @Expose
    double buyerCommission;
    /**
     * canDeposit and canWithdraw are typed as strings, while canTrade is a boolean.
     */
    @SerializedName("canDeposit")
    @Expose
    String canDeposit;
    @SerializedName("canTrade")
    @Expose
    boolean canTrade;
    @SerializedName("canWithdraw")
    @Expose
    String canWithdraw;
    @SerializedName("makerCommission")
    @Expose
    double makerCommission;
    @SerializedName("sellerCommission")
    @Expose
    double sellerCommission;
    @SerializedName("takerCommission")
    @Expose
    double takerCommission;
    @SerializedName("uid")
    @Expose
    String uid;

    /**
     * Returns the list Gson built, or null when the reply has no balances array.
     */
    public ArrayList<CurrencyBalanceResponseObject> getBalances() {
        return balances;
    }

    public String getUid() {
        return uid;
    }

    public class CurrencyBalanceResponseObject {

        @SerializedName("asset")
        @Expose
        String asset;
        @SerializedName("free")
        @Expose
        String free;
        @SerializedName("locked")
        @Expose
        String locked;

        public String getAsset() {
            return asset;
        }

        public double getFreeValue() {
            double result = 0;
            // A null or non-numeric free string throws inside the try and leaves 0; for example
            // "0.25" gives 0.25.
            try { result = Double.valueOf(free);
            } catch (Exception e) { }
            return result;
        }

        public double getTotalValue() {
            double result = 0;
            // Both parts must parse or the sum is 0: free "1.5" with locked "0.5" gives 2.0, but a
            // null locked gives 0 even when free is valid.
            try { result = Double.valueOf(free) + Double.valueOf(locked);
            } catch (Exception e) { }
            return result;
        }

        public String getFree() {
            return free;
        }

        public String getLocked() {
            return locked;
        }

    }

}
