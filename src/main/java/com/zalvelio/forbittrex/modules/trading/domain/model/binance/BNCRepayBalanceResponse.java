/*
 * Gson target for a repay result whose transaction id is private with no getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCRepayBalanceResponse extends BNCAPIResponseBaseObject {
	@SerializedName("tranId")
	private String tranId;
}
