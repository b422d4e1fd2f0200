package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells whether the app is in the foreground, from the activity lifecycle (the Application
 * registers it): the first started activity brings the app to the foreground, the last stopped
 * one sends it to the background; a configuration change (rotation) does neither.
 */
class AppStateObserver private constructor() : Application.ActivityLifecycleCallbacks {

    interface Listener {
        fun onAppForeground()
        fun onAppBackground()
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private var startedActivities = 0
    private var changingConfiguration = false

    val isForeground: Boolean
        get() = startedActivities > 0

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0 && !changingConfiguration) listeners.forEach { it.onAppForeground() }
        changingConfiguration = false
    }

    override fun onActivityStopped(activity: Activity) {
        changingConfiguration = activity.isChangingConfigurations
        if (--startedActivities == 0 && !changingConfiguration) listeners.forEach { it.onAppBackground() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        @JvmStatic
        val instance = AppStateObserver()
    }
}
