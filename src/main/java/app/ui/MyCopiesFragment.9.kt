package app.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import dagger.hilt.android.AndroidEntryPoint
import app.model.CopierRowItem
import app.adapters.ExpandablePositionsAdapter
import app.adapters.PositionsAdapter
import app.orders2.CopyTradingComponent
import app.orders2.ResourceStrings
import app.orders2.StringUtils

@AndroidEntryPoint
class MyCopiesFragment(private val purchasesListener: CopyTradingComponent.Callbacks.ContractFactory? = null) : BaseFragment(), CopyTradingMEMyCopiesPresenter.CopierSettingsListener {

    private var binding: FragmentCopyTradingMeMyCopiesBinding? = null
    private var copierDialog : BottomSheetDialog? = null
    private var confirmDialog : BottomSheetDialog? = null
    private val viewModel : CopyTradingMEMyCopiesPresenter by viewModels()

    /**
     * Sheets are appended only after show(), in the order they open, so last() is always the most
     * recently shown one.
     */
    private val openDialogs = ArrayList<BottomSheetDialog>()

    override fun showPositions(viewData: CopierRowItem, tradingMode: String, userItem: CTMEUserItem) {
        // Each call replaces confirmDialog, so the field refers only to the latest positions
        // sheet; earlier ones stay reachable through openDialogs.
        confirmDialog = BottomSheetDialog(safeContext(), R.style.ModalBottomSheetDialog)
        confirmDialog?.setContentView(R.layout.ctme_positions_list_view)
        confirmDialog?.setOnDismissListener { onTradeDialogDismissedAndCleared(it) }

        val titleLabel = confirmDialog?.findViewById<TextView>(R.id.titleLabel)
        val subTitleLabel = confirmDialog?.findViewById<TextView>(R.id.subTitleLabel)
        val backButton = confirmDialog?.findViewById<ImageView>(R.id.auxButton)
        val closeButton = confirmDialog?.findViewById<ImageView>(R.id.closeButton)
        val viewContainerLayout = confirmDialog?.findViewById<View>(R.id.positionsContainerView)
        val recyclerView = confirmDialog?.findViewById<RecyclerView>(R.id.positionsRecyclerView)
        val notFoundLayout = confirmDialog?.findViewById<View>(R.id.notFoundContainerView)
        val notFoundText = confirmDialog?.findViewById<TextView>(R.id.notFoundText)
        val tabLayout = confirmDialog?.findViewById<TabLayout>(R.id.positionStatusTabLayout)

        closeButton?.setOnClickListener { onRetryClicked(it) }
        titleLabel?.text = ResourceStrings.localizedString(
            R.string.position) + " (${
            StringUtils.getTradingModeLabel(
                tradingMode,
                false)
        })"
        subTitleLabel?.visibility = View.VISIBLE
        subTitleLabel?.text = userItem.getUserData()?.getName()
        notFoundText?.text = ResourceStrings.localizedString(
            R.string.no_positions)

        val adapterAllPositions = ExpandablePositionsAdapter(safeContext())
        adapterAllPositions.setListener(object : ExpandablePositionsAdapter.ItemListener {
            override fun onPositionClick(position: CTMEPositionItem) {
                viewModel.onPositionClicked(position)
            }
        })

        // Receives the negation of isReadOnly(), so a read-only user yields false here.
        val adapterRegularPositions = PositionsAdapter(safeContext(), !userItem.isReadOnly())
        adapterRegularPositions.setListener(object : PositionsAdapter.ItemListener {
            override fun onPositionClick(position: CTMEPositionItem) {
                viewModel.onPositionClicked(position)
            }

            override fun onCancelClick(position: CTMEPositionItem) {
                viewModel.onCancelPositionClicked(position)
            }
        })

        val items = userItem.getPositions(tradingMode)

        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = adapterRegularPositions

        val layoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )
        recyclerView?.layoutManager = layoutManager

        // The list is submitted before the empty check so the adapter holds the same items the
        // visibility decision is based on. An empty list hides the container and shows the
        // not-found layout instead.
        adapterRegularPositions.submitList(items)
        if (items.isNotEmpty()) {
            viewContainerLayout?.visibility = View.VISIBLE
            notFoundLayout?.visibility = View.GONE
        } else {
            viewContainerLayout?.visibility = View.GONE
            notFoundLayout?.visibility = View.VISIBLE
        }

        // The listener must be registered before the tab is selected below, because TabLayout
        // notifies only listeners already attached when select() runs; reversed, the sheet would
        // open on the second tab while still showing the regular list.
        tabLayout?.addOnTabSelectedListener(PositionTabSelectedListener(userItem, tradingMode, recyclerView, adapterRegularPositions, this, adapterAllPositions, viewContainerLayout, notFoundLayout))
        // Open directly on the second tab when the row asks for it
        if (viewData.isAllPositionsSelected()){
            tabLayout?.getTabAt(1)?.select()
        }
        confirmDialog?.show()
        // Registered after show(); if confirmDialog were null nothing is added to openDialogs.
        confirmDialog?.let { openDialogs.add(it) }
    }

    override fun hideLoading() {
        // Only the topmost open sheet shows the loading view
        if (openDialogs.isNotEmpty()){
            // Acts only on the topmost sheet; any loading view in sheets underneath keeps its
            // visibility. The safe call allows a layout without bottomSheetLoadingView.
            openDialogs.last().findViewById<View>(R.id.bottomSheetLoadingView)?.visibility = View.GONE
        }
    }

    override fun showResetConfirmation(item: CopierRowItem) {
        val dialog = BottomSheetDialog(safeContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_generic_confirm_view)
        dialog.setOnDismissListener { onDialogDismissPopStack(it) }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val backButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val closeButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        backButton?.setOnClickListener { onBackClick(it) }
        closeButton?.setOnClickListener { onCloseClick(it) }
        // The row item is captured here so the confirm handler knows which copier the reset
        // applies to.
        confirmButton?.setOnClickListener { onItemDetailClick(item, it) }

        titleLabel?.text = ResourceStrings.localizedString(
            R.string.reset_copier)
        descriptionLabel?.text = ResourceStrings.localizedString(
            R.string.reset_copier_confirmation_text)

        dialog.show()
        openDialogs.add(dialog)
    }

}
