/*
 * Keeps process-wide rate and price maps keyed by symbol: one pair for the spot and margin modes
 * and one each for FUTURES and FUT_COIN_M. Setters and getters choose the map by exact mode
 * string, and a missing symbol or unknown mode reads as 0.0, which the fallback logic treats as no
 * data. getRateWithFallback picks a BTCUSDC rate for a mode. getCoinRate turns a coin into a rate
 * through ExchangeInfoCache, either directly or via the coin's BTC pair combined with the BTC
 * rate. formatFiatValue ends this chain by producing a fiat string.
 */
package app.orders2

import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem

abstract class PriceCache {

    companion object {
        private var exchangeRates = HashMap<String, Double>()
        private var futuresRates = HashMap<String, Double>()
        private var coinMRates = HashMap<String, Double>()
        private var exchangePrices = HashMap<String, Double>()
        private var futuresPrices = HashMap<String, Double>()
        private var coinMPrices = HashMap<String, Double>()

        fun getExchangeRateMap(): HashMap<String, Double> = exchangeRates
        fun getFuturesRateMap(): HashMap<String, Double> = futuresRates
        fun getCoinMRateMap(): HashMap<String, Double> = coinMRates

        fun getExchangePriceMap(): HashMap<String, Double> = exchangePrices
        fun getFuturesPriceMap(): HashMap<String, Double> = futuresPrices
        fun getCoinMPriceMap(): HashMap<String, Double> = coinMPrices

        /**
         * True once any EXCHANGE, MARGIN or MARGIN_ISO rate has been set.
         */
        fun hasExchangeRates(): Boolean = getExchangeRateMap().isNotEmpty()

        /**
         * Mode strings must match exactly, letter case included; any other mode is dropped without
         * error.
         */
        fun setRate(symbol: String, rate: Double, tradingMode: String) {
            when (tradingMode) {
                "EXCHANGE", "MARGIN", "MARGIN_ISO" ->
                    getExchangeRateMap()[symbol] = rate
                "FUTURES" ->
                    getFuturesRateMap()[symbol] = rate
                "FUT_COIN_M" ->
                    getCoinMRateMap()[symbol] = rate
            }
        }

        fun setPrice(symbol: String, price: Double, tradingMode: String) {
            when (tradingMode) {
                "EXCHANGE", "MARGIN", "MARGIN_ISO" ->
                    getExchangePriceMap()[symbol] = price
                "FUTURES" ->
                    getFuturesPriceMap()[symbol] = price
                "FUT_COIN_M" ->
                    getCoinMPriceMap()[symbol] = price
            }
        }

        /**
         * Returns 0.0 for an unknown symbol or mode, and the fallback logic below treats 0.0 as
         * missing.
         */
        fun getSymbolRate(symbol: String, tradingMode: String): Double {
            return when (tradingMode) {
                "EXCHANGE", "MARGIN", "MARGIN_ISO" ->
                    getExchangeRateMap()[symbol] ?: 0.0
                "FUTURES" ->
                    getFuturesRateMap()[symbol] ?: 0.0
                "FUT_COIN_M" ->
                    getCoinMRateMap()[symbol] ?: 0.0
                else -> 0.0
            }
        }

        /**
         * Same routing and 0.0 default as getSymbolRate, but it reads the price maps.
         */
        fun getSymbolPrice(symbol: String, tradingMode: String): Double {
            return when (tradingMode) {
                "EXCHANGE", "MARGIN", "MARGIN_ISO" ->
                    getExchangePriceMap()[symbol] ?: 0.0
                "FUTURES" ->
                    getFuturesPriceMap()[symbol] ?: 0.0
                "FUT_COIN_M" ->
                    getCoinMPriceMap()[symbol] ?: 0.0
                else -> 0.0
            }
        }

        /**
         * Reads the EXCHANGE rate map, which MARGIN and MARGIN_ISO rates also fill.
         */
        fun getBtcExchangeRate(): Double {
            return getSymbolRate("BTCUSDC", "EXCHANGE")
        }

        fun getBtcFuturesRate(): Double {
            return getSymbolRate("BTCUSDC", "FUTURES")
        }

        fun getBtcFuturesPrice(): Double {
            return getSymbolRate("BTCUSDC", "FUTURES")
        }

        fun getBtcFuturesUsdcRate(): Double {
            return getSymbolRate("BTCUSDC", "FUT_USDC")
        }

        /**
         * Example: with no BTCUSDC exchange rate stored, 0.0 fails the check and the FUTURES value
         * is returned instead.
         */
        fun getBestBtcRate(): Double {
            val exchangeRate = getBtcExchangeRate()
            return if (exchangeRate > 0.0) {
                exchangeRate
            } else {
                getBtcFuturesPrice()
            }
        }

        // Returns the BTC rate for the mode, optionally falling back to other markets when it is zero.
        fun getRateWithFallback(tradingMode: String, useFallback: Boolean): Double {
            // Each branch tries the mode's own BTC value first. With useFallback false, that first
            // value is returned even when it is 0.0.
            return when (tradingMode) {
                "MARGIN", "MARGIN_ISO", "EXCHANGE" -> {
                    var rate = getBtcExchangeRate()
                    if (rate == 0.0 && useFallback) {
                        rate = getBtcFuturesPrice()
                    }
                    rate
                }
                "FUTURES" -> {
                    var rate = getBtcFuturesPrice()
                    if (rate == 0.0 && useFallback) {
                        rate = getBtcExchangeRate()
                    }
                    rate
                }
                "FUT_COIN_M" -> {
                    // FUT_COIN_M tries up to three sources in order, and each later one is read
                    // only while the rate is still 0.0.
                    var rate = getBtcFuturesRate()
                    if (rate == 0.0 && useFallback) {
                        rate = getBtcExchangeRate()
                    }
                    if (rate == 0.0 && useFallback) {
                        rate = getBtcFuturesPrice()
                    }
                    rate
                }
                "FUT_USDC" -> {
                    var rate = getBtcFuturesUsdcRate()
                    if (rate == 0.0 && useFallback) {
                        rate = getBtcExchangeRate()
                    }
                    rate
                }
                else -> 0.0
            }
        }

        /**
         * No fallback is applied: a missing BTC rate for the mode yields 0.0.
         */
        fun getRate(tradingMode: String): Double {
            return getRateWithFallback(tradingMode, false)
        }

        /**
         * Uses the item's own trading mode, so a null item or an unknown mode gives 0.0.
         */
        fun getItemRate(item: ExchangeInfoItem?): Double {
            return if (item != null) {
                getSymbolRate(item.symbol, item.tradingMode)
            } else {
                0.0
            }
        }

        fun getCoinRate(coin: String, tradingMode: String): Double {
            // Coins in OrderEnums.STABLE_COINS count as 1.0 without any lookup.
            if (OrderEnums.STABLE_COINS.contains(coin)) {
                return 1.0
            }

            // Tries the direct pair first. If the item exists but has no stored rate, this returns
            // 0.0 and the BTC route is never tried.
            val item = ExchangeInfoCache.getItemForCoin(coin, tradingMode)
            if (item != null) {
                return getSymbolRate(item.symbol, tradingMode)
            }

            // Combines the coin's BTC-quoted rate with the mode's BTC rate through
            // StringUtils.getMultipliedValue. No fallback is used, so a missing BTC rate passes
            // 0.0 in.
            val btcItem = ExchangeInfoCache.getItemForBtc(coin, tradingMode)
            if (btcItem != null) {
                val btcRate = getRate(tradingMode)
                val symbolRate = getSymbolRate(btcItem.symbol, tradingMode)
                return StringUtils.getMultipliedValue(symbolRate, btcRate)
            }

            // Reached when neither a direct nor a BTC pair is cached for this coin and mode.
            return 0.0
        }

        /**
         * Rates are read from the caches at call time. The selected currency and coin rate go to
         * StringUtils.toFiatValue, and the result is formatted to two decimals.
         */
        fun formatFiatValue(coin: String, value: Double, tradingMode: String): String {
            val currency = CurrenciesRepository.getInstance().getSelectedCurrency()
            val coinRate = getCoinRate(coin, tradingMode)
            val fiatValue = StringUtils.toFiatValue(currency, value, coinRate)
            return StringUtils.getDecimalFormattedAmount(fiatValue, 2, false)
        }
    }
}
