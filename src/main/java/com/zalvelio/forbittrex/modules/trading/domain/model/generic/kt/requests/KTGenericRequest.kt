/*
 * Base for request objects, carrying an optional API service and a credentials object that
 * defaults to a new APICredentials; both can be replaced after construction.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import com.zalvelio.forbittrex.modules.network.domain.BinanceApi
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials

open class KTGenericRequest(
    service: BinanceApi? = null,
    credentials: APICredentials = APICredentials()
) {
    var credentials = credentials
    var service = service

    fun isCredentialsValid(): Boolean {
        return this.credentials.isValid
    }
}
