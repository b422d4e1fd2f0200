package com.zalvelio.forbittrex.modules.trading.domain.model.binance;

import com.google.gson.annotations.SerializedName;

/**
 * One kline stream message. The candle's values sit in the nested object "k"; the getters read
 * them from there, giving 0 when "k" is missing. Prices and volumes are bound to double.
 */
public class BNCKLineSocketUpdateResponse extends BNCAPIResponseBaseObject {

    @SerializedName("k")
    private KLine kline; // Kline

    public long getStartTime() { return kline == null ? 0 : kline.startTime; }

    public double getOpenPrice() { return kline == null ? 0 : kline.openPrice; }

    public double getClosePrice() { return kline == null ? 0 : kline.closePrice; }

    public double getHighPrice() { return kline == null ? 0 : kline.highPrice; }

    public double getLowPrice() { return kline == null ? 0 : kline.lowPrice; }

    public double getVolume() { return kline == null ? 0 : kline.volume; }

    public double getQuoteVolume() { return kline == null ? 0 : kline.quoteVolume; }

    static class KLine {
        @SerializedName("t")
        long startTime; // Kline start time

        @SerializedName("o")
        double openPrice; // Open price

        @SerializedName("c")
        double closePrice; // Close price

        @SerializedName("h")
        double highPrice; // High price

        @SerializedName("l")
        double lowPrice; // Low price

        @SerializedName("v")
        double volume; // Base asset volume

        @SerializedName("q")
        double quoteVolume; // Quote asset volume
    }
}
