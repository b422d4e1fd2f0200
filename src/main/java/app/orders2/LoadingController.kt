package app.orders2

import android.view.View

/** Shows a screen's loading view. */
object LoadingController {

    @JvmStatic
    val holder: LoadingController
        get() = this

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }
}
