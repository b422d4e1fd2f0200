package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.orders2.StringUtils

class KTUserUUIDItem(uuid: String = "", k5Sh: String = "", error: String = "") {
    var uuid = uuid
    var k5Sh = k5Sh
    var error = error
    /** The account the uuid belongs to (its account id). */
    var apiKey = ""

    /**
     * Complete needs text in both uuid and k5Sh; error is not consulted.
     */
    fun isComplete(): Boolean {
        return StringUtils.isNotEmpty(uuid) && StringUtils.isNotEmpty(k5Sh)
    }
}
