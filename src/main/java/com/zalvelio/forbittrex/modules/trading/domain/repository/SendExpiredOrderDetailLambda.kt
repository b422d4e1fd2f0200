package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import kotlinx.coroutines.delay
import app.orders2.OrderEnums

@Suppress("UNUSED_PARAMETER")
internal suspend fun sendCanceledOrderDetail(it: KTOrderDetailItem, ref: WebSocketRepository) {
    // Expired orders are passed on to the listeners only after a delay
    if (it.status.status == OrderEnums.OrderStatus.EXPIRED) {
        // Only EXPIRED orders wait here. Other statuses reach the listeners at once, and delay()
        // suspends rather than blocks the thread.
        val expirationTiming = ref.retryDelayMs
        delay(expirationTiming)
    }

    for (listener in ref.userListeners) {
        listener.onOrderCanceled(it)
    }
}
