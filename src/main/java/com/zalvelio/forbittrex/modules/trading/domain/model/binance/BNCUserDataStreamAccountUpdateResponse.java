package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCUserDataStreamAccountUpdateResponse extends BNCAPIResponseBaseObject {

    @SerializedName("e")
    private String eventType; // Event Type

    @SerializedName("E")
    private String eventTime; // Event Time

    @SerializedName("u")
    private String updateId; // Time of last account update

    @SerializedName("B")
    private ArrayList<AccountUpdateBalanceObject> balances; // Balances Array

    /**
     * Returns the stored list itself, not a copy. It is null when "B" was absent.
     */
    public ArrayList<AccountUpdateBalanceObject> getBalances() {
        return this.balances;
    }

    /**
     * Free and locked amounts stay strings, so callers parse them themselves.
     */
    public class AccountUpdateBalanceObject {
        @SerializedName("a")
        String asset; // Asset

        @SerializedName("f")
        String freeBalance;  // Free

        @SerializedName("l")
        String lockedBalance;  // Locked

        public String getAsset() {
            return this.asset;
        }

        public String getFreeBalance() {
            return this.freeBalance;
        }

        public String getLockedBalance() {
            return this.lockedBalance;
        }
    }
}
