/*
 * One income entry is filled only through its setters. Callers read the type, amount, asset and
 * symbol back as the exchange's text. Time and transactionId are stored but have no getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * One entry of the futures income history: time, income type, amount, asset, symbol and the
 * exchange's transaction id.
 */
public class TransactionHistoryResponse {
    long time;
    String type;
    /**
     * Kept as text, so callers that need a number must parse it themselves; nothing here checks
     * that it parses.
     */
    String amount;
    String asset;
    String symbol;
    /**
     * Only a setter exists, so this id is never read back from the object.
     */
    String transactionId;

    public TransactionHistoryResponse() {
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getAsset() {
        return asset;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
