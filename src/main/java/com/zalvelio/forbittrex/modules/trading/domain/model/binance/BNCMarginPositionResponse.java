/*
 * Gson target for one position record, mixing numbers parsed as double or int with values kept as
 * strings, such as the auto-add-margin flag, margin type, notional figures and position side.
 * Every getter returns its field unchanged.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCMarginPositionResponse extends BNCAPIResponseBaseObject {

		/**
		 * A numeric key missing from the JSON leaves its primitive field at 0, so a zero
		 * entryPrice or leverage can mean either absent or zero.
		 */
		@SerializedName("entryPrice")
		double entryPrice;

		/**
		 * Typed as String, so getIsAutoAddMargin returns the text as sent rather than a boolean.
		 */
		@SerializedName("isAutoAddMargin")
		String isAutoAddMargin;

		@SerializedName("isolatedMargin")
		double isolatedMargin;

		@SerializedName("isolatedWallet")
		double isolatedWallet;

		@SerializedName("leverage")
		int leverage;

		@SerializedName("liquidationPrice")
		double liquidationPrice;

		@SerializedName("marginType")
		String marginType;

		@SerializedName("markPrice")
		double markPrice;

		/**
		 * maxNotionalValue and notional stay strings while the other amounts are doubles, so
		 * convert them before any arithmetic.
		 */
		@SerializedName("maxNotionalValue")
		String maxNotionalValue;

		@SerializedName("notional")
		String notional;

		@SerializedName("positionAmt")
		double positionAmt;

		@SerializedName("positionSide")
		String positionSide;

		@SerializedName("symbol")
		String symbol;

		@SerializedName("unRealizedProfit")
		double unRealizedProfit;

	public double getEntryPrice() {
		return entryPrice;
	}

	public String getIsAutoAddMargin() {
		return isAutoAddMargin;
	}

	public double getIsolatedMargin() {
		return isolatedMargin;
	}

	public double getIsolatedWallet() {
		return isolatedWallet;
	}

	public int getLeverage() {
		return leverage;
	}

	public double getLiquidationPrice() {
		return liquidationPrice;
	}

	public String getMarginType() {
		return marginType;
	}

	public double getMarkPrice() {
		return markPrice;
	}

	public String getMaxNotionalValue() {
		return maxNotionalValue;
	}

	public String getNotional() {
		return notional;
	}

	public double getPositionAmt() {
		return positionAmt;
	}

	public String getPositionSide() {
		return positionSide;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getUnRealizedProfit() {
		return unRealizedProfit;
	}
}
