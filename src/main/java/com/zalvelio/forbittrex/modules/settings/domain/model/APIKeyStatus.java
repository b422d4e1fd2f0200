package com.zalvelio.forbittrex.modules.settings.domain.model;

/**
 * The result of checking one stored API key: its slot, the trading mode it was checked for, and
 * whether the exchange accepted it.
 */
public class APIKeyStatus {
    final int keyIndex;
    final String tradingMode;
    final boolean valid;

    public APIKeyStatus(int keyIndex, String tradingMode, boolean valid) {
        this.keyIndex = keyIndex;
        this.tradingMode = tradingMode;
        this.valid = valid;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public String getTradingMode() {
        return tradingMode;
    }

    public boolean isValid() {
        return valid;
    }
}
