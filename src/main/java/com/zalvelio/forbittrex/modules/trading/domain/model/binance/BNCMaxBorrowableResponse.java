/*
 * Gson target for a maximum borrowable amount, kept as the string sent so the caller chooses how
 * to parse it.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCMaxBorrowableResponse extends BNCAPIResponseBaseObject {
	@SerializedName("amount")
	private String amount;

	public String getAmount() {
		return amount;
	}
}
