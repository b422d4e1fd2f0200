/*
 * Switches the stored display mode to the requested one and then restarts a MainRDActivity. When
 * the current mode already matches, nothing is written and nothing is recreated.
 */
package app.orders2

import android.app.Activity
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import settings.AppSettings2

class ApplyModeRunnable(
    private val mode: OrderEnums.DisplayMode,
    private val activity: Activity
) : Runnable {
    override fun run() {
        val currentMode = AppSettings2.getInstance().getDisplayMode()
        // Because of this comparison, running twice with the same mode changes settings and
        // recreates the activity only once.
        if (currentMode != mode) {
            when (mode) {
                OrderEnums.DisplayMode.OPTIMAL -> AppSettings2.getInstance().setOptimalMode(true)
                OrderEnums.DisplayMode.ADVANCED -> AppSettings2.getInstance().setAdvancedMode(true)
                OrderEnums.DisplayMode.LITE -> AppSettings2.getInstance().setLiteMode(true)
                else -> {}
            }
            // Other activity types keep the new setting but are not restarted.
            if (activity is MainRDActivity) {
                activity.prepareRestart()
                activity.recreate()
            }
        }
    }
}
