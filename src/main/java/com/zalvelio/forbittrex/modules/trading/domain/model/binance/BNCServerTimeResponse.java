/*
 * Gson target for the server time reply, a long that stays 0 when the key is absent.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCServerTimeResponse extends BNCAPIResponseBaseObject {
	@SerializedName("serverTime")
	private long serverTime;

	public long getServerTime() {
		return serverTime;
	}
}
