/*
 * Holds a futures account update push as a small tree. The top object keeps the event type and
 * times, and its "a" object holds a reason plus lists of balance and position entries. Each entry
 * keeps its values as strings. Callers walk getEvent, then getBalances or getPositions, then the
 * entry getters, and any level can be null when its key was absent. Short keys such as "wb", "cw",
 * "pa" and "ep" are matched exactly and case-sensitively.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCWSFuturesUserAccountUpdateResponse extends BNCAPIResponseBaseObject {

    @SerializedName("e")
    private String eventType; // Event type

    @SerializedName("E")
    private String eventTime; // Event time

    @SerializedName("T")
    private String transactionTime; // Transaction Time

    @SerializedName("a")
    private EventObject event; // Event Object

    /**
     * Null if the message had no "a" object.
     */
    public EventObject getEvent() {
        return this.event;
    }

    public class EventObject{

        @SerializedName("m")
        private String reasonType; // Event Reason Type

        @SerializedName("B")
        private ArrayList<BalanceObject> balances; // Balances

        @SerializedName("P")
        private ArrayList<PositionObject> positions; // Positions

        /**
         * Both getters return the stored list directly.
         */
        public ArrayList<BalanceObject> getBalances() {
            return this.balances;
        }

        /**
         * Returned directly: an empty JSON array gives an empty list, and an absent "P" key gives
         * null.
         */
        public ArrayList<PositionObject> getPositions() {
            return this.positions;
        }
    }

    /**
     * One asset's wallet and cross wallet balances as text, such as "1000.50"; parse them before
     * comparing.
     */
    public class BalanceObject{
        @SerializedName("a")
        private String asset; // Asset

        @SerializedName("wb")
        private String walletBalance; // Wallet Balance

        @SerializedName("cw")
        private String crossWalletBalance; // Cross Wallet Balance

        @SerializedName("bc")
        private String balanceChange; // Balance Change

        public String getAsset() {
            return this.asset;
        }

        public String getCrossWalletBalance() {
            return this.crossWalletBalance;
        }

        public String getWalletBalance() {
            return this.walletBalance;
        }
    }

    /**
     * One position per entry, keyed by symbol. Every value, including entry price, unrealized
     * profit and margin type, is a string the caller must parse or compare as text.
     */
    public class PositionObject{
        @SerializedName("s")
        private String symbol; // Symbol

        @SerializedName("pa")
        private String positionAmount; // Position Amount

        @SerializedName("ep")
        private String entryPrice; // Entry Price

        @SerializedName("cr")
        private String cumulativeRealized; // Accumulated Realized

        @SerializedName("up")
        private String unrealizedProfit; // Unrealized PnL

        @SerializedName("mt")
        private String marginType; // Margin Type

        @SerializedName("iw")
        private String isolatedWallet; // Isolated Wallet

        @SerializedName("ps")
        private String positionSide; // Position Side

        public String getEntryPrice() {
            return this.entryPrice;
        }

        public String getIsolatedWallet() {
            return this.isolatedWallet;
        }

        public String getMarginType() {
            return this.marginType;
        }

        public String getPositionAmount() {
            return this.positionAmount;
        }

        public String getPositionSide() {
            return this.positionSide;
        }

        public String getSymbol() {
            return this.symbol;
        }

        public String getUnrealizedProfit() {
            return this.unrealizedProfit;
        }
    }
}
