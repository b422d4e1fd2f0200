package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import kotlinx.coroutines.delay

@Suppress("UNUSED_PARAMETER")
private suspend fun sendOrderDetail(it: KTOrderDetailItem, ref: WebSocketRepository) {
    // delay() suspends the coroutine without blocking the thread, and listeners hear nothing until
    // it ends.
    if (WebSocketRepository.isUpdateDelayEnabled(ref)) delay(WebSocketRepository.getOrderUpdateDelay(ref))
    for (listener in WebSocketRepository.getListeners(ref)) listener.onOrderDetailUpdate(it)
}
