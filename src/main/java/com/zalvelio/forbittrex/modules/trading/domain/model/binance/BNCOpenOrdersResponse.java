/*
 * Gson target for one open order record that takes both spot and futures order keys, so one type
 * accepts either payload. Keys a payload lacks stay null, 0 or false. Most getters return fields
 * unchanged. hasOrderListId and hasTrailingDelta derive flags from the order-list id and the
 * trailing delta.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCOpenOrdersResponse extends BNCAPIResponseBaseObject {
	@SerializedName("activatePrice")
	String activatePrice;

	@SerializedName("clientOrderId")
	String clientOrderId;

	/**
	 * Boolean flags such as closePosition, isWorking and reduceOnly read false when their key is
	 * absent from the payload.
	 */
	@SerializedName("closePosition")
	boolean closePosition;

	@SerializedName("executedQty")
	String executedQty;

	// spot orders name the quote total "cummulativeQuoteQty", futures orders "cumQuote"
	@SerializedName(value = "cummulativeQuoteQty", alternate = "cumQuote")
	String cummulativeQuoteQty;

	@SerializedName("icebergQty")
	String icebergQty;

	@SerializedName("isWorking")
	boolean isWorking;

	/**
	 * Ids and times are longs, so a missing key reads as 0 rather than null.
	 */
	@SerializedName("orderId")
	long orderId;

	@SerializedName("orderListId")
	long orderListId;

	@SerializedName("origQty")
	String origQty;

	@SerializedName("price")
	String price;

	@SerializedName("priceRate")
	String priceRate;

	@SerializedName("reduceOnly")
	boolean reduceOnly;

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

	@SerializedName("workingType")
	String workingType;

	public boolean isWorking() {
		return isWorking;
	}

	public String getActivatePrice() {
		return activatePrice;
	}

	public String getClientOrderId() {
		return clientOrderId;
	}

	public boolean isClosePosition() {
		return closePosition;
	}

	public String getExecutedQty() {
		return executedQty;
	}

	public String getCummulativeQuoteQty() {
		return cummulativeQuoteQty;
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

	public String getPriceRate() {
		return priceRate;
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

	public String getWorkingType() {
		return workingType;
	}

	/**
	 * A missing orderListId leaves 0, so this returns false; -1 also counts as no list, while 5
	 * counts as one.
	 */
	public boolean hasOrderListId(){
		return orderListId > 0;
	}

	public boolean isReduceOnly() {
		return reduceOnly;
	}

	/**
	 * False for null and for an empty string; any other text, even "0", counts as a trailing
	 * delta.
	 */
	public boolean hasTrailingDelta(){
		return trailingDelta != null && !trailingDelta.isEmpty();
	}
}
