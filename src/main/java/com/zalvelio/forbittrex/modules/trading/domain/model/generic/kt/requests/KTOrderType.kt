/*
 * Wraps one OrderEnums.OrderType and turns it into a localized label.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.orders2.OrderEnums
import app.orders2.ResourceStrings
import com.zalvelio.forbittrex.R

/**
 * An order's type as the order models and requests carry it; getName() is its label in the
 * order type selector.
 */
class KTOrderType(val type: OrderEnums.OrderType) {

    /**
     * getName passes the string resource chosen by the when to ResourceStrings.localizedString.
     * The when is an expression with no else branch, so it must cover every OrderType constant,
     * and a new constant will not compile until a branch is added here.
     */
    fun getName(): String = ResourceStrings.localizedString(
        when (type) {
            // Each constant has its own resource; for example, OCO yields the order_type_oco
            // label.
            OrderEnums.OrderType.LIMIT -> R.string.order_type_limit
            OrderEnums.OrderType.MARKET -> R.string.order_type_market
            OrderEnums.OrderType.STOP_LOSS -> R.string.order_type_stop_loss
            OrderEnums.OrderType.STOP_LOSS_LIMIT -> R.string.order_type_stop_loss_limit
            OrderEnums.OrderType.TAKE_PROFIT -> R.string.order_type_take_profit
            OrderEnums.OrderType.TAKE_PROFIT_LIMIT -> R.string.order_type_take_profit_limit
            OrderEnums.OrderType.TRAILING_STOP -> R.string.order_type_trailing_stop
            OrderEnums.OrderType.OCO -> R.string.order_type_oco
            OrderEnums.OrderType.LIMIT_TPSL -> R.string.order_type_limit_tpsl
            OrderEnums.OrderType.CONDITIONAL_LIMIT -> R.string.order_type_conditional_limit
            OrderEnums.OrderType.CONDITIONAL_MARKET -> R.string.order_type_conditional_market
        })
}
