package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One symbol's last price, an element of the ticker price list.
 */
public class BNCLastPriceResponse extends BNCAPIResponseBaseObject {

    @SerializedName("symbol")
    @Expose
    String symbol;

    @SerializedName("price")
    @Expose
    String price;

    public String getSymbol() { return symbol; }

    public String getPrice() { return price; }
}
