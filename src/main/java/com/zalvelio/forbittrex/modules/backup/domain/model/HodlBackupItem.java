package com.zalvelio.forbittrex.modules.backup.domain.model;

/**
 * A saved copy of the HODL list, known by the symbol (the account key) it was saved under.
 */
public class HodlBackupItem {
    String symbol;

    public String getSymbol() {
        return symbol;
    }
}
