package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

/** Asks for the leverage of every futures market of a trading mode. */
class KTGetAllLeverageItemsRequest(val tradingMode: String) : KTGenericRequest()
