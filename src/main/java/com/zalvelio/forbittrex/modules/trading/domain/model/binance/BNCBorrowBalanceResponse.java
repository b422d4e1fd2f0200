/*
 * Gson model for a borrow reply that holds only a transaction id beside the inherited code and
 * message.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCBorrowBalanceResponse extends BNCAPIResponseBaseObject {

    @SerializedName("tranId")
    private String tranId;


}
