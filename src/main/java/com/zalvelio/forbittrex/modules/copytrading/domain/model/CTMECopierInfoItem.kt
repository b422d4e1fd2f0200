package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * One copier account of the user: its alias and API key state, whether it copies the master's spot
 * or futures trades, whether it is paused or virtual, how much each copied trade puts in (fiat per
 * trade or a balance percentage), its leverage, the order handling options, its risk limits, and
 * the master it copies.
 */
class CTMECopierInfoItem {
    var alias: String = ""
    var apiKeyPrefix: String = ""
    var hideUserApi = false
    var spotApiValid = false
    var futuresApiValid = false
    var copySpotEnabled = false
    var copyFuturesEnabled = false
    var paused = false
    var isVirtual = false
    var fiatPerTrade = 0.0
    var balancePercent = 0.0
    var leverage = 0.0
    var useMasterLeverage = false
    var maxOpenFiat = 0.0
    var maxOpenPositions = 0
    var maxLossFiat = 0.0
    var maxLossPositionFiat = 0.0
    var masterAlias: String = ""
    var masterK5: String = ""
    private var copyOnFilled = false
    private var cancelUnfilledAtClose = false

    /** Leverage applies only to copied futures trades. */
    val canUseLeverage: Boolean
        get() = copyFuturesEnabled

    fun setCopyOnFilled(value: Boolean) {
        copyOnFilled = value
    }

    fun setCancelUnfilledAtClose(value: Boolean) {
        cancelUnfilledAtClose = value
    }
}
