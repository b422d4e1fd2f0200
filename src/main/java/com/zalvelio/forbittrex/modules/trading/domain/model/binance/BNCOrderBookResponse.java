package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Each entry of asks and bids is kept as a raw JSON array, one per price level, for callers to
 * unpack.
 */
public class BNCOrderBookResponse extends BNCAPIResponseBaseObject {

	@Expose
	@SerializedName("lastUpdateId")
	private double lastUpdateId;

	@Expose
	@SerializedName("asks")
	private ArrayList<JsonArray> asks;

	@Expose
	@SerializedName("bids")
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
