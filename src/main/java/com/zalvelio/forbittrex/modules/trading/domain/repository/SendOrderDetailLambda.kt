/*
 * Suspends for the repository's idle delay only while its user stream is ready, then reports the
 * order detail to each user listener as filled.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import kotlinx.coroutines.delay

@Suppress("UNUSED_PARAMETER")
internal suspend fun sendOrderDetail(it: KTOrderDetailItem, ref: WebSocketRepository) {
    if (ref.userStreamReady) delay(ref.idleDelayMs)
    for (listener in ref.userListeners) listener.onOrderFilled(it)
}
