/*
 * Fetches USD-M futures candlesticks for testnet or live. The request fields become a sorted query
 * map, and the mapper turns that map into a query string using the trading mode's delay. After
 * waiting that same delay, the unsigned URL goes to the provider's getFuturesKlines and its result
 * is returned.
 */
package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.StringUtils
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTKlinesRequest
import kotlinx.coroutines.delay
import java.util.SortedMap

internal class FuturesKlinesLambda(
    private val testnet: Boolean,
    private val request: KTKlinesRequest,
    private val mapper: ExchangeResponseMapper
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val base = if (testnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
        // The sorted map hands keys to buildQueryString in alphabetical order: endTime, interval,
        // limit, startTime, symbol.
        val queryMap: SortedMap<String, String> = sortedMapOf()
        queryMap["symbol"] = request.infoItem.symbol
        queryMap["interval"] = mapper.intervalCode(request.interval)
        // A zero or negative limit, startTime or endTime is left out, so a request with only
        // symbol and interval sends just those two.
        if (request.limit > 0) queryMap["limit"] = StringUtils.intToString(request.limit)
        if (request.startTime > 0) queryMap["startTime"] = StringUtils.longToString(request.startTime)
        if (request.endTime > 0) queryMap["endTime"] = StringUtils.longToString(request.endTime)
        val delayMillis = mapper.requestDelayFor(request.infoItem.tradingMode)
        val queryContent = mapper.buildQueryString(queryMap, delayMillis, false)
        val finalURL = StringBuilder(base).append("klines").append("?").append(queryContent).toString()
        delay(delayMillis)
        return mapper.resolveProvider().getFuturesKlines(finalURL)
    }
}
