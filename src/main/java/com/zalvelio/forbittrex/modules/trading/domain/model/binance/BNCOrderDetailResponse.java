/*
 * Gson target for a single order's detail, with amounts and prices kept as strings and ids and
 * times as longs. Getters return fields unchanged. hasOrderListId and hasTrailingDelta derive
 * flags the same way as in BNCOpenOrdersResponse.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCOrderDetailResponse extends BNCAPIResponseBaseObject {
	@SerializedName("avgPrice")
	String avgPrice;

	@SerializedName("clientOrderId")
	String clientOrderId;

	/**
	 * Unlike BNCOpenOrdersResponse, only the cummulativeQuoteQty key is read here, with no
	 * cumQuote alternate, so a payload using cumQuote leaves this null.
	 */
	@SerializedName("cummulativeQuoteQty")
	String cummulativeQuoteQty;

	@SerializedName("executedQty")
	String executedQty;

	@SerializedName("icebergQty")
	String icebergQty;

	@SerializedName("isWorking")
	boolean isWorking;

	@SerializedName("orderId")
	long orderId;

	@SerializedName("orderListId")
	long orderListId;

	@SerializedName("origQty")
	String origQty;

	/**
	 * origQuoteOrderQty, selfTradePreventionMode, icebergQty and workingTime are filled by Gson
	 * but have no getter.
	 */
	@SerializedName("origQuoteOrderQty")
	String origQuoteOrderQty;

	@SerializedName("price")
	String price;

	@SerializedName("selfTradePreventionMode")
	String selfTradePreventionMode;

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

	@SerializedName("trailingDelta")
	String trailingDelta;

	@SerializedName("trailingTime")
	String trailingTime;

	@SerializedName("type")
	String type;

	@SerializedName("updateTime")
	long updateTime;

	@SerializedName("workingTime")
	long workingTime;

	public String getAvgPrice() {
		return avgPrice;
	}

	public String getClientOrderId() {
		return clientOrderId;
	}

	public String getCummulativeQuoteQty() {
		return cummulativeQuoteQty;
	}

	public String getExecutedQty() {
		return executedQty;
	}

	public long getOrderId() {
		return orderId;
	}

	public long getOrderListId() {
		return orderListId;
	}

	public String getOrigQty() {
		return origQty;
	}

	public String getPrice() {
		return price;
	}

	public String getSide() {
		return side;
	}

	public String getStatus() {
		return status;
	}

	public String getStopPrice() {
		return stopPrice;
	}

	public String getSymbol() {
		return symbol;
	}

	public long getTime() {
		return time;
	}

	public String getTimeInForce() {
		return timeInForce;
	}

	public String getTrailingDelta() {
		return trailingDelta;
	}

	public String getTrailingTime() {
		return trailingTime;
	}

	public String getType() {
		return type;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	/**
	 * orderListId is 0 when the key is absent, giving false; only a positive id returns true.
	 */
	public boolean hasOrderListId(){
		return orderListId > 0;
	}

	/**
	 * Null and an empty string both give false; any other text gives true.
	 */
	public boolean hasTrailingDelta(){
		return trailingDelta != null && !trailingDelta.isEmpty();
	}

	public boolean isWorking() {
		return isWorking;
	}
}
