package com.zalvelio.forbittrex.modules.network.domain

/**
 * The kinds of reply the mapper keeps in OrderSwitchMaps, and marks as in flight while a request
 * for one runs, so concurrent callers wait for it instead of sending a second one.
 */
enum class BalanceType {
    FUTURES_BALANCE,
    SPOT_BALANCE,
    MAX_LEVERAGE,
    FUTURES_MARGIN_POSITION,
    FUTURES_ALL_MARKETS_TICKERS,
    SPOT_ALL_MARKETS_TICKERS
}
