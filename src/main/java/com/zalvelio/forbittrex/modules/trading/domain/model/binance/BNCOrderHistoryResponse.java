/*
 * Gson target for one historical order, holding its ids, quantities, price, side, status and type
 * as received. No getters are defined, so the package-private fields are read only from the same
 * package.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCOrderHistoryResponse extends BNCAPIResponseBaseObject {
	@SerializedName("clientOrderId")
	String clientOrderId;

	@SerializedName("executedQty")
	String executedQty;

	@SerializedName("icebergQty")
	String icebergQty;

	/**
	 * orderId is a long here, while BNCOrderTradeResponse keeps orderId as a string.
	 */
	@SerializedName("orderId")
	long orderId;

	@SerializedName("origQty")
	String origQty;

	@SerializedName("price")
	String price;

	@SerializedName("side")
	String side;

	@SerializedName("status")
	String status;

	@SerializedName("stopPrice")
	String stopPrice;

	@SerializedName("symbol")
	String symbol;

	@SerializedName("time")
	long time;

	@SerializedName("timeInForce")
	String timeInForce;

	@SerializedName("type")
	String type;
}
