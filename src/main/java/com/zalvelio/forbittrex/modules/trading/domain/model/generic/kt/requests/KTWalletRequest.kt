package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/** Asks for the balances of the wallet of one trading mode. */
class KTWalletRequest(val tradingMode: String) : KTGenericRequest()
