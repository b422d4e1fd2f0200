package com.zalvelio.forbittrex.modules.settings.domain.model

/**
 * A proxy the exchange clients go through: its address, optional credentials, whether it is on,
 * and whether the connection to the proxy itself is wrapped in TLS.
 */
class ProxySettings(
    val host: String,
    val port: Int,
    val user: String,
    val pass: String,
    val isEnabled: Boolean,
    val useTls: Boolean
) {
    fun hasAuth(): Boolean = user.isNotEmpty()
}
