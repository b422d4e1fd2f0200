/*
 * Maps the isolated-margin account balance JSON through Gson into account-wide totals in BTC and
 * an assets list with one entry per pair. Each entry pairs a base and a quote asset balance.
 * Callers go from getAssets to each entry's getBaseAsset or getQuoteAsset, then to the amount
 * getters on those balances.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BNCMarginIsoBalanceResponse extends BNCAPIResponseBaseObject {
	/**
	 * The three BTC totals are parsed as doubles, unlike the per-asset amounts below, which stay
	 * strings; a key absent from the JSON leaves the total at 0.0.
	 */
	@SerializedName("totalAssetOfBtc")
	double totalAssetOfBtc;
	@SerializedName("totalLiabilityOfBtc")
	double totalLiabilityOfBtc;
	@SerializedName("totalNetAssetOfBtc")
	double totalNetAssetOfBtc;
	@SerializedName("assets")
	private ArrayList<CurrencyBalanceIsoResponseObject> assets;

	/**
	 * It is null when the JSON has no "assets" key.
	 */
	public ArrayList<CurrencyBalanceIsoResponseObject> getAssets() {
		return assets;
	}

	public double getTotalAssetOfBtc() {
		return totalAssetOfBtc;
	}

	public double getTotalLiabilityOfBtc() {
		return totalLiabilityOfBtc;
	}

	public double getTotalNetAssetOfBtc() {
		return totalNetAssetOfBtc;
	}

	/**
	 * One pair from the assets list; only the margin level and the two asset balances have
	 * getters. The margin level is kept as raw text, so comparing levels needs parsing first.
	 */
	public class CurrencyBalanceIsoResponseObject {
		@SerializedName("baseAsset")
		BalanceIsoAssetObject baseAsset;

		@SerializedName("indexPrice")
		String indexPrice;

		@SerializedName("isolatedCreated")
		boolean isolatedCreated;

		@SerializedName("liquidatePrice")
		String liquidatePrice;

		@SerializedName("liquidateRate")
		String liquidateRate;

		@SerializedName("marginLevel")
		String marginLevel;

		@SerializedName("marginLevelStatus")
		String marginLevelStatus;

		@SerializedName("marginRatio")
		String marginRatio;

		@SerializedName("quoteAsset")
		BalanceIsoAssetObject quoteAsset;

		@SerializedName("symbol")
		String symbol;

		@SerializedName("tradeEnabled")
		boolean tradeEnabled;

		public BalanceIsoAssetObject getBaseAsset() {
			return baseAsset;
		}

		public String getMarginLevel() {
			return marginLevel;
		}

		public BalanceIsoAssetObject getQuoteAsset() {
			return quoteAsset;
		}
	}

	/**
	 * Balance of one side of an isolated pair; every amount is a string as received, so arithmetic
	 * on borrowed, free, interest or netAsset needs parsing, and a missing key gives null rather
	 * than zero.
	 */
	public class BalanceIsoAssetObject {
		@SerializedName("asset")
		String asset;

		@SerializedName("borrowEnabled")
		boolean borrowEnabled;

		@SerializedName("borrowed")
		String borrowed;

		@SerializedName("free")
		String free;

		@SerializedName("interest")
		String interest;

		@SerializedName("locked")
		String locked;

		@SerializedName("netAsset")
		String netAsset;

		@SerializedName("netAssetOfBtc")
		String netAssetOfBtc;

		@SerializedName("repayEnabled")
		boolean repayEnabled;

		@SerializedName("totalAsset")
		String totalAsset;

		public String getAsset() {
			return asset;
		}

		public String getBorrowed() {
			return borrowed;
		}

		public String getFree() {
			return free;
		}

		public String getInterest() {
			return interest;
		}

		public String getNetAsset() {
			return netAsset;
		}

		public String getTotalAsset() {
			return totalAsset;
		}
	}
}
