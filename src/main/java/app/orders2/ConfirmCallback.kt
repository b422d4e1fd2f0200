/*
 * Usable as a (Boolean) -> Unit function; invoke forwards to onConfirmResult, which calls
 * applyConfirmation only for true.
 */
package app.orders2

import settings.AppSettings2

object ConfirmCallback : (Boolean) -> Unit {
    fun onConfirmResult(confirmed: Boolean) {
        if (confirmed) {
            AppSettings2.getInstance().applyConfirmation()
        }
    }

    override fun invoke(p1: Boolean) {
        onConfirmResult(p1)
    }
}
