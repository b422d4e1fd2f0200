/*
 * Holds an API key's permission flags and expiry time in private fields: each is written by its
 * own setter and the flags are read back through is-getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/** What an API key may do (deposit, withdraw, transfer, margin, futures, spot...) and until when. */
class KTAPIPermissionsItem {
    /**
     * Every flag starts false and only its setter changes it, so a permission that is never set
     * reads as false.
     */
    private var enabledDeposit = false
    private var enabledWithdraw = false
    private var enabledInternalTransfer = false
    private var enabledMargin = false
    private var enabledFutures = false
    private var enabledDeliver = false
    private var enabledReading = false
    private var spotEnabled = false
    /**
     * Stays 0 until setExpirationTime runs; the value is kept exactly as the caller passes it.
     */
    private var expirationTime = 0L

    fun setEnabledDeposit(enabled: Boolean) { enabledDeposit = enabled }
    fun setEnabledWithdraw(enabled: Boolean) { enabledWithdraw = enabled }
    fun setEnabledInternalTransfer(enabled: Boolean) { enabledInternalTransfer = enabled }
    fun setEnabledMargin(enabled: Boolean) { enabledMargin = enabled }
    fun setEnabledFutures(enabled: Boolean) { enabledFutures = enabled }
    fun setEnabledDeliver(enabled: Boolean) { enabledDeliver = enabled }
    fun setEnabledReading(enabled: Boolean) { enabledReading = enabled }
    fun setSpotEnabled(enabled: Boolean) { spotEnabled = enabled }
    fun setExpirationTime(time: Long) { expirationTime = time }

    /**
     * Each getter returns the last value its setter stored, or the initial false if none was
     * stored.
     */
    fun isEnabledReading() = enabledReading
    fun isSpotEnabled() = spotEnabled
    fun isEnabledFutures() = enabledFutures
    fun isEnabledMargin() = enabledMargin
    fun isEnabledInternalTransfer() = enabledInternalTransfer
    fun isEnabledWithdraw() = enabledWithdraw
}
