/*
 * Gson model for creating an isolated margin account; isAccountCreated reports the JSON success
 * flag, which stays false when absent.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCCreateMarginIsoAccountResponse extends BNCAPIResponseBaseObject {

    @SerializedName("success")
    private boolean success;
    @SerializedName("symbol")
    private String symbol;

    public boolean isAccountCreated() {
        return success;
    }

}
