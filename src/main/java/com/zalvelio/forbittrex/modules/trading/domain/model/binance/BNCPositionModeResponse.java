/*
 * Gson target holding a single dualSidePosition flag, which is false when the key is absent.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

public class BNCPositionModeResponse extends BNCAPIResponseBaseObject {
	@SerializedName("dualSidePosition")
	private boolean dualSidePosition;

	public boolean isDualSidePosition() {
		return dualSidePosition;
	}
}
