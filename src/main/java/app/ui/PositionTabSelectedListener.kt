package app.ui

import adapters.ExpandablePositionsAdapter
import adapters.PositionsAdapter
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUserItem

/**
 * The tabs of a positions sheet: the user's positions in the sheet's market (the regular list),
 * or all its positions in every market (the expandable list). The not-found view shows when the
 * tab has none.
 */
class PositionTabSelectedListener(
    private val userItem: CTMEUserItem,
    private val tradingMode: String,
    private val recyclerView: RecyclerView?,
    private val regularAdapter: PositionsAdapter,
    private val fragment: MyCopiesFragment,
    private val allAdapter: ExpandablePositionsAdapter,
    private val container: View?,
    private val notFound: View?
) : TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab) {
        val positions = if (tab.position == 0) userItem.getPositions(tradingMode) else userItem.allPositions
        if (tab.position == 0) {
            regularAdapter.submitList(positions)
            recyclerView?.adapter = regularAdapter
        } else {
            allAdapter.submitList(positions)
            recyclerView?.adapter = allAdapter
        }
        container?.visibility = if (positions.isNotEmpty()) View.VISIBLE else View.GONE
        notFound?.visibility = if (positions.isNotEmpty()) View.GONE else View.VISIBLE
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
