package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums
import app.orders2.ResourceStrings
import com.zalvelio.forbittrex.R

/**
 * The kind of a trailing-stop order (take profit or stop loss, market or limit); getName() is its
 * label in the subtype selector.
 */
class KTOrderSubType(val value: OrderEnums.OrderSubType) {

    fun getName(): String = ResourceStrings.localizedString(
        when (value) {
            OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS -> R.string.order_subtype_stop_loss
            OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT -> R.string.order_subtype_stop_loss_limit
            OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT -> R.string.order_subtype_take_profit
            OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT -> R.string.order_subtype_take_profit_limit
            OrderEnums.OrderSubType.TS_TYPE_TP_LIMIT_PRICE_NO_ACT -> R.string.order_subtype_tp_limit_no_activation
            OrderEnums.OrderSubType.TS_TYPE_SL_LIMIT_PRICE_NO_ACT -> R.string.order_subtype_sl_limit_no_activation
        })
}
