/*
 * Builds and holds three Retrofit BinanceApi services: a direct one, a spot one and an exchange
 * one, where the last two can route through HTTP proxies read from AppSettings2. Every client's
 * interceptor records request weight and any Retrofit ban time from response headers. Transport
 * failures come back as synthetic 999 responses instead of exceptions. On rate-limit statuses, the
 * two proxied clients start a delayed ping loop on coroutines, and it keeps retry flags in
 * AppSettings2 until a ping comes back clean. Listeners registered during construction rebuild a
 * proxied service when its proxy settings change, and getRequestDelay turns the recorded weight
 * into a wait before the next request.
 */
package com.zalvelio.forbittrex.modules.network.domain

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zalvelio.forbittrex.modules.settings.domain.model.ProxySettings

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import settings.AppSettings2

import okhttp3.Credentials
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Route

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import app.orders2.ResourceStrings
import app.orders2.StringUtils
import app.orders2.Tls12SocketFactory

import app.web.TlsSocketFactory

/**
 * One instance is captured by its own interceptors and by the AppSettings2 listeners, so all of
 * them read and write the same fields.
 */
class NetworkManager {

    /**
     * Spot proxy settings that the current proxyRetrofit was built from, or null if none were set.
     * The refresh listener and the spot interceptor compare against it.
     */
    private var proxyAux :ProxySettings? = null
    /**
     * Exchange proxy settings that the current exchange Retrofit was built from. They are used the
     * same way as proxyAux, but for the exchange path.
     */
    private var exchangeProxyAux :ProxySettings? = null

    private var proxyRetrofit: Retrofit? = null
    private var exchangeProxyRetrofit: Retrofit? = null

    /**
     * Every Retrofit here uses this base. Pings use an absolute v3 URL built in pingThrough.
     */
    private var baseUrl = "https://api.binance.com/api/v1/"

    /**
     * Inside these lambdas, `this` is the manager, which the companion functions need. These
     * fields must stay declared above the init block, because Kotlin initializes in textual order
     * and init builds clients that add them.
     */
    private val errorInterceptor = Interceptor { chain -> errorIntercept(this, chain) }
    private val rateLimitInterceptor = Interceptor { chain -> rateLimitIntercept(this, chain) }
    private val proxyRateLimitInterceptor = Interceptor { chain -> proxyRateLimitIntercept(this, chain) }

    /**
     * exchangeProxyService is assigned in init only when the exchange proxy is enabled. Otherwise
     * it waits for recreateExchangeProxyService or a settings change, and reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var service : BinanceApi
    private lateinit var proxyService : BinanceApi
    private lateinit var exchangeProxyService : BinanceApi

    companion object {

        /**
         * OkHttp calls this with a synthetic 407 carrying Proxy-Authenticate "OkHttp-Preemptive"
         * before it opens an HTTPS tunnel. That case gets Basic credentials. A real challenge
         * returns null, so OkHttp stops and hands back the 407.
         */
        private fun buildProxyAuthRequest(
            aux: ProxySettings,
            route: Route?,
            response: Response
        ): Request? {
            val preemptive = "OkHttp-Preemptive" == response.headers["Proxy-Authenticate"]
            if (!preemptive) return null
            val credentials = Credentials.basic(aux.user, aux.pass)

            return response.request.newBuilder()
                .header("Proxy-Authorization", credentials)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0")
                .build()
        }

        /**
         * Same logic as buildProxyAuthRequest. The spot proxy client installs this one.
         */
        private fun buildProxyAuthRequestFutures(
            aux: ProxySettings,
            route: Route?,
            response: Response
        ): Request? {
            val preemptive = "OkHttp-Preemptive" == response.headers["Proxy-Authenticate"]
            if (!preemptive) return null
            val credentials = Credentials.basic(aux.user, aux.pass)

            return response.request.newBuilder()
                .header("Proxy-Authorization", credentials)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0")
                .build()
        }

        /**
         * Interceptor for the exchange proxy client. It forwards the request, records weight, and
         * turns 418, 429, 451, 999 or a timeout into a rule code. A positive code may start
         * handleProxyRateLimit.
         */
        private fun proxyRateLimitIntercept(manager: NetworkManager, chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            var ruleCode: Int = 0
            // Read before the call, so the later host check refers to the proxy settings the
            // manager held when this request went out.
            val cachedAux: ProxySettings? = manager.exchangeProxyAux

            val response: Response = try{
                val resp = chain.proceed(chain.request())
                manager.updateUsedWeight(resp)

                // Any status outside these four leaves ruleCode at 0 and starts no retry.
                ruleCode = if (resp.code == 418 || resp.code == 429 || resp.code == 451 || resp.code == 999) resp.code else 0
                resp
            } catch (err: Throwable) {
                // A timeout maps to 999. Every other failure keeps 0, so it is reported as a 999
                // response but triggers no retry round.
                val isTimeout: Boolean = err is SocketTimeoutException
                var message: String? = err.localizedMessage
                ruleCode = when {
                    isTimeout -> 999
                    else -> 0
                }
                // If the exception gives no usable text, the app's generic error string becomes
                // the message and the body.
                if (StringUtils.isNullOrBlank(message)) {
                    message = ResourceStrings.localizedString(com.zalvelio.forbittrex.R.string.generic_error)
                }

                // Callers get a normal response with code 999 and the JSON body
                // {"code":999,"msg":message} instead of a thrown exception.
                Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(999)
                    .message(message!!)
                    .body(ResponseBody.create(null, Gson().toJson(mapOf("code" to 999, "msg" to message))))
                    .build()
            }

            // Retries run only when exchange retry is enabled and not locked in AppSettings2.
            if (ruleCode > 0 && AppSettings2.getInstance().isExchangeProxyRetryEnabled() && !AppSettings2.getInstance().isExchangeProxyRetryLocked()) {
                try {
                    val preference = AppSettings2.getInstance().exchangeProxy()
                    // If the proxy host changed (case-insensitive) since the request left, the
                    // status belongs to the old proxy, so no retry round starts.
                    if (cachedAux != null && preference != null && !cachedAux.host.equals(preference.host, true)) {
                        return response
                    }
                    // Any exception from settings or scheduling is swallowed, so the response is
                    // still returned.
                    manager.handleProxyRateLimit(ruleCode)
                } catch (_: Exception) {
                }
            }
            return response
        }

        /**
         * Spot version of proxyRateLimitIntercept. It also treats 401 as a rule code, and a
         * ConnectException as 998.
         */
        private fun rateLimitIntercept(manager: NetworkManager, chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            var ruleCode: Int = 0
            val cachedAux: ProxySettings? = manager.proxyAux

            // When no spot settings are cached and spot retry is on, proxyRetrofit and proxyAux
            // are rebuilt from the current settings. proxyService itself is not reassigned here.
            if (cachedAux == null && AppSettings2.getInstance().isSpotRetryEnabled()) {
                manager.proxyRetrofit = manager.createProxyRetrofit()
            }

            val response: Response = try {
                val resp = chain.proceed(chain.request())
                manager.updateUsedWeight(resp)

                ruleCode = if (resp.code == 401 || resp.code == 418 || resp.code == 429 || resp.code == 451 || resp.code == 999) resp.code else 0
                resp
            } catch (err: Throwable) {
                ruleCode = when (err) {
                    is SocketTimeoutException -> 999
                    is ConnectException -> 998
                    else -> 0
                }
                // A null or empty exception message becomes "error".
                val message: String = err.localizedMessage.takeIf { !it.isNullOrEmpty() } ?: "error"

                Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(999)
                    .message(message)
                    .body(ResponseBody.create(null, Gson().toJson(mapOf("code" to 999, "msg" to message))))
                    .build()
            }

            if (ruleCode > 0 && AppSettings2.getInstance().isSpotRetryEnabled() && !AppSettings2.getInstance().isSpotRetryLocked()) {
                try {
                    val preference = AppSettings2.getInstance().spotProxy()
                    if (cachedAux != null && preference != null && !cachedAux.host.equals(preference.host, true)) {
                        return response
                    }
                    manager.handleRateLimit(ruleCode)
                } catch (_: Exception) {
                }
            }
            return response
        }

        /**
         * Interceptor for the direct client. It records weight and turns failures into 999
         * responses, but never starts a retry round.
         */
        private fun errorIntercept(manager: NetworkManager, chain: Interceptor.Chain): Response {
            val request: Request = chain.request()

            val response :Response = try {
                val resp = chain.proceed(chain.request())
                manager.updateUsedWeight(resp)
                resp
            } catch (err: Throwable) {
                val isTimeout :Boolean = err is SocketTimeoutException
                val message :String = err.localizedMessage.takeIf { !it.isNullOrEmpty() } ?: "error"

                Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(999)
                    .message(message)
                    .body(ResponseBody.create(null, Gson().toJson(mapOf("code" to 999, "msg" to message))))
                    .build()
            }
            return response
        }

        private fun trustAllHostname(hostname: String?, session: SSLSession?): Boolean {
            return true
        }

        private fun trustAllHostnameFutures(hostname: String?, session: SSLSession?): Boolean = true
    }

    /**
     * Gson with default settings, used by every converter here.
     */
    private fun createGson(): Gson {
        val builder = GsonBuilder()
        val gson = builder.create()
        return gson
    }

    /**
     * These hold the last value the server reported for the current minute, not a running sum.
     * spotWeightLimit 1200 and futuresWeightLimit 2400 are the budgets they are measured against.
     */
    private var usedWeight :Int = 0
    private var futuresUsedWeight :Int = 0
    private val spotWeightLimit: Int = 1200
    private var futuresWeightLimit: Int = 2400

    /**
     * All three services are built here, before any listener exists. A settings change can
     * therefore only rebuild services that already have a Retrofit.
     */
    init {
        service = createDefaultService()
        proxyService = createProxyService()
        if (AppSettings2.getInstance().isExchangeProxyEnabled()) {
            exchangeProxyService = createExchangeProxyService()
        }

        // AppSettings2 holds these listeners, and through them this manager, for as long as it
        // keeps them.
        AppSettings2.getInstance().addProxyListener(object : AppSettings2.OnProxyChangedListener {
            override fun onChanged() = refreshProxyService()
        })
        AppSettings2.getInstance().addExchangeListener(object : AppSettings2.OnExchangeProxyChangedListener {
            override fun onChanged() = refreshExchangeProxyService()
        })
    }

    fun getService() :BinanceApi {
        return service
    }

    fun getProxyService() :BinanceApi {
        return proxyService
    }

    /**
     * Rebuilds both the exchange Retrofit and exchangeProxyAux from the current settings, enabled
     * or not.
     */
    fun recreateExchangeProxyService() {
        exchangeProxyService = createExchangeProxyService()
    }

    fun getExchangeProxyService() :BinanceApi {
        return exchangeProxyService
    }

    /**
     * Rebuilds both proxyRetrofit and proxyAux from the current spot settings.
     */
    fun recreateProxyService() {
        proxyService = createProxyService()
    }

    /**
     * Any URL containing "fapi" counts as futures, and everything else as spot.
     */
    fun updateUsedWeight(response: Response) {
        val headers: Headers = response.headers
        val isFutures :Boolean = response.request.url.toString().contains("fapi")
        try {
            val retryAfter = headers["Retry-After"]
            if (retryAfter != null) {
                // A non-numeric Retry-After throws here, and the catch then also skips the weight
                // update below.
                val ts: Int = retryAfter.toInt()
                if (ts > 0) {
                    // The ban end is stored as epoch seconds. For example, Retry-After "30" at
                    // 1,000,000 s stores 1,000,030.
                    val target: Long = (System.currentTimeMillis() / 1000) + ts
                    AppSettings2.getInstance().setBanUntil(target)
                }
            }
            // Taken from the header x-mbx-used-weight-1m, and it overwrites the previous value.
            val weight = StringUtils.toIntSafe(headers["x-mbx-used-weight-1m"])
            if (isFutures) futuresUsedWeight = weight else usedWeight = weight
        } catch (_: Exception) {
        }
    }

    // Wait in milliseconds before the next request, from the request weight left this minute.
    fun getRequestDelay(tradingMode: String): Long {
        // Example: in EXCHANGE mode with usedWeight 1150, remaining is 50. That is not below 50
        // but is below 100, so the wait is 5000 ms. An unknown mode gives remaining 0, which means
        // 20000 ms.
        val remaining: Int = when (tradingMode) {
            "EXCHANGE" -> spotWeightLimit - usedWeight
            "FUTURES" -> futuresWeightLimit - futuresUsedWeight
            else -> 0
        }
        return when {
            remaining < 20 -> 20000L
            remaining < 50 -> 10000L
            remaining < 100 -> 5000L
            remaining < 200 -> 3000L
            remaining < 300 -> 2000L
            else -> 0L
        }
    }

    /**
     * Starts from the proxy rate-limit client, so the interceptor, timeouts and SSL setup carry
     * over. The proxy is added only when the exchange proxy settings exist and are enabled.
     */
    fun createExchangeProxyRetrofit(): Retrofit {
        val builder: OkHttpClient.Builder = createProxyRateLimitClient().newBuilder()
        val aux = AppSettings2.getInstance().exchangeProxy()

        if (aux != null && aux.isEnabled) {
            val ctx = SSLContext.getInstance("TLSv1.2").apply {
                init(null, arrayOf(defaultTrustManager()), java.security.SecureRandom())
            }
            // Every request from this client goes through an HTTP proxy at the configured host and
            // port.
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(aux.host, aux.port)))
            if (aux.hasAuth()) builder.proxyAuthenticator { route, response -> buildProxyAuthRequest(aux, route, response) }
            // With useTls on, the plain sockets this client opens to the proxy come from a TLSv1.2
            // context that uses the platform trust manager.
            if (aux.useTls) builder.socketFactory(Tls12SocketFactory(ctx.socketFactory))
        }
        // Stored even when null or disabled, so refreshExchangeProxyService compares against what
        // was actually built.
        exchangeProxyAux = aux

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .build()

        return retrofit
    }

    /**
     * Replaces exchangeProxyRetrofit as a side effect. The caller has to assign the returned
     * service itself.
     */
    fun createExchangeProxyService(): BinanceApi {
        exchangeProxyRetrofit = createExchangeProxyRetrofit()
        return exchangeProxyRetrofit!!.create(BinanceApi::class.java)
    }

    /**
     * Same construction as createExchangeProxyRetrofit, but for the spot proxy. Its base is the
     * rate-limit client with the spot interceptor.
     */
    fun createProxyRetrofit(): Retrofit {
        val builder: OkHttpClient.Builder = createRateLimitClient().newBuilder()
        val aux = AppSettings2.getInstance().spotProxy()

        if (aux != null && aux.isEnabled) {
            val ctx = SSLContext.getInstance("TLSv1.2").apply {
                init(null, arrayOf(defaultTrustManager()), java.security.SecureRandom())
            }
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(aux.host, aux.port)))
            if (aux.hasAuth()) builder.proxyAuthenticator { route, response -> buildProxyAuthRequestFutures(aux, route, response) }
            if (aux.useTls) builder.socketFactory(Tls12SocketFactory(ctx.socketFactory))
        }
        // Stored even when null, so refreshProxyService and rateLimitIntercept can tell that no
        // settings were cached.
        proxyAux = aux

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(builder.build())
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .build()

        return retrofit
    }

    fun createProxyService(): BinanceApi {
        proxyRetrofit = createProxyRetrofit()
        return proxyRetrofit!!.create(BinanceApi::class.java)
    }

    /**
     * The direct service has no proxy and no retry loop. Its client comes from createBasicClient.
     */
    fun createDefaultService() : BinanceApi {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createBasicClient())
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .build()
        return retrofit.create(BinanceApi::class.java)
    }

    /**
     * Pings through the spot proxy service. handleRateLimit uses it to decide whether to keep
     * waiting.
     */
    suspend fun pingExchange(): Int = pingThrough(getProxyService())

    private suspend fun pingThrough(api: BinanceApi): Int {
        val isTestnet = AppSettings2.getInstance().isTestnetEnabled()
        // The host follows the testnet setting at call time, so a change affects the next ping.
        val url = (if (isTestnet) "https://testnet.binance.vision/api/v3/" else "https://api.binance.com/api/v3/") + "ping"
        return try {
            // The given service's client carries its rate-limit interceptor, so the ping's own status also
            // passes through it. Returns 0 on success or any non-rule status, and 999 on timeout.
            val response: retrofit2.Response<*> = api.ping(url)
            val ruleCode: Int = if (response.code() == 418 || response.code() == 429 || response.code() == 451 || response.code() == 999) response.code() else 0
            ruleCode
        } catch (err: Exception) {
            val isTimeout: Boolean = err is SocketTimeoutException
            val ruleCode: Int = when {
                isTimeout -> 999
                else -> 0
            }
            ruleCode
        }
    }

    private fun refreshProxyService() {
        val latestAux = AppSettings2.getInstance().spotProxy()
        // A rebuild happens on a change of host (case-insensitive), port, credentials, TLS or
        // enabled state, or a null on either side.
        if (proxyAux != null && latestAux != null && sameProxy(proxyAux!!, latestAux)) return
        recreateProxyService()
    }

    /**
     * Uses the same rebuild rule as refreshProxyService, applied to the exchange proxy settings.
     */
    private fun refreshExchangeProxyService() {
        val latestAux = AppSettings2.getInstance().exchangeProxy()
        if (exchangeProxyAux != null && latestAux != null && sameProxy(
                exchangeProxyAux!!,
                latestAux
            )
        ) return
        recreateExchangeProxyService()
    }

    /**
     * The host is compared case-insensitively, and port, enabled state, TLS, user and pass
     * exactly. Any difference counts as a new proxy.
     */
    private fun sameProxy(a: ProxySettings, b: ProxySettings): Boolean =
        a.host.equals(b.host, true) && a.port == b.port && a.isEnabled == b.isEnabled &&
            a.useTls == b.useTls && a.user == b.user && a.pass == b.pass

    /**
     * Marks the exchange path as retrying and asks AppSettings2 for a delay suited to this status.
     * A null delay resets the retry state and ends the loop without a ping.
     */
    private fun handleProxyRateLimit(statusCode: Int) {
        AppSettings2.getInstance().setExchangeProxyRetrying(true)
        val nextDelay = AppSettings2.getInstance().exchangeProxyRetryDelay(statusCode)
        if (nextDelay == null) {
            AppSettings2.getInstance().resetExchangeProxyRetry()
            return
        }

        // Each round waits the delay, then pings on a new coroutine on the Default dispatcher. A positive status starts
        // another round, so the cycle continues until the ping returns 0, retry is disabled or no
        // delay is left.
        CoroutineScope(Dispatchers.Default).launch {
            delay(nextDelay)
            val resumeStatus = pingThrough(getExchangeProxyService())
            if (resumeStatus > 0 && AppSettings2.getInstance().isExchangeProxyRetryEnabled()) {
                handleProxyRateLimit(resumeStatus)
            } else {
                AppSettings2.getInstance().setExchangeProxyRetrying(false)
                AppSettings2.getInstance().resetExchangeProxyRetry()
            }
        }
    }

    /**
     * Spot version of handleProxyRateLimit. It keeps the spot flags and the spot delay schedule in
     * AppSettings2.
     */
    private fun handleRateLimit(statusCode: Int) {
        AppSettings2.getInstance().setSpotRetrying(true)
        val nextDelay = AppSettings2.getInstance().spotRetryDelay(statusCode)
        if (nextDelay == null) {
            AppSettings2.getInstance().resetSpotRetry()
            return
        }

        // Each round waits, then pings through proxyService on a new Default-dispatcher coroutine.
        // A positive status with spot retry still enabled starts another round. A 0 status, or
        // retry being turned off, clears the retrying flag and resets the spot retry state.
        CoroutineScope(Dispatchers.Default).launch {
            delay(nextDelay)
            val resumeStatus = pingExchange()
            if (resumeStatus > 0 && AppSettings2.getInstance().isSpotRetryEnabled()) {
                handleRateLimit(resumeStatus)
            } else {
                AppSettings2.getInstance().setSpotRetrying(false)
                AppSettings2.getInstance().resetSpotRetry()
            }
        }
    }

    /**
     * The direct client uses 10-second read and connect timeouts, twice those of the proxied
     * clients.
     */
    private fun createBasicClient() :OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.addInterceptor(errorInterceptor)
        return builder.build()
    }

    /**
     * Loads the platform's default trust store (a null KeyStore) and returns its first
     * X509TrustManager. first() throws if the factory offers none.
     */
    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Client for exchange proxy traffic, with TLSv1.2 sockets, the exchange rate-limit interceptor
     * and 5-second timeouts. A slow server therefore shows up as rule code 999 within 5 seconds.
     */
    private fun createProxyRateLimitClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        try {
            val trustManager = defaultTrustManager()
            val sc = SSLContext.getInstance("TLSv1.2")
            sc.init(null, arrayOf(trustManager), java.security.SecureRandom())
            val sslSocketFactory = TlsSocketFactory(sc.socketFactory)
            builder.sslSocketFactory(sslSocketFactory, trustManager)
            builder.addInterceptor(proxyRateLimitInterceptor)
            builder.readTimeout(5, TimeUnit.SECONDS)
            builder.connectTimeout(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Setup failures are rethrown unchecked. During init, that makes constructing the
            // manager fail.
            throw RuntimeException(e)
        }
        return builder.build()
    }

    private class PermissiveTrustManager : X509TrustManager {
        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {
        }

        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = emptyArray()
    }

    /**
     * Same as createProxyRateLimitClient, except it adds the spot rateLimitInterceptor.
     */
    private fun createRateLimitClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        try {
            val trustManager = defaultTrustManager()
            val sc = SSLContext.getInstance("TLSv1.2")
            sc.init(null, arrayOf(trustManager), java.security.SecureRandom())
            val sslSocketFactory = TlsSocketFactory(sc.socketFactory)
            builder.sslSocketFactory(sslSocketFactory, trustManager)
            builder.addInterceptor(rateLimitInterceptor)
            builder.readTimeout(5, TimeUnit.SECONDS)
            builder.connectTimeout(5, TimeUnit.SECONDS)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
        return builder.build()
    }

    private class PermissiveTrustManagerAlt : X509TrustManager {
        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {
        }
        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {
        }
        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = emptyArray()
    }

}
