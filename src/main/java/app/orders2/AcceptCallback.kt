/*
 * Adapts a Boolean result callback: a true result calls applyAcceptance on AppSettings2, and false
 * does nothing.
 */
package app.orders2

import settings.AppSettings2

object AcceptCallback : (Boolean) -> Unit {
    fun onAcceptResult(accepted: Boolean) {
        if (accepted) {
            AppSettings2.getInstance().applyAcceptance()
        }
    }

    override fun invoke(p1: Boolean) {
        onAcceptResult(p1)
    }
}
