/*
 * Holds a reply that carries an amount as a double and a type code as an int.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCUpdateMarginTypeResponse extends BNCAPIResponseBaseObject {

    @SerializedName("amount")
    double amount;

    @SerializedName("type")
    int type;
}
