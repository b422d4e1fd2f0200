/*
 * Holds a leverage reply: the leverage as an int, plus the symbol and the maximum notional value
 * as strings.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCUpdateLeverageResponse extends BNCAPIResponseBaseObject {

    @SerializedName("leverage")
    int leverage;

    @SerializedName("maxNotionalValue")
    String maxNotionalValue;

    @SerializedName("symbol")
    String symbol;
}
