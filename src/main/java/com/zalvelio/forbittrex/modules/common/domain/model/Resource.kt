package com.zalvelio.forbittrex.modules.common.domain.model

/**
 * The outcome of an exchange call: Success with the reply's data, Failure when the call failed
 * (network error or an HTTP error status with its code and body), or Error for a failure the app
 * raises itself (e.g. a NetworkException with a message and code).
 */
sealed class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()
    data class Failure(val isNetworkError: Boolean, val errorCode: Int?, val errorBody: String?) : Resource<Nothing>()
    data class Error(val exception: Throwable) : Resource<Nothing>()
}
