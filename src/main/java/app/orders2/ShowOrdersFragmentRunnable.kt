/*
 * Shows the orders fragment for a nav drawer item's trading mode and symbol through
 * FragmentRouter, using the activity's support fragment manager. Nothing happens unless the
 * activity is an ActivityHost.FragmentHost.
 */
package app.orders2

import android.app.Activity
import androidx.fragment.app.FragmentManager
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTNavDrawerInfoItem

class ShowOrdersFragmentRunnable(
    private val activity: Activity,
    private val item: KTNavDrawerInfoItem
) : Runnable {
    override fun run() {
        if (activity is ActivityHost.FragmentHost) {
            val nav = FragmentRouter
            val fragmentManager: FragmentManager = activity.supportFragmentManager
            val market = item.infoItem.tradingMode
            val symbol = item.infoItem.symbol
            nav.showOrdersFragment(fragmentManager, null, market, symbol, true)
        }
    }
}
