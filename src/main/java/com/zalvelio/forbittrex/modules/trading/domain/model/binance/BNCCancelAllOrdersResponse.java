/*
 * Gson model for a cancel-all-orders reply holding a symbol and order ids; none of these fields
 * has a getter, so only the inherited code and message are readable.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCCancelAllOrdersResponse extends BNCAPIResponseBaseObject {

    @SerializedName("symbol")
    String symbol;
    @SerializedName("origClientOrderId")
    String origClientOrderId;
    @SerializedName("orderId")
    long orderId;
    @SerializedName("clientOrderId")
    String clientOrderId;

}
