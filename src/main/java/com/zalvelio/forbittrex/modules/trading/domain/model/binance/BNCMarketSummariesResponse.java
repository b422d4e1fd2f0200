/*
 * Gson target for one market summary entry. Prices and volumes stay strings exactly as sent, while
 * priceChangePercent and count are doubles. Each getter returns its field unchanged, so callers
 * parse the string prices themselves.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCMarketSummariesResponse extends BNCAPIResponseBaseObject {
	@SerializedName("symbol")
	String symbol;

	/**
	 * priceChange is filled by Gson but has no getter.
	 */
	@SerializedName("priceChange")
	String priceChange;

	/**
	 * As a primitive double, a missing key yields 0.0 rather than null, unlike the string fields
	 * around it.
	 */
	@SerializedName("priceChangePercent")
	double priceChangePercent;

	@SerializedName("lastPrice")
	String lastPrice;

	@SerializedName("openPrice")
	String openPrice;

	@SerializedName("highPrice")
	String highPrice;

	@SerializedName("lowPrice")
	String lowPrice;

	@SerializedName("volume")
	String volume;

	@SerializedName("quoteVolume")
	String quoteVolume;

	/**
	 * count is stored as a double, so getCount returns a trade count as a floating value.
	 */
	@SerializedName("count")
	double count;

	@SerializedName("askPrice")
	String askPrice;

	@SerializedName("bidPrice")
	String bidPrice;

	@SerializedName("baseVolume")
	String baseVolume;

	public String getAskPrice() {
		return askPrice;
	}

	public String getBaseVolume() {
		return baseVolume;
	}

	public String getBidPrice() {
		return bidPrice;
	}

	public double getCount() {
		return count;
	}

	public String getHighPrice() {
		return highPrice;
	}

	public String getLastPrice() {
		return lastPrice;
	}

	public String getLowPrice() {
		return lowPrice;
	}

	public String getOpenPrice() {
		return openPrice;
	}

	public double getPriceChangePercent() {
		return priceChangePercent;
	}

	public String getQuoteVolume() {
		return quoteVolume;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getVolume() {
		return volume;
	}
}
