package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import com.zalvelio.forbittrex.R
import app.orders2.LoadingController
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import app.web.DecimalInputFilter
import app.model.CopierRowItem
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MyCopiesFragment : BaseFragment(), CopyTradingMEMyCopiesPresenter.CopierSettingsListener {

    /**
     * Set before use. showLoading and setupViews throw UninitializedPropertyAccessException if
     * called before it is assigned.
     */
    private lateinit var binding: FragmentCopyTradingMeMyCopiesBinding
    /**
     * Every confirmation and config dialog built here is appended, and nothing in this class
     * removes them.
     */
    private val openDialogs = ArrayList<BottomSheetDialog>()
    private var copierDialog: BottomSheetDialog? = null

    /**
     * Override
     */
    override fun showLoading() {
        LoadingController.holder.show(binding.loadingView.containerView)
    }

    override fun showDeleteConfirm(copierItem: CopierRowItem) {
        // Setup the dialog
        val dialog = BottomSheetDialog(hostContext(), R.style.ModalBottomSheetDialog)
        // Content must be set before the findViewById calls below, otherwise they all return null.
        dialog.setContentView(R.layout.sc_generic_confirm_view)

        dialog.setOnDismissListener { di -> onDialogDismissedDefault(di) }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        // Setup the click listeners
        closeButton?.setOnClickListener { onViewClicked(it) }
        cancelButton?.setOnClickListener { onItemTapped(it) }
        // The confirm button passes the row item, so the handler knows which copier the
        // confirmation refers to.
        confirmButton?.setOnClickListener { onItemCopyClicked(copierItem, it) }

        titleLabel?.text = ResourceStrings.localizedString(R.string.delete_copier)
        descriptionLabel?.text = ResourceStrings.localizedString(R.string.delete_copier_confirmation_text)

        // Each dialog is added only after show(), so openDialogs lists dialogs that have been
        // shown.
        dialog.show()
        openDialogs.add(dialog)
    }

    override fun showCopierConfig(copierItem: CopierRowItem) {
        // Extract the copier request & info items
        val copierData = copierItem.updateRequest() ?: return
        val copierInfo = copierData.copierInfo()

        // Setup the dialog
        val dialog = BottomSheetDialog(hostContext(), R.style.ModalBottomSheetDialog)
        // Overwritten on each call, so it only refers to the most recently built config dialog.
        // Earlier ones stay reachable through openDialogs.
        copierDialog = dialog
        // The small and full layouts may not share every view id, which is why every lookup below
        // is nullable and every use goes through ?.
        if (copierItem.useSmallLayout()) {
            dialog.setContentView(R.layout.ctme_configure_copier_sm_view)
        } else {
            dialog.setContentView(R.layout.ctme_configure_copier_view)
        }

        // The config dialog uses a different dismiss handler from the delete confirmation.
        dialog.setOnDismissListener { di -> onSortDialogDismissedNotify(di) }
        // Runs once the dialog window is shown, when the sheet view exists and can be resized.
        dialog.setOnShowListener { di -> expandBottomSheet2(di) }
        val behavior: BottomSheetBehavior<FrameLayout> = dialog.behavior
        // The callback is given the same behavior instance it is registered on.
        behavior.addBottomSheetCallback(BottomSheetStateCallback(behavior))

        // findViewById only works after setContentView. Any id missing from the chosen layout
        // yields null, and the setup for that view is skipped.
        val accountImage = dialog.findViewById<ImageView>(R.id.accountImage)
        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val accountAliasTextField = dialog.findViewById<TextView>(R.id.accountAliasTextField)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val searchContainer = dialog.findViewById<ViewGroup>(R.id.searchContainer)
        val pauseContainer = dialog.findViewById<ViewGroup>(R.id.pauseContainer)
        val isPausedSwitch = dialog.findViewById<AppCompatCheckBox>(R.id.isPauseEnabledCheckBox)
        val virtualContainer = dialog.findViewById<ViewGroup>(R.id.isVirtualContainer)
        val isVirtualSwitch = dialog.findViewById<AppCompatCheckBox>(R.id.isVirtualEnabledCheckBox)
        val isVirtualImage = dialog.findViewById<ImageView>(R.id.isVirtualEnabledImage)
        val setApiKeysButton = dialog.findViewById<TextView>(R.id.setApiKeysButton)
        val resetUserButton = dialog.findViewById<TextView>(R.id.resetUserButton)
        val deleteUserButton = dialog.findViewById<TextView>(R.id.deleteUserButton)
        val deleteApiKeysButton = dialog.findViewById<TextView>(R.id.deleteApiKeysButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val saveButton = dialog.findViewById<Button>(R.id.saveButton)
        val tradingModeContainer = dialog.findViewById<ViewGroup>(R.id.tradingModeContainer)
        val buttonSpot = dialog.findViewById<ViewGroup>(R.id.spotButton)
        val buttonFutures = dialog.findViewById<ViewGroup>(R.id.futuresButton)
        val selectedTradingModeView = dialog.findViewById<ViewGroup>(R.id.selectedTradingModeView)
        val selectedTradingModeLabel = dialog.findViewById<TextView>(R.id.selectedTradingMode)
        val balanceFixedButton = dialog.findViewById<ViewGroup>(R.id.balanceFixedButton)
        val balanceCustomPercButton =
            dialog.findViewById<ViewGroup>(R.id.balanceCustomPercButton)
        val balanceMasterPercButton =
            dialog.findViewById<ViewGroup>(R.id.balanceMasterPercButton)
        val fixedBalanceValueContainer =
            dialog.findViewById<ViewGroup>(R.id.fixedBalanceValueContainer)
        val fixedBalanceInputField = dialog.findViewById<EditText>(R.id.fixedBalanceField)
        val customBalanceValueContainer =
            dialog.findViewById<ViewGroup>(R.id.customBalanceValueContainer)
        val customBalanceInputField = dialog.findViewById<EditText>(R.id.customBalanceField)
        val masterBalanceValueContainer =
            dialog.findViewById<ViewGroup>(R.id.masterBalanceValueContainer)
        val maxOpenOrdersFiatField = dialog.findViewById<EditText>(R.id.maxOpenFiatField)
        val maxOpenPositionsField = dialog.findViewById<EditText>(R.id.maxOpenPositionsField)
        val maxLossFiatField = dialog.findViewById<EditText>(R.id.maxLossFiatField)
        val maxLossPositionFiatField = dialog.findViewById<EditText>(R.id.maxLossPositionFiatField)
        val leverageFixedButton = dialog.findViewById<ViewGroup>(R.id.leverageFixedButton)
        val leverageMasterButton = dialog.findViewById<ViewGroup>(R.id.leverageMasterButton)
        val leverageCurrentButton = dialog.findViewById<ViewGroup>(R.id.leverageCurrentButton)
        val fixedLeverageField = dialog.findViewById<EditText>(R.id.fixedLeverageField)
        val cancelUnfilledView = dialog.findViewById<ViewGroup>(R.id.cancelUnfilledView)
        val cancelUnfilledCheckBox = dialog.findViewById<AppCompatCheckBox>(R.id.cancelUnfilledCheckBox)
        val copyOnFillView = dialog.findViewById<ViewGroup>(R.id.copyOnFillView)
        val copyOnFillCheckBox = dialog.findViewById<AppCompatCheckBox>(R.id.copyOnFillCheckBox)

        // Initialize the labels
        titleLabel?.text = ResourceStrings.localizedString(R.string.configure_copier_account)
        deleteUserButton?.text = ResourceStrings.localizedString(R.string.delete)

        // Apply the copier info to the ui
        showCopier(copierItem)

        // Configure the account alias field
        accountAliasTextField?.text = copierInfo.alias()
        accountAliasTextField?.addTextChangedListener(
            CopierAliasWatcher(
                copierInfo,
                accountAliasTextField,
                copierData,
                saveButton,
                this
            )
        )

        // Configure the search container
        searchContainer?.setOnClickListener { onFilterClick(it) }

        // Trading mode selection
        buttonSpot?.setOnClickListener {
            // Spot and futures handlers share the same copierInfo, copierData and saveButton
            // instances as every watcher in this dialog.
            onEnableCopyClick(copierInfo, copierData, saveButton, copierItem, it)
        }
        buttonFutures?.setOnClickListener {
            onDisableCopyClick(copierInfo, copierData, saveButton, copierItem, it)
        }

        // Initialize spot/futures tab & pause container
        if (copierInfo.isExisting()) {
            // Hide search button
            searchContainer?.visibility = View.GONE

            // Show reset button
            resetUserButton?.visibility = View.VISIBLE

            // Show delete button
            deleteUserButton?.visibility = View.VISIBLE

            // Show pause container
            pauseContainer?.visibility = View.VISIBLE

            // Hide the tab container
            tradingModeContainer?.visibility = View.GONE

            // Show the selected tab
            selectedTradingModeView?.visibility = View.VISIBLE
            val tradingModeDisplayName = StringUtils.getTradingModeLabel(
                copierInfo.tradingMode(),
                false
            )
            selectedTradingModeLabel?.text = tradingModeDisplayName

            // Virtual copier: show a fixed icon instead of the checkbox
            if (copierInfo.isVirtual()) {
                // setOnClickListener on virtualContainer later in this method makes the view
                // clickable again, so this value does not survive to the shown dialog.
                virtualContainer?.isClickable = false

                // Hide the virtual checkbox
                isVirtualSwitch?.visibility = View.GONE

                // Show the virtual icon instead
                isVirtualImage?.visibility = View.VISIBLE
            } else {
                // Hide the virtual slot
                virtualContainer?.visibility = View.GONE
            }
        } else {
            // Show search button
            searchContainer?.visibility = View.VISIBLE

            // Hide reset button
            resetUserButton?.visibility = View.GONE

            // Hide delete button
            deleteUserButton?.visibility = View.GONE

            // Hide pause container
            pauseContainer?.visibility = View.GONE

            // Show the tab container
            tradingModeContainer?.visibility = View.VISIBLE

            // Hide the selected tab
            selectedTradingModeView?.visibility = View.GONE

            // Show virtual switch
            virtualContainer?.visibility = View.VISIBLE
        }

        // Configure the pause switch
        pauseContainer?.setOnClickListener { onSpotCheckClick(isPausedSwitch, it) }
        // Attached after showCopier has run, so only later check changes reach this listener.
        isPausedSwitch?.setOnCheckedChangeListener { b, c ->
            onPausedSwitchChange(copierInfo, copierData, copierItem, saveButton, b, c)
        }

        // Set virtual switch clicks
        virtualContainer?.setOnClickListener { onFuturesCheckClick(isVirtualSwitch, it) }
        // The checkbox itself is passed along with the button and checked state for the handler.
        isVirtualSwitch?.setOnCheckedChangeListener { b, c ->
            onVirtualSwitchChange(isVirtualSwitch, copierInfo, copierData, copierItem, saveButton, b, c)
        }

        // Setup balance type click listeners
        balanceFixedButton?.setOnClickListener {
            onBalanceFixedClick(copierData, copierItem, it)
        }
        balanceCustomPercButton?.setOnClickListener {
            onBalancePercClick(copierData, copierItem, it)
        }
        balanceMasterPercButton?.setOnClickListener {
            onBalanceMasterClick(copierData, copierItem, it)
        }

        // Setup fixed balance input listeners
        fixedBalanceInputField?.addTextChangedListener(
            FixedBalanceWatcher(
                fixedBalanceInputField,
                copierData,
                copierInfo,
                saveButton,
                this
            )
        )
        // setFilters replaces the whole filter array, so any filters declared on the field in the
        // layout are dropped. This field allows up to 4 whole digits and no decimals, for example
        // 9999.
        fixedBalanceInputField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 4,
                digitsAfterZero = 0,
            )
        )

        // Setup custom balance input listeners
        customBalanceInputField?.addTextChangedListener(
            CustomBalanceWatcher(
                customBalanceInputField,
                copierData,
                copierInfo,
                saveButton,
                this
            )
        )
        // Allows up to 3 integer digits and 1 decimal, for example 100.5.
        customBalanceInputField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 3,
                digitsAfterZero = 1,
            )
        )

        // Set max open fiat input watcher
        maxOpenOrdersFiatField?.addTextChangedListener(
            MaxOpenFiatWatcher(maxOpenOrdersFiatField, copierData, copierInfo, saveButton, this)
        )

        // Set max open fiat input filter
        maxOpenOrdersFiatField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 4,
                digitsAfterZero = 0,
            )
        )

        // Setup max open positions input listeners
        maxOpenPositionsField?.addTextChangedListener(
            MaxOpenPositionsWatcher(maxOpenPositionsField, copierData, copierInfo, saveButton, this)
        )
        // Whole numbers only, up to 4 digits.
        maxOpenPositionsField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 4,
                digitsAfterZero = 0,
            )
        )

        // Setup the max loss fiat input box
        maxLossFiatField?.addTextChangedListener(
            MaxLossFiatWatcher(maxLossFiatField, copierData, copierInfo, saveButton, this)
        )
        // Whole numbers only, up to 4 digits. Replaces any layout-defined filters.
        maxLossFiatField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 4,
                digitsAfterZero = 0,
            )
        )

        // Set the on focus change listener for the max loss position
        maxLossPositionFiatField?.setOnFocusChangeListener { v, b -> onAmountFocusChange(maxLossPositionFiatField, v, b) }

        // Setup the max loss position fiat input box
        maxLossPositionFiatField?.addTextChangedListener(
            MaxLossPositionFiatWatcher(
                maxLossPositionFiatField,
                copierData,
                copierInfo,
                saveButton,
                this
            )
        )
        // Same 4-digit whole-number cap as the other fiat limits.
        maxLossPositionFiatField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 4,
                digitsAfterZero = 0,
            )
        )

        // Setup leverage type click listeners
        leverageFixedButton?.setOnClickListener {
            onLeverageFixedClick(copierData, copierItem, it)
        }
        leverageMasterButton?.setOnClickListener {
            onLeverageMasterClick(copierData, copierItem, it)
        }
        leverageCurrentButton?.setOnClickListener {
            onLeverageCurrentClick(copierData, copierItem, it)
        }

        fixedLeverageField?.addTextChangedListener(
            FixedLeverageWatcher(fixedLeverageField, copierInfo, copierData, saveButton, this)
        )
        // Leverage is whole numbers only, up to 3 digits, for example 125.
        fixedLeverageField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 3,
                digitsAfterZero = 0,
            )
        )

        // Set the checkbox selected states
        cancelUnfilledCheckBox?.isChecked = copierInfo.cancelUnfilled()
        copyOnFillCheckBox?.isChecked = copierInfo.copyOnFill()

        // Configure the checkboxes
        cancelUnfilledCheckBox?.setOnClickListener { onCancelUnfilledCheckClicked(
            copierInfo,
            cancelUnfilledCheckBox,
            copierData,
            saveButton,
            it,
        ) }
        copyOnFillCheckBox?.setOnClickListener{ onCopyOnFilledCheckClicked(
            copierInfo,
            copyOnFillCheckBox,
            copierData,
            saveButton,
            it,
        ) }
        // The surrounding rows forward their taps to the checkbox so the whole row acts as the
        // toggle.
        cancelUnfilledView?.setOnClickListener { onFirstCheckboxProxyClicked(cancelUnfilledCheckBox, it) }
        copyOnFillView?.setOnClickListener { onSecondCheckboxProxyClicked(copyOnFillCheckBox, it) }

        // Setup click listeners
        closeButton?.setOnClickListener { onReloadClicked(it) }
        resetUserButton?.setOnClickListener { onTabLeftClicked(it) }
        deleteUserButton?.setOnClickListener { onPositionsTabClicked(it) }
        deleteApiKeysButton?.setOnClickListener { onLoadMoreClicked(it) }
        cancelButton?.setOnClickListener { onSelectAllClicked(it) }
        setApiKeysButton?.setOnClickListener { onEnableFilterClicked(it) }
        saveButton?.setOnClickListener { onSelectOptionClicked(it) }

        // Show the save button as disabled
        saveButton?.isClickable = false
        saveButton?.background = ContextCompat.getDrawable(
            hostContext(),
            R.drawable.rounded_greyed_button
        )
        saveButton?.setTextColor(
            StringUtils.resolveThemeColor(
                hostContext(),
                R.attr.disabledButtonTextColor
            )
        )

        // Back presses and taps outside the sheet no longer dismiss it, so only the dialog's own
        // buttons can close it.
        dialog.setCancelable(false)
        dialog.show()
        openDialogs.add(dialog)
    }

    /**
     * Applies the item to the UI again. Unlike the first call in showCopierConfig, the watchers
     * and listeners are already attached at this point.
     */
    override fun refreshCopier(copier: CopierRowItem) {
        showCopier(copier)
    }

    override fun setupViews() {
        binding.addCopierButton.setOnClickListener {
            onRefreshRequested(it)
        }
        // The same color is passed three times, so the spinner shows a single color.
        binding.swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(hostContext(), R.color.colorPrimary),
            ContextCompat.getColor(hostContext(), R.color.colorPrimary),
            ContextCompat.getColor(hostContext(), R.color.colorPrimary)
        )
        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(hostContext(), R.color.background_a2)
        )
        // A pull on the list triggers refreshList.
        binding.swipeRefreshLayout.setOnRefreshListener {
            refreshList()
        }
    }

}
