/*
 * Holds exchange info items in process-wide maps keyed by symbol. One map is shared by the spot
 * and margin modes, and FUTURES and FUT_COIN_M each have their own. storeItem fills the maps and
 * getItemBySymbol reads them, both choosing the map from the trading-mode string. Coin lookups
 * first build a symbol through resolveMarketSymbol and buildSymbol, and getItemForCoin picks
 * between the BTCUSDC item and the coin's USDC or USD pair. A lookup only hits if the item was
 * stored under exactly the symbol that buildSymbol produces.
 */
package app.orders2

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import java.util.HashMap
import java.util.Locale

abstract class ExchangeInfoCache {

    companion object {
        /**
         * Shared by EXCHANGE, MARGIN and MARGIN_ISO, so storing a symbol under any of those modes
         * replaces the entry seen by the other two.
         */
        private val exchangeItems = HashMap<String, ExchangeInfoItem>()
        private val futuresItems = HashMap<String, ExchangeInfoItem>()
        private val coinMItems = HashMap<String, ExchangeInfoItem>()
        private val spotItemsBackup = HashMap<String, ExchangeInfoItem>()
        private val marginItemsBackup = HashMap<String, ExchangeInfoItem>()
        private val isoItemsBackup = HashMap<String, ExchangeInfoItem>()

        /**
         * Returns the live map, not a copy, so changes made by callers alter the cache itself.
         */
        fun getExchangeMap(): HashMap<String, ExchangeInfoItem> {
            return exchangeItems
        }

        fun getFuturesMap(): HashMap<String, ExchangeInfoItem> {
            return futuresItems
        }

        fun getCoinMMap(): HashMap<String, ExchangeInfoItem> {
            return coinMItems
        }

        /**
         * Spot and margin modes match in any letter case, while FUTURES and FUT_COIN_M must match
         * exactly; any other mode stores nothing.
         */
        fun storeItem(symbol: String, infoItem: ExchangeInfoItem, tradingMode: String) {
            when {
                tradingMode.equals("EXCHANGE", ignoreCase = true) ||
                tradingMode.equals("MARGIN", ignoreCase = true) ||
                tradingMode.equals("MARGIN_ISO", ignoreCase = true) ->
                    getExchangeMap()[symbol] = infoItem

                tradingMode == "FUTURES" ->
                    getFuturesMap()[symbol] = infoItem

                tradingMode == "FUT_COIN_M" ->
                    getCoinMMap()[symbol] = infoItem
            }
        }

        /**
         * Returns null for a null symbol, an unrecognised mode or a symbol never stored. FUTURES
         * and FUT_COIN_M are matched case-sensitively here, as in storeItem.
         */
        fun getItemBySymbol(symbolName: String?, tradingMode: String): ExchangeInfoItem? {
            if (symbolName == null) {
                return null
            }
            return when {
                tradingMode.equals("EXCHANGE", ignoreCase = true) ||
                tradingMode.equals("MARGIN", ignoreCase = true) ||
                tradingMode.equals("MARGIN_ISO", ignoreCase = true) ->
                    getExchangeMap()[symbolName]
                tradingMode == "FUTURES" ->
                    getFuturesMap()[symbolName]
                tradingMode == "FUT_COIN_M" ->
                    getCoinMMap()[symbolName]
                else -> null
            }
        }

        fun getBtcUsdcItem(tradingMode: String): ExchangeInfoItem? {
            // Every trading mode looks up the same BTC/USDC pair.
            return when {
                tradingMode.equals("EXCHANGE", ignoreCase = true) ||
                tradingMode.equals("MARGIN", ignoreCase = true) ||
                tradingMode.equals("MARGIN_ISO", ignoreCase = true) ||
                tradingMode.equals("FUTURES", ignoreCase = true) ||
                tradingMode.equals("FUT_COIN_M", ignoreCase = true) -> {
                    // Still goes through getItemBySymbol, so the mode decides which map is
                    // searched.
                    getItemBySymbol("BTCUSDC", tradingMode)
                }
                else -> getItemBySymbol("BTCUSDC", tradingMode)
            }
        }

        /**
         * Example: coin "eth" in FUTURES resolves to "ETHUSDC" and is read from the futures map.
         */
        fun getItemForMarket(coin: String, tradingMode: String): ExchangeInfoItem? {
            val symbolName = resolveMarketSymbol(coin, tradingMode)
            return getItemBySymbol(symbolName, tradingMode)
        }

        /**
         * Picks the quote currency: USD for FUT_COIN_M and USDC for every other mode, including
         * unrecognised ones.
         */
        fun resolveMarketSymbol(coin: String, tradingMode: String): String {
            val tradingMarket = when {
                tradingMode.equals("EXCHANGE", ignoreCase = true) ||
                tradingMode.equals("MARGIN", ignoreCase = true) ||
                tradingMode.equals("MARGIN_ISO", ignoreCase = true) ||
                tradingMode.equals("FUTURES", ignoreCase = true) -> {
                    "USDC"
                }
                tradingMode.equals("FUT_COIN_M", ignoreCase = true) -> {
                    "USD"
                }
                else -> "USDC"
            }
            return buildSymbol(coin, tradingMarket, tradingMode)
        }

        /**
         * Uses Locale.ROOT so the result does not depend on the device locale. Example: coin
         * "btc", market "usd" and mode FUT_COIN_M give "BTCUSD_PERP".
         */
        fun buildSymbol(coin: String, tradingMarket: String, tradingMode: String): String {
            return when {
                tradingMode.equals("EXCHANGE", ignoreCase = true) ||
                tradingMode.equals("MARGIN", ignoreCase = true) ||
                tradingMode.equals("MARGIN_ISO", ignoreCase = true) -> {
                    coin.uppercase(Locale.ROOT) + tradingMarket.uppercase(Locale.ROOT)
                }
                tradingMode.equals("FUTURES", ignoreCase = true) -> {
                    coin.uppercase(Locale.ROOT) + tradingMarket.uppercase(Locale.ROOT)
                }
                // Coin-margined futures symbols carry a perpetual suffix.
                tradingMode.equals("FUT_COIN_M", ignoreCase = true) -> {
                    coin.uppercase(Locale.ROOT) + tradingMarket.uppercase(Locale.ROOT) + "_PERP"
                }
                else -> coin.uppercase(Locale.ROOT) + tradingMarket.uppercase(Locale.ROOT)
            }
        }

        /**
         * Quotes the coin in BTC; for example "sol" in EXCHANGE gives "SOLBTC". PriceCache uses
         * this as its second route when no direct pair is cached.
         */
        fun getItemForBtc(coin: String, tradingMode: String): ExchangeInfoItem? {
            val symbolName = buildSymbol(coin, "BTC", tradingMode)
            return getItemBySymbol(symbolName, tradingMode)
        }

        /**
         * Coins for which StringUtils.usesBtcUsdcPair returns true skip symbol building and go
         * straight to the BTCUSDC item.
         */
        fun getItemForCoin(coin: String, tradingMode: String): ExchangeInfoItem? {
            if (StringUtils.usesBtcUsdcPair(coin)) {
                return getBtcUsdcItem(tradingMode)
            }
            return getItemForMarket(coin, tradingMode)
        }
    }
}
