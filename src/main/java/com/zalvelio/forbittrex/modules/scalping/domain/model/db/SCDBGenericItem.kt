/*
 * Turns an order's values into a JSON object string and back, so the scalping store can keep a
 * whole order in one text field. getOrderValues fixes the set of keys; encoding and decoding are
 * plain Gson conversions between string maps and JSON.
 */
package com.zalvelio.forbittrex.modules.scalping.domain.model.db

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/**
 * The scalping store's coding of an order: its values as a key/value map, written to the
 * order's orderCodified string as a JSON object.
 */
class SCDBGenericItem {
    companion object {
        private val gson = Gson()

        /**
         * Enum fields are stored by name, so decoding old entries depends on those names staying
         * the same.
         */
        fun getOrderValues(order: KTOrderDetailItem): MutableMap<String, String> = mutableMapOf(
            "orderId" to order.orderId,
            "clientOrderId" to order.clientOrderId,
            "symbol" to order.infoItem.symbol,
            "tradingMode" to order.infoItem.tradingMode,
            "type" to order.orderType.type.name,
            "side" to order.orderSide.side.name,
            "status" to order.status.status.name,
            "price" to order.price,
            "stopPrice" to order.stopPrice,
            "amount" to order.amount,
            "filledAmount" to order.filledAmount,
            "executedPrice" to order.executedPrice,
            "total" to order.total,
            "feeAmount" to order.feeAmount,
            "feeAsset" to order.feeAsset,
            "startDate" to order.startDate,
            "updateDate" to order.updateDate,
            "finishDate" to order.finishDate
        )

        /** An empty or unreadable coding gives an empty map. */
        fun decodeOrderCodified(orderCodified: String): MutableMap<String, String> {
            if (orderCodified.isBlank()) return mutableMapOf()
            return try {
                // A JSON null literal parses to null, hence the fallback; text that is not a flat
                // string map throws a JsonParseException subclass and ends up in the catch.
                gson.fromJson<MutableMap<String, String>>(orderCodified, object : TypeToken<HashMap<String, String>>() {}.type)
                    ?: mutableMapOf()
            } catch (e: JsonParseException) {
                mutableMapOf()
            }
        }

        /**
         * Encoding and then decoding returns the same keys and values.
         */
        fun encodeOrderCodified(values: Map<String, String>): String = gson.toJson(values)
    }
}
