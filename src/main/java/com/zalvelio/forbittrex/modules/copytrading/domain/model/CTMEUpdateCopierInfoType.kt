package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * A copier setting changed in the copier dialog; an update request sends the settings of the types
 * it holds.
 */
enum class CTMEUpdateCopierInfoType {
    COPY_SPOT_ENABLED, COPY_FUTURES_ENABLED, PAUSED, UPDATE_LEVERAGE, LEVERAGE_VALUE, BALANCE_PERCENTAGE,
    FIAT_PER_TRADE, IS_VIRTUAL, COPY_ON_FILLED, CANCEL_UNFILLED_AT_CLOSE
}
