/*
 * Drives the copy-trading copies screen. It renders the copier list into the bound layout and
 * implements the presenter's view callbacks by building bottom sheets: copier settings,
 * credentials, copier options, orders, positions, master search and stats, and several
 * confirmations. Taps flow back through short companion or member handlers, most of which forward
 * to one presenter method under a name that often differs from the call it makes. Open sheets are
 * stacked in openDialogs. The loading, error and dismiss callbacks act on the last entry, so each
 * sheet is appended right after show(), and its dismiss listener pops it or removes it by
 * identity. Sheets the presenter redraws later are also held in copierDialog, apiKeysDialog,
 * filterDialog or confirmDialog; the refresh callbacks read these fields and the dismiss handlers
 * set them back to null. Settings edits change the copier info in place, mark each changed field
 * on a CTMEUpdateCopierInfoRequest, and then redraw through showCopier.
 */
package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierBalanceType
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierLeverageType
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoType
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUserItem
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import com.zalvelio.forbittrex.modules.main.presentation.ui.activity.MainRDActivity
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import dagger.hilt.android.AndroidEntryPoint
import l0.BaseFragment
import app.model.CopierRowItem
import app.model.CopierRowItem as CTMECopierSettingsItem
import app.orders2.Navigator as AppNavigator
import app.orders2.CopyTradingComponent
import app.orders2.LoadingController
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import app.selector.SelectorAdapter
import app.adapter.CopierAdapter
import app.web.DecimalInputFilter
import adapters.OrderListAdapter
import adapters.PositionsAdapter
import adapters.ExpandablePositionsAdapter
import o0.ListItem
import o0.RowItem
import util.hideKeyboard

/**
 * Screen listing the user's copy-trading copies. The bottom sheets it opens are tracked in
 * openDialogs, and setting edits are collected on a CTMEUpdateCopierInfoRequest until the
 * presenter's save is triggered.
 *
 * Screen that implements the presenter's MyCopiesView callbacks; dialogs it opens are kept in
 * openDialogs, and loading is shown through the bound layout.
 * Implements the MyCopiesView contract. It renders the copier list and the bottom-sheet dialogs
 * for API keys, delete confirmation and option selection.
 * Hosts the copier list screen and builds its bottom sheets. Every sheet shown here is appended to
 * openDialogs right after show().
 */
@AndroidEntryPoint(BaseFragment::class)
class MyCopiesFragment(private val source: AppNavigator.Screen.Source? = null,
    private val purchasesListener: CopyTradingComponent.Callbacks.ContractFactory? = null) : Hilt_MyCopiesFragment(),
    CopyTradingMEMyCopiesPresenter.MyCopiesView, RowListScreen, ItemListScreen,
    CopyTradingMEMyCopiesPresenter.CopierSettingsListener {

    /**
     * Set in onCreateView. Because it is lateinit, reading it earlier throws, and onHiddenChanged
     * uses ::binding.isInitialized as its sign that the view exists before it reports to the
     * presenter.
     */
    private lateinit var binding: FragmentCopyTradingMeMyCopiesBinding
    /**
     * Scoped to this fragment by the viewModels delegate. It is declared nullable, so every
     * handler calls it with ?. and a null value turns a tap into a no-op.
     */
    private val presenter: CopyTradingMEMyCopiesPresenter? by viewModels<CopyTradingMEMyCopiesPresenter>()
    /**
     * Non-null access used by the positions adapters' listeners; the !! throws
     * NullPointerException whenever presenter is null.
     */
    private val viewModel: CopyTradingMEMyCopiesPresenter get() = presenter!!
  /**
   * Created with the fragment; notifyProductSelected passes product choices to it.
   */
  private val listener: CopyTradingComponent.Callbacks.Handler = CopyTradingComponent.Callbacks.Handler()
    /**
     * The settings sheet built by showCopierConfig. showCopier looks up all its views here and
     * does nothing while this is null. The settings sheet's dismiss handler sets it back to null.
     */
    private var copierDialog: BottomSheetDialog? = null
    /**
     * The credentials sheet from showCredentialsDialog. fillCredentials and showApiStatus find
     * their views here, and the sheet's dismissal clears it, so those calls draw nothing once it
     * is closed.
     */
    private var apiKeysDialog: BottomSheetDialog? = null
    /**
     * The master search sheet from showSearchUser. showStats fills its stats block, and its own
     * dismiss listener resets this to null.
     */
    private var filterDialog: BottomSheetDialog? = null
    /**
     * Shared by the orders sheet (showOrders) and the positions sheet (showPositions), so it holds
     * whichever of the two opened last. refreshPositions finds positions views only when it holds
     * the positions sheet.
     */
    private var confirmDialog: BottomSheetDialog? = null
    private var optionSelectorDialog: BottomSheetDialog? = null
    private var settingsSheetDialog: BottomSheetDialog? = null
    private var positionsSheetDialog: BottomSheetDialog? = null
    private var infoSheetDialog: BottomSheetDialog? = null
    private var optionsSheetDialog: BottomSheetDialog? = null

    // Bottom sheets currently shown, most recent last.
    /**
     * Sheets are added here after show(). They leave the list only through their dismiss handlers.
     * Sheets are appended only after show(), in the order they open, so last() is always the most
     * recently shown one.
     */
    private var openDialogs: ArrayList<BottomSheetDialog> = ArrayList()

    /**
     * Handlers kept outside the instance take the fragment as an explicit argument. Being in the
     * companion, they can still reach its private presenter, openDialogs and helper methods. Those
     * that call the presenter use presenter?., so without a presenter the tap does nothing.
     */
    companion object {

        // Used as an on-show listener. It casts to BottomSheetDialog, so any other dialog type
        // throws ClassCastException. It then finds the Material sheet container by
        // design_bottom_sheet and forces it to STATE_EXPANDED; without that view the sheet keeps
        // its default state.
        private fun expandBottomSheet(dialog: DialogInterface?) {
            val layout = (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (layout != null) {
                BottomSheetBehavior.from(layout).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        private fun onPositionClick(fragment: MyCopiesFragment, position: CTMEPositionItem, view: View?) {
            fragment.presenter?.onPositionClicked(position)
        }

        private fun onCloseButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCloseClicked()
        }

        // Pops the newest entry of openDialogs rather than looking for the dialog being dismissed,
        // so the list stays right only when the closing sheet is the one opened last. On an empty
        // list it does nothing, which covers entries already taken off by dismissDialogs.
        private fun onSheetDismissed(fragment: MyCopiesFragment, dialog: DialogInterface?) {
            if (fragment.openDialogs.isNotEmpty()) {
                val dialogs = fragment.openDialogs
                dialogs.removeAt(dialogs.lastIndex)
            }
        }

        private fun onHelpButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onHelpClicked()
        }

        private fun onSheetCloseClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCloseClicked()
        }

        private fun onFilterButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onFindMasterClicked()
        }

        private fun onPositionsCloseClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCloseClicked()
        }

        private fun onExchangeButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onExchangeClicked()
        }

        // Row variant: the copier info comes from item.copierInfo. The overload taking a
        // CTMECopierInfoItem further down makes the same onTogglePauseClicked call.
        private fun onEditCopierClick(fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            fragment.presenter?.onTogglePauseClicked(item.copierInfo)
        }

        private fun onAddExchangeButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onAddExchangeClicked()
        }

        // Removes exactly the given sheet instead of the last entry, so the options sheet leaves
        // the list correctly even when another sheet was stacked above it. remove() drops the
        // first matching entry, and the isNotEmpty and contains checks turn a repeated call into a
        // no-op.
        private fun onOptionsSheetDismissed(fragment: MyCopiesFragment, sheetDialog: BottomSheetDialog, dialog: DialogInterface?) {
            if (fragment.openDialogs.isNotEmpty() && fragment.openDialogs.contains(sheetDialog)) {
                fragment.openDialogs.remove(sheetDialog)
            }
        }

        private fun onCopyTraderButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCopyRestrictedIpsClicked()
        }

        private fun onCopierInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onResetCopierRequested(infoItem)
        }

        // Replaces the field's text only when the clipboard yields a non-empty string and the
        // field exists; an empty clipboard leaves the field as it was. setText runs the field's
        // text watchers, so in the credentials sheet a paste also reports the value to the
        // presenter and activates save.
        private fun onPasteAmountClick(editText: EditText?, fragment: MyCopiesFragment, view: View?) {
            val text: CharSequence = readClipboardText(fragment)
            if (text.isNotEmpty() && editText != null) {
                editText.setText(text)
            }
        }

        private fun onSettingsCloseClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCloseClicked()
        }

        // Same steps as onPasteAmountClick; it is reached through onFillTextSecond for the secret
        // field of the credentials sheet.
        private fun onPastePercentageClick(editText: EditText?, fragment: MyCopiesFragment, view: View?) {
            val text: CharSequence = readClipboardText(fragment)
            if (text.isNotEmpty() && editText != null) {
                editText.setText(text)
            }
        }

        private fun onStopCopyClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onStopCopyClicked(infoItem)
        }

        // Same steps again; it is reached through onFillTextThird for the passphrase field.
        private fun onPasteLeverageClick(editText: EditText?, fragment: MyCopiesFragment, view: View?) {
            val text: CharSequence = readClipboardText(fragment)
            if (text.isNotEmpty() && editText != null) {
                editText.setText(text)
            }
        }

        private fun onDetailsClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onDetailsClicked(infoItem)
        }

        private fun onSortButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onChooseStoredApiClicked()
        }

        private fun onChartClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onCopierOrdersClicked(infoItem)
        }

        private fun onRefreshButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onAddCopierClicked()
        }

        // Calls the same presenter method as onCopierInfoClick; the options sheet's reset button
        // ends here.
        private fun onCopierRowClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onResetCopierRequested(infoItem)
        }

        private fun onSettingsButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onSettingsClicked()
        }

        private fun onLeverageInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onLeverageInfoClicked(infoItem)
        }

        // Makes the save button clickable and styles it as active.
        private fun enableSaveButton(fragment: MyCopiesFragment, button: Button?) {
            button?.isClickable = true
            button?.background = ContextCompat.getDrawable(fragment.requireViewContext(),
                com.zalvelio.forbittrex.R.drawable.rounded_positive_button)
            button?.setTextColor(StringUtils.resolveThemeColor(fragment.requireViewContext(),
                com.zalvelio.forbittrex.R.attr.textPrimaryColor))
        }

        private fun onLeverageValueClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onLeverageValueClicked(infoItem)
        }

        private fun onStatusButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onStatusClicked()
        }

        private fun onBalanceInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onBalanceInfoClicked(infoItem)
        }

        // Switches the copier to spot only: spot on and futures off. Both flags change, so both
        // COPY_SPOT_ENABLED and COPY_FUTURES_ENABLED are marked on the request. The save button is
        // activated first, then showCopier redraws the sheet from item.
        private fun onSpotModeClick(infoItem: CTMECopierInfoItem, request: CTMEUpdateCopierInfoRequest, button: Button?,
                                    fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            infoItem.copySpotEnabled = true
            infoItem.copyFuturesEnabled = false
            request.addUpdateType(CTMEUpdateCopierInfoType.COPY_SPOT_ENABLED)
            request.addUpdateType(CTMEUpdateCopierInfoType.COPY_FUTURES_ENABLED)
            enableSaveButton(fragment, button)
            fragment.showCopier(item)
        }

        private fun onPercentageInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onPercentageInfoClicked(infoItem)
        }

        // Mirror of onSpotModeClick: futures on, spot off, the same two update types marked, save
        // activated, then a redraw.
        private fun onFuturesModeClick(infoItem: CTMECopierInfoItem, request: CTMEUpdateCopierInfoRequest, button: Button?,
                                       fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            infoItem.copySpotEnabled = false
            infoItem.copyFuturesEnabled = true
            request.addUpdateType(CTMEUpdateCopierInfoType.COPY_SPOT_ENABLED)
            request.addUpdateType(CTMEUpdateCopierInfoType.COPY_FUTURES_ENABLED)
            enableSaveButton(fragment, button)
            fragment.showCopier(item)
        }

        private fun onFiatInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onFiatInfoClicked(infoItem)
        }

        // Makes a tap anywhere on the pause row act like a tap on its checkbox. performClick
        // toggles the box and fires its checked-change listener, exactly as a direct tap would. A
        // null box makes this a no-op.
        private fun onPausedRowClick(checkBox: AppCompatCheckBox?, view: View?) {
            checkBox?.performClick()
        }

        private fun onPausedInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onPausedInfoClicked(infoItem)
        }

        // Stores the new checked state on infoItem.paused and marks PAUSED. Unlike the mode
        // handlers, it redraws first and activates save afterwards; showCopier activates save as
        // well.
        private fun onPausedCheckedChange(infoItem: CTMECopierInfoItem, request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment,
                                          item: CopierRowItem, button: Button?, compoundButton: CompoundButton?, isChecked: Boolean) {
            infoItem.paused = isChecked
            request.addUpdateType(CTMEUpdateCopierInfoType.PAUSED)
            fragment.showCopier(item)
            enableSaveButton(fragment, button)
        }

        private fun onCopyModeInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onCopyModeInfoClicked(infoItem)
        }

        private fun onVirtualRowClick(checkBox: AppCompatCheckBox?, view: View?) {
            checkBox?.performClick()
        }

        private fun onVirtualInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onVirtualInfoClicked(infoItem)
        }

        private fun onVirtualCheckedChange(fragment: MyCopiesFragment, checkBox: AppCompatCheckBox?, infoItem: CTMECopierInfoItem,
                                           request: CTMEUpdateCopierInfoRequest, item: CopierRowItem, button: Button?,
                                           compoundButton: CompoundButton?, isChecked: Boolean) {
            // Turning virtual on needs the presenter's approval through canEnableVirtual. With no
            // presenter or a refusal, the box is set unchecked again and the return leaves
            // infoItem and the request unchanged. Turning it off always proceeds.
            if (isChecked) {
                val presenter = fragment.presenter
                if (presenter == null || !presenter.canEnableVirtual()) {
                    checkBox?.isChecked = false
                    return
                }
            }
            // From here the checkbox state is accepted and mirrored onto the copier info.
            infoItem.isVirtual = isChecked
            // Virtual copies use fixed leverage and a fixed amount per trade.
            if (infoItem.isVirtual) {
                // Worked case: a copier at leverage 5.0 switched to virtual ends with fixed
                // leverage 1.0, a fixed balance type, fiatPerTrade 10.0, and four extra update
                // types covering leverage type and value, balance percentage and fiat per trade.
                request.leverageType = CTMECopierLeverageType.LEVERAGE_FIXED
                infoItem.leverage = 1.0
                request.balanceType = CTMECopierBalanceType.BALANCE_FIXED
                infoItem.fiatPerTrade = 10.0
                request.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
                request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
                request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
                request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
            }
            // IS_VIRTUAL is marked in both directions. Switching virtual off records only this
            // flag and leaves the leverage and balance values that were set while it was on.
            request.addUpdateType(CTMEUpdateCopierInfoType.IS_VIRTUAL)
            fragment.showCopier(item)
            enableSaveButton(fragment, button)
        }

        private fun onTakeProfitInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onTakeProfitInfoClicked(infoItem)
        }

        // Selects a fixed amount per trade. BALANCE_PERCENTAGE and FIAT_PER_TRADE are both marked
        // whichever of the three balance types is chosen. There is no explicit save-button call
        // here, because showCopier sets the save button active while redrawing.
        private fun onFixedBalanceClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.balanceType = CTMECopierBalanceType.BALANCE_FIXED
            request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
            fragment.showCopier(item)
        }

        private fun onStopLossInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onStopLossInfoClicked(infoItem)
        }

        // Percentage-of-balance variant: the same two update types and the same redraw, with
        // BALANCE_PERC as the type.
        private fun onPercentageBalanceClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.balanceType = CTMECopierBalanceType.BALANCE_PERC
            request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
            fragment.showCopier(item)
        }

        // Same pop-last behaviour as onSheetDismissed.
        private fun onInfoSheetDismissed(fragment: MyCopiesFragment, dialog: DialogInterface?) {
            if (fragment.openDialogs.isNotEmpty()) {
                val dialogs = fragment.openDialogs
                dialogs.removeAt(dialogs.lastIndex)
            }
        }

        // Master-balance variant, following the same pattern as the other two balance handlers.
        private fun onMasterBalanceClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.balanceType = CTMECopierBalanceType.BALANCE_MASTER
            request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
            fragment.showCopier(item)
        }

        private fun onLoadMoreClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onDeleteApiKeysClicked()
        }

        // Only lets the field be edited when the presenter allows it.
        private fun onAmountFocusChange(fragment: MyCopiesFragment, editText: EditText?, view: View?, hasFocus: Boolean) {
            // Only gaining focus is handled; losing focus changes nothing. When the presenter
            // refuses editing, or there is no presenter, the field drops focus, moves the caret to
            // 0 and hides the cursor. When editing is allowed, the cursor is simply made visible.
            if (hasFocus) {
                val presenter = fragment.presenter
                if (presenter != null && presenter.canEditAmount()) {
                    editText?.isCursorVisible = true
                } else {
                    editText?.clearFocus()
                    editText?.setSelection(0)
                    editText?.isCursorVisible = false
                }
            }
        }

        // Empties the field; its text watchers see the change like any other edit.
        private fun onClearTextClick(editText: EditText?, view: View?) {
            editText?.setText("")
        }

        // The leverage handlers follow the balance ones: they set the type on the request, mark
        // UPDATE_LEVERAGE and LEVERAGE_VALUE, and redraw through showCopier, which also activates
        // save.
        private fun onFixedLeverageClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.leverageType = CTMECopierLeverageType.LEVERAGE_FIXED
            request.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
            fragment.showCopier(item)
        }

        private fun onSelectAllClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onSelectAllClicked()
        }

        // Master-leverage choice; the same two update types as the fixed variant.
        private fun onMasterLeverageClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.leverageType = CTMECopierLeverageType.LEVERAGE_MASTER
            request.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
            fragment.showCopier(item)
        }

        // Save in the credentials sheet, reached through onSettingsClick, asks the presenter to
        // check the keys rather than to store them directly.
        private fun onSaveClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCheckApiKeysClicked()
        }

        // Current-leverage choice; showCopier's CURRENT branch later zeroes fixedLeverage for this
        // type.
        private fun onCurrentLeverageClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.leverageType = CTMECopierLeverageType.LEVERAGE_CURRENT
            request.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
            fragment.showCopier(item)
        }

        // The names the other parts call these handlers by.
        private fun presenterOf(fragment: MyCopiesFragment) = fragment.presenter

        // Companion-side alias; the private instance method of the same name reads the clipboard.
        private fun readClipboardText(fragment: MyCopiesFragment): String = fragment.readClipboardText()

        private fun enableButton(fragment: MyCopiesFragment, button: Button?) = enableSaveButton(fragment, button)

        // Pop-last dismissal used by the search-result sheet.
        private fun onDialogCancelPopStack(fragment: MyCopiesFragment, dialog: DialogInterface?) = onSheetDismissed(fragment, dialog)

        // Remove-by-identity dismissal used by the copier options sheet.
        private fun onSheetDismissRemove(fragment: MyCopiesFragment, sheetDialog: BottomSheetDialog, dialog: DialogInterface?) =
            onOptionsSheetDismissed(fragment, sheetDialog, dialog)

        // Sends the credentials sheet's dismissal to the instance method, which also clears
        // apiKeysDialog and notifies the presenter.
        private fun onIgnoreDialogDismissedAndCleared(fragment: MyCopiesFragment, dialog: DialogInterface?) =
            fragment.onIgnoreDialogDismissedAndCleared(dialog)

        // The master's stats sheet: copy the user or the master, see its orders or positions.
        private fun onResetClicked(fragment: MyCopiesFragment, view: View?) = fragment.onResetClicked(view)

        // Bound to the copy-master button in showStats. The instance onClearAllClicked calls
        // presenter.onMasterChosen, the same call the copy-user button reaches through
        // onResetClicked.
        private fun onClearAllClicked(fragment: MyCopiesFragment, view: View?) = fragment.onClearAllClicked(view)

        // Bound to the see-orders row in showStats; it ends in
        // presenter.onApplyFilterQueryClicked.
        private fun onApplyFilterQuery(fragment: MyCopiesFragment, view: View?) = fragment.onApplyFilterQuery(view)

        // Bound to the see-positions row in showStats; it ends in
        // presenter.onCancelFiltersClicked.
        private fun onCancelFilters(fragment: MyCopiesFragment, view: View?) = fragment.onCancelFilters(view)

        // The search-result sheet's orders row, with the same presenter call as
        // onApplyFilterQuery.
        private fun onApplyClick(fragment: MyCopiesFragment, view: View?) = fragment.onApplyFilterQuery(view)

        // The search-result sheet's positions row, with the same presenter call as
        // onCancelFilters.
        private fun onSaveAllClick(fragment: MyCopiesFragment, view: View?) = fragment.onCancelFilters(view)

        // The credentials sheet.
        private fun onResetClick(fragment: MyCopiesFragment, view: View?) = onCloseButtonClick(fragment, view)

        // Tutorial link of the credentials sheet; it ends in presenter.onHelpClicked.
        private fun onConfirmClick(fragment: MyCopiesFragment, view: View?) = onHelpButtonClick(fragment, view)

        // The restricted-IP tutorial link as first bound; it also ends in onHelpClicked.
        private fun onPauseClick(fragment: MyCopiesFragment, view: View?) = onHelpButtonClick(fragment, view)

        // The same link after the restricted-IP block rebinds it. It still reaches onHelpClicked,
        // so the rebinding keeps the outcome.
        private fun onNextClick(fragment: MyCopiesFragment, view: View?) = onHelpButtonClick(fragment, view)

        // Opens the QR reader through the navigator. When the fragment has no activity, nothing
        // opens.
        private fun onRefreshClick(fragment: MyCopiesFragment, view: View?) {
            fragment.activity?.let { AppNavigator.openCopierQrReader(it) }
        }

        // Cancel button of the credentials sheet: presenter.onCloseClicked, through
        // onSheetCloseClick.
        private fun onHistoryClick(fragment: MyCopiesFragment, view: View?) = onSheetCloseClick(fragment, view)

        // Save button of the credentials sheet, forwarded to onSaveClick.
        private fun onSettingsClick(fragment: MyCopiesFragment, view: View?) = onSaveClick(fragment, view)

        // Copy button of the restricted-IP block: presenter.onCopyRestrictedIpsClicked.
        private fun onRetryClick(fragment: MyCopiesFragment, view: View?) = onCopyTraderButtonClick(fragment, view)

        // Choose-API button of the credentials sheet: presenter.onChooseStoredApiClicked.
        private fun onSortClick(fragment: MyCopiesFragment, view: View?) = onSortButtonClick(fragment, view)

        // Paste target for the API key field.
        private fun onFillTextFirst(editText: EditText?, fragment: MyCopiesFragment, view: View?) = onPasteAmountClick(editText, fragment, view)

        // Paste target for the API secret field.
        private fun onFillTextSecond(editText: EditText?, fragment: MyCopiesFragment, view: View?) = onPastePercentageClick(editText, fragment, view)

        // Paste target for the passphrase field.
        private fun onFillTextThird(editText: EditText?, fragment: MyCopiesFragment, view: View?) = onPasteLeverageClick(editText, fragment, view)

        // The copier options sheet.
        private fun onDismissAllClick(fragment: MyCopiesFragment, view: View?) = onSettingsCloseClick(fragment, view)

        // Update-user button of the options sheet: presenter.onDetailsClicked.
        private fun onStartCopierClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) = onDetailsClick(fragment, infoItem, view)

        // Delete-user button of the options sheet: presenter.onStopCopyClicked.
        private fun onStopCopierClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) = onStopCopyClick(fragment, infoItem, view)

        // Pause or continue button: presenter.onTogglePauseClicked, the same call the
        // CopierRowItem overload makes.
        private fun onEditCopierClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onTogglePauseClicked(infoItem)
        }

        // Reset-user button; its listener replaces the earlier one bound to onCopierInfoClick, and
        // both reach onResetCopierRequested.
        private fun onShowCopierClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) = onCopierRowClick(fragment, infoItem, view)

        // The copier's last-orders button: presenter.onCopierOrdersClicked, shared with the
        // open-orders and closed-orders buttons.
        private fun onDeleteCopierClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) = onChartClick(fragment, infoItem, view)

        // The copier's positions button: presenter.onCopierPositionsClicked, also reached from the
        // positions and trade buttons.
        private fun onCancelCopierClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onCopierPositionsClicked(infoItem)
        }

        // See-master button: presenter.onSeeMasterClicked.
        private fun onRemoveCopierClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onSeeMasterClicked(infoItem)
        }

        // The master's last-orders button: presenter.onMasterOrdersClicked.
        private fun onViewPositionsClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onMasterOrdersClicked(infoItem)
        }

        // The master's positions button: presenter.onMasterPositionsClicked.
        private fun onSyncClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onMasterPositionsClicked(infoItem)
        }

        // Open-orders button; it goes to onCopierOrdersClicked without telling which list was
        // tapped.
        private fun onResumeClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) = onChartClick(fragment, infoItem, view)

        // Closed-orders button; it makes the same call as the open-orders one.
        private fun onTradeHistoryClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) = onChartClick(fragment, infoItem, view)

        // Wallet button: presenter.onCopierWalletClicked.
        private fun onAddCopierClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onCopierWalletClicked(infoItem)
        }

        // Positions button; it shares onCopierPositionsClicked with the trade button below.
        private fun onCopyMasterClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) = onCancelCopierClick(fragment, infoItem, view)

        private fun onCopyPositionClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) = onCancelCopierClick(fragment, infoItem, view)
    }

    /**
     * Close icon of the positions sheet: presenter.onRetryClicked. The sheet itself is not
     * dismissed here.
     */
    private fun onRetryClicked(view: View?) { presenter?.onRetryClicked() }

    /**
     * Close icon of the settings sheet; it also calls onRetryClicked and does not dismiss the
     * sheet itself.
     */
    private fun onReloadClicked(view: View?) { presenter?.onRetryClicked() }

    private fun onTryAgainClicked(view: View?) { presenter?.onRetryClicked() }

    /**
     * Add-copier button of the main layout: presenter.onAddCopierClicked.
     */
    private fun onRefreshRequested(view: View?) { presenter?.onAddCopierClicked() }

    /**
     * Close icon of the delete-copier confirmation, and of the reset confirmation through
     * onBackClick: presenter.onCloseDialogClicked.
     */
    private fun onViewClicked(view: View?) { presenter?.onCloseDialogClicked() }

    /**
     * Reset-user button of the settings sheet: presenter.onResetCopierClicked.
     */
    private fun onTabLeftClicked(view: View?) { presenter?.onResetCopierClicked() }

    /**
     * Cancel button of the delete-API-keys confirmation.
     */
    private fun onTabClicked(view: View?) { presenter?.onCloseDialogClicked() }

    /**
     * Confirm button of the delete-copier sheet; it hands the copier data to
     * presenter.onDeleteCopierConfirmed.
     */
    private fun onItemCopyClicked(item: CopierRowItem, view: View?) {
        presenter?.onDeleteCopierConfirmed(item.copierData())
    }

    /**
     * Cancel button of the delete-copier confirmation, and of the reset confirmation through
     * onCloseClick.
     */
    private fun onItemTapped(view: View?) { presenter?.onCloseDialogClicked() }

    /**
     * Delete-user button of the settings sheet: presenter.onDeleteCopierClicked.
     */
    private fun onPositionsTabClicked(view: View?) { presenter?.onDeleteCopierClicked() }

    /**
     * Dismiss listener of the option selector; it pops the newest entry.
     */
    private fun onSortDialogDismissed(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    /**
     * Dismissal of the settings sheet. It pops the sheet, sets copierDialog to null so later
     * showCopier and refreshCopier calls draw nothing, and only then tells the presenter, so the
     * presenter sees the fragment's state already cleared.
     */
    private fun onSortDialogDismissedNotify(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
        copierDialog = null
        presenter?.onCopierDialogDismissed()
    }

    /**
     * Close icon of the delete-API-keys confirmation.
     */
    private fun onSortOrderClicked(view: View?) { presenter?.onCloseDialogClicked() }

    /**
     * Close icon of the option selector.
     */
    private fun onApplyClicked(view: View?) { presenter?.onCloseDialogClicked() }

    /**
     * Delete-API-keys button of the settings sheet: presenter.onDeleteApiKeysClicked.
     */
    private fun onLoadMoreClicked(view: View?) { presenter?.onDeleteApiKeysClicked() }

    /**
     * Dismissal of the ignore-position sheet; it pops the newest entry.
     */
    private fun onIgnoreDialogDismissed(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    /**
     * Dismissal of the credentials sheet. It pops the sheet, drops apiKeysDialog so
     * fillCredentials and showApiStatus stop finding views, and then notifies the presenter.
     */
    private fun onIgnoreDialogDismissedAndCleared(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
        apiKeysDialog = null
        presenter?.onApiKeysDialogDismissed()
    }

    /**
     * Close icon of the ignore-position sheet.
     */
    private fun onIgnoreCloseClicked(view: View?) { presenter?.onCloseDialogClicked() }

    /**
     * Cancel button of the ignore-position sheet.
     */
    private fun onIgnoreCancelClicked(view: View?) { presenter?.onCloseDialogClicked() }

    /**
     * Dismissal of the positions sheet. It clears confirmDialog, which refreshPositions reads, and
     * then pops the newest entry.
     */
    private fun onTradeDialogDismissed(dialog: DialogInterface?) {
        confirmDialog = null
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    /**
     * Sets filterDialog to null and pops the newest entry.
     */
    private fun onTradeDialogDismissedAndCleared(dialog: DialogInterface?) {
        filterDialog = null
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    /**
     * Confirm button of the delete-API-keys sheet: presenter.onApiKeysDeleteConfirmed with the
     * copier data.
     */
    private fun onPositionSelected(item: CopierRowItem, view: View?) {
        presenter?.onApiKeysDeleteConfirmed(item.copierData())
    }

    /**
     * Pop-last dismissal shared by the delete-copier and reset confirmations.
     */
    private fun onDialogDismissedDefault(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    /**
     * Reuses the generic confirm layout for ignoring a position. Close and cancel ask the
     * presenter to close the dialog, and confirm passes position to onIgnorePositionClicked. Its
     * dismissal pops the newest entry.
     */
    override fun showIgnorePositionDialog(viewData: CopierRowItem, position: CTMEPositionItem) {
        val dialog = BottomSheetDialog(requireViewContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_generic_confirm_view)
        dialog.setOnDismissListener { onIgnoreDialogDismissed(it) }
        val title = dialog.findViewById<TextView>(R.id.titleLabel)
        val description = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        closeButton?.setOnClickListener { onIgnoreCloseClicked(it) }
        cancelButton?.setOnClickListener { onIgnoreCancelClicked(it) }
        confirmButton?.setOnClickListener { onPositionItemClick(position, it) }

        title?.text = ResourceStrings.localizedString(R.string.ignore_position)
        description?.text = ResourceStrings.localizedString(R.string.ignore_position_confirm_messsage)
        dialog.show()
        // Added only after show(), which keeps the newest visible sheet at the end of openDialogs.
        openDialogs.add(dialog)
    }

    // Shows the error block inside the bottom sheet on top, if any.
    override fun showDialogError(title: String, description: String) {
        // With no open sheet the error is dropped. Views missing from the top sheet's layout are
        // skipped by ?., and hideErrorView hides the same bottomSheetErrorView again.
        if (openDialogs.isNotEmpty()) {
            val dialog: AppCompatDialog = openDialogs.last()
            val errorView = dialog.findViewById<View>(R.id.bottomSheetErrorView)
            val errorTitle = dialog.findViewById<TextView>(R.id.errorTitleLabel)
            val errorDescription = dialog.findViewById<TextView>(R.id.errorDescriptionLabel)
            errorView?.visibility = View.VISIBLE
            errorTitle?.text = title
            errorDescription?.text = description
        }
    }

    /**
     * Save button of the settings sheet: presenter.onSaveCopierClicked.
     */
    private fun onSelectOptionClicked(view: View?) { presenter?.onSaveCopierClicked() }

    /**
     * Cancel button of the settings sheet: presenter.onSelectAllClicked.
     */
    private fun onSelectAllClicked(view: View?) { presenter?.onSelectAllClicked() }

    /**
     * Set-API-keys button of the settings sheet: presenter.onSetApiKeysClicked.
     */
    private fun onEnableFilterClicked(view: View?) { presenter?.onSetApiKeysClicked() }

    /**
     * Instance side of the see-positions rows in the stats and search-result sheets.
     */
    private fun onCancelFilters(view: View?) { presenter?.onCancelFiltersClicked() }

    /**
     * Copy-user button of the stats sheet: presenter.onMasterChosen.
     */
    private fun onResetClicked(view: View?) { presenter?.onMasterChosen() }

    /**
     * Copy-master button; it makes the same call as onResetClicked.
     */
    private fun onClearAllClicked(view: View?) { presenter?.onMasterChosen() }

    private fun onApplyFilter(view: View?) { presenter?.onCloseDialogClicked() }

    /**
     * Sets filterDialog to null and pops the newest entry.
     */
    private fun onFilterDialogDismissed(dialog: DialogInterface?) {
        filterDialog = null
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    /**
     * Proxy rows: a tap on the row performs a click on its checkbox, so the checkbox's own click
     * listener runs.
     */
    private fun onFirstCheckboxProxyClicked(checkBox: AppCompatCheckBox?, view: View?) {
        checkBox?.performClick()
    }

    private fun onSecondCheckboxProxyClicked(checkBox: AppCompatCheckBox?, view: View?) {
        checkBox?.performClick()
    }

    /**
     * Runs as the checkbox's click listener. CompoundButton toggles its state before calling click
     * listeners, so checkBox.isChecked is already the new value here.
     */
    private fun onCopyOnFilledCheckClicked(
        item: CTMECopierInfoItem,
        checkBox: AppCompatCheckBox,
        request: CTMEUpdateCopierInfoRequest,
        confirmButton: Button?,
        view: View?
    ) {
        // Stores the value, marks COPY_ON_FILLED, and activates save through
        // applyPositiveButtonStyle.
        item.setCopyOnFilled(checkBox.isChecked)
        request.addUpdateType(CTMEUpdateCopierInfoType.COPY_ON_FILLED)
        applyPositiveButtonStyle(confirmButton)
    }

    /**
     * Same pattern for the cancel-unfilled option, which marks CANCEL_UNFILLED_AT_CLOSE.
     */
    private fun onCancelUnfilledCheckClicked(
        item: CTMECopierInfoItem,
        checkBox: AppCompatCheckBox,
        request: CTMEUpdateCopierInfoRequest,
        confirmButton: Button?,
        view: View?
    ) {
        item.setCancelUnfilledAtClose(checkBox.isChecked)
        request.addUpdateType(CTMEUpdateCopierInfoType.CANCEL_UNFILLED_AT_CLOSE)
        applyPositiveButtonStyle(confirmButton)
    }

    private fun onClearTextClicked(editText: EditText?, view: View?) {
        editText?.setText("")
    }

    /**
     * Sends the field text to the presenter first, then drops focus and hides the keyboard.
     */
    private fun onSearchTextConfirmed(editText: EditText?, view: View?) {
        presenter?.onSearchTextConfirmed(editText?.text.toString())
        editText?.clearFocus()
        requireViewContext().hideKeyboard(editText)
    }

    /**
     * IME handler. On DONE it drops focus and hides the keyboard before sending the text, and
     * returns true so the action counts as handled. Any other action returns false and keeps its
     * default handling.
     */
    private fun onSearchEditorAction(editText: EditText, view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            editText.clearFocus()
            requireViewContext().hideKeyboard(editText)
            presenter?.onSearchTextConfirmed(editText.text.toString())
            return true
        }
        return false
    }

    /**
     * Orders-row target: presenter.onApplyFilterQueryClicked.
     */
    private fun onApplyFilterQuery(view: View?) { presenter?.onApplyFilterQueryClicked() }

    /**
     * Dismissal of the delete-API-keys confirmation; it pops the newest entry.
     */
    private fun onFilterDialogDismissedTrim(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    /**
     * Used by bindEditorAction. On DONE it runs onDone, yet both paths return false, so the
     * editor's default handling of the action still takes place afterwards.
     */
    private fun onEditorDoneCallback(onDone: () -> Unit, view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onDone.invoke()
            return false
        }
        return false
    }

    /**
     * Instance counterpart of the companion's enableSaveButton: clickable, positive background,
     * primary text colour. showApiStatus and showCopierConfig grey the button by setting the
     * opposite three properties.
     */
    internal fun enableButton(button: Button?) {
        button?.setClickable(true)
        button?.setBackground(ContextCompat.getDrawable(requireViewContext(), R.drawable.rounded_positive_button))
        button?.setTextColor(StringUtils.resolveThemeColor(requireViewContext(), R.attr.textPrimaryColor))
    }

    /**
     * Swipe-to-refresh handler. It hides the spinner at once and then asks the presenter to
     * refresh.
     */
    private fun refreshList() {
        binding.swipeRefreshLayout.isRefreshing = false
        presenter?.refresh()
    }

    /**
     * Instance copy of expandBottomSheet, used as the settings sheet's on-show listener.
     */
    private fun expandBottomSheet2(dialogInterface: DialogInterface) {
        val bottomSheet = (dialogInterface as BottomSheetDialog)
            .findViewById<FrameLayout>(R.id.design_bottom_sheet)
        bottomSheet?.let { sheet ->
            BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    // Returns the text of the first clipboard item, or an empty string.
    private fun readClipboardText(): String {
        val fragmentContext: Context? = context
        // A detached fragment has no context, and the result is "".
        val manager = fragmentContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        if (manager != null) {
            // A missing primary clip, a missing first item, or an item without text all yield an
            // empty string, which the paste handlers treat as nothing to paste.
            val primaryClip: ClipData? = manager.primaryClip
            if (primaryClip != null) {
                val itemAt: ClipData.Item? = primaryClip.getItemAt(0)
                if (itemAt != null) {
                    return itemAt.text?.toString() ?: ""
                }
            }
        }
        return ""
    }

    /**
     * Highlights the left tab of the search sheet, dims the right one, sets the market type to the
     * EXCHANGE string, and redraws the stats from viewData. It is reached through onRowClicked.
     */
    private fun exchangeArgs(
        tabButtonLeft: View?, tabLeftLabel: TextView?,
        tabButtonRight: View?, tabRightLabel: TextView?,
        viewData: CopierRowItem, view: View?
    ) {
        tabButtonLeft?.background =
            ContextCompat.getDrawable(requireViewContext(), R.drawable.rounded_selected_left_section_button_2)
        tabLeftLabel?.setTextColor(StringUtils.resolveThemeColor(requireViewContext(), R.attr.textPrimaryColor))
        tabButtonRight?.background = null
        tabRightLabel?.setTextColor(StringUtils.resolveThemeColor(requireViewContext(), R.attr.textSecondaryColor))
        // The market type is updated before showStats runs, so the redraw can use the new value.
        viewData.updateMarketType("EXCHANGE")
        showStats(viewData)
    }

    /**
     * Mirror of exchangeArgs: the right tab is highlighted and the market type becomes the FUTURES
     * string.
     */
    private fun futuresArgs(
        tabButtonLeft: View?, tabLeftLabel: TextView?,
        tabButtonRight: View?, tabRightLabel: TextView?,
        viewData: CopierRowItem, view: View?
    ) {
        tabButtonLeft?.background = null
        tabLeftLabel?.setTextColor(StringUtils.resolveThemeColor(requireViewContext(), R.attr.textSecondaryColor))
        tabButtonRight?.background =
            ContextCompat.getDrawable(requireViewContext(), R.drawable.rounded_selected_right_section_button_2)
        tabRightLabel?.setTextColor(StringUtils.resolveThemeColor(requireViewContext(), R.attr.textPrimaryColor))
        viewData.updateMarketType("FUTURES")
        showStats(viewData)
    }

  /**
   * Fills the master stats block of the search sheet held in filterDialog. When filterDialog is
   * null, every lookup yields null and nothing changes. With userStats present, the user block
   * replaces the not-found block, the copy buttons follow isCopyEnabled, and the four click
   * targets are rebound on every call.
   */
  override fun showStats(viewData: CopierRowItem) {
    with(filterDialog) {
      val userContainerView = this?.findViewById<ViewGroup>(R.id.userContainerView)
      val notFoundContainerView = this?.findViewById<ViewGroup>(R.id.notFoundContainerView)
      val searchContainer = this?.findViewById<ViewGroup>(R.id.searchContainer)

      val cardContainer = this?.findViewById<CardView>(R.id.cardContainer)
      val rankingIndex = this?.findViewById<TextView>(R.id.rankingIndex)
      val alias = this?.findViewById<TextView>(R.id.alias)
      val k5LabelValue = this?.findViewById<TextView>(R.id.k5LabelValue)
      val premiumMasterView = this?.findViewById<TextView>(R.id.premiumMasterView)
      val copyUserButton = this?.findViewById<TextView>(R.id.copyUserButton)
      val copyMasterUserButton = this?.findViewById<Button>(R.id.copyMasterUserButton)
      val nROEValue = this?.findViewById<TextView>(R.id.nROEValue)
      val nProfitValue = this?.findViewById<TextView>(R.id.nProfitValue)
      val openProfitValue = this?.findViewById<TextView>(R.id.openProfitValue)
      val winRateValue = this?.findViewById<TextView>(R.id.winRateValue)
      val ordersLabel = this?.findViewById<RelativeLayout>(R.id.seeOrdersButton)
      val positionsLabel = this?.findViewById<RelativeLayout>(R.id.seePositionsButton)

      // viewData.userStats decides between the stats block and the not-found block.
      val item = viewData.userStats
      if (item != null) {
        userContainerView?.visibility = View.VISIBLE
        notFoundContainerView?.visibility = View.GONE

        // Both copy buttons appear together only when copying is enabled, and are removed from the
        // layout otherwise.
        if (viewData.isCopyEnabled) {
          copyUserButton?.visibility = View.VISIBLE
          copyMasterUserButton?.visibility = View.VISIBLE
        } else {
          copyUserButton?.visibility = View.GONE
          copyMasterUserButton?.visibility = View.GONE
        }

        // Each setOnClickListener replaces the previous listener, so calling showStats again does
        // not stack handlers.
        copyUserButton?.let { button ->
          button.setOnClickListener {
            onResetClicked(this@MyCopiesFragment, it)
          }
        }
        copyMasterUserButton?.let { button ->
          button.setOnClickListener {
            onClearAllClicked(this@MyCopiesFragment, it)
          }
        }
        ordersLabel?.let { button ->
          button.setOnClickListener {
            onApplyFilterQuery(this@MyCopiesFragment, it)
          }
        }
        positionsLabel?.let { button ->
          button.setOnClickListener {
            onCancelFilters(this@MyCopiesFragment, it)
          }
        }

        // Free or Premium?
        if (item.isPremium) {
          // Premium masters get the yellow badge and a stroked card foreground; free ones get the
          // positive badge and no foreground.
          premiumMasterView?.background = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_yellow_midlight_button)
          premiumMasterView?.text = ResourceStrings.localizedString(R.string.premium)
          cardContainer?.foreground = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_stroke_background_9)
        } else {
          premiumMasterView?.background = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_positive_midlight_button)
          premiumMasterView?.text = ResourceStrings.localizedString(R.string.free_copy)
          cardContainer?.foreground = null
        }

        // The ranking index is always hidden in this block.
        rankingIndex?.visibility = View.GONE
        alias?.text = item.alias
        k5LabelValue?.text = item.k5Label

        // ROE
        var prefix = ""
        // The sign and colour follow roe: above zero gives '+' and green, below zero red with no
        // prefix added here, zero the primary colour. For roe 0.125 the label is '+' followed by
        // formatPercent(12.5).
        if (item.roe > 0) {
          prefix = "+"
        }
        if (item.roe > 0) {
          nROEValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
        } else if (item.roe < 0) {
          nROEValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
        } else {
          nROEValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
        }
        // roe is scaled by 100 before formatting.
        nROEValue?.text = "$prefix${StringUtils.formatPercent(item.roe * 100)}"

        // Profit
        prefix = ""
        // Profit follows the same rule: profit 15.5 gives '+', then removeTrailingZeros(15.5),
        // then the currency suffix.
        if (item.profit > 0) {
          prefix = "+"
        }
        if (item.profit > 0) {
          nProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
        } else if (item.profit < 0) {
          nProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
        } else {
          nProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
        }
        nProfitValue?.text = "$prefix${StringUtils.removeTrailingZeros(item.profit)} USDT"

        // Open Profit
        prefix = ""
        // Open profit uses the same sign, colour and suffix rule as profit.
        if (item.openProfit > 0) {
          prefix = "+"
        }
        if (item.openProfit > 0) {
          openProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
        } else if (item.openProfit < 0) {
          openProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
        } else {
          openProfitValue?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
        }
        openProfitValue?.text = "$prefix${StringUtils.removeTrailingZeros(item.openProfit)} USDT"

        // Win Rate
        val tradesValue = item.tradesCount.toString()
        // The win rate is scaled by 100 and followed by the trade count in brackets: winRate 0.6
        // with 40 trades gives formatPercent(60.0) then ' (40)'.
        winRateValue?.text = "${StringUtils.formatPercent(item.winRate * 100)} ($tradesValue)"
      } else {
        // Without stats, only the not-found block is visible.
        userContainerView?.visibility = View.GONE
        notFoundContainerView?.visibility = View.VISIBLE
      }
    }
  }

  /**
   * Opens a separate sheet with the search layout for a user found under a master; its title names
   * the master's alias. The stats come from infoItem.getStats(tradingMode) and are drawn with the
   * same sign and colour rules as showStats. Its dismissal pops the newest openDialogs entry.
   */
  override fun showSearchResult(infoItem: CTMEUserItem, tradingMode: String) {
    val dialog = BottomSheetDialog(requireFragmentContext(), R.style.ModalBottomSheetDialog)
    with(dialog) {
      setContentView(R.layout.ctme_search_user_view)
      // Pop-last dismissal, because this sheet is not kept in any field.
      setOnDismissListener { onDialogCancelPopStack(this@MyCopiesFragment, it) }

      val cardContainerView = findViewById<CardView>(R.id.cardContainer)
      val rankingIndexTextView = findViewById<TextView>(R.id.rankingIndex)
      val masterAccountImageView = findViewById<ImageView>(R.id.masterAccountImage)
      val aliasTextView = findViewById<TextView>(R.id.alias)
      val k5LabelTextView = findViewById<TextView>(R.id.k5LabelValue)
      val titleTextView = findViewById<TextView>(R.id.titleLabel)
      val auxButton = findViewById<ImageView>(R.id.auxButton)
      val closeButton = findViewById<ImageView>(R.id.closeButton)
      val searchContainerView = findViewById<ViewGroup>(R.id.searchContainer)
      val filterTextView = findViewById<EditText>(R.id.searchFilter)
      val searchButton = findViewById<ViewGroup>(R.id.searchButton)
      val clearIconView = findViewById<ImageView>(R.id.clearIcon)
      val userContainerView = findViewById<View>(R.id.userContainerView)
      val tradingModeContainer = findViewById<View>(R.id.tradingModeContainer)
      val premiumMasterTextView = findViewById<TextView>(R.id.premiumMasterView)
      val nROEValueTextView = findViewById<TextView>(R.id.nROEValue)
      val nProfitTextView = findViewById<TextView>(R.id.nProfitValue)
      val openProfitTextView = findViewById<TextView>(R.id.openProfitValue)
      val winRateTextView = findViewById<TextView>(R.id.winRateValue)
      val ordersLabel = findViewById<RelativeLayout>(R.id.seeOrdersButton)
      val positionsLabel = findViewById<RelativeLayout>(R.id.seePositionsButton)
      val tradingModeSpotLabel = findViewById<TextView>(R.id.copyUserButton)
      val tradingModeMarginLabel = findViewById<Button>(R.id.copyMasterUserButton)
      val notFoundContainerView = findViewById<View>(R.id.notFoundContainerView)
      val notFoundLabel = findViewById<TextView>(R.id.notFoundText)

      closeButton?.let { button ->
        button.setOnClickListener {
          onCloseButtonClick(this@MyCopiesFragment, it)
        }
      }
      clearIconView?.let { button ->
        button.setOnClickListener {
          onClearTextClick(filterTextView, it)
        }
      }

      titleTextView?.text = ResourceStrings.localizedString(R.string.master) + ": ${infoItem.master.alias}"
      notFoundLabel?.text = ResourceStrings.localizedString(R.string.user_not_found)

      // Starting state: search box, trading-mode tabs, premium badge and user block hidden,
      // not-found shown. The lines below switch the user block back on, while the premium badge
      // stays hidden even though its text is set.
      searchContainerView?.visibility = View.GONE
      tradingModeContainer?.visibility = View.GONE
      premiumMasterTextView?.visibility = View.GONE
      userContainerView?.visibility = View.GONE
      notFoundContainerView?.visibility = View.VISIBLE

      // Both copy buttons are hidden. INVISIBLE keeps the copy-user button's space in the layout,
      // while GONE removes the copy-master one.
      tradingModeSpotLabel?.visibility = View.INVISIBLE
      tradingModeMarginLabel?.visibility = View.GONE

      // Visible user info
      val item = infoItem.getStats(tradingMode)
      // The user block is shown unconditionally once the stats for tradingMode are read.
      userContainerView?.visibility = View.VISIBLE
      notFoundContainerView?.visibility = View.GONE

      // The orders and positions rows go through onApplyClick and onSaveAllClick, which reach the
      // same presenter calls as in showStats.
      ordersLabel?.let { button ->
        button.setOnClickListener {
          onApplyClick(this@MyCopiesFragment, it)
        }
      }
      positionsLabel?.let { button ->
        button.setOnClickListener {
          onSaveAllClick(this@MyCopiesFragment, it)
        }
      }

      // Premium or Free Copy Master account?
      if (item.isPremium) {
        premiumMasterTextView?.background = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_yellow_midlight_button)
        premiumMasterTextView?.text = ResourceStrings.localizedString(R.string.premium)
        cardContainerView?.foreground = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_stroke_background_9)
      } else {
        premiumMasterTextView?.background = ContextCompat.getDrawable(requireFragmentContext(), R.drawable.rounded_positive_midlight_button)
        premiumMasterTextView?.text = ResourceStrings.localizedString(R.string.free_copy)
        cardContainerView?.foreground = null
      }

      rankingIndexTextView?.visibility = View.GONE
      // Unlike showStats, this sheet shows the master account image.
      masterAccountImageView?.visibility = View.VISIBLE

      aliasTextView?.text = item.alias
      k5LabelTextView?.text = item.k5Label

      // ROE
      var prefix = ""
      // ROE uses the same '+' and colour rule as in showStats.
      if (item.roe > 0) {
        prefix = "+"
      }
      if (item.roe > 0) {
        nROEValueTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
      } else if (item.roe < 0) {
        nROEValueTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
      } else {
        nROEValueTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
      }
      nROEValueTextView?.text = "$prefix${StringUtils.formatPercent(item.roe * 100)}"

      // Profit
      prefix = ""
      if (item.profit > 0) {
        prefix = "+"
      }
      if (item.profit > 0) {
        nProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
      } else if (item.profit < 0) {
        nProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
      } else {
        nProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
      }
      nProfitTextView?.text = "$prefix${StringUtils.removeTrailingZeros(item.profit)} USDT"

      // Open Profit
      prefix = ""
      if (item.openProfit > 0) {
        prefix = "+"
      }
      if (item.openProfit > 0) {
        openProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.positiveGreen))
      } else if (item.openProfit < 0) {
        openProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.negativeRed))
      } else {
        openProfitTextView?.setTextColor(StringUtils.resolveThemeColor(requireFragmentContext(), R.attr.textPrimaryColor))
      }
      openProfitTextView?.text = "$prefix${StringUtils.removeTrailingZeros(item.openProfit)} USDT"

      // Win Rate
      val tradesValue = item.tradesCount.toString()
      winRateTextView?.text = "${StringUtils.formatPercent(item.winRate * 100)} ($tradesValue)"

      // Shown first, then recorded as the top sheet.
      show()
      openDialogs.add(dialog)
    }
  }

  /**
   * Screen-level loading on the bound layout's loading container, through LoadingController.show.
   */
  override fun showLoading(loadingText: String?) {
    LoadingController.show(binding.loadingView.containerView)
  }

    /**
     * Displays the list of copiers.
     */
    override fun renderCopiers(item: CopierRowItem) {
        // A new adapter is built on each call. Its four callbacks forward to the presenter through
        // presenterOf, so they act only while a presenter exists. The adapter is attached to the
        // recycler only when there are copiers.
        val adapter = CopierAdapter(hostContext())
        adapter.setCopierListener(
            object : CopierAdapter.CopierListener {
                override fun onCopierClicked(item: CTMECopierInfoItem) {
                    presenterOf(this@MyCopiesFragment)?.onCopierClicked(item)
                }

                override fun onCopierEditClicked(item: CTMECopierInfoItem) {
                    presenterOf(this@MyCopiesFragment)?.onCopierEditClicked(item)
                }

                override fun onTradingModeClicked(
                    k5Label: String,
                    tradingMode: String,
                ) {
                    presenterOf(this@MyCopiesFragment)?.onTradingModeClicked(k5Label, tradingMode)
                }

                override fun onCopierDeleteClicked(item: CTMECopierInfoItem) {
                    presenterOf(this@MyCopiesFragment)?.onCopierDeleteClicked(item)
                }
            },
        )

        // With copiers, the list and its header are visible, the empty view is hidden, and the
        // count appears in brackets, e.g. '(3)' for three copiers.
        if (item.copiersInfo().hasCopiers()) {
            // Show copiers
            binding.copiersContainerView.setVisibility(View.VISIBLE)
            binding.copiersEmptyView.notFoundContainerView.setVisibility(View.GONE)
            binding.copiersLabelContainer.setVisibility(View.VISIBLE)
            // The count comes from copiersInfo, while the rows come from item.copiers().
            binding.copiersNumLabel.setText("(" + item.copiersInfo().copiersCount() + ")")
            binding.copiersRecyclerView.setHasFixedSize(true)
            binding.copiersRecyclerView.setAdapter(adapter)

            // A fresh vertical LinearLayoutManager replaces the previous one on every render.
            val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            binding.copiersRecyclerView.setLayoutManager(mLayoutManager)
            adapter.submitItems(item.copiers())
        } else {
            // Show empty view
            binding.copiersContainerView.setVisibility(View.GONE)
            // With no copiers, the empty view shows its message and the count label is cleared.
            binding.copiersEmptyView.notFoundContainerView.setVisibility(View.VISIBLE)
            binding.copiersEmptyView.notFoundText.setText(ResourceStrings.localizedString(R.string.no_copiers_configured))
            binding.copiersLabelContainer.setVisibility(View.GONE)
            binding.copiersNumLabel.setText("")
        }
        // The section has its content: the main screen stops showing it loading.
        (activity as? MainRDActivity)?.onSectionLoaded()
    }

    /**
     * Fills the API key dialog with the given credentials
     */
    override fun fillCredentials(apiCredentials: APICredentials) {
        // Looks up its views in apiKeysDialog; with that sheet closed, every lookup is null and
        // nothing changes.
        val apiKeyTextField = apiKeysDialog?.findViewById<EditText>(R.id.apiKeyTextField)
        val apiSecretTextField = apiKeysDialog?.findViewById<EditText>(R.id.apiSecretTextField)
        val apiPassphraseTextField = apiKeysDialog?.findViewById<EditText>(R.id.apiPassphraseTextField)
        val apiKeyGeneralStatus = apiKeysDialog?.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage = apiKeysDialog?.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = apiKeysDialog?.findViewById<View>(R.id.apiErrorContainer)
        val apiPermissionsContainer = apiKeysDialog?.findViewById<View>(R.id.apiPermissionsContainer)

        // Writing the three fields runs the credentials sheet's text watchers, so the presenter
        // receives each value again and save becomes active.
        apiKeyTextField?.setText(apiCredentials.key())
        apiSecretTextField?.setText(apiCredentials.secret())
        apiPassphraseTextField?.setText(apiCredentials.passphrase())

        // The status resets to not-checked with a red cross, and the error and permission blocks
        // stay hidden until showApiStatus runs.
        apiKeyGeneralStatus?.setText(ResourceStrings.localizedString(R.string.not_checked_api_keys_message))
        apiKeyGeneralStatusImage?.setImageDrawable(
            ContextCompat.getDrawable(hostContext(), R.drawable.red_cross),
        )
        apiErrorContainer?.setVisibility(View.GONE)
        apiPermissionsContainer?.setVisibility(View.GONE)
    }

    /**
     * Shows the API key status and its permissions
     */
    override fun showApiStatus(item: CopierRowItem) {
        // Draws the result of a key check into apiKeysDialog: either the error block with its
        // message, or the permission list with an overall status.
        val apiPermissions = item.apiPermissions()

        // General
        val apiStatusContainer = apiKeysDialog?.findViewById<ViewGroup>(R.id.apiStatusContainer)
        val apiStatusDetailContainer = apiKeysDialog?.findViewById<ViewGroup>(R.id.apiStatusDetailContainer)
        val apiKeyGeneralStatus = apiKeysDialog?.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage =
            apiKeysDialog?.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = apiKeysDialog?.findViewById<View>(R.id.apiErrorContainer)
        val apiPermissionsContainer = apiKeysDialog?.findViewById<View>(R.id.apiPermissionsContainer)
        val apiPermissionsValuesContainer = apiKeysDialog?.findViewById<ViewGroup>(R.id.apiPermissionsValuesContainer)
        val apiErrorMessage = apiKeysDialog?.findViewById<TextView>(R.id.apiErrorMessage)

        // Actions
        val saveButton = apiKeysDialog?.findViewById<TextView>(R.id.saveButton)

        // Error case: red cross, not-valid text, and the message from apiPermissions, with the
        // permission block hidden.
        if (apiPermissions.hasError()) {
            apiErrorContainer?.setVisibility(View.VISIBLE)
            apiPermissionsContainer?.setVisibility(View.GONE)
            apiKeyGeneralStatus?.setText(ResourceStrings.localizedString(R.string.not_valid_api_keys))
            apiKeyGeneralStatusImage?.setImageDrawable(
                ContextCompat.getDrawable(hostContext(), R.drawable.red_cross),
            )
            apiErrorMessage?.setText(apiPermissions.errorMessage())
        } else {
            apiErrorContainer?.setVisibility(View.GONE)
            apiPermissionsContainer?.setVisibility(View.VISIBLE)
            // Rows from an earlier check are removed before the current permissions are added, so
            // repeated checks don't stack rows.
            apiPermissionsValuesContainer?.removeAllViews()

            // The overall status is valid when the keys reach either the EXCHANGE or the FUTURES
            // market. For example, FUTURES alone still gives the green tick, while individual
            // permission rows below can show red crosses.
            if (apiPermissions.hasMarket("EXCHANGE") ||
                apiPermissions.hasMarket("FUTURES")
            ) {
                // Set General status to valid
                apiKeyGeneralStatus?.setText(ResourceStrings.localizedString(R.string.valid_api_keys))
                apiKeyGeneralStatusImage?.setImageDrawable(
                    ContextCompat.getDrawable(hostContext(), R.drawable.green_tick),
                )
            } else {
                apiKeyGeneralStatus?.setText(ResourceStrings.localizedString(R.string.not_valid_permissions))
                apiKeyGeneralStatusImage?.setImageDrawable(
                    ContextCompat.getDrawable(hostContext(), R.drawable.red_cross),
                )
            }

            // One row per permission, inflated without a parent and added to the values container:
            // a tick when granted, a cross otherwise, and its label from permissionName.
            for (permission in apiPermissions.permissions()) {
                val inflater = hostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val permissionView =
                    inflater.inflate(R.layout.sc_check_credentials_permission_view, null)
                val apiPermissionStatusImage =
                    permissionView?.findViewById<ImageView>(R.id.apiPermissionStatusImage)
                val apiPermissionValue = permissionView?.findViewById<TextView>(R.id.apiPermissionValue)

                if (apiPermissions.isGranted(permission)) {
                    // Valid permission
                    apiPermissionStatusImage?.setImageDrawable(
                        ContextCompat.getDrawable(hostContext(), R.drawable.green_tick),
                    )
                } else {
                    // Invalid permission
                    apiPermissionStatusImage?.setImageDrawable(
                        ContextCompat.getDrawable(hostContext(), R.drawable.red_cross),
                    )
                }
                apiPermissionValue?.setText(apiPermissions.permissionName(permission))
                apiPermissionsValuesContainer?.addView(permissionView)
            }
        }

        // Show general status
        apiStatusContainer?.setVisibility(View.VISIBLE)
        // The status views that showCredentialsDialog hides become visible in both outcomes.
        apiStatusDetailContainer?.setVisibility(View.VISIBLE)
        apiKeyGeneralStatus?.setVisibility(View.VISIBLE)
        apiKeyGeneralStatusImage?.setVisibility(View.VISIBLE)

        // Set actions
        saveButton?.setClickable(false)
        // After every check the save button is greyed and unclickable; the next edit of a field
        // activates it again through the watchers.
        saveButton?.setBackground(ContextCompat.getDrawable(hostContext(), R.drawable.rounded_greyed_button))
        saveButton?.setTextColor(StringUtils.resolveThemeColor(hostContext(), R.attr.disabledButtonTextColor))
    }

    /**
     * Shows a confirmation dialog
     */
    override fun showDeleteConfirmation(item: CopierRowItem) {
        // Confirmation for deleting API keys, on the generic confirm layout. Close and cancel ask
        // the presenter to close the dialog, and confirm passes the copier data to
        // onApiKeysDeleteConfirmed through onPositionSelected.
        val dialog = BottomSheetDialog(hostContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_generic_confirm_view)

        // Pop-last dismissal.
        dialog.setOnDismissListener { dialog -> onFilterDialogDismissedTrim(dialog) }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        closeButton?.setOnClickListener { view -> onSortOrderClicked(view) }

        cancelButton?.setOnClickListener { view -> onTabClicked(view) }

        confirmButton?.setOnClickListener { view -> onPositionSelected(item, view) }

        titleLabel?.setText(ResourceStrings.localizedString(R.string.delete_api_keys))
        descriptionLabel?.setText(ResourceStrings.localizedString(R.string.delete_api_confirmation_text))

        dialog.show()
        this.openDialogs.add(dialog)
    }

    /**
     * Shows an option selector dialog
     */
    override fun showOptionSelector(
        title: String,
        options: ArrayList<SelectorItem?>,
        selectedIndex: Int,
        callback: ((option: SelectorItem?) -> Unit)?,
    ) {
        // List picker sheet: the title, options and preselected index go to a SelectorAdapter, and
        // callback is wrapped in OptionCallbackWrapper as its selection listener. Close asks the
        // presenter to close the dialog, and dismissal pops the newest entry.
        val dialog = BottomSheetDialog(hostContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_selector_detail_view)

        dialog.setOnDismissListener { dialog -> onSortDialogDismissed(dialog) }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val selectorRecyclerView = dialog.findViewById<RecyclerView>(R.id.selectorRecyclerView)

        closeButton?.setOnClickListener { view -> onApplyClicked(view) }

        titleLabel?.setText(title)

        // Set adapter of the bottom list
        val adapter =
            SelectorAdapter(
                hostContext(),
                options,
                selectedIndex,
            )
        // The callback may be null; it is handed to the wrapper as it is.
        adapter.setSelectionListener(OptionCallbackWrapper(callback))

        selectorRecyclerView?.setHasFixedSize(true)
        selectorRecyclerView?.setAdapter(adapter)

        val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        selectorRecyclerView?.setLayoutManager(mLayoutManager)

        dialog.show()
        this.openDialogs.add(dialog)
    }

    /**
     * Override
     */
    override fun showLoading() {
        // Same screen loading container as showLoading(loadingText), shown through
        // LoadingController.holder; showLoading2 is the variant that works inside a sheet.
        LoadingController.holder.show(binding.loadingView.containerView)
    }

    /**
     * Confirmation for deleting a copier. Confirm hands copierItem's data to
     * onDeleteCopierConfirmed, close and cancel ask the presenter to close the dialog, and
     * dismissal pops the newest entry.
     */
    override fun showDeleteConfirm(copierItem: CopierRowItem) {
        // Setup the dialog
        val dialog = BottomSheetDialog(hostContext(), R.style.ModalBottomSheetDialog)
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
        confirmButton?.setOnClickListener { onItemCopyClicked(copierItem, it) }

        titleLabel?.text = ResourceStrings.localizedString(R.string.delete_copier)
        descriptionLabel?.text = ResourceStrings.localizedString(R.string.delete_copier_confirmation_text)

        dialog.show()
        openDialogs.add(dialog)
    }

    /**
     * Builds the copier settings sheet. copierDialog is set before showCopier runs, because
     * showCopier looks up all its views there. Every control writes into the same copierInfo and
     * copierData objects, marking changed fields on the request, and most then redraw through
     * showCopier. Back presses and outside touches don't cancel the sheet. Closing it clears
     * copierDialog and notifies the presenter.
     */
    override fun showCopierConfig(copierItem: CopierRowItem) {
        // Extract the copier request & info items
        val copierData = copierItem.updateRequest() ?: return
        val copierInfo = copierData.copierInfo()

        // Setup the dialog
        val dialog = BottomSheetDialog(hostContext(), R.style.ModalBottomSheetDialog)
        copierDialog = dialog
        // The row item picks the small or the full layout. Any id missing from the chosen layout
        // gives null, and its step below is skipped.
        if (copierItem.useSmallLayout()) {
            dialog.setContentView(R.layout.ctme_configure_copier_sm_view)
        } else {
            dialog.setContentView(R.layout.ctme_configure_copier_view)
        }

        // Dismissal pops the sheet, clears copierDialog and notifies the presenter; showing the
        // sheet expands it fully.
        dialog.setOnDismissListener { di -> onSortDialogDismissedNotify(di) }
        dialog.setOnShowListener { di -> expandBottomSheet2(di) }
        // BottomSheetStateCallback receives the behavior it is registered on.
        val behavior: BottomSheetBehavior<FrameLayout> = dialog.behavior
        behavior.addBottomSheetCallback(BottomSheetStateCallback(behavior))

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
        // showCopier fills the sheet next, before any watcher or checked-change listener below
        // exists, so the initial values record no update types.
        deleteUserButton?.text = ResourceStrings.localizedString(R.string.delete)

        // Apply the copier info to the ui
        showCopier(copierItem)

        // Configure the account alias field
        accountAliasTextField?.text = copierInfo.alias()
        // The watcher is added after the alias has been written, so the initial text does not
        // count as an edit. It receives the info, the request, the field, the save button and this
        // fragment.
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
            // Spot tab: onEnableCopyClick leads to onSpotModeClick. The futures tab leads to
            // onFuturesModeClick.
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
            // Existing copiers show their trading mode as fixed text instead of the tabs, since
            // the tab container is hidden above.
            val tradingModeDisplayName = StringUtils.getTradingModeLabel(
                copierInfo.tradingMode(),
                false
            )
            selectedTradingModeLabel?.text = tradingModeDisplayName

            // Virtual copier: show a fixed icon instead of the checkbox
            if (copierInfo.isVirtual()) {
                // setOnClickListener on virtualContainer later in this method makes the view
                // clickable again, so this is set once more after that listener is attached.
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
        // The pause row forwards taps to the checkbox, and the checkbox's listener stores the
        // state and marks PAUSED.
        isPausedSwitch?.setOnCheckedChangeListener { b, c ->
            onPausedSwitchChange(copierInfo, copierData, copierItem, saveButton, b, c)
        }

        // Set virtual switch clicks
        virtualContainer?.setOnClickListener { onFuturesCheckClick(isVirtualSwitch, it) }
        if (copierInfo.isExisting() && copierInfo.isVirtual()) {
            virtualContainer?.isClickable = false
        }
        // Virtual changes go through onVirtualCheckedChange, which can refuse turning it on.
        isVirtualSwitch?.setOnCheckedChangeListener { b, c ->
            onVirtualSwitchChange(isVirtualSwitch, copierInfo, copierData, copierItem, saveButton, b, c)
        }

        // Setup balance type click listeners
        balanceFixedButton?.setOnClickListener {
            // The balance and leverage tabs each set a type on copierData and redraw; the save
            // button turns active because showCopier sets it.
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
        // Assigning filters replaces any input filters the layout declared for the field; it does
        // not add to them.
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
        // The max-loss-per-position field also has the focus listener set above, so the
        // presenter's canEditAmount decides whether it can be typed into.
        maxLossPositionFiatField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 4,
                digitsAfterZero = 0,
            )
        )

        // Setup leverage type click listeners
        leverageFixedButton?.setOnClickListener {
            // Fixed, master and current leverage tabs each lead to their companion handler with
            // copierData and copierItem.
            onLeverageFixedClick(copierData, copierItem, it)
        }
        leverageMasterButton?.setOnClickListener {
            onLeverageMasterClick(copierData, copierItem, it)
        }
        leverageCurrentButton?.setOnClickListener {
            onLeverageCurrentClick(copierData, copierItem, it)
        }

        // Leverage value watcher; its argument order puts the info before the request, unlike the
        // balance watchers.
        fixedLeverageField?.addTextChangedListener(
            FixedLeverageWatcher(fixedLeverageField, copierInfo, copierData, saveButton, this)
        )
        fixedLeverageField?.filters = arrayOf(
            DecimalInputFilter(
                digitsBeforeZero = 3,
                digitsAfterZero = 0,
            )
        )

        // Set the checkbox selected states
        cancelUnfilledCheckBox?.isChecked = copierInfo.cancelUnfilled()
        // The checked states are set before the click listeners exist, and setChecked does not
        // call click listeners in any case, so this records nothing.
        copyOnFillCheckBox?.isChecked = copierInfo.copyOnFill()

        // Configure the checkboxes
        cancelUnfilledCheckBox?.setOnClickListener { onCancelUnfilledCheckClicked(
            copierInfo,
            cancelUnfilledCheckBox,
            copierData,
            saveButton,
            it,
        ) }
        // Both option checkboxes use click listeners, which run after the toggle, so the handlers
        // read the new state.
        copyOnFillCheckBox?.setOnClickListener{ onCopyOnFilledCheckClicked(
            copierInfo,
            copyOnFillCheckBox,
            copierData,
            saveButton,
            it,
        ) }
        // Row taps are proxied to the checkboxes, so the same click handlers run.
        cancelUnfilledView?.setOnClickListener { onFirstCheckboxProxyClicked(cancelUnfilledCheckBox, it) }
        copyOnFillView?.setOnClickListener { onSecondCheckboxProxyClicked(copyOnFillCheckBox, it) }

        // Setup click listeners
        closeButton?.setOnClickListener { onReloadClicked(it) }
        // Routing: close leads to onRetryClicked, reset to onResetCopierClicked, delete to
        // onDeleteCopierClicked, delete keys to onDeleteApiKeysClicked, cancel to
        // onSelectAllClicked, set keys to onSetApiKeysClicked, and save to onSaveCopierClicked.
        // None of them dismisses the sheet directly.
        resetUserButton?.setOnClickListener { onTabLeftClicked(it) }
        deleteUserButton?.setOnClickListener { onPositionsTabClicked(it) }
        deleteApiKeysButton?.setOnClickListener { onLoadMoreClicked(it) }
        cancelButton?.setOnClickListener { onSelectAllClicked(it) }
        setApiKeysButton?.setOnClickListener { onEnableFilterClicked(it) }
        saveButton?.setOnClickListener { onSelectOptionClicked(it) }

        // Show the save button as disabled
        saveButton?.isClickable = false
        // Save starts greyed even though showCopier activated it above; the first change through
        // any handler activates it again.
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

        // Not cancelable, so back and outside touches leave the sheet open; it closes through its
        // buttons and the presenter, or through dismissDialogs.
        dialog.setCancelable(false)
        dialog.show()
        openDialogs.add(dialog)
    }

    /**
     * Presenter entry point for redrawing the open settings sheet; it does nothing when
     * copierDialog is null.
     */
    override fun refreshCopier(copier: CopierRowItem) {
        showCopier(copier)
    }

    override fun setupViews() {
        // Wires the main layout's add-copier button to presenter.onAddCopierClicked.
        binding.addCopierButton.setOnClickListener {
            onRefreshRequested(it)
        }
        // The swipe spinner uses colorPrimary for all three progress colours and background_a2
        // behind it.
        binding.swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(hostContext(), R.color.colorPrimary),
            ContextCompat.getColor(hostContext(), R.color.colorPrimary),
            ContextCompat.getColor(hostContext(), R.color.colorPrimary)
        )
        binding.swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(hostContext(), R.color.background_a2)
        )
        // A pull runs refreshList.
        binding.swipeRefreshLayout.setOnRefreshListener {
            refreshList()
        }
    }

    override fun showLoading2() {
        // Sheet-level loading: the top sheet's bottomSheetLoadingView is sized to the height of
        // its containerView and shown. With no open sheet, nothing happens.
        if (openDialogs.isNotEmpty()) {
            val containerView = openDialogs.last().findViewById<View>(
                R.id.bottomSheetLoadingView
            )
            val innerView: View? = openDialogs.last().findViewById<View>(
                R.id.containerView
            )
            // The !! requires the top sheet's layout to contain bottomSheetLoadingView, and the
            // cast requires its layout params to be RelativeLayout params.
            val params = containerView!!.layoutParams as RelativeLayout.LayoutParams
            // A missing containerView gives height 0, and so does one that has not been laid out
            // yet.
            params.height = innerView?.height ?: 0
            containerView.layoutParams = params
            containerView.visibility = View.VISIBLE
        }
    }

    override fun showSearchUser(viewData: CTMECopierSettingsItem) {
        // Opens the master search sheet and keeps it in filterDialog, where showStats later fills
        // in the result.
        filterDialog = BottomSheetDialog(safeContext(), R.style.ModalBottomSheetDialog)
        filterDialog?.run {
            setContentView(R.layout.ctme_search_user_view)
            // Unlike the pop-last handlers, this removes exactly this sheet and clears
            // filterDialog.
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

            // The close icon dismisses directly, and the dismiss listener above does the
            // bookkeeping.
            closeButton?.setOnClickListener { v ->
                filterDialog?.dismiss()
            }
            // The search text is trimmed before it is sent, so '  abc ' reaches
            // onSearchMasterClick as 'abc'; the DONE action below does the same and reports it
            // handled.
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
            // viewData decides whether the search box is shown at all.
            if (!viewData.isSearchEnabled) {
                searchContainer?.visibility = View.GONE
            }

            // The tab highlight starts from viewData.isSpotSelected.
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
            // The spot tab is handled by RowClickListener, which is given both tabs, both labels,
            // this fragment and viewData.
            spotButton?.setOnClickListener(
                RowClickListener(
                    spotButton, this@MyCopiesFragment, spotButtonLabel, futuresButton,
                    futuresButtonLabel, viewData
                )
            )
            // A tap on futures while futures is already selected does nothing. Otherwise the tabs
            // swap, viewData switches to futures, and the presenter is told.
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

            // Until a search result arrives, only the not-found block shows.
            containerView?.visibility = View.GONE
            notFoundContainerView?.visibility = View.VISIBLE
            show()
            openDialogs.add(this)
        }
    }

    override fun showOrders(
        viewData: CTMECopierSettingsItem,
        tradingMode: String,
        userItem: CTMEUserItem
    ) {
        // Orders sheet for one user in one trading mode, held in confirmDialog and removed by
        // identity on dismissal.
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
            // The title is the last-orders string followed by the trading-mode label in brackets;
            // the subtitle is the user's name.
            titleLabel?.text = ResourceStrings.localizedString(R.string.last_orders) +
                    " (" + StringUtils.getTradingModeLabel(tradingMode, false) + ")"
            subTitleLabel?.visibility = View.VISIBLE
            subTitleLabel?.text = userItem.userData?.name
            notFoundText?.text = ResourceStrings.localizedString(R.string.no_orders_found)
            // The user item's orderDisplayMode is handed to the adapter, and order taps go to
            // presenter.onOrderClick.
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
            val filteredOrders = ArrayList<KTOrderDetailItem>()
            val orders = userItem.getOrders(tradingMode)
            // The list starts with filled orders only. Of five orders with two filled, the adapter
            // gets those two and the list block shows; with none filled, the not-found block
            // shows.
            for (order in orders) {
                if (order.isFilled) filteredOrders.add(order)
            }
            ordersListAdapter.setItems(filteredOrders)
            if (filteredOrders.isNotEmpty()) {
                ordersContainerView?.visibility = View.VISIBLE
                notFoundContainerView?.visibility = View.GONE
            } else {
                ordersContainerView?.visibility = View.GONE
                notFoundContainerView?.visibility = View.VISIBLE
            }
            // The tab listener receives the unfiltered orders together with the adapter and both
            // blocks.
            tabLayout?.addOnTabSelectedListener(
                OrderStatusTabListener(
                    orders, ordersListAdapter, ordersContainerView, notFoundContainerView
                )
            )
            show()
            openDialogs.add(this)
        }
    }

    // An order's market opens in Trading, as a tap on a market does.
    override fun openSymbol(symbol: String, tradingMode: String) {
        activity?.let { AppNavigator.openSymbol(it, symbol, tradingMode) }
    }

    /**
     * Navigation needs the activity; without one, nothing opens.
     */
    override fun openApiKeysGuide() {
        activity?.let { AppNavigator.openApiKeysGuide(it) }
    }

    /**
     * Same activity requirement as openApiKeysGuide.
     */
    override fun openWebPage(url: String) {
        activity?.let { AppNavigator.openWebPage(it, url) }
    }

    /** The text of a QR code the device's scanner read for the API keys sheet (MainRDActivity hands it on). */
    fun onQrCodeScanned(code: String?) {
        // Forwards the scanned text, null included, to the presenter.
        presenter?.onQrCodeScanned(code)
    }

    override fun refreshPositions(userItem: CTMEUserItem, tradingMode: String) {
        // Redraws the positions sheet in confirmDialog. Whichever of the two adapters is attached
        // refreshes its items, and the list or not-found block follows hasPositions. With no
        // sheet, no recycler, no adapter, or any other adapter type, nothing happens.
        confirmDialog?.run {
            val positionsRecyclerView: RecyclerView? = findViewById(R.id.positionsRecyclerView)
            val positionsContainerView: View? = findViewById(R.id.positionsContainerView)
            val notFoundContainerView: View? = findViewById(R.id.notFoundContainerView)
            positionsRecyclerView?.adapter?.run {
                when (this) {
                    is PositionsAdapter -> {
                        refreshItems()
                        // The visibility rule is the same for both adapter types.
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

    /**
     * Hides the error block of the top sheet only; sheets beneath keep whatever they show.
     */
    override fun hideErrorView() {
        if (openDialogs.isNotEmpty()) {
            openDialogs.last().findViewById<View>(R.id.bottomSheetErrorView)?.visibility = View.GONE
        }
    }

    /**
     * clear=true removes each entry before dismissing it, top first, until the list is empty.
     * clear=false dismisses only the top sheet, and that sheet's dismiss listener takes it off the
     * list. Exceptions thrown while dismissing are caught and ignored.
     */
    override fun dismissDialogs(clear: Boolean) {
        try {
            if (clear) {
                // setDismissWithAnimation(true) lets each sheet slide down instead of vanishing.
                while (openDialogs.isNotEmpty()) {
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
        // Inflates the binding, then attaches this view to the presenter along with the fragment's
        // lifecycle before returning the root.
        binding = FragmentCopyTradingMeMyCopiesBinding.inflate(
            inflater, container, false
        )
        getPresenter()?.attachView(this, lifecycle)
        return binding.root
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment is shown and attached, the host is told; the cast requires the host
        // activity to be MainRDActivity.
        if (activity != null && !hidden) (activity as MainRDActivity).onChildFragmentShown()
        // The presenter hears of both hiding and showing, but only once onCreateView has set the
        // binding.
        if (::binding.isInitialized) {
            getPresenter()?.onHiddenChanged(hidden)
        }
    }

    // Fills the copier settings dialog with the values of the given copier
    override fun showCopier(copier: CopierRowItem) {
        // Runs only while the settings sheet exists, and returns quietly when copierDialog, the
        // request or its copierInfo is null. It both draws and writes: the balance and leverage
        // branches zero the values of unselected modes and set isLeverageCustom on copierInfo.
        copierDialog?.let { dialog ->

            val request = copier.request ?: return@let
            val copierInfo = request.copierInfo ?: return@let
            val currentRequest = copier.request
            val accountAliasField = dialog.findViewById<TextView>(R.id.accountAliasTextField)

            // Spot/Futures
            val spotButton = dialog.findViewById<ViewGroup>(R.id.spotButton)
            val spotButtonLabel = dialog.findViewById<TextView>(R.id.spotButtonLabel)
            val futuresButton = dialog.findViewById<ViewGroup>(R.id.futuresButton)
            val futuresButtonLabel = dialog.findViewById<TextView>(R.id.futuresButtonLabel)

            // Master user
            val masterUserValueView = dialog.findViewById<ViewGroup>(R.id.masterUserValueView)
            val masterAlias = dialog.findViewById<TextView>(R.id.masterAlias)
            val masterK5Label = dialog.findViewById<TextView>(R.id.masterK5LabelValue)
            val masterUserEmptyView = dialog.findViewById<ViewGroup>(R.id.masterUserEmptyView)
            val isPauseEnabledCheckBox = dialog.findViewById<AppCompatCheckBox>(R.id.isPauseEnabledCheckBox)
            val virtualContainer = dialog.findViewById<ViewGroup>(R.id.isVirtualContainer)
            val virtualCheckBox = dialog.findViewById<AppCompatCheckBox>(R.id.isVirtualEnabledCheckBox)

            // Balance to use
            val balanceFixedButton = dialog.findViewById<ViewGroup>(R.id.balanceFixedButton)
            val balanceFixedButtonLabel = dialog.findViewById<TextView>(R.id.balanceFixedButtonLabel)
            val balanceCustomPercButton = dialog.findViewById<ViewGroup>(R.id.balanceCustomPercButton)
            val balanceCustomPercButtonLabel = dialog.findViewById<TextView>(R.id.balanceCustomPercButtonLabel)
            val balanceMasterPercButton = dialog.findViewById<ViewGroup>(R.id.balanceMasterPercButton)
            val balanceMasterPercButtonLabel = dialog.findViewById<TextView>(R.id.balanceMasterPercButtonLabel)
            val fixedBalanceValueContainer = dialog.findViewById<ViewGroup>(R.id.fixedBalanceValueContainer)
            val fixedBalanceField = dialog.findViewById<EditText>(R.id.fixedBalanceField)
            val customBalanceValueContainer = dialog.findViewById<ViewGroup>(R.id.customBalanceValueContainer)
            val customBalanceField = dialog.findViewById<EditText>(R.id.customBalanceField)
            val masterBalanceValueContainer = dialog.findViewById<ViewGroup>(R.id.masterBalanceValueContainer)
            val disableBalanceToUseView = dialog.findViewById<View>(R.id.disableBalanceToUseView)
            val maxOpenFiatField = dialog.findViewById<EditText>(R.id.maxOpenFiatField)
            val maxOpenPositionsField = dialog.findViewById<EditText>(R.id.maxOpenPositionsField)
            val maxLossFiatField = dialog.findViewById<EditText>(R.id.maxLossFiatField)
            val maxLossPositionFiatField = dialog.findViewById<EditText>(R.id.maxLossPositionFiatField)

            // Leverage to use
            val leverageToUseView = dialog.findViewById<ViewGroup>(R.id.leverageToUseView)
            val leverageFixedButton = dialog.findViewById<ViewGroup>(R.id.leverageFixedButton)
            val leverageFixedButtonLabel = dialog.findViewById<TextView>(R.id.leverageFixedButtonLabel)
            val leverageMasterButton = dialog.findViewById<ViewGroup>(R.id.leverageMasterButton)
            val leverageMasterButtonLabel = dialog.findViewById<TextView>(R.id.leverageMasterButtonLabel)
            val leverageCurrentButton = dialog.findViewById<ViewGroup>(R.id.leverageCurrentButton)
            val leverageCurrentButtonLabel = dialog.findViewById<TextView>(R.id.leverageCurrentButtonLabel)
            val disableLeverageToUseView = dialog.findViewById<View>(R.id.disableLeverageToUseView)
            val fixedLeverageValueContainer = dialog.findViewById<ViewGroup>(R.id.fixedLeverageValueContainer)
            val fixedLeverageField = dialog.findViewById<EditText>(R.id.fixedLeverageField)
            val masterLeverageValueContainer = dialog.findViewById<ViewGroup>(R.id.masterLeverageValueContainer)
            val currentLeverageValueContainer = dialog.findViewById<ViewGroup>(R.id.currentLeverageValueContainer)

            // Api key
            val apiKeyContainerView = dialog.findViewById<ViewGroup>(R.id.apiKeyContainerView)
            val masterApiContainer = dialog.findViewById<ViewGroup>(R.id.masterApiContainer)
            val apiKeySeparatorView = dialog.findViewById<View>(R.id.apiKeySeparatorView)
            val apiKeyText = dialog.findViewById<TextView>(R.id.apiKeyText)
            val spotStatusImage = dialog.findViewById<ImageView>(R.id.spotStatusImage)
            val futuresStatusImage = dialog.findViewById<ImageView>(R.id.futuresStatusImage)
            val deleteApiKeysButton = dialog.findViewById<TextView>(R.id.deleteApiKeysButton)

            // Save button
            val saveButton = dialog.findViewById<Button>(R.id.saveButton)

            // Api key
            val apiKey = if (copierInfo.apiKey.isEmpty()) ResourceStrings.localizedString(R.string.api_key_not_set) else copierInfo.apiKey+"..."
            // An empty key shows the not-set text; otherwise the key is followed by '...', so key
            // 'AB12' shows 'AB12...'.
            apiKeyText?.text = apiKey
            // Spot and futures validity each get their own tick or cross.
            if (copierInfo.isSpotValid) {
                spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(safeContext(), R.drawable.green_tick))
            } else {
                spotStatusImage?.setImageDrawable(ContextCompat.getDrawable(safeContext(), R.drawable.red_cross))
            }
            if (copierInfo.isFuturesValid) {
                futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(safeContext(), R.drawable.green_tick))
            } else {
                futuresStatusImage?.setImageDrawable(ContextCompat.getDrawable(safeContext(), R.drawable.red_cross))
            }
            // Deleting keys is offered only when a key exists.
            if (copierInfo.apiKey.isNotEmpty()) {
                deleteApiKeysButton?.visibility = View.VISIBLE
            } else {
                deleteApiKeysButton?.visibility = View.GONE
            }

            // Save button
            saveButton?.isClickable = true
            // Every redraw activates save, which is how the balance and leverage handlers enable
            // it.
            saveButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_positive_button)
            saveButton?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))

            // Master user
            val user = copier.request?.user
            // The master block shows the alias and account name when the request has a user, and
            // the empty view otherwise.
            if (user != null) {
                masterUserValueView?.visibility = View.VISIBLE
                masterUserEmptyView?.visibility = View.GONE
                masterAlias?.text = user.account.alias
                masterK5Label?.text = user.account.name
            } else {
                masterUserValueView?.visibility = View.GONE
                masterUserEmptyView?.visibility = View.VISIBLE
            }

            // Pause
            isPauseEnabledCheckBox?.isChecked = copierInfo.isPauseEnabled

            // Spot/Futures
            if (copierInfo.isSpotEnabled) {
                // isSpotEnabled picks the highlighted tab; false highlights futures.
                spotButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_left_section_button_2)
                spotButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
                futuresButton?.background = null
                futuresButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
            } else {
                spotButton?.background = null
                spotButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                futuresButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_right_section_button_2)
                futuresButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
            }

            // Virtual
            virtualCheckBox?.isChecked = copierInfo.isVirtualEnabled
            // Virtual copies cover the balance and leverage sections with their disabling views,
            // and hide the API rows with INVISIBLE, which keeps their space.
            if (copierInfo.isVirtualEnabled) {
                disableBalanceToUseView?.visibility = View.VISIBLE
                disableLeverageToUseView?.visibility = View.VISIBLE
                apiKeyContainerView?.visibility = View.INVISIBLE
                masterApiContainer?.visibility = View.INVISIBLE
                apiKeySeparatorView?.visibility = View.INVISIBLE
            } else {
                disableBalanceToUseView?.visibility = View.GONE
                disableLeverageToUseView?.visibility = View.GONE
                apiKeyContainerView?.visibility = View.VISIBLE
                masterApiContainer?.visibility = View.VISIBLE
                apiKeySeparatorView?.visibility = View.VISIBLE
            }

            // Balance type
            val balanceType = currentRequest?.balanceType
            // The balance tabs follow the request's type. CUSTOM_VALUE keeps fixedBalance and
            // zeroes customBalance, FIXED_PERCENTAGE does the reverse, and MASTER_CLONE zeroes
            // both. Each branch highlights one tab and shows its value box. A null or any other
            // type leaves the tabs and values untouched.
            when (balanceType) {
                null -> {}
                CTMECopierBalanceType.CUSTOM_VALUE -> {
                    balanceFixedButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_left_section_button_2)
                    balanceFixedButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
                    balanceCustomPercButton?.background = null
                    balanceCustomPercButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    balanceMasterPercButton?.background = null
                    balanceMasterPercButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    fixedBalanceValueContainer?.visibility = View.VISIBLE
                    customBalanceValueContainer?.visibility = View.GONE
                    masterBalanceValueContainer?.visibility = View.GONE

                    // Clear the value of the unselected mode
                    copierInfo.customBalance = 0.0
                    // For example, fixedBalance 250.0 is written through removeTrailingZeros. Once
                    // showCopierConfig has attached the field's watcher, this write runs it.
                    fixedBalanceField?.setText(StringUtils.removeTrailingZeros(copierInfo.fixedBalance))
                }
                CTMECopierBalanceType.FIXED_PERCENTAGE -> {
                    balanceFixedButton?.background = null
                    balanceFixedButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    balanceCustomPercButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_center_section_button_2)
                    balanceCustomPercButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
                    balanceMasterPercButton?.background = null
                    balanceMasterPercButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    fixedBalanceValueContainer?.visibility = View.GONE
                    customBalanceValueContainer?.visibility = View.VISIBLE
                    masterBalanceValueContainer?.visibility = View.GONE

                    // Clear the value of the unselected mode
                    copierInfo.fixedBalance = 0.0
                    // The percentage field gets customBalance the same way.
                    customBalanceField?.setText(StringUtils.removeTrailingZeros(copierInfo.customBalance))
                }
                CTMECopierBalanceType.MASTER_CLONE -> {
                    balanceFixedButton?.background = null
                    balanceFixedButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    balanceCustomPercButton?.background = null
                    balanceCustomPercButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    balanceMasterPercButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_right_section_button_2)
                    balanceMasterPercButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
                    fixedBalanceValueContainer?.visibility = View.GONE
                    customBalanceValueContainer?.visibility = View.GONE
                    masterBalanceValueContainer?.visibility = View.VISIBLE

                    // Clear the values of the unselected modes
                    copierInfo.customBalance = 0.0
                    copierInfo.fixedBalance = 0.0
                }
                else -> {}
            }
            // The limit fields are filled whatever the balance type, including null. Amounts use
            // removeTrailingZeros, and the position count uses formatCount.
            maxOpenFiatField?.setText(StringUtils.removeTrailingZeros(copierInfo.maxOpenFiat))
            maxOpenPositionsField?.setText(StringUtils.formatCount(copierInfo.maxOpenPositions))
            maxLossFiatField?.setText(StringUtils.removeTrailingZeros(copierInfo.maxLossFiat))
            maxLossPositionFiatField?.setText(StringUtils.removeTrailingZeros(copierInfo.maxLossPositionFiat))

            // Leverage type
            val leverageType = currentRequest?.leverageType
            // Leverage tabs: CUSTOM_VALUE shows the fixed value and sets isLeverageCustom to true.
            // MASTER_CLONE zeroes fixedLeverage and also sets it to true. CURRENT zeroes
            // fixedLeverage and sets it to false.
            when (leverageType) {
                null -> {}
                CTMECopierLeverageType.CUSTOM_VALUE -> {
                    leverageFixedButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_left_section_button_2)
                    leverageFixedButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
                    leverageMasterButton?.background = null
                    leverageMasterButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    leverageCurrentButton?.background = null
                    leverageCurrentButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    fixedLeverageValueContainer?.visibility = View.VISIBLE
                    masterLeverageValueContainer?.visibility = View.GONE
                    currentLeverageValueContainer?.visibility = View.GONE
                    // The fixed leverage value is written to its field only in this branch.
                    fixedLeverageField?.setText(StringUtils.removeTrailingZeros(copierInfo.fixedLeverage))

                    copierInfo.isLeverageCustom = true
                }
                CTMECopierLeverageType.MASTER_CLONE -> {
                    leverageFixedButton?.background = null
                    leverageFixedButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    // The master tab takes the centre shape when the current tab is visible beside
                    // it, and the right-end shape when it is the last visible tab.
                    if (leverageCurrentButton?.visibility == View.VISIBLE) {
                        leverageMasterButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_center_section_button_2)
                    } else {
                        leverageMasterButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_right_section_button_2)
                    }
                    leverageMasterButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
                    leverageCurrentButton?.background = null
                    leverageCurrentButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    fixedLeverageValueContainer?.visibility = View.GONE
                    masterLeverageValueContainer?.visibility = View.VISIBLE
                    currentLeverageValueContainer?.visibility = View.GONE

                    // Clear the fixed leverage
                    copierInfo.fixedLeverage = 0.0
                    copierInfo.isLeverageCustom = true
                }
                CTMECopierLeverageType.CURRENT -> {
                    leverageFixedButton?.background = null
                    leverageFixedButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    leverageMasterButton?.background = null
                    leverageMasterButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    leverageCurrentButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_right_section_button_2)
                    leverageCurrentButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
                    fixedLeverageValueContainer?.visibility = View.GONE
                    masterLeverageValueContainer?.visibility = View.GONE
                    currentLeverageValueContainer?.visibility = View.VISIBLE

                    // Clear the fixed leverage
                    copierInfo.fixedLeverage = 0.0
                    // CURRENT is the only leverage type that clears isLeverageCustom.
                    copierInfo.isLeverageCustom = false
                }
                else -> {}
            }

            // The whole leverage section is hidden when copierInfo says leverage can't be used.
            if (copierInfo.canUseLeverage) {
                leverageToUseView?.visibility = View.VISIBLE
            } else {
                leverageToUseView?.visibility = View.GONE
            }
        }
    }

    override fun showCredentialsDialog(item: CopierRowItem) {
        // Credentials sheet, assigned to apiKeysDialog before its content is set. It is expanded
        // on show, and on dismissal it is popped, cleared and reported to the presenter.
        val dialog = BottomSheetDialog(requireFragmentContext(), R.style.ModalBottomSheetDialog)
        this.apiKeysDialog = dialog
        dialog.setContentView(R.layout.sc_check_credentials_view)
        // Routed through the companion to onIgnoreDialogDismissedAndCleared.
        dialog.setOnDismissListener {
            onIgnoreDialogDismissedAndCleared(this@MyCopiesFragment, it)
        }
        dialog.setOnShowListener {
            expandBottomSheet(it)
        }

        val dialogEpoxyRecycler = dialog.findViewById<TextView>(R.id.titleLabel)
        val accountTitle = dialog.findViewById<TextView>(R.id.accountTitle)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val tutorialButton = dialog.findViewById<TextView>(R.id.tutorialButton)

        val scanQRContainer = dialog.findViewById<ViewGroup>(R.id.scanQRContainer)
        val apiKeyTextField = dialog.findViewById<EditText>(R.id.apiKeyTextField)
        val apiKeyPasteButton = dialog.findViewById<TextView>(R.id.apiKeyPasteButton)

        val apiSecretTextField = dialog.findViewById<EditText>(R.id.apiSecretTextField)
        val apiSecretPasteButton = dialog.findViewById<TextView>(R.id.apiSecretPasteButton)

        val apiPassphraseContainer = dialog.findViewById<ViewGroup>(R.id.apiPassphraseContainer)
        val apiPassphraseTextField = dialog.findViewById<EditText>(R.id.apiPassphraseTextField)
        val apiPassphrasePasteButton = dialog.findViewById<TextView>(R.id.apiPassphrasePasteButton)

        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val saveButton = dialog.findViewById<Button>(R.id.saveButton)

        val restrictedIPContainer = dialog.findViewById<ViewGroup>(R.id.restrictedIPContainer)
        val restrictedIPListValue = dialog.findViewById<TextView>(R.id.restrictedIPListValue)
        val restrictedIPTutorialButton =
            dialog.findViewById<TextView>(R.id.restrictedIPTutorialButton)
        val restrictedIPsCopyButton = dialog.findViewById<TextView>(R.id.restrictedIPsCopyButton)

        val updateCredentialsTip = dialog.findViewById<TextView>(R.id.updateCredentialsTip)
        val apiStatusContainer = dialog.findViewById<ViewGroup>(R.id.apiStatusContainer)
        val apiStatusDetailContainer = dialog.findViewById<ViewGroup>(R.id.apiStatusDetailContainer)
        val apiKeyGeneralStatus = dialog.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage = dialog.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)

        val chooseAPIContainer = dialog.findViewById<ViewGroup>(R.id.chooseAPIContainer)
        val chooseAPIButton = dialog.findViewById<TextView>(R.id.chooseAPIButton)

        // The tip string is formatted with the exchange name passed here as its argument.
        updateCredentialsTip?.text = ResourceStrings.localizedString(
            R.string.set_your_api_keys_connect,
            "Binance"
        )
        dialogEpoxyRecycler?.text = ResourceStrings.localizedString(R.string.configure_api_keys)
        // The account title comes from the update request's copier alias, and is null-safe along
        // the chain.
        accountTitle?.text = item.updateRequest?.copierInfo?.alias

        // The fields are prefilled before their watchers are attached below, so the prefill sends
        // nothing to the presenter and leaves save as the layout defines it.
        apiKeyTextField?.setText(item.exchangeAccount.credentials.apiKey)
        apiSecretTextField?.setText(item.exchangeAccount.credentials.apiSecret)
        apiPassphraseTextField?.setText(item.exchangeAccount.credentials.apiPassphrase)

        // Close and cancel lead to onCloseClicked, tutorial to onHelpClicked, save to
        // onCheckApiKeysClicked, and scan to the QR reader.
        closeButton?.setOnClickListener {
            onResetClick(this@MyCopiesFragment, it)
        }
        tutorialButton?.setOnClickListener {
            onConfirmClick(this@MyCopiesFragment, it)
        }
        restrictedIPTutorialButton?.setOnClickListener {
            onPauseClick(this@MyCopiesFragment, it)
        }
        scanQRContainer?.setOnClickListener {
            onRefreshClick(this@MyCopiesFragment, it)
        }
        cancelButton?.setOnClickListener {
            onHistoryClick(this@MyCopiesFragment, it)
        }
        saveButton?.setOnClickListener {
            onSettingsClick(this@MyCopiesFragment, it)
        }
        // Each edit reports the whole field text to the presenter and activates save; only
        // afterTextChanged does any work.
        apiKeyTextField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                presenterOf(this@MyCopiesFragment)?.onApiKeyChanged(apiKeyTextField.text.toString())
                enableButton(this@MyCopiesFragment, saveButton)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // bindEditorAction with an empty callback: DONE runs nothing and returns false, so the
        // keyboard's default DONE handling applies.
        apiKeyTextField?.bindEditorAction {

        }
        // Paste buttons fill their own field, which then runs that field's watcher.
        apiKeyPasteButton?.setOnClickListener {
            onFillTextFirst(apiKeyTextField, this@MyCopiesFragment, it)
        }

        apiSecretTextField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                presenterOf(this@MyCopiesFragment)?.onApiSecretChanged(apiSecretTextField.text.toString())
                enableButton(this@MyCopiesFragment, saveButton)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        apiSecretTextField?.bindEditorAction {

        }
        apiSecretPasteButton?.setOnClickListener {
            onFillTextSecond(apiSecretTextField, this@MyCopiesFragment, it)
        }

        apiPassphraseTextField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                presenterOf(this@MyCopiesFragment)?.onApiPassphraseChanged(apiPassphraseTextField.text.toString())
                enableButton(this@MyCopiesFragment, saveButton)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        apiPassphraseTextField?.bindEditorAction {

        }
        apiPassphrasePasteButton?.setOnClickListener {
            onFillTextThird(apiPassphraseTextField, this@MyCopiesFragment, it)
        }

        // The restricted-IP block appears only when the credentials report restricted IPs. Its
        // tutorial listener is rebound here, and the copy button is wired only in this case.
        if (item.exchangeAccount.credentials.hasRestrictedIps) {
            restrictedIPContainer?.visibility = View.VISIBLE
            restrictedIPListValue?.text = item.exchangeAccount.credentials.restrictedIps
            // Replaces the listener set earlier on the same link; both end in onHelpClicked.
            restrictedIPTutorialButton?.setOnClickListener {
                onNextClick(this@MyCopiesFragment, it)
            }
            restrictedIPsCopyButton?.setOnClickListener {
                onRetryClick(this@MyCopiesFragment, it)
            }
        } else {
            restrictedIPContainer?.visibility = View.GONE
        }

        // The status views stay hidden until showApiStatus reveals them.
        apiStatusContainer?.visibility = View.GONE
        apiStatusDetailContainer?.visibility = View.GONE
        apiKeyGeneralStatus?.visibility = View.GONE
        apiKeyGeneralStatusImage?.visibility = View.GONE

        // Choosing a stored API is offered only when canChooseApi is true.
        if (item.canChooseApi) {
            chooseAPIContainer?.visibility = View.VISIBLE
            chooseAPIButton?.setOnClickListener {
                onSortClick(this@MyCopiesFragment, it)
            }
        } else {
            chooseAPIContainer?.visibility = View.GONE
        }
        // Shown first, then pushed as the top sheet.
        dialog.show()
        openDialogs.add(dialog)
    }

    /**
     * Extension available inside the fragment. It routes this field's IME action to
     * onEditorDoneCallback, which runs callback on DONE.
     */
    fun EditText.bindEditorAction(callback: () -> Unit) {
        setOnEditorActionListener { view, actionId, event ->
            onEditorDoneCallback(callback, view, actionId, event)
        }
    }

    /**
     * Passes the product id and the reason to the callbacks Handler.
     */
    override fun notifyProductSelected(productId: String, showReason: String) {
        listener?.showProduct(productId, showReason)
    }

    /**
     * Public entry point for the host to ask the presenter for a new copier list.
     */
    fun reloadCopiers() {
        presenterValue()?.refreshCopiers()
    }

    override fun showCopierOptions(infoItem: CTMECopierInfoItem) {
        // Options sheet for one copier. Every button forwards infoItem to a presenter method. The
        // header shows the alias, API key, master and trading mode, and the parameter rows show
        // balance per trade and leverage. The sheet is set expanded before show().
        val dialog = BottomSheetDialog(requireFragmentContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.ctme_copier_options_view)
        // Removes this exact sheet from openDialogs on dismissal.
        dialog.setOnDismissListener {
            onSheetDismissRemove(this@MyCopiesFragment, dialog, it)
        }

        val dialogEpoxyRecycler = dialog.findViewById<TextView>(R.id.titleLabel)
        val userAccountImage = dialog.findViewById<ImageView>(R.id.userAccountImage)
        val alias = dialog.findViewById<TextView>(R.id.alias)

        val userApiHeader = dialog.findViewById<ViewGroup>(R.id.userApiHeader)
        val apiKeyTitle = dialog.findViewById<TextView>(R.id.apiKeyTitle)
        val apiKeyStatusTitle = dialog.findViewById<TextView>(R.id.apiKeyStatusTitle)
        val apiKeyShortValue = dialog.findViewById<TextView>(R.id.apiKeyShortValue)
        val apiKeyStatusImage = dialog.findViewById<ImageView>(R.id.apiKeyStatusImage)

        val masterLabel = dialog.findViewById<TextView>(R.id.masterLabel)
        val masterAlias = dialog.findViewById<TextView>(R.id.masterAlias)
        val masterK5LabelValue = dialog.findViewById<TextView>(R.id.masterK5LabelValue)

        val tradingModeSpotLabel = dialog.findViewById<TextView>(R.id.tradingModeSpotLabel)
        val tradingModeFuturesLabel = dialog.findViewById<TextView>(R.id.tradingModeFuturesLabel)
        val exchangeOptionsText = dialog.findViewById<TextView>(R.id.exchangeOptionsText)
        val isPausedLabel = dialog.findViewById<TextView>(R.id.isPausedLabel)
        val balancePerTradeParamValue = dialog.findViewById<TextView>(R.id.balancePerTradeParamValue)
        val leverageParamView = dialog.findViewById<ViewGroup>(R.id.leverageParamView)
        val leverageParamValue = dialog.findViewById<TextView>(R.id.leverageParamValue)

        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val updateUserButton = dialog.findViewById<ViewGroup>(R.id.updateUserButton)
        val deleteUserButton = dialog.findViewById<ViewGroup>(R.id.deleteUserButton)
        val pauseUserButton = dialog.findViewById<ViewGroup>(R.id.pauseUserButton)
        val pauseUserButtonTitle = dialog.findViewById<TextView>(R.id.pauseUserButtonTitle)
        val pauseUserButtonImage = dialog.findViewById<ImageView>(R.id.pauseUserButtonImage)
        val resetUserButton = dialog.findViewById<ViewGroup>(R.id.resetUserButton)
        val ctmeLastOrdersButton = dialog.findViewById<ViewGroup>(R.id.ctmeLastOrdersButton)
        val ctmeShowPositionsButton = dialog.findViewById<ViewGroup>(R.id.ctmeShowPositionsButton)
        val seeMasterButton = dialog.findViewById<ViewGroup>(R.id.seeMasterButton)
        val ctmeMasterLastOrdersButton = dialog.findViewById<ViewGroup>(R.id.ctmeMasterLastOrdersButton)
        val ctmeShowMasterPositionsButton =
            dialog.findViewById<ViewGroup>(R.id.ctmeShowMasterPositionsButton)

        val openOrdersButton = dialog.findViewById<ViewGroup>(R.id.openOrdersButton)
        val closedOrdersButton = dialog.findViewById<ViewGroup>(R.id.closedOrdersButton)
        val showWalletButton = dialog.findViewById<ViewGroup>(R.id.showWalletButton)
        val positionsButton = dialog.findViewById<ViewGroup>(R.id.positionsButton)
        val tradeButton = dialog.findViewById<ViewGroup>(R.id.tradeButton)

        // This listener is replaced by the one set on resetUserButton further down; both end in
        // presenter.onResetCopierRequested.
        resetUserButton?.setOnClickListener {
            onCopierInfoClick(this@MyCopiesFragment, infoItem, it)
        }

        closeButton?.setOnClickListener {
            onDismissAllClick(this@MyCopiesFragment, it)
        }

        // Update-user and delete-user buttons lead to onDetailsClicked and onStopCopyClicked.
        updateUserButton?.setOnClickListener {
            onStartCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        deleteUserButton?.setOnClickListener {
            onStopCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        pauseUserButton?.setOnClickListener {
            onEditCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        // This later binding is the one the reset button keeps.
        resetUserButton?.setOnClickListener {
            onShowCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        // The copier's last-orders, open-orders and closed-orders buttons all reach
        // onCopierOrdersClicked.
        ctmeLastOrdersButton?.setOnClickListener {
            onDeleteCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        ctmeShowPositionsButton?.setOnClickListener {
            onCancelCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        seeMasterButton?.setOnClickListener {
            onRemoveCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        ctmeMasterLastOrdersButton?.setOnClickListener {
            onViewPositionsClick(this@MyCopiesFragment, infoItem, it)
        }

        ctmeShowMasterPositionsButton?.setOnClickListener {
            onSyncClick(this@MyCopiesFragment, infoItem, it)
        }

        // Open orders and closed orders share onCopierOrdersClicked.
        openOrdersButton?.setOnClickListener {
            onResumeClick(this@MyCopiesFragment, infoItem, it)
        }

        closedOrdersButton?.setOnClickListener {
            onTradeHistoryClick(this@MyCopiesFragment, infoItem, it)
        }

        showWalletButton?.setOnClickListener {
            onAddCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        // Positions and trade both reach onCopierPositionsClicked.
        positionsButton?.setOnClickListener {
            onCopyMasterClick(this@MyCopiesFragment, infoItem, it)
        }

        tradeButton?.setOnClickListener {
            onCopyPositionClick(this@MyCopiesFragment, infoItem, it)
        }

        dialogEpoxyRecycler?.text = ResourceStrings.localizedString(R.string.copier_options)
        alias?.text = infoItem.alias
        apiKeyTitle?.text = ResourceStrings.localizedString(R.string.api_key) + ": "
        apiKeyStatusTitle?.text = ResourceStrings.localizedString(R.string.api_status) + ": "

        // The positions button is shown only for futures copiers.
        if (!infoItem.isFutures) {
            positionsButton?.visibility = View.GONE
        }
        // Trading-mode label: spot wins when both flags are set, and neither flag hides both
        // labels.
        if (infoItem.isSpot) {
            tradingModeSpotLabel?.visibility = View.VISIBLE
            tradingModeFuturesLabel?.visibility = View.GONE
        } else if (infoItem.isFutures) {
            tradingModeSpotLabel?.visibility = View.GONE
            tradingModeFuturesLabel?.visibility = View.VISIBLE
        } else {
            tradingModeSpotLabel?.visibility = View.GONE
            tradingModeFuturesLabel?.visibility = View.GONE
        }

        // The exchange options text is formatted only while a context exists.
        context?.let {
            exchangeOptionsText?.text =
                String.format(
                    it.getString(R.string.exchange_options),
                    "Binance"
                )
        }
        // Paused copiers show the paused tag and offer continue; the others offer pause.
        if (infoItem.isPaused) {
            isPausedLabel?.visibility = View.VISIBLE
            isPausedLabel?.text = "(" + ResourceStrings.localizedString(R.string.paused) + ")"
            pauseUserButtonTitle?.text =
                ResourceStrings.localizedString(R.string.continue_text)
            pauseUserButtonImage?.setImageDrawable(ContextCompat.getDrawable(requireFragmentContext(), R.drawable.ic_continue))
        } else {
            isPausedLabel?.visibility = View.GONE
            pauseUserButtonTitle?.text = ResourceStrings.localizedString(R.string.pause)
            pauseUserButtonImage?.setImageDrawable(ContextCompat.getDrawable(requireFragmentContext(), R.drawable.ic_pause))
        }

        // The item can hide the API header; otherwise it shows the key prefix and a status icon.
        if (infoItem.hideUserApi) {
            userApiHeader?.visibility = View.GONE
        } else {
            userApiHeader?.visibility = View.VISIBLE
            apiKeyTitle?.text = ResourceStrings.localizedString(R.string.api_key) + ": "
            val shortKey: String =
                if (infoItem.apiKeyPrefix.isEmpty()) ResourceStrings.localizedString(R.string.not_set) else infoItem.apiKeyPrefix + "..."
            apiKeyShortValue?.text = shortKey

            // The status icon follows spot validity when spot is enabled, otherwise futures
            // validity when futures is enabled; with neither, the layout's image stays.
            if (infoItem.spotEnabled) {
                if (infoItem.spotApiValid) {
                    apiKeyStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireFragmentContext(), R.drawable.green_tick))
                } else {
                    apiKeyStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireFragmentContext(), R.drawable.red_cross))
                }
            } else {
                if (infoItem.futuresEnabled) {
                    if (infoItem.futuresApiValid) {
                        apiKeyStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireFragmentContext(), R.drawable.green_tick))
                    } else {
                        apiKeyStatusImage?.setImageDrawable(ContextCompat.getDrawable(requireFragmentContext(), R.drawable.red_cross))
                    }
                }
            }
        }

        // Balance per trade: a fixed amount wins, then a percentage, else the master label. With
        // balancePerTrade 0.0 and balancePercent 5.0, the row shows getStringValue(5.0) followed
        // by '%'.
        if (infoItem.balancePerTrade > 0.0) {
            balancePerTradeParamValue?.text = StringUtils.getStringValue(infoItem.balancePerTrade).toString() + " USDT"
        } else {
            if (infoItem.balancePercent > 0.0) {
                balancePerTradeParamValue?.text =
                    StringUtils.getStringValue(infoItem.balancePercent).toString() + "%"
            } else {
                balancePerTradeParamValue?.text = ResourceStrings.localizedString(R.string.master)
            }
        }

        // The leverage row appears only when futures is enabled. A positive value shows as
        // getStringValue(3.0) followed by 'x', and zero shows master or current depending on
        // useMasterLeverage.
        if (infoItem.futuresEnabled) {
            leverageParamView?.visibility = View.VISIBLE
            if (infoItem.leverage > 0.0) {
                leverageParamValue?.text = StringUtils.getStringValue(infoItem.leverage).toString() + "x"
            } else {
                if (infoItem.useMasterLeverage) {
                    leverageParamValue?.text = ResourceStrings.localizedString(R.string.master)
                } else {
                    leverageParamValue?.text = ResourceStrings.localizedString(R.string.current_short)
                }
            }
        } else {
            leverageParamView?.visibility = View.GONE
        }

        // Runs after the header branch, so apiKeyShortValue ends with this text: the prefix plus
        // '...', or the api-key-not-set string when the prefix is empty.
        val shortKey: String =
            if (infoItem.apiKeyPrefix.isEmpty()) ResourceStrings.localizedString(R.string.api_key_not_set) else infoItem.apiKeyPrefix + "..."
        apiKeyShortValue?.text = shortKey
        masterLabel?.text = ResourceStrings.localizedString(R.string.master) + ":"
        masterAlias?.text = StringUtils.formatAlias(infoItem.masterAlias)
        masterK5LabelValue?.text = infoItem.masterK5

        // Setting the behavior state before show() makes the sheet open expanded.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.show()
        openDialogs.add(dialog)
    }

    override fun showPositions(viewData: CopierRowItem, tradingMode: String, userItem: CTMEUserItem) {
        // Positions sheet, held in confirmDialog so refreshPositions can find it. Two adapters are
        // built: the regular one is attached and filled with userItem's positions for tradingMode,
        // and the expandable one is handed to the tab listener.
        confirmDialog = BottomSheetDialog(safeContext(), R.style.ModalBottomSheetDialog)
        confirmDialog?.setContentView(R.layout.ctme_positions_list_view)
        // Dismissal clears confirmDialog and pops the newest entry.
        confirmDialog?.setOnDismissListener { onTradeDialogDismissed(it) }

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
        // Taps from both adapters go through viewModel, so they need the presenter to exist.
        adapterAllPositions.setListener(object : ExpandablePositionsAdapter.ItemListener {
            override fun onPositionClick(position: CTMEPositionItem) {
                viewModel.onPositionClicked(position)
            }
        })

        // The adapter receives true unless the user item is read-only; its cancel taps go to
        // onCancelPositionClicked.
        val adapterRegularPositions = PositionsAdapter(safeContext(), !userItem.isReadOnly())
        adapterRegularPositions.setListener(object : PositionsAdapter.ItemListener {
            override fun onPositionClick(position: CTMEPositionItem) {
                viewModel.onPositionClicked(position)
            }

            override fun onCancelClick(position: CTMEPositionItem) {
                viewModel.onCancelPositionClicked(position)
            }
        })

        // The positions list and its empty check both use tradingMode.
        val items = userItem.getPositions(tradingMode)

        recyclerView?.setHasFixedSize(true)
        recyclerView?.adapter = adapterRegularPositions

        val layoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )
        recyclerView?.layoutManager = layoutManager

        // An empty list shows the not-found block instead of the list.
        adapterRegularPositions.submitList(items)
        if (items.isNotEmpty()) {
            viewContainerLayout?.visibility = View.VISIBLE
            notFoundLayout?.visibility = View.GONE
        } else {
            viewContainerLayout?.visibility = View.GONE
            notFoundLayout?.visibility = View.VISIBLE
        }

        // The tab listener gets both adapters, the recycler, both blocks and this fragment. It is
        // registered before the tab selection below, so that selection reaches it.
        tabLayout?.addOnTabSelectedListener(PositionTabSelectedListener(userItem, tradingMode, recyclerView, adapterRegularPositions, this, adapterAllPositions, viewContainerLayout, notFoundLayout))
        // Open directly on the second tab when the row asks for it
        if (viewData.isAllPositionsSelected()){
            tabLayout?.getTabAt(1)?.select()
        }
        confirmDialog?.show()
        confirmDialog?.let { openDialogs.add(it) }
    }

    override fun hideLoading() {
        // Only the topmost open sheet shows the loading view
        if (openDialogs.isNotEmpty()){
            openDialogs.last().findViewById<View>(R.id.bottomSheetLoadingView)?.visibility = View.GONE
        }
    }

    override fun showResetConfirmation(item: CopierRowItem) {
        // Reset confirmation: confirm passes the copier data to onCopierResetClicked, and
        // dismissal pops the newest entry.
        val dialog = BottomSheetDialog(safeContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_generic_confirm_view)
        dialog.setOnDismissListener { onDialogDismissPopStack(it) }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val backButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val closeButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        // Here backButton holds the close icon and closeButton the cancel button; both ask the
        // presenter to close the dialog.
        backButton?.setOnClickListener { onBackClick(it) }
        closeButton?.setOnClickListener { onCloseClick(it) }
        confirmButton?.setOnClickListener { onItemDetailClick(item, it) }

        titleLabel?.text = ResourceStrings.localizedString(
            R.string.reset_copier)
        descriptionLabel?.text = ResourceStrings.localizedString(
            R.string.reset_copier_confirmation_text)

        dialog.show()
        openDialogs.add(dialog)
    }

    // The names the parts call the context, the presenter and these handlers by.
    private fun requireViewContext(): Context = requireContext()

    /**
     * All four context helpers are requireContext(), which throws IllegalStateException when the
     * fragment is not attached, so the sheet builders that call them need an attached fragment.
     */
    private fun requireFragmentContext(): Context = requireContext()

    /**
     * Used by the list, confirmation and settings builders.
     */
    private fun hostContext(): Context = requireContext()

    private fun safeContext(): Context = requireContext()

    /**
     * The JVM name keeps this function apart from the presenter property's generated getter, which
     * would also compile to getPresenter().
     */
    @JvmName("presenterOrNull")
    private fun getPresenter() = presenter

    private fun presenterValue() = presenter

    /**
     * Used by the checkbox handlers; it has the same effect as enableSaveButton.
     */
    private fun applyPositiveButtonStyle(button: Button?) = enableButton(button)

    /**
     * Search container of the settings sheet: presenter.onFindMasterClicked.
     */
    private fun onFilterClick(view: View?) = onFilterButtonClick(this, view)

    /**
     * The instance wrappers below pass this fragment on to the companion handlers.
     */
    private fun onEnableCopyClick(infoItem: CTMECopierInfoItem, request: CTMEUpdateCopierInfoRequest, button: Button?, item: CopierRowItem, view: View?) =
        onSpotModeClick(infoItem, request, button, this, item, view)

    private fun onDisableCopyClick(infoItem: CTMECopierInfoItem, request: CTMEUpdateCopierInfoRequest, button: Button?, item: CopierRowItem, view: View?) =
        onFuturesModeClick(infoItem, request, button, this, item, view)

    /**
     * Pause row proxy, leading to onPausedRowClick.
     */
    private fun onSpotCheckClick(checkBox: AppCompatCheckBox?, view: View?) = onPausedRowClick(checkBox, view)

    /**
     * Virtual row proxy, leading to onVirtualRowClick.
     */
    private fun onFuturesCheckClick(checkBox: AppCompatCheckBox?, view: View?) = onVirtualRowClick(checkBox, view)

    /**
     * Checked-change listener of the pause box.
     */
    private fun onPausedSwitchChange(infoItem: CTMECopierInfoItem, request: CTMEUpdateCopierInfoRequest, item: CopierRowItem, button: Button?,
                                     compoundButton: CompoundButton?, isChecked: Boolean) =
        onPausedCheckedChange(infoItem, request, this, item, button, compoundButton, isChecked)

    /**
     * Checked-change listener of the virtual box; the box itself is passed so a refusal can
     * uncheck it.
     */
    private fun onVirtualSwitchChange(checkBox: AppCompatCheckBox?, infoItem: CTMECopierInfoItem, request: CTMEUpdateCopierInfoRequest, item: CopierRowItem,
                                      button: Button?, compoundButton: CompoundButton?, isChecked: Boolean) =
        onVirtualCheckedChange(this, checkBox, infoItem, request, item, button, compoundButton, isChecked)

    /**
     * Balance tab wrappers, one per balance type.
     */
    private fun onBalanceFixedClick(request: CTMEUpdateCopierInfoRequest, item: CopierRowItem, view: View?) = onFixedBalanceClick(request, this, item, view)

    private fun onBalancePercClick(request: CTMEUpdateCopierInfoRequest, item: CopierRowItem, view: View?) = onPercentageBalanceClick(request, this, item, view)

    private fun onBalanceMasterClick(request: CTMEUpdateCopierInfoRequest, item: CopierRowItem, view: View?) = onMasterBalanceClick(request, this, item, view)

    /**
     * Leverage tab wrappers, one per leverage type.
     */
    private fun onLeverageFixedClick(request: CTMEUpdateCopierInfoRequest, item: CopierRowItem, view: View?) = onFixedLeverageClick(request, this, item, view)

    private fun onLeverageMasterClick(request: CTMEUpdateCopierInfoRequest, item: CopierRowItem, view: View?) = onMasterLeverageClick(request, this, item, view)

    private fun onLeverageCurrentClick(request: CTMEUpdateCopierInfoRequest, item: CopierRowItem, view: View?) = onCurrentLeverageClick(request, this, item, view)

    /**
     * Focus listener of the max-loss-per-position field.
     */
    private fun onAmountFocusChange(editText: EditText?, view: View?, hasFocus: Boolean) = onAmountFocusChange(this, editText, view, hasFocus)

    // The ignore-position and reset confirmations.
    private fun onPositionItemClick(position: CTMEPositionItem, view: View?) {
        presenter?.onIgnorePositionClicked(position)
    }

    /**
     * Pop-last dismissal of the reset confirmation.
     */
    private fun onDialogDismissPopStack(dialog: DialogInterface?) = onDialogDismissedDefault(dialog)

    private fun onBackClick(view: View?) = onViewClicked(view)

    private fun onCloseClick(view: View?) = onItemTapped(view)

    /**
     * Confirm button of the reset confirmation.
     */
    private fun onItemDetailClick(item: CopierRowItem, view: View?) {
        presenter?.onCopierResetClicked(item.copierData())
    }

    // RowClickListener and ItemClickListener: the spot and the futures tab of the master's stats.
    override fun onRowClicked(tabButtonLeft: View?, tabLeftLabel: TextView?, tabButtonRight: View?, tabRightLabel: TextView?, item: RowItem?, view: View?) =
        exchangeArgs(tabButtonLeft, tabLeftLabel, tabButtonRight, tabRightLabel, item as CopierRowItem, view)

    /**
     * Both overrides cast the item to CopierRowItem, so any other item type throws
     * ClassCastException. This one selects the right tab and the FUTURES market.
     */
    override fun onItemClicked(tabButtonLeft: View?, tabLeftLabel: TextView?, tabButtonRight: View?, tabRightLabel: TextView?, item: ListItem?, view: View?) =
        futuresArgs(tabButtonLeft, tabLeftLabel, tabButtonRight, tabRightLabel, item as CopierRowItem, view)
}
