package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * How much a copier puts in each copied trade: a fixed fiat amount, a percentage of its balance, or
 * the master's own proportion. The copier sheet reads them under their display names.
 */
enum class CTMECopierBalanceType {
    BALANCE_FIXED, BALANCE_PERC, BALANCE_MASTER;

    companion object {
        val CUSTOM_VALUE = BALANCE_FIXED
        val FIXED_PERCENTAGE = BALANCE_PERC
        val MASTER_CLONE = BALANCE_MASTER
    }
}
