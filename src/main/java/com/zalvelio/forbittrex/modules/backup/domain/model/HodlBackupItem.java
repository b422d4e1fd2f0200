package com.zalvelio.forbittrex.modules.backup.domain.model;

/**
 * A saved copy of the HODL list, known by the symbol it was saved under: the trading mode whose
 * holdings it holds (the key of its items and of the sync that follows a restore).
 */
public class HodlBackupItem {
    String symbol;

    public HodlBackupItem(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
