/*
 * Gson target for a response whose data key holds a list of market summary entries, each
 * describing a symbol's assets, trading limits and price range. The data list is private and
 * neither class defines a getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCMarketSummariesResponseOld extends BNCAPIResponseBaseObject {
	@SerializedName("data")
	private ArrayList<MarketSummary> data;

	/**
	 * Numeric types are mixed: minTrade, tickSize, open and volume stay strings while high, low,
	 * close and prevClose are doubles, and activeBuy is an int but activeSell a double.
	 */
	public class MarketSummary {
		@SerializedName("symbol")
		String symbol;

		@SerializedName("status")
		String status;

		@SerializedName("baseAsset")
		String baseAsset;

		@SerializedName("baseAssetUnit")
		String baseAssetUnit;

		@SerializedName("baseAssetName")
		String baseAssetName;

		@SerializedName("withdrawFee")
		double withdrawFee;

		@SerializedName("minTrade")
		String minTrade;

		@SerializedName("minQty")
		double minQty;

		@SerializedName("tickSize")
		String tickSize;

		@SerializedName("matchingUnitType")
		String matchingUnitType;

		@SerializedName("quoteAsset")
		String quoteAsset;

		@SerializedName("quoteAssetName")
		String quoteAssetName;

		@SerializedName("quoteAssetUnit")
		String quoteAssetUnit;

		@SerializedName("volume")
		String volume;

		/**
		 * Primitive fields such as active, decimalPlaces and the prices stay false or 0 when their
		 * key is absent.
		 */
		@SerializedName("active")
		boolean active;

		@SerializedName("activeBuy")
		int activeBuy;

		@SerializedName("activeSell")
		double activeSell;

		@SerializedName("decimalPlaces")
		int decimalPlaces;

		@SerializedName("high")
		double high;

		@SerializedName("low")
		double low;

		@SerializedName("lastAggTradeId")
		double lastAggTradeId;

		@SerializedName("tradedMoney")
		double tradedMoney;

		@SerializedName("open")
		String open;

		@SerializedName("close")
		double close;

		@SerializedName("prevClose")
		double prevClose;
	}
}
