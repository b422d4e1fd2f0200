package app.ui

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierBalanceType
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierLeverageType
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoType
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import com.profittrading.forbinance.R
import dagger.hilt.android.AndroidEntryPoint
import model.CopierRowItem
import utils.AppNavigator
import app.orders2.StringUtils

/**
 * Screen listing the user's copy-trading copies. The bottom sheets it opens are tracked in
 * openDialogs, and setting edits are collected on a CTMEUpdateCopierInfoRequest until the
 * presenter's save is triggered.
 */
@AndroidEntryPoint
class MyCopiesFragment(private val source: AppNavigator.Screen.Source? = null) : BaseFragment(),
    CopyTradingMEMyCopiesPresenter.CopierSettingsListener {

    private var binding: FragmentCopyTradingMeMyCopiesBinding? = null
    private var settingsSheetDialog: BottomSheetDialog? = null
    private var positionsSheetDialog: BottomSheetDialog? = null
    private var infoSheetDialog: BottomSheetDialog? = null
    private var optionsSheetDialog: BottomSheetDialog? = null

    // Bottom sheets currently shown, most recent last.
    private var openDialogs: ArrayList<BottomSheetDialog> = ArrayList()

    companion object {

        // The cast throws if the dialog is null or not a BottomSheetDialog. If the sheet container
        // view is not found, the dialog is left in its current state.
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

        // Pops the most recent entry rather than searching for the dismissed dialog, so it relies
        // on this sheet being the last one opened. An empty list is left as is.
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
            fragment.presenter?.onFilterClicked()
        }

        private fun onPositionsCloseClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCloseClicked()
        }

        private fun onExchangeButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onExchangeClicked()
        }

        private fun onEditCopierClick(fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            fragment.presenter?.onEditCopierClicked(item.copierInfo)
        }

        private fun onAddExchangeButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onAddExchangeClicked()
        }

        // Removes this exact dialog by reference, so the list stays right even if the options
        // sheet is not the most recent one. The isNotEmpty check adds nothing beyond contains.
        private fun onOptionsSheetDismissed(fragment: MyCopiesFragment, sheetDialog: BottomSheetDialog, dialog: DialogInterface?) {
            if (fragment.openDialogs.isNotEmpty() && fragment.openDialogs.contains(sheetDialog)) {
                fragment.openDialogs.remove(sheetDialog)
            }
        }

        private fun onCopyTraderButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCopyTraderClicked()
        }

        private fun onCopierInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onCopierInfoClicked(infoItem)
        }

        // An empty clipboard or a null field leaves the current text unchanged. Otherwise the
        // whole field is replaced, not appended to. The percentage and leverage paste handlers
        // follow the same rule.
        private fun onPasteAmountClick(editText: EditText?, fragment: MyCopiesFragment, view: View?) {
            val text: CharSequence = readClipboardText(fragment)
            if (text.isNotEmpty() && editText != null) {
                editText.setText(text)
            }
        }

        private fun onSettingsCloseClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onCloseClicked()
        }

        private fun onPastePercentageClick(editText: EditText?, fragment: MyCopiesFragment, view: View?) {
            val text: CharSequence = readClipboardText(fragment)
            if (text.isNotEmpty() && editText != null) {
                editText.setText(text)
            }
        }

        private fun onStopCopyClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onStopCopyClicked(infoItem)
        }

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
            fragment.presenter?.onSortClicked()
        }

        private fun onChartClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onChartClicked(infoItem)
        }

        private fun onRefreshButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onRefreshClicked()
        }

        private fun onCopierRowClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onCopierInfoClicked(infoItem)
        }

        private fun onSettingsButtonClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onSettingsClicked()
        }

        private fun onLeverageInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onLeverageInfoClicked(infoItem)
        }

        // Makes the save button clickable and styles it as active.
        private fun enableSaveButton(fragment: MyCopiesFragment, button: Button?) {
            // Each call is null-safe, so a missing button makes this a no-op.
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

        // Spot and futures copying are kept mutually exclusive: this sets spot on and futures off,
        // and flags both fields since both values change.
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

        // Mirror of the spot handler: futures on, spot off, with both update types recorded so the
        // two flags travel together.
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

        // Clicking the row goes through performClick, so the checkbox toggles and its
        // checked-change listener runs exactly as if the box itself were tapped.
        private fun onPausedRowClick(checkBox: AppCompatCheckBox?, view: View?) {
            checkBox?.performClick()
        }

        private fun onPausedInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onPausedInfoClicked(infoItem)
        }

        // Records the new paused state on the shared infoItem and request, then re-renders and
        // enables saving. Nothing is sent until save is clicked.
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
            // Only switching to virtual is gated. When the presenter is missing or refuses, the
            // box is reverted and neither infoItem nor the request is touched. Switching off is
            // never blocked.
            if (isChecked) {
                val presenter = fragment.presenter
                if (presenter == null || !presenter.canEnableVirtual()) {
                    checkBox?.isChecked = false
                    return
                }
            }
            infoItem.isVirtual = isChecked
            // Virtual copies use fixed leverage and a fixed amount per trade.
            if (infoItem.isVirtual) {
                request.leverageType = CTMECopierLeverageType.LEVERAGE_FIXED
                infoItem.leverage = 1.0
                request.balanceType = CTMECopierBalanceType.BALANCE_FIXED
                infoItem.fiatPerTrade = 10.0
                // All four leverage and amount flags are set because the virtual branch overwrites
                // leverage, leverage type, balance type and fiat per trade together. For example,
                // leverage becomes 1.0 and the amount becomes 10.0 per trade whatever they were
                // before.
                request.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
                request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
                request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
                request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
            }
            // IS_VIRTUAL is flagged in both directions. Turning virtual off keeps the fixed
            // leverage and amount already written.
            request.addUpdateType(CTMEUpdateCopierInfoType.IS_VIRTUAL)
            fragment.showCopier(item)
            enableSaveButton(fragment, button)
        }

        private fun onTakeProfitInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onTakeProfitInfoClicked(infoItem)
        }

        // Changing the balance type flags both the percentage and the fiat-per-trade fields.
        // Unlike the checkbox and mode handlers, this does not call enableSaveButton.
        private fun onFixedBalanceClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.balanceType = CTMECopierBalanceType.BALANCE_FIXED
            request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
            fragment.showCopier(item)
        }

        private fun onStopLossInfoClick(fragment: MyCopiesFragment, infoItem: CTMECopierInfoItem, view: View?) {
            fragment.presenter?.onStopLossInfoClicked(infoItem)
        }

        private fun onPercentageBalanceClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.balanceType = CTMECopierBalanceType.BALANCE_PERC
            request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
            fragment.showCopier(item)
        }

        // Same pop-the-last rule as the other sheet dismissal: the dismissed info sheet is taken
        // to be the top of openDialogs, and nothing happens when the list is empty.
        private fun onInfoSheetDismissed(fragment: MyCopiesFragment, dialog: DialogInterface?) {
            if (fragment.openDialogs.isNotEmpty()) {
                val dialogs = fragment.openDialogs
                dialogs.removeAt(dialogs.lastIndex)
            }
        }

        private fun onMasterBalanceClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.balanceType = CTMECopierBalanceType.BALANCE_MASTER
            request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
            fragment.showCopier(item)
        }

        private fun onLoadMoreClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onLoadMoreClicked()
        }

        // Only lets the field be edited when the presenter allows it.
        private fun onAmountFocusChange(fragment: MyCopiesFragment, editText: EditText?, view: View?, hasFocus: Boolean) {
            // Only gaining focus is handled. When editing is not allowed, the field drops focus,
            // moves the caret to the start and hides the cursor, so the user cannot type. Losing
            // focus does nothing.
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

        private fun onClearTextClick(editText: EditText?, view: View?) {
            // Clears the field to an empty string. The field's own listeners see this as an
            // ordinary text change.
            editText?.setText("")
        }

        // Every leverage-type choice flags both UPDATE_LEVERAGE and LEVERAGE_VALUE, and only
        // re-renders the copier. The save button is left as it was.
        private fun onFixedLeverageClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.leverageType = CTMECopierLeverageType.LEVERAGE_FIXED
            request.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
            fragment.showCopier(item)
        }

        private fun onSelectAllClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onSelectAllClicked()
        }

        private fun onMasterLeverageClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.leverageType = CTMECopierLeverageType.LEVERAGE_MASTER
            request.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
            fragment.showCopier(item)
        }

        private fun onSaveClick(fragment: MyCopiesFragment, view: View?) {
            fragment.presenter?.onSaveClicked()
        }

        private fun onCurrentLeverageClick(request: CTMEUpdateCopierInfoRequest, fragment: MyCopiesFragment, item: CopierRowItem, view: View?) {
            request.leverageType = CTMECopierLeverageType.LEVERAGE_CURRENT
            request.addUpdateType(CTMEUpdateCopierInfoType.UPDATE_LEVERAGE)
            request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
            fragment.showCopier(item)
        }
    }
}
