package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * The leverage a copier's futures trades use: a fixed value, the master's, or the copier's current
 * one. The copier sheet reads them under their display names.
 */
enum class CTMECopierLeverageType {
    LEVERAGE_FIXED, LEVERAGE_MASTER, LEVERAGE_CURRENT;

    companion object {
        val CUSTOM_VALUE = LEVERAGE_FIXED
        val MASTER_CLONE = LEVERAGE_MASTER
        val CURRENT = LEVERAGE_CURRENT
    }
}
