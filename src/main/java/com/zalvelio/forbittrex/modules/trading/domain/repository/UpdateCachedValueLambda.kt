/*
 * Fetches data for a stream name, caching it in listenKeys and connecting that stream when
 * present, else dropping the cached entry.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

@Suppress("UNUSED_PARAMETER")
internal suspend fun updateListenKey(streamName: String, ref: WebSocketRepository) {
    val streamData = ref.fetchEnabledSymbolData(streamName)
    // Null and empty results are treated alike, so neither is cached or connected.
    if (!streamData.isNullOrEmpty()) {
        ref.listenKeys[streamName] = streamData
        ref.connectTradingModeStream(streamName, streamData)
    } else {
        ref.listenKeys.remove(streamName)
    }
}
