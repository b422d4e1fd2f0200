/*
 * Gson binds one income-history entry, and the getters return its fields as stored.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the futures income history (realized PnL, funding fee, commission, transfer...).
 */
public class BNCIncomeResponse extends BNCAPIResponseBaseObject {

    @SerializedName("symbol")
    String symbol;
    @SerializedName("incomeType")
    String incomeType;
    /**
     * The amount stays a decimal string, so it is not rounded by a double.
     */
    @SerializedName("income")
    String income;
    @SerializedName("asset")
    String asset;
    @SerializedName("info")
    String info;
    /**
     * A long, 0 when the key is absent.
     */
    @SerializedName("time")
    long time;
    /**
     * Ids are bound as strings, so callers compare them as text and never parse them.
     */
    @SerializedName("tranId")
    String tranId;
    @SerializedName("tradeId")
    String tradeId;

    public String getSymbol() { return symbol; }

    public String getIncomeType() { return incomeType; }

    public String getIncome() { return income; }

    public String getAsset() { return asset; }

    public String getInfo() { return info; }

    public long getTime() { return time; }

    public String getTranId() { return tranId; }

    public String getTradeId() { return tradeId; }
}
