/*
 * Opens the main fragment for the trading mode of a nav drawer item, using the activity's support
 * fragment manager. Activities that are not ActivityHost.FragmentHost are ignored.
 */
package app.orders2

import android.app.Activity
import androidx.fragment.app.FragmentManager
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem

class ShowFragmentRunnable(
    private val activity: Activity,
    private val item: KTNavDrawerInfoItem
) : Runnable {
    override fun run() {
        // The smart cast to ActivityHost.FragmentHost is what gives access to
        // supportFragmentManager below.
        if (activity is ActivityHost.FragmentHost) {
            val nav = FragmentRouter
            val fragmentManager: FragmentManager = activity.supportFragmentManager
            val market = item.infoItem.tradingMode
            nav.showFragment(fragmentManager, null, market)
        }
    }
}
