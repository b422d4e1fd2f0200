/*
 * Gson target for an order placement reply: a top-level symbol, ids and transaction time, plus an
 * orders list whose entries each carry their own symbol and ids.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCSellOrderResponse extends BNCAPIResponseBaseObject {
	@SerializedName("symbol")
	String symbol;

	@SerializedName("orderId")
	long orderId;

	@SerializedName("clientOrderId")
	String clientOrderId;

	@SerializedName("transactTime")
	double transactTime;

	@SerializedName("orders")
	ArrayList<OrderResponseObject> orders;

	public long getOrderId() {
		return orderId;
	}

	/**
	 * Returns the raw ArrayList type, so callers get Object elements and must cast to
	 * OrderResponseObject to call getOrderId.
	 */
	public ArrayList getOrders() {
		return orders;
	}

	public class OrderResponseObject {
		@SerializedName("symbol")
		String symbol;

		@SerializedName("orderId")
		long orderId;

		@SerializedName("clientOrderId")
		String clientOrderId;

		public long getOrderId() {
			return orderId;
		}
	}
}
