/*
 * Gson target that takes both trade and futures order keys in one type, so keys a payload lacks
 * stay null, false or 0. Getters return fields as stored, except isLimitOrder, which tests the
 * type field.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCOrderTradeResponse extends BNCAPIResponseBaseObject {
	@SerializedName("activatePrice")
	String activatePrice;

	@SerializedName("avgPrice")
	String avgPrice;

	@SerializedName("clientOrderId")
	String clientOrderId;

	@SerializedName("closePosition")
	boolean closePosition;

	@SerializedName("executedQty")
	String executedQty;

	/**
	 * isMaker and isOrderMaker are filled from separate keys, "isMaker" and "maker", so callers
	 * must read the one their payload carries.
	 */
	@SerializedName("isMaker")
	boolean isMaker;

	@SerializedName("maker")
	boolean isOrderMaker;

	// spot trades name the flag "isBuyer", futures trades "buyer"
	@SerializedName(value = "isBuyer", alternate = "buyer")
	boolean isBuyer;

	@SerializedName("isBestMatch")
	boolean isBestMatch;

	/**
	 * orderId and id are strings, so Gson keeps a numeric JSON id as its text.
	 */
	@SerializedName("orderId")
	String orderId;

	@SerializedName("orderListId")
	long orderListId;

	@SerializedName("origType")
	String origType;

	@SerializedName("positionSide")
	String positionSide;

	@SerializedName("price")
	String price;

	@SerializedName("priceProtect")
	boolean priceProtect;

	@SerializedName("priceRate")
	String priceRate;

	@SerializedName("qty")
	String qty;

	@SerializedName("quoteQty")
	String quoteQty;

	@SerializedName("realizedPnl")
	String realizedPnl;

	@SerializedName("side")
	String side;

	@SerializedName("status")
	String status;

	@SerializedName("stopPrice")
	String stopPrice;

	@SerializedName("time")
	long time;

	@SerializedName("type")
	String type;

	@SerializedName("updateTime")
	long updateTime;

	@SerializedName("workingType")
	String workingType;

	@SerializedName("commission")
	String commission;

	@SerializedName("commissionAsset")
	String commissionAsset;

	@SerializedName("id")
	String id;

	/**
	 * cumQuote has its own field and no getter here, whereas BNCOpenOrdersResponse accepts it as
	 * an alternate key.
	 */
	@SerializedName("cumQuote")
	String cumQuote;

	public boolean isOrderMaker() {
		return isOrderMaker;
	}

	public boolean isMaker() {
		return isMaker;
	}

	public boolean isBuyer() {
		return isBuyer;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPrice() {
		return price;
	}

	public String getRealizedPnl() {
		return realizedPnl;
	}

	public String getSide() {
		return side;
	}

	public String getStatus() {
		return status;
	}

	public String getCommission() {
		return commission;
	}

	public String getCommissionAsset() {
		return commissionAsset;
	}

	public String getId() {
		return id;
	}

	public String getAvgPrice() {
		return avgPrice;
	}

	public String getClientOrderId() {
		return clientOrderId;
	}

	public String getStopPrice() {
		return stopPrice;
	}

	public long getTime() {
		return time;
	}

	public String getQty() {
		return qty;
	}

	public String getExecutedQty() {
		return executedQty;
	}

	/**
	 * True for a futures order of type LIMIT; false for other types and for trades, which carry
	 * no type.
	 */
	public boolean isLimitOrder() {
		// Calling equals on the literal keeps a null type from throwing. For example, null returns
		// false, "LIMIT" true and "limit" false, since the match is case-sensitive.
		return "LIMIT".equals(type);
	}
}
