package com.zalvelio.forbittrex.modules.scalping.domain.model

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSide

/** A fill of a scalping order as the scalping store keeps it: ids, side, amount, price and fee. */
class SCLiteTradeItem(
    val tradeId: String,
    val orderId: String,
    val orderSide: KTOrderSide,
    val filledAmount: String,
    val executedPrice: String,
    val feeAmount: String,
    val feeAsset: String
)
