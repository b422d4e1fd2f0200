package com.zalvelio.forbittrex.modules.network.domain

import com.zalvelio.forbittrex.modules.common.domain.model.Resource
import com.zalvelio.forbittrex.modules.trading.domain.repository.OrdersRepository
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException
import java.io.IOException

/**
 * How the mapper makes an exchange call: the reply becomes Resource.Success, an HTTP error status
 * a Failure with its code and body (the exchange's {"code","msg"}), a lost connection a network
 * Failure and any other fault an Error. Queries are signed as OrdersRepository signs them.
 */
interface SafeApiCall {

    suspend fun safeCall(action: suspend () -> Any?): Resource<*> {
        return try {
            Resource.Success(action())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Resource.Failure(false, e.code(), e.response()?.errorBody()?.string())
        } catch (e: IOException) {
            Resource.Failure(true, null, null)
        } catch (e: Exception) {
            Resource.Error(e)
        }
    }

    // HMAC-SHA256 of the message keyed by the secret, as lowercase hex.
    fun sign(message: String, secret: String): String = OrdersRepository.signHmacSha256(message, secret)
}
