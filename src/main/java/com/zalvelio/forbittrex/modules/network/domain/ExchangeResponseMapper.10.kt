package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetMaxLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTGetPositionInfoRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateLeverageRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdateMarginModeRequest
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTUpdatePositionModeRequest
import kotlinx.coroutines.delay

class ExchangeResponseMapper(private val switchMaps: OrderSwitchMaps, private val retryDelayMillis: Long, private val items: ArrayList<RequestType>, private val client: NetworkManager)
    : SafeApiCall {



	suspend fun fetchLeverageBrackets(request: KTGetMaxLeverageRequest, isTestnet: Boolean) : Resource {
		val response = safeCall {
			// Marking MAX_LEVERAGE in progress before the request is built makes concurrent
			// loadLeverageBrackets calls wait instead of sending a duplicate request.
			addItem(RequestType.MAX_LEVERAGE)

			val baseUrl = if (isTestnet) "https://testnet.binancefuture.com/fapi/v1/" else "https://fapi.binance.com/fapi/v1/"
			// A sorted map keeps the parameters in key order, so the query string and its
			// signature come out the same for equal inputs.
			val params = sortedMapOf<String, String>().apply {
				put("symbol", request.infoItem.symbol)
			}
			val tradingMode = request.infoItem.tradingMode
			val timestamp = serverTimeFor(tradingMode)
			val query = buildQuery(params, timestamp)
			val signature = signQuery(query, request.credentials)
			// The signature must be appended after the query exactly as it was signed; changing
			// the query afterwards would make it stop matching.
			val url = "${baseUrl}leverageBracket?$query&signature=$signature"
			delay(timestamp)

			// An api supplied on the request takes precedence, and resolveProvider is used only
			// when it is null.
			val api  = request.api ?: resolveProvider()
			api.fetchSigned(request.credentials.apiKey, url)
		}
		return mapMaxLeverage(response, request)
	}

	suspend fun updateLeverage(request: KTUpdateLeverageRequest, isTestnet: Boolean) : Resource {
		val response = safeCall(UpdateLeverageLambda(isTestnet, request, this))

		return mapUpdateLeverageResponse(response, request)
	}

	suspend fun loadLeverageBrackets(request: KTGetMaxLeverageRequest, isTestnet: Boolean, loadFromCache: Boolean): Resource {
	val requestType = RequestType.MAX_LEVERAGE
	// A request of this type is already in progress: wait and try again
	return if (containsItem(requestType)) {
		delay(retryDelayMillis)
		loadLeverageBrackets(request, isTestnet, loadFromCache)
	} else if (loadFromCache) {
		val cachedData = mapItem(requestType)
		if (cachedData != null) {
			// The cached value must be an ArrayList; any other type throws ClassCastException
			// here.
			val resource = Resource.Success(cachedData as ArrayList<*>)
			mapMaxLeverage(resource, request, true)
		} else {
			fetchLeverageBrackets(request, isTestnet)
		}
	} else {
		fetchLeverageBrackets(request, isTestnet)
	}
}

	suspend fun updateMarginMode(request: KTUpdateMarginModeRequest, isTestnet: Boolean): Resource {
		val response = safeCall(MarginModeLambda(isTestnet, request, this) )

		return mapUpdateMarginModeResponse(response, request)
	}
	override fun sign(message: String, secret: String): String {
		return super.sign(message, secret)
	}
	fun cacheValue(value: Any?, type: RequestType) {
		// Any exception from store is dropped, so callers cannot tell whether the value was
		// cached.
		try {
			switchMaps.store(value, type)
		} catch (e: Exception) {
			return
		}
	}
	suspend fun fetchPositionInfo(request: KTGetPositionInfoRequest, isTestnet: Boolean): Resource {
		val response = safeCall {
			addItem(RequestType.FUTURES_MARGIN_POSITION)

			// Position info uses the v2 path, unlike leverage brackets on v1.
			val baseUrl = if (isTestnet) "https://testnet.binancefuture.com/fapi/v2/" else "https://fapi.binance.com/fapi/v2/"
			val params = sortedMapOf<String, String>().apply {
				put("symbol", request.infoItem.symbol)
			}
			val tradingMode = request.infoItem.tradingMode
			val timestamp = serverTimeFor(tradingMode)
			val query = buildQuery(params, timestamp)
			val signature = signQuery(query, request.credentials)
			val url = "${baseUrl}positionRisk?$query&signature=$signature"

			delay(timestamp)

			val api  = request.api ?: resolveProvider()
			api.fetchPositionRisk(request.credentials.apiKey, url)
		}

		return mapPositionInfo2(response, request)
	}

	suspend fun updatePositionMode(request: KTUpdatePositionModeRequest, isTestnet: Boolean): Resource {
		val response = safeCall( PositionModeLambda(isTestnet, request, this))

		return mapUpdatePositionModeResponse(response, request)
	}
	fun addItem(item: RequestType) {
		try {
			// items holds each request type at most once.
			if (!items.contains(item)) {
				items.add(item)
			}
		} catch (e: Exception) {
			return
		}
	}
	suspend fun loadPositionInfo(request: KTGetPositionInfoRequest, isTestnet: Boolean, loadFromCache: Boolean): Resource {
		val requestType = RequestType.FUTURES_MARGIN_POSITION

		// A request of this type is already in progress: wait and try again
		return if (containsItem(requestType)) {
			delay(retryDelayMillis)
			loadPositionInfo(request, isTestnet, loadFromCache)
		} else if (loadFromCache) {
			val cachedItem = mapItem(requestType)
			if (cachedItem != null) {
				val cachedResource = Resource.Success(cachedItem as ArrayList<*>)
				mapPositionInfo2(cachedResource, request, true)
			} else {
				fetchPositionInfo(request, isTestnet)
			}
		} else {
			fetchPositionInfo(request, isTestnet)
		}
	}

	suspend fun fetchAccountState(credentials: APICredentials, url: String, isTestnet: Boolean): Resource = extractListenKey(safeCall(FuturesListenKeyLambda(isTestnet, url, this, credentials)))

	fun clearCache() {
		try {
			switchMaps.clear()
		} catch (e: Exception) {
			return
		}
	}
}
