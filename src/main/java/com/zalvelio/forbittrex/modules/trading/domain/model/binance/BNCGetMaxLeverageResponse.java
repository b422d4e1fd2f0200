package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One symbol's notional brackets from the futures leverage-bracket reply. The leverage the
 * callers read is the highest initial leverage over the brackets.
 */
public class BNCGetMaxLeverageResponse extends BNCAPIResponseBaseObject {

    @SerializedName("symbol")
    String symbol;

    @SerializedName("brackets")
    ArrayList<Bracket> brackets;

    /**
     * The highest initialLeverage of the brackets as text, e.g. "125"; "" when there are none.
     */
    public String getLeverage() {
        int max = 0;
        if (brackets != null) {
            for (Bracket bracket : brackets) {
                max = Math.max(max, bracket.initialLeverage);
            }
        }
        return max > 0 ? String.valueOf(max) : "";
    }

    public static class Bracket {
        @SerializedName("initialLeverage")
        int initialLeverage;
    }
}
