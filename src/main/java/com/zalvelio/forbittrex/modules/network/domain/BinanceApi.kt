/*
 * Declares the suspend Retrofit calls the exchange clients make against spot, margin and USD-M
 * futures endpoints. Because every method takes @Url, the base URL of the Retrofit instance is
 * overridden on each call, so the caller builds the full path, query, timestamp and signature
 * first. Each method fixes only the HTTP verb and the type the reply body is parsed into, so a URL
 * whose reply has another shape fails in parsing, not at compile time. Methods that return a
 * parsed body throw HttpException on a non-2xx status, and SafeApiCall.safeCall turns that into a
 * Resource.Failure.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCAPIPermissionsResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCBuyOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCCancelOrderResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesBalanceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCFuturesOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCGetMaxLeverageResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCIncomeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCLastTradeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarginPositionResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCMarkPriceResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOpenOrdersResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderBookResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderDetailResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCOrderTradeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCPositionModeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCTickerResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateLeverageResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUpdateMarginTypeResponse
import com.zalvelio.forbittrex.modules.trading.domain.model.binance.BNCUserDataStreamListenKeyResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * The exchange's REST calls as NetworkManager's clients make them. Each call gets the whole URL
 * (host, path, query and signature); signed and listen-key calls send the API key in the
 * X-MBX-APIKEY header, as the Rx twin OrdersRepository.ApiService does.
 */
interface BinanceApi {

    // Spot (api/v3, api/v1) and margin (sapi/v1)

    @GET
    suspend fun ping(@Url url: String): Response<ResponseBody>

    /**
     * Parsed into BNCBalanceResponse; a rejected key or a bad signature comes back as a non-2xx
     * status and surfaces as HttpException.
     */
    @GET
    suspend fun getAccount(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCBalanceResponse

    /**
     * Which order is read depends entirely on the query in url; the method fixes only GET and the
     * reply type.
     */
    @GET
    suspend fun getSpotOrder(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCOrderDetailResponse

    /**
     * POST with no request body, so every order parameter travels in the signed query of url.
     */
    @POST
    suspend fun placeOrder(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCBuyOrderResponse

    /**
     * Cancels one spot order; the futures cancel further down parses into a different type,
     * BNCFuturesOrderDetailResponse.
     */
    @DELETE
    suspend fun cancelSpotOrder(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCCancelOrderResponse

    /**
     * Uses the same DELETE verb as cancelSpotOrder but is parsed as a list, so the URL must be one
     * whose reply is a JSON array.
     */
    @DELETE
    suspend fun cancelOrders(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCCancelOrderResponse>

    @GET
    suspend fun getOpenOrders(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCOpenOrdersResponse>

    @GET
    suspend fun fetchSpotAllOrders(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCOrderDetailResponse>

    @GET
    suspend fun fetchSpotMyTrades(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCOrderTradeResponse>

    /**
     * Sent without the API key header, like the other market-data calls that take only a URL.
     */
    @GET
    suspend fun fetchSpotRecentTrades(@Url url: String): ArrayList<BNCLastTradeResponse>

    /**
     * spotTicker24h parses a single object and fetchTicker24hr parses a list; the caller must pick
     * the one whose shape matches the reply its URL gets, or parsing fails.
     */
    @GET
    suspend fun spotTicker24h(@Url url: String): BNCTickerResponse

    @GET
    suspend fun fetchTicker24hr(@Url url: String): ArrayList<BNCTickerResponse>

    /**
     * Each inner list holds one candle's fields as strings, in the order the reply gives them, so
     * callers read them by position.
     */
    @GET
    suspend fun getUiKlines(@Url url: String): ArrayList<ArrayList<String>>

    @GET
    suspend fun getOrderBook(@Url url: String): BNCOrderBookResponse

    /**
     * A signed GET whose reply is always parsed as API-key permissions; a signed GET with a
     * different reply needs its own method.
     */
    @GET
    suspend fun signedGet(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCAPIPermissionsResponse

    // Listen keys of every market: POST creates one, PUT keeps it alive

    @POST
    suspend fun createListenKey(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCUserDataStreamListenKeyResponse

    /**
     * Keeps an existing listen key alive; the reply is parsed with the same type as creation.
     */
    @PUT
    suspend fun sendListenKey(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCUserDataStreamListenKeyResponse

    // USD-M futures (fapi)

    @GET
    suspend fun futuresSignedGet(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCFuturesBalanceResponse

    /**
     * The reply is a JSON array; an empty array parses to an empty list.
     */
    @GET
    suspend fun fetchPositionRisk(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCMarginPositionResponse>

    /**
     * Despite the generic name, the reply is parsed as a list of max-leverage entries, so only
     * URLs with that reply shape fit.
     */
    @GET
    suspend fun fetchSigned(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCGetMaxLeverageResponse>

    /**
     * Leverage, margin type and position mode are changed by a POST that carries the new value in
     * the query; each of the three calls has its own reply type.
     */
    @POST
    suspend fun updateLeverage(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCUpdateLeverageResponse

    @POST
    suspend fun updateMarginMode(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCUpdateMarginTypeResponse

    @POST
    suspend fun setPositionMode(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCPositionModeResponse

    /**
     * Placing, reading and cancelling a futures order all parse into
     * BNCFuturesOrderDetailResponse, so the order arrives as the same model whichever call returns
     * it.
     */
    @POST
    suspend fun submitOrder(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCFuturesOrderDetailResponse

    @GET
    suspend fun getFuturesOrder(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCFuturesOrderDetailResponse

    @DELETE
    suspend fun cancelFuturesOrder(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): BNCFuturesOrderDetailResponse

    /**
     * Open orders and all orders differ only in the URL; both parse to the same list type.
     */
    @GET
    suspend fun fetchOpenOrders(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCFuturesOrderDetailResponse>

    @GET
    suspend fun fetchFuturesAllOrders(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCFuturesOrderDetailResponse>

    @GET
    suspend fun fetchFuturesUserTrades(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCOrderTradeResponse>

    @GET
    suspend fun fetchIncomeHistory(@Header("X-MBX-APIKEY") apiKey: String, @Url url: String): ArrayList<BNCIncomeResponse>

    /**
     * Unsigned futures market data with no key header, so these calls need no stored keys.
     */
    @GET
    suspend fun getTickers(@Url url: String): ArrayList<BNCTickerResponse>

    @GET
    suspend fun futuresTicker24h(@Url url: String): BNCTickerResponse

    /**
     * Book ticker replies are parsed into the same BNCTickerResponse list type as the 24h tickers.
     */
    @GET
    suspend fun fetchBookTicker(@Url url: String): ArrayList<BNCTickerResponse>

    @GET
    suspend fun futuresPremiumIndex(@Url url: String): BNCMarkPriceResponse

    @GET
    suspend fun fetchFuturesRecentTrades(@Url url: String): ArrayList<BNCLastTradeResponse>

    /**
     * Same shape as getUiKlines: a list of candles, each candle a list of strings.
     */
    @GET
    suspend fun getFuturesKlines(@Url url: String): ArrayList<ArrayList<String>>
}
