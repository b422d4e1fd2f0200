package app.orders2

import connectivity.ConnectionChecker
import lifecycle.AppStateObserver

/**
 * Whether the app's live features (the market streams' automatic reconnection) may run: only
 * while the app is in the foreground and the device is online. Going back to the foreground or
 * online reopens the streams through their own listeners.
 */
class AppFeatures private constructor() {

    fun isEnabled(): Boolean = AppStateObserver.instance.isForeground && ConnectionChecker.getInstance().isConnected

    companion object {
        val instance = AppFeatures()
    }
}
