/*
 * Gson target holding a symbol and its price as text; only the symbol has a getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCMarketsResponse extends BNCAPIResponseBaseObject {
	@SerializedName("symbol")
	private String symbol;

	@SerializedName("price")
	private String price;

	public String getSymbol() {
		return symbol;
	}
}
