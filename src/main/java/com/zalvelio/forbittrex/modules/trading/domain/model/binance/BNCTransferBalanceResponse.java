/*
 * Holds the transfer id from a reply, read from key "tranId" as a string.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCTransferBalanceResponse extends BNCAPIResponseBaseObject {

    @SerializedName("tranId")
    private String tranId;
}
