/*
 * Gson target for one isolated-margin pair: its symbol, base and quote assets and three permission
 * flags, with only the symbol exposed through a getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCMarginIsoExchangeInfoResponse extends BNCAPIResponseBaseObject {
	@SerializedName("symbol")
	private String symbol;

	@SerializedName("base")
	private String base;

	@SerializedName("quote")
	private String quote;

	@SerializedName("isMarginTrade")
	private boolean isMarginTrade;

	@SerializedName("isBuyAllowed")
	private boolean isBuyAllowed;

	@SerializedName("isSellAllowed")
	private boolean isSellAllowed;

	public String getSymbol() {
		return symbol;
	}
}
