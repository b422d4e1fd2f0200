/*
 * Gson target for a mark-price record whose prices and rates arrive as strings. Four getters turn
 * those strings into doubles and fall back to 0 when the text is missing or not a number. The
 * symbol and next funding time are returned as stored.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BNCMarkPriceResponse extends BNCAPIResponseBaseObject {

		@Expose
		@SerializedName("symbol")
		String symbol;

		@Expose
		@SerializedName("markPrice")
		String markPrice;

		@Expose
		@SerializedName("indexPrice")
		String indexPrice;

		@Expose
		@SerializedName("estimatedSettlePrice")
		String estimatedSettlePrice;

		@Expose
		@SerializedName("lastFundingRate")
		String lastFundingRate;

		/**
		 * interestRate and time are filled by Gson but have no getter.
		 */
		@Expose
		@SerializedName("interestRate")
		String interestRate;

		@Expose
		@SerializedName("nextFundingTime")
		long nextFundingTime;

		@Expose
		@SerializedName("time")
		long time;

	/**
	 * Double.valueOf throws on a null field or on text that is not a number, and the catch turns
	 * either into 0. For example, "27150.5" gives 27150.5 and null gives 0.0. The next three
	 * getters repeat this pattern.
	 */
	public double getEstimatedSettlePrice() {
		double price = 0;
		try {
			price = Double.valueOf(estimatedSettlePrice);
			return price;
		} catch (Exception e) {
			return price;
		}
	}

	public double getIndexPrice() {
		double price = 0;
		try {
			price = Double.valueOf(indexPrice);
			return price;
		} catch (Exception e) {
			return price;
		}
	}

	public double getLastFundingRate() {
		double price = 0;
		try {
			price = Double.valueOf(lastFundingRate);
			return price;
		} catch (Exception e) {
			return price;
		}
	}

	public double getMarkPrice() {
		double price = 0;
		try {
			price = Double.valueOf(markPrice);
			return price;
		} catch (Exception e) {
			return price;
		}
	}

	public long getNextFundingTime() {
		return nextFundingTime;
	}

	public String getSymbol() {
		return symbol;
	}
}
