package app.orders2

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalvelio.forbittrex.R

/** Shows the app's sections in the main activity's section container. */
object FragmentRouter {

    /** Replaces the section shown by the given one. */
    @JvmStatic
    fun show(fragmentManager: FragmentManager, fragment: Fragment) {
        fragmentManager.beginTransaction().replace(R.id.sectionContainer, fragment).commit()
    }
}
