/*
 * Holds a futures account configuration push. Only its nested "ac" object is exposed, and that
 * object carries the symbol and the leverage, both as strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCWSFuturesUserAccountConfigUpdateResponse extends BNCAPIResponseBaseObject {

    @SerializedName("e")
    private String eventType; // Event type

    @SerializedName("E")
    private String eventTime; // Event time

    @SerializedName("T")
    private String transactionTime; // Transaction Time

    @SerializedName("ac")
    private AccountObject account; // Account Configuration

    /**
     * Null when the message has no "ac" object, so check it before calling the nested getters.
     */
    public AccountObject getAccount() {
        return this.account;
    }

    public class AccountObject{

        @SerializedName("s")
        private String symbol; // Symbol

        @SerializedName("l")
        private String leverage; // Leverage

        /**
         * The leverage stays text, such as "20"; parse it before doing arithmetic.
         */
        public String getLeverage() {
            return this.leverage;
        }
        public String getSymbol() {
            return this.symbol;
        }
    }
}
