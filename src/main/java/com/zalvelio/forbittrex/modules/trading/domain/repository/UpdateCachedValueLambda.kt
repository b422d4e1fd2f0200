package com.zalvelio.forbittrex.modules.trading.domain.repository

@Suppress("UNUSED_PARAMETER")
private suspend fun lambda(streamName: String, ref: WebSocketRepository) {
    val streamData = ref.fetchStreamData(streamName)
    // Null or empty data drops the cached entry and is not applied, so no stale value lingers.
    if (!streamData.isNullOrEmpty()) {
        WebSocketRepository.getStreamCache(ref)[streamName] = streamData
        ref.applyStreamData(streamName, streamData)
    } else {
        WebSocketRepository.getStreamCache(ref).remove(streamName)
    }
}
