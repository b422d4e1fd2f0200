/*
 * Collects API credentials into the inherited credentials object and checks them. Setters trim
 * user input, while setCredentials copies every field verbatim and returns this for chaining.
 * isEmpty, isOk and errorMessage read the current state, so read them after setting.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.ResourceStrings
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials

class KTCheckAPICredentialsRequest : KTGenericRequest() {

    val isEmpty: Boolean
        get() = this.credentials.apiKey.length == 0 && this.credentials.apiSecret.length == 0

    val isOk: Boolean
        get() = this.credentials.isValid

    val errorMessage: String
        get() {
            // The key is checked before the secret, so only the first failure is reported; a
            // 63-character key gives the key error even when the secret is also wrong.
            if (this.credentials.apiKey.length != 64) {
                return ResourceStrings.localizedString(R.string.api_key_length_error)
            }
            if (this.credentials.apiSecret.length != 64) {
                return ResourceStrings.localizedString(R.string.api_secret_length_error)
            }
            return ""
        }

    fun setApiKey(apiKey: String) {
        this.credentials.apiKey = apiKey.trim()
    }

    fun setApiPassphrase(apiPassphrase: String) {
        this.credentials.apiPassphrase = apiPassphrase.trim()
    }

    fun setApiSecret(apiSecret: String) {
        this.credentials.apiSecret = apiSecret.trim()
    }

    /**
     * Copies into the existing credentials object rather than replacing the reference, so later
     * changes here do not touch the passed object.
     */
    fun setCredentials(credentials: APICredentials): KTCheckAPICredentialsRequest {
        this.credentials.apiKey = credentials.apiKey
        this.credentials.apiSecret = credentials.apiSecret
        this.credentials.apiPassphrase = credentials.apiPassphrase
        this.credentials.mode = credentials.mode
        this.credentials.accountId = credentials.accountId
        this.credentials.exchange = credentials.exchange
        this.credentials.label = credentials.label
        this.credentials.userId = credentials.userId
        return this
    }
}
