package com.zalvelio.forbittrex.modules.copytrading.domain.model

/**
 * How much a copier puts in each copied trade: a fixed fiat amount, a percentage of its balance, or
 * the master's own proportion.
 */
enum class CTMECopierBalanceType {
    BALANCE_FIXED, BALANCE_PERC, BALANCE_MASTER
}
