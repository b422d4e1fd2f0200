/*
 * Gson target for an order book update message with single-letter keys: U and u fill the first and
 * last update ids, s the symbol, and a and b hold price levels as raw JSON arrays. Only asks, bids
 * and the last update id have getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCOrderBookUpdateResponse extends BNCAPIResponseBaseObject {

	@SerializedName("U")
	private double firstUpdateId;

	@SerializedName("u")
	private double lastUpdateId;

	@SerializedName("s")
	private String symbol;

	@SerializedName("a")
	private ArrayList<JsonArray> asks;

	@SerializedName("b")
	private ArrayList<JsonArray> bids;

	public ArrayList<JsonArray> getAsks() {
		return asks;
	}

	public ArrayList<JsonArray> getBids() {
		return bids;
	}

	public double getLastUpdateId() {
		return lastUpdateId;
	}
}
