package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Fields are package-private with no getters, so only code in this package reads them.
 */
public class BNCSymbolPriceResponse extends BNCAPIResponseBaseObject {

    @SerializedName("symbol")
    @Expose
    String symbol;

    @SerializedName("price")
    @Expose
    String price;
}
