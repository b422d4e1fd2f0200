package app.ui

import adapters.OrderListAdapter
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/**
 * The status tabs of an orders sheet: filled orders, open ones (also partly filled), and the
 * others (canceled, rejected, expired). The selected tab's orders fill the list, or the not-found
 * view shows when there are none.
 */
class OrderStatusTabListener(
    private val orders: ArrayList<KTOrderDetailItem>,
    private val adapter: OrderListAdapter,
    private val container: View?,
    private val notFound: View?
) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        val shown = ArrayList<KTOrderDetailItem>()
        for (order in orders) {
            val matches = when (tab.position) {
                0 -> order.isFilled
                1 -> order.isOpen || order.isPartiallyFilled
                else -> !order.isFilled && !order.isOpen && !order.isPartiallyFilled
            }
            if (matches) shown.add(order)
        }
        adapter.setItems(shown)
        container?.visibility = if (shown.isNotEmpty()) View.VISIBLE else View.GONE
        notFound?.visibility = if (shown.isNotEmpty()) View.GONE else View.VISIBLE
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
