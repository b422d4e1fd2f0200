/*
 * Four parallel tables of candle intervals, where the same index names the same interval in
 * lowercase, uppercase, alias and enum form, so all four must keep equal length and order. The
 * uppercase and alias arrays hold identical values.
 */
package app.orders2;

public interface KlineIntervals {
    public static final String[] klineIntervals = {"1m", "5m", "15m", "30m", "1h", "2h", "4h", "1d", "1w"};
    public static final String[] klineIntervalsUpper = {"1M", "5M", "15M", "30M", "1H", "2H", "4H", "1D", "1W"};
    public static final String[] klineIntervalsUpperAlias = {"1M", "5M", "15M", "30M", "1H", "2H", "4H", "1D", "1W"};
    public static final OrderEnums.KlineInterval[] klineIntervalEnums = {
            OrderEnums.KlineInterval.M1,
            OrderEnums.KlineInterval.M5,
            OrderEnums.KlineInterval.M15,
            OrderEnums.KlineInterval.M30,
            OrderEnums.KlineInterval.H1,
            OrderEnums.KlineInterval.H2,
            OrderEnums.KlineInterval.H4,
            OrderEnums.KlineInterval.D1,
            OrderEnums.KlineInterval.W1
    };
}
