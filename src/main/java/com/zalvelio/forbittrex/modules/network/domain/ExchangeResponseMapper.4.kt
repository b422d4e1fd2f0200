package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.currencies.domain.repository.CurrenciesRepository
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCGetMaxLeverageResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCIncomeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastTradeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginPositionResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarkPriceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllLeverageItems
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTAllTickersItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlineItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTKlinesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradeItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLastTradesList
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTLeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarkInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMarketBalanceItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTMaxLeverageItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoEntryItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTPositionInfoItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTicker24hItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTTransactionItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTUserUUIDItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTWalletItem
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTAllTickersRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTCheckAPICredentialsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTEmptyResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetAllLeverageItemsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetMaxLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTPositionSide
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTTransactionsRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import app.orders2.OrderEnums
import app.orders2.PriceCache
import app.orders2.StringUtils

import java.util.Collections
import java.util.Locale

class ExchangeResponseMapper : SafeApiCall {
    /**
     * One shared instance is fetched when the mapper is created, not per call.
     */
    private val switchMaps = OrderSwitchMaps.getInstance()

    private fun mapFuturesTickers(result: Resource<*>, request: KTAllTickersRequest): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> {
            val tickersList = KTAllTickersItem()
            val lastPriceDetailBaseItemList =
                (result.value as ArrayList<BNCTickerResponse>).mapNotNull {
                    val symbol = it.symbol
                    // Tickers the request does not list are dropped before mapping, so neither the
                    // result nor PriceCache sees them.
                    if (!request.containsSymbol(symbol)) {
                        return@mapNotNull null
                    }

                    KTTicker24hItem(
                        symbol,
                        it.highPriceValue,
                        it.lowPriceValue,
                        it.openPriceValue,
                        it.lastPriceValue,
                        it.bidPriceValue,
                        it.askPriceValue,
                        it.quoteVolumeValue,
                        it.volumeValue,
                        it.priceChangePercentValue,
                        it.closeTime
                    )
                }.also {
                    lastPriceDetailBaseItemList -> with(tickersList) {
                        for (lastPriceBaseItem in lastPriceDetailBaseItemList) {
                            // The key comes from the symbol plus the trading mode, so the same
                            // symbol in spot and futures maps to different keys.
                            put(
                                StringUtils.getMarketIdentifier(
                                    lastPriceBaseItem.symbol,
                                    request.tradingMode
                                ),
                                lastPriceBaseItem
                            )
                            // The price cache is updated for every kept ticker before the map is
                            // cached, so both hold the same last prices once this returns.
                            PriceCache.setRate(
                                lastPriceBaseItem.symbol,
                                lastPriceBaseItem.lastPrice,
                                request.tradingMode
                            )
                        }
                    }
                }
            // This is the same mapping as the spot variant. Only this cache key differs, so
            // changes must be made in both.
            cacheValue(tickersList, BalanceType.FUTURES_ALL_MARKETS_TICKERS)
            Resource.Success(tickersList)
        }
    }

    private fun mapSpotTickers(result: Resource<*>, request: KTAllTickersRequest): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> {
            val tickersList = KTAllTickersItem()
            val lastPriceDetailBaseItemList =
                (result.value as ArrayList<BNCTickerResponse>).mapNotNull {
                    val symbol = it.symbol
                    if (!request.containsSymbol(symbol)) {
                        return@mapNotNull null
                    }

                    KTTicker24hItem(
                        symbol,
                        it.highPriceValue,
                        it.lowPriceValue,
                        it.openPriceValue,
                        it.lastPriceValue,
                        it.bidPriceValue,
                        it.askPriceValue,
                        it.quoteVolumeValue,
                        it.volumeValue,
                        it.priceChangePercentValue,
                        it.closeTime
                    )
                }.also {
                    lastPriceDetailBaseItemList -> with(tickersList) {
                        for (lastPriceBaseItem in lastPriceDetailBaseItemList) {
                            put(
                                StringUtils.getMarketIdentifier(
                                    lastPriceBaseItem.symbol,
                                    request.tradingMode
                                ),
                                lastPriceBaseItem
                            )
                            PriceCache.setRate(
                                lastPriceBaseItem.symbol,
                                lastPriceBaseItem.lastPrice,
                                request.tradingMode
                            )
                        }
                    }
                }
            // The spot result is cached under its own key, so spot and futures ticker maps never
            // overwrite each other.
            cacheValue(tickersList, BalanceType.SPOT_ALL_MARKETS_TICKERS)
            Resource.Success(tickersList)
        }
    }

    private fun mapFuturesLeverages(
        result: Resource<*>,
        request: KTGetAllLeverageItemsRequest,
        callback: Boolean = false
    ): Resource<*> {
        // The cached entry is removed on every call, failures included, so a failed request leaves
        // no earlier balance behind. It is written back only when callback is false.
        removeItem(BalanceType.FUTURES_BALANCE)
        return when (result) {
            is Resource.Failure -> result
            is Resource.Success -> {
                if (!callback) {
                    cacheValue(result.value, BalanceType.FUTURES_BALANCE)
                }
                val leverageList = KTAllLeverageItems()
                // The positions list is nullable, so a balance with no positions gives an empty
                // leverage list rather than a failure.
                if ((result.value as BNCFuturesBalanceResponse).positions != null) {
                    for (item in (result.value as BNCFuturesBalanceResponse).positions!!) {
                        val leverageItem = KTLeverageItem()
                        leverageItem.leverage = StringUtils.getStringValue(item.leverage)
                        // Leverage entries are keyed by symbol plus "_FUTURES", so lookups must
                        // use the same suffix. A repeated symbol reaches add() again under the
                        // same key.
                        leverageList.add(leverageItem, item.symbol + "_FUTURES")
                    }
                }
                Resource.Success(leverageList)
            }
        }
    }

    private fun mapIncomes(result: Resource<*>, requestSt: KTTransactionsRequest): Resource<*> =
        when (result) {
            is Resource.Failure -> result
            is Resource.Success -> {
                // The cast is unchecked, so a list of another element type fails only when an
                // element is read in the loop.
                @Suppress("UNCHECKED_CAST")
                val incomesList = result.value as ArrayList<BNCIncomeResponse>
                val resultList = ArrayList<KTTransactionItem>()
                for (item in incomesList) {
                    // Incomes whose symbol has no futures exchange info are dropped, as are those
                    // whose incomeType has no transaction type. The result can therefore be
                    // shorter than the response.
                    val exchangeInfoItem = OrdersRepository.getInstance().getExchangeInfo(
                        item.symbol,
                        "FUTURES"
                    )
                    if (exchangeInfoItem != null) {
                        val transactionTypeItem = toTransactionType(item.incomeType)
                        if (transactionTypeItem != null) {
                            val transactionItem =
                                KTTransactionItem(exchangeInfoItem, transactionTypeItem).also {
                                    it.income = item.income
                                    it.asset = item.asset
                                    it.info = item.info
                                    it.ts = item.time
                                    it.tranId = item.tranId
                                    it.tradeId = item.tradeId
                                }
                            resultList.add(transactionItem)
                        }
                    }
                }
                Resource.Success(resultList)
            }
        }

    private fun mapMaxLeverage(
        result: Resource<*>,
        request: KTGetMaxLeverageRequest,
        callback: Boolean = false
    ): Resource<*> {
        // Cleared before the result is checked, so a failure also drops the cached max leverage.
        // It is re-cached only when callback is false.
        removeItem(BalanceType.MAX_LEVERAGE)
        return when (result) {
            is Resource.Failure -> result
            is Resource.Success -> {
                if (!callback) {
                    cacheValue(result.value, BalanceType.MAX_LEVERAGE)
                }
                @Suppress("UNCHECKED_CAST") val incomesList = result.value as ArrayList<BNCGetMaxLeverageResponse>
                // Only the first element's leverage is used. An empty list yields an empty string,
                // not a failure.
                var leverage = ""
                for (item in incomesList) {
                    leverage = item.leverage
                    break
                }
                Resource.Success(KTMaxLeverageItem(leverage))
            }
        }
    }

    private fun mapUpdateLeverageResponse(
        result: Resource<*>,
        request: KTUpdateLeverageRequest
    ): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> Resource.Success(KTEmptyResponse())
    }

    private fun mapUpdateMarginModeResponse(
        result: Resource<*>,
        request: KTUpdateMarginModeRequest
    ): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> Resource.Success(KTEmptyResponse())
    }

    private fun mapPositionInfo2(
        result: Resource<*>,
        request: KTGetPositionInfoRequest,
        callback: Boolean = false
    ): Resource<*> {
        // Cleared even on failure, so the cached position never outlives a failed request. It is
        // re-cached only when callback is false.
        removeItem(BalanceType.FUTURES_MARGIN_POSITION)
        return when (result) {
            is Resource.Failure -> result
            is Resource.Success -> {
                if (!callback) {
                    cacheValue(result.value, BalanceType.FUTURES_MARGIN_POSITION)
                }
                // Hedge starts false and is set to true only when a LONG or SHORT entry is seen.
                val resultItem = KTPositionInfoItem(request.symbol).also {
                    it.hedge = false
                }

                @Suppress("UNCHECKED_CAST") val responseList =
                    result.value as ArrayList<BNCMarginPositionResponse>
                for (item in responseList) {
                    val entryItem = KTPositionInfoEntryItem(request.symbol).also {
                        // Margin mode defaults to CROSS. Only a marginType equal to "isolated",
                        // ignoring case, selects ISOLATED, so null or unknown values count as
                        // cross.
                        var type = OrderEnums.MarginMode.CROSS
                        if (item.marginType != null && item.marginType.equals(
                                "isolated",
                                true
                            )
                        ) {
                            type = OrderEnums.MarginMode.ISOLATED
                        }
                        it.marginModeType = KTMarginModeType(type)
                        it.entryPrice = StringUtils.getStringValue(item.entryPrice)
                        // This compares the exact lowercase string "true", so any other spelling,
                        // or null, reads as false.
                        it.isAutoAddMargin = item.isAutoAddMargin == "true"
                        it.isolatedMargin = StringUtils.getStringValue(item.isolatedMargin)
                        it.leverage = StringUtils.getStringValue(item.leverage)
                        it.liquidationPrice = StringUtils.getStringValue(item.liquidationPrice)
                        it.markPrice = StringUtils.getStringValue(item.markPrice)
                        // A null maxNotionalValue or notional becomes an empty string instead of
                        // going through getStringValue.
                        it.maxNotionalValue = item.maxNotionalValue ?: ""
                        it.positionAmt = StringUtils.getStringValue(item.positionAmt)
                        it.notional = item.notional ?: ""
                        it.isolatedWallet = StringUtils.getStringValue(item.isolatedWallet)
                        it.unrealizedProfit = StringUtils.getStringValue(item.unRealizedProfit)
                        // In isolated mode, position margin is isolated margin minus unrealized
                        // profit. For example, 12.5 isolated with 2.5 profit gives 10. Margin
                        // balance is then the isolated margin itself.
                        if (it.isIsolatedMode) {
                            it.positionMargin =
                                StringUtils.getStringValue(item.isolatedMargin - item.unRealizedProfit)
                            it.marginBalance = it.isolatedMargin
                        }
                        // A zero amount counts as LONG, so a flat one-way position still reports a
                        // side.
                        it.positionSide = if (it.positionAmtValue >= 0) {
                            KTPositionSide(OrderEnums.PositionSide.LONG)
                        } else {
                            KTPositionSide(OrderEnums.PositionSide.SHORT)
                        }
                    }
                    // "BOTH" fills the single one-way slot. "LONG" and "SHORT" fill the hedge
                    // slots and switch the whole item to hedge. Any other value, or null, leaves
                    // the entry unattached. A later entry with the same side replaces an earlier
                    // one.
                    when (item.positionSide ?: "") {
                        "BOTH" -> {
                            resultItem.positionItem = entryItem
                        }
                        "LONG" -> {
                            entryItem.hedge = true
                            resultItem.longPositionItem = entryItem
                            resultItem.hedge = true
                        }
                        "SHORT" -> {
                            entryItem.hedge = true
                            resultItem.shortPositionItem = entryItem
                            resultItem.hedge = true
                        }
                    }
                }

                Resource.Success(resultItem)
            }
        }
    }

    private fun mapUpdatePositionModeResponse(
        result: Resource<*>,
        request: KTUpdatePositionModeRequest
    ): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> Resource.Success(KTEmptyResponse())
    }

    private fun mapApiCredentials(
        result: Resource<*>,
        request: KTCheckAPICredentialsRequest
    ): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> {
            val item = KTUserUUIDItem().also {
                // The uuid comes from the balance response, but the API key is copied from the
                // request, since the response is not read for one.
                it.uuid = (result.value as BNCBalanceResponse).uid
                it.apiKey = request.credentials.apiKey
            }
            Resource.Success(item)
        }
    }

    private fun mapKlines(result: Resource<*>, request: KTKlinesRequest): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> {
            val resultList: ArrayList<KTKlineItem> = ArrayList()

            @Suppress("UNCHECKED_CAST") val outter = result.value as ArrayList<ArrayList<String>>
            var index = 0
            for (innerStr in outter) {
                // Rows with fewer than 11 fields are skipped, and index counts only kept rows, so
                // indices stay consecutive.
                if (innerStr.size < 11) {
                    continue
                }

                // Row fields are passed as 2, 3, 1, 4, 7, 5, then 0 as a long, to match the
                // constructor's parameter order. Changing either side breaks the mapping.
                val item = KTKlineItem(
                    index,
                    StringUtils.getDoubleValue(innerStr[2]),
                    StringUtils.getDoubleValue(innerStr[3]),
                    StringUtils.getDoubleValue(innerStr[1]),
                    StringUtils.getDoubleValue(innerStr[4]),
                    StringUtils.getDoubleValue(innerStr[7]),
                    StringUtils.getDoubleValue(innerStr[5]),
                    StringUtils.getLongValue(innerStr[0])
                )

                resultList.add(item)
                index++
            }

            Resource.Success(KTKlinesList(resultList, request.symbol))
        }
    }

    private fun mapLastTrades(result: Resource<*>): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> {
            val lastTradeList =
                (result.value as ArrayList<BNCLastTradeResponse>).map {
                    // Only price, amount, isBuyerMaker and time are kept from each trade.
                    KTLastTradeItem(it.price, it.qty, it.isBuyerMaker, it.time)
                }

            val tradesList = KTLastTradesList().also {
                lastPriceDetailBaseItemList -> with(lastPriceDetailBaseItemList) {
                    for (lastTradeItem in lastTradeList) {
                        add(lastTradeItem)
                    }
                }
            }

            // The list is reversed in place after it is filled, so items end up opposite to the
            // response order.
            Collections.reverse(tradesList.items)
            Resource.Success(tradesList)
        }
    }

    private fun mapWallets(result: Resource<*>): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> {
            val resultList = KTWalletItem()

            // Any exception inside the loop is discarded. Items added before it are still returned
            // as a success, and a bad cast yields an empty wallet.
            try {
                if ((result.value as BNCFuturesBalanceResponse).assets != null) {
                    for (item in (result.value as BNCFuturesBalanceResponse).assets!!) {
                        // The lowercase form uses Locale.ROOT so the result does not depend on the
                        // device locale, for example Turkish dotted and dotless i.
                        resultList.add(
                            KTMarketBalanceItem(
                                item.asset,
                                CurrenciesRepository.getInstance().getCurrencyName(item.asset),
                                item.asset.lowercase(Locale.ROOT),
                                item.walletBalance,
                                item.availableBalance
                            )
                        )
                    }
                }
            } catch (ignore: Exception) {}

            Resource.Success(resultList)
        }
    }

    private fun mapMarkInfo(result: Resource<*>): Resource<*> = when (result) {
        is Resource.Failure -> result
        is Resource.Success -> {
            // Mark price, index price, funding rate, next funding time and settle price are copied
            // unchanged, with no conversion.
            with ((result.value as BNCMarkPriceResponse)) {
                val item =
                    KTMarkInfoItem(symbol, markPrice, indexPrice, lastFundingRate, nextFundingTime, estimatedSettlePrice)

                Resource.Success(item)
            }
        }
    }
}
