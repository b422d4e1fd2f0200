package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * The leverage a copier's futures trades use: a fixed value, the master's, or the copier's current
 * one.
 */
enum class CTMECopierLeverageType {
    LEVERAGE_FIXED, LEVERAGE_MASTER, LEVERAGE_CURRENT
}
