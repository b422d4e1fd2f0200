package com.zalvelio.forbittrex.modules.network.domain

import app.orders2.OrderEnums
import java.util.concurrent.ConcurrentHashMap

/**
 * The mapper's shared store of the last reply of each BalanceType, and the table that numbers the
 * trailing-stop sub-types for its stop-sign branches (1, 2 stop-loss; 3, 4 take-profit; 0 none).
 */
class OrderSwitchMaps {

    private val values = ConcurrentHashMap<BalanceType, Any>()

    fun store(value: Any?, type: BalanceType) {
        if (value == null) values.remove(type) else values[type] = value
    }

    fun convert(type: BalanceType): Any? = values[type]

    fun clear() = values.clear()

    companion object {
        private val instance = OrderSwitchMaps()

        @JvmField
        val orderSubTypeMap = IntArray(OrderEnums.OrderSubType.values().size).also {
            it[OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS.ordinal] = 1
            it[OrderEnums.OrderSubType.TS_TYPE_STOP_LOSS_LIMIT.ordinal] = 2
            it[OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT.ordinal] = 3
            it[OrderEnums.OrderSubType.TS_TYPE_TAKE_PROFIT_LIMIT.ordinal] = 4
        }

        fun getInstance(): OrderSwitchMaps = instance
    }
}
