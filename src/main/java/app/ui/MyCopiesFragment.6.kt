package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import dagger.hilt.android.AndroidEntryPoint
import app.orders2.CopyTradingComponent
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import viewdata.CTMECopierSettingsItem
import adapters.OrderListAdapter
import adapters.PositionsAdapter
import adapters.ExpandablePositionsAdapter

@AndroidEntryPoint
class MyCopiesFragment : BaseFragment(), CopyTradingMEMyCopiesPresenter.MyCopiesView {

    private lateinit var binding: FragmentCopyTradingMeMyCopiesBinding
    private var filterDialog: BottomSheetDialog? = null
    private var confirmDialog: BottomSheetDialog? = null
    private val listener: CopyTradingComponent.Events.Callbacks
    private val presenterLazy: Lazy<CopyTradingMEMyCopiesPresenter?>
    private var openDialogs = arrayListOf<BottomSheetDialog>()

    override fun showLoading2() {
        // openDialogs is a stack of shown sheets, and the last entry is the topmost. The loading
        // and error views always act on that top sheet only.
        if (openDialogs.isNotEmpty()) {
            val containerView = openDialogs.last().findViewById<View>(
                R.id.bottomSheetLoadingView
            )
            val innerView: View? = openDialogs.last().findViewById<View>(
                R.id.containerView
            )
            // The topmost sheet must contain bottomSheetLoadingView inside a RelativeLayout, or
            // this throws. The overlay takes the height of containerView so it covers the sheet
            // content; without containerView the height is 0.
            val params = containerView!!.layoutParams as RelativeLayout.LayoutParams
            params.height = innerView?.height ?: 0
            containerView.layoutParams = params
            containerView.visibility = View.VISIBLE
        }
    }

    override fun showSearchUser(viewData: CTMECopierSettingsItem) {
        filterDialog = BottomSheetDialog(safeContext(), R.style.ModalBottomSheetDialog)
        filterDialog?.run {
            setContentView(R.layout.ctme_search_user_view)
            // Dismissal, by any route, clears the field and drops this sheet from the stack, so
            // openDialogs holds only sheets still showing.
            setOnDismissListener {
                filterDialog = null
                if (openDialogs.isNotEmpty()) {
                    openDialogs.remove(this)
                }
            }
            val titleLabel: TextView? = findViewById(R.id.titleLabel)
            val auxButton: ImageView? = findViewById(R.id.auxButton)
            val closeButton: ImageView? = findViewById(R.id.closeButton)
            val searchContainer: ViewGroup? = findViewById(R.id.searchContainer)
            val searchFilter: EditText? = findViewById(R.id.searchFilter)
            val searchButton: ViewGroup? = findViewById(R.id.searchButton)
            val clearText: ImageView? = findViewById(R.id.clearIcon)
            val containerView: View? = findViewById(R.id.userContainerView)
            val spotButton: View? = findViewById(R.id.spotButton)
            val spotButtonLabel: TextView? = findViewById(R.id.spotButtonLabel)
            val futuresButton: View? = findViewById(R.id.futuresButton)
            val futuresButtonLabel: TextView? = findViewById(R.id.futuresButtonLabel)
            val notFoundContainerView: View? = findViewById<View>(R.id.notFoundContainerView)
            val notFoundText: TextView? = findViewById(R.id.notFoundText)

            closeButton?.setOnClickListener { v ->
                filterDialog?.dismiss()
            }
            searchButton?.setOnClickListener { v ->
                getPresenter()?.onSearchMasterClick(searchFilter!!.text.toString().trim())
            }
            searchFilter?.setOnEditorActionListener { v, id, e ->
                if (id == EditorInfo.IME_ACTION_DONE) {
                    getPresenter()?.onSearchMasterClick(searchFilter.text.toString().trim())
                    true
                } else {
                    false
                }
            }
            clearText?.setOnClickListener { v ->
                searchFilter!!.text.clear()
            }
            titleLabel?.text = ResourceStrings.localizedString(R.string.search_master_user)
            notFoundText?.text = ResourceStrings.localizedString(R.string.user_not_found)
            // When search is disabled, only the trading mode toggle stays usable.
            if (!viewData.isSearchEnabled) {
                searchContainer?.visibility = View.GONE
            }

            if (viewData.isSpotSelected) {
                spotButton?.background = ContextCompat.getDrawable(
                    safeContext(), R.drawable.rounded_selected_left_section_button_2
                )
                spotButtonLabel?.setTextColor(
                    StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor)
                )
                futuresButton?.background = null
                futuresButtonLabel?.setTextColor(
                    StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor)
                )
            } else {
                spotButton?.background = null
                spotButtonLabel?.setTextColor(
                    StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor)
                )
                futuresButton?.background = ContextCompat.getDrawable(
                    safeContext(), R.drawable.rounded_selected_right_section_button_2
                )
                futuresButtonLabel?.setTextColor(
                    StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor)
                )
            }
            spotButton?.setOnClickListener(
                RowClickListener(
                    spotButton, this@MyCopiesFragment, spotButtonLabel, futuresButton,
                    futuresButtonLabel, viewData
                )
            )
            futuresButton?.setOnClickListener { v ->
                if (!viewData.isSpotSelected) return@setOnClickListener
                spotButton?.background = null
                spotButtonLabel?.setTextColor(
                    StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor)
                )
                futuresButton?.background = ContextCompat.getDrawable(
                    safeContext(), R.drawable.rounded_selected_right_section_button_2
                )
                futuresButtonLabel?.setTextColor(
                    StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor)
                )
                viewData.isSpotSelected = false
                getPresenter()?.onTradingModeClick(viewData)
            }

            // The sheet opens with the result hidden and the not-found view shown until a search
            // fills it.
            containerView?.visibility = View.GONE
            notFoundContainerView?.visibility = View.VISIBLE
            show()
            // The sheet is pushed only after show(), so showLoading2 and hideErrorView never
            // target a sheet that is not yet visible.
            openDialogs.add(this)
        }
    }

    override fun showOrders(
        viewData: CTMECopierSettingsItem,
        tradingMode: String,
        userItem: CTMEUserItem
    ) {
        confirmDialog = BottomSheetDialog(safeContext(), R.style.ModalBottomSheetDialog)
        confirmDialog?.run {
            setContentView(R.layout.sc_segmented_order_list_view)
            setOnDismissListener {
                confirmDialog = null
                if (openDialogs.isNotEmpty()) openDialogs.remove(this)
            }
            val titleLabel: TextView? = findViewById(R.id.titleLabel)
            val subTitleLabel: TextView? = findViewById(R.id.subTitleLabel)
            val auxButton: ImageView? = findViewById(R.id.auxButton)
            val closeButton: ImageView? = findViewById(R.id.closeButton)
            val ordersContainerView: View? = findViewById(R.id.ordersContainerView)
            val ordersRecyclerView: RecyclerView? = findViewById(R.id.ordersRecyclerView)
            val notFoundContainerView: View? = findViewById(R.id.notFoundContainerView)
            val notFoundText: TextView? = findViewById(R.id.notFoundText)
            val tabLayout = findViewById<TabLayout?>(R.id.orderStatusTabLayout)
            closeButton?.setOnClickListener { v ->
                confirmDialog?.dismiss()
            }
            // The title is the last_orders string followed by the trading mode label in
            // parentheses.
            titleLabel?.text = ResourceStrings.localizedString(R.string.last_orders) +
                    " (" + StringUtils.getTradingModeLabel(tradingMode, false) + ")"
            subTitleLabel?.visibility = View.VISIBLE
            subTitleLabel?.text = userItem.userData?.name
            notFoundText?.text = ResourceStrings.localizedString(R.string.no_orders_found)
            val ordersListAdapter = OrderListAdapter(safeContext(), userItem.orderDisplayMode)
            ordersListAdapter.setOnOrderClickListener(object : OrderListAdapter.OnOrderClickListener {
                override fun onOrderClick(order: KTOrderDetailItem) {
                    getPresenter()?.onOrderClick(order)
                }
            })
            ordersRecyclerView?.setHasFixedSize(true)
            ordersRecyclerView?.adapter = ordersListAdapter
            val mLayoutManager = LinearLayoutManager(
                activity, LinearLayoutManager.VERTICAL, false
            )
            ordersRecyclerView?.layoutManager = mLayoutManager
            // The first list holds only filled orders. The tab listener gets the full unfiltered
            // list to filter by status itself.
            val filteredOrders = ArrayList<KTOrderDetailItem>()
            val orders = userItem.getOrders(tradingMode)
            for (order in orders) {
                if (order.isFilled) filteredOrders.add(order)
            }
            ordersListAdapter.setItems(filteredOrders)
            // Exactly one of the list and the not-found view is visible. An empty filtered list
            // shows not-found.
            if (filteredOrders.isNotEmpty()) {
                ordersContainerView?.visibility = View.VISIBLE
                notFoundContainerView?.visibility = View.GONE
            } else {
                ordersContainerView?.visibility = View.GONE
                notFoundContainerView?.visibility = View.VISIBLE
            }
            tabLayout?.addOnTabSelectedListener(
                OrderStatusTabListener(
                    orders, ordersListAdapter, ordersContainerView, notFoundContainerView
                )
            )
            show()
            openDialogs.add(this)
        }
    }

    override fun refreshPositions(userItem: CTMEUserItem, tradingMode: String) {
        // This acts on the current confirmDialog. If its layout has no positionsRecyclerView, or
        // the adapter is neither positions type, nothing changes.
        confirmDialog?.run {
            val positionsRecyclerView: RecyclerView? = findViewById(R.id.positionsRecyclerView)
            val positionsContainerView: View? = findViewById(R.id.positionsContainerView)
            val notFoundContainerView: View? = findViewById(R.id.notFoundContainerView)
            positionsRecyclerView?.adapter?.run {
                when (this) {
                    is PositionsAdapter -> {
                        refreshItems()
                        // The container is chosen from hasPositions, not from the adapter's item
                        // count, after the items are refreshed.
                        if (userItem.hasPositions(tradingMode)) {
                            positionsContainerView?.visibility = View.VISIBLE
                            notFoundContainerView?.visibility = View.GONE
                        } else {
                            positionsContainerView?.visibility = View.GONE
                            notFoundContainerView?.visibility = View.VISIBLE
                        }
                    }
                    is ExpandablePositionsAdapter -> {
                        refreshItems()
                        if (userItem.hasPositions(tradingMode)) {
                            positionsContainerView?.visibility = View.VISIBLE
                            notFoundContainerView?.visibility = View.GONE
                        } else {
                            positionsContainerView?.visibility = View.GONE
                            notFoundContainerView?.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    override fun hideErrorView() {
        if (openDialogs.isNotEmpty()) {
            openDialogs.last().findViewById<View>(R.id.bottomSheetErrorView)?.visibility = View.GONE
        }
    }

    override fun dismissDialogs(clear: Boolean) {
        try {
            if (clear) {
                while (openDialogs.isNotEmpty()) {
                    // Each dialog is removed from the stack before it is dismissed, so its dismiss
                    // listener's remove finds nothing. Every pass shrinks the list, so the loop
                    // ends.
                    val dialog = openDialogs.removeAt(openDialogs.lastIndex)
                    dialog.setDismissWithAnimation(true)
                    dialog.dismiss()
                }
            } else if (openDialogs.isNotEmpty()) {
                val dialog = openDialogs.last()
                dialog.setDismissWithAnimation(true)
                dialog.dismiss()
            }
        } catch (ignore: Exception) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = FragmentCopyTradingMeMyCopiesBinding.inflate(
            inflater, container, false
        )
        // The presenter is attached with the fragment lifecycle each time the view is created.
        getPresenter()?.attachView(this, lifecycle)
        return binding.root
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The host activity must be a MainRDActivity whenever the fragment becomes visible, or
        // this cast throws.
        if (activity != null && !hidden) (activity as MainRDActivity).onChildFragmentShown()
        // onHiddenChanged can run before onCreateView. The presenter is only notified once the
        // binding exists.
        if (::binding.isInitialized) {
            getPresenter()?.onHiddenChanged(hidden)
        }
    }
}
