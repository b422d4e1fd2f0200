package app.orders2

import android.app.Activity
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import settings.AppSettings2

class RestartMainActivityRunnable(
    private val activity: Activity
) : Runnable {
    override fun run() {
        // Restart preparation runs for any activity. Only MainRDActivity is recreated, after
        // prepareRestart.
        AppSettings2.getInstance().prepareRestart()
        if (activity is MainRDActivity) {
            activity.prepareRestart()
            activity.recreate()
        }
    }
}
