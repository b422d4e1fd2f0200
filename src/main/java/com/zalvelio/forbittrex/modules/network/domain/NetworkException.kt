package com.zalvelio.forbittrex.modules.network.domain

/**
 * A failure the mapper raises itself, with the message and code it reports (safeCall turns it
 * into a Resource.Error).
 */
class NetworkException(message: String, val code: Int) : Exception(message)
