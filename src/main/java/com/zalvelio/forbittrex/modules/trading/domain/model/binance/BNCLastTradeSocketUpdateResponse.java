package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

/**
 * One aggTrade stream message; the callers read the symbol and the trade price.
 */
public class BNCLastTradeSocketUpdateResponse extends BNCAPIResponseBaseObject {

    @SerializedName("s")
    private String symbol; // Symbol

    @SerializedName("p")
    private String price; // Price

    public String getSymbol() { return this.symbol; }

    public String getPrice() { return this.price; }
}
