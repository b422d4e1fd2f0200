package app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEPositionItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoType
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import com.zalvelio.forbittrex.R

import dagger.hilt.android.AndroidEntryPoint

import model.CopierRowItem
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import util.hideKeyboard

@AndroidEntryPoint
class MyCopiesFragment : BaseFragment(), CopyTradingMEMyCopiesPresenter.CopierSettingsListener {

    private lateinit var binding: FragmentCopyTradingMeMyCopiesBinding
    private val presenter: CopyTradingMEMyCopiesPresenter? by viewModels<CopyTradingMEMyCopiesPresenter>()
    private var copierDialog: BottomSheetDialog? = null
    private var apiKeysDialog: BottomSheetDialog? = null
    private var filterDialog: BottomSheetDialog? = null

    // Bottom sheets currently shown; the last one is the one on top.
    private var openDialogs = ArrayList<BottomSheetDialog>()
    private var confirmDialog: BottomSheetDialog? = null

    private fun onRetryClicked(view: View?) { presenter?.onRetryClicked() }

    /**
     * Reload, try-again and retry controls all trigger the same presenter retry.
     */
    private fun onReloadClicked(view: View?) { presenter?.onRetryClicked() }

    private fun onTryAgainClicked(view: View?) { presenter?.onRetryClicked() }

    private fun onRefreshRequested(view: View?) { presenter?.onRefreshClicked() }

    private fun onViewClicked(view: View?) { presenter?.onCloseDialogClicked() }

    private fun onTabLeftClicked(view: View?) { presenter?.onTabLeftClicked() }

    private fun onTabClicked(view: View?) { presenter?.onCloseDialogClicked() }

    private fun onItemCopyClicked(item: CopierRowItem, view: View?) {
        presenter?.onCopyItemClicked(item.copierData())
    }

    private fun onItemTapped(view: View?) { presenter?.onCloseDialogClicked() }

    private fun onPositionsTabClicked(view: View?) { presenter?.onPositionsTabClicked() }

    private fun onSortDialogDismissed(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            // Pops the top entry rather than looking up this dialog, so the stack stays correct
            // only while sheets close in the reverse order they opened. On an empty stack this is
            // a no-op.
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onSortDialogDismissedNotify(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
        // The field is cleared before the presenter is told, so any work the presenter starts sees
        // no open copier dialog.
        copierDialog = null
        presenter?.onCopierDialogDismissed()
    }

    private fun onSortOrderClicked(view: View?) { presenter?.onCloseDialogClicked() }

    private fun onApplyClicked(view: View?) { presenter?.onCloseDialogClicked() }

    private fun onLoadMoreClicked(view: View?) { presenter?.onLoadMoreClicked() }

    private fun onIgnoreDialogDismissed(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onIgnoreDialogDismissedAndCleared(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
        // Cleared before the presenter is notified, as in the copier dialog dismissal.
        apiKeysDialog = null
        presenter?.onApiKeysDialogDismissed()
    }

    private fun onIgnoreCloseClicked(view: View?) { presenter?.onCloseDialogClicked() }

    private fun onIgnoreCancelClicked(view: View?) { presenter?.onCloseDialogClicked() }

    private fun onTradeDialogDismissed(dialog: DialogInterface?) {
        // Clears only confirmDialog. The filter variant below clears filterDialog instead.
        confirmDialog = null
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onTradeDialogDismissedAndCleared(dialog: DialogInterface?) {
        filterDialog = null
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onPositionSelected(item: CopierRowItem, view: View?) {
        presenter?.onPositionSelected(item.copierData())
    }

    private fun onDialogDismissedDefault(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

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
        // Pushed only after show(), so it becomes the top sheet that showDialogError targets. The
        // dismiss listener set above pops it again.
        openDialogs.add(dialog)
    }

    // Shows the error block inside the bottom sheet on top, if any.
    override fun showDialogError(title: String, description: String) {
        if (openDialogs.isNotEmpty()) {
            // The error goes to the sheet on top of the stack. With no open sheet, the error is
            // dropped.
            val dialog: AppCompatDialog = openDialogs.last()
            val errorView = dialog.findViewById<View>(R.id.bottomSheetErrorView)
            val errorTitle = dialog.findViewById<TextView>(R.id.errorTitleLabel)
            val errorDescription = dialog.findViewById<TextView>(R.id.errorDescriptionLabel)
            errorView?.visibility = View.VISIBLE
            errorTitle?.text = title
            errorDescription?.text = description
        }
    }

    private fun onSelectOptionClicked(view: View?) { presenter?.onSelectOptionClicked() }

    private fun onSelectAllClicked(view: View?) { presenter?.onSelectAllClicked() }

    private fun onEnableFilterClicked(view: View?) { presenter?.onEnableFilterClicked() }

    private fun onCancelFilters(view: View?) { presenter?.onCancelFiltersClicked() }

    private fun onResetClicked(view: View?) { presenter?.onResetClicked() }

    /**
     * Clear-all shares the reset action.
     */
    private fun onClearAllClicked(view: View?) { presenter?.onResetClicked() }

    private fun onApplyFilter(view: View?) { presenter?.onCloseDialogClicked() }

    private fun onFilterDialogDismissed(dialog: DialogInterface?) {
        filterDialog = null
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onFirstCheckboxProxyClicked(checkBox: AppCompatCheckBox?, view: View?) {
        // Forwards a tap on the surrounding view to the checkbox, so its own listener runs and its
        // state toggles.
        checkBox?.performClick()
    }

    private fun onSecondCheckboxProxyClicked(checkBox: AppCompatCheckBox?, view: View?) {
        checkBox?.performClick()
    }

    private fun onCopyOnFilledCheckClicked(
        item: CTMECopierInfoItem,
        checkBox: AppCompatCheckBox,
        request: CTMEUpdateCopierInfoRequest,
        confirmButton: Button?,
        view: View?
    ) {
        // The checkbox has already toggled when its click handler runs, so isChecked is the new
        // value.
        item.setCopyOnFilled(checkBox.isChecked)
        // Records this field as changed in the request, alongside any other toggles made in the
        // same dialog.
        request.addUpdateType(CTMEUpdateCopierInfoType.COPY_ON_FILLED)
        // Restyles the confirm button after an edit, because the request now holds a change.
        applyPositiveButtonStyle(confirmButton)
    }

    private fun onCancelUnfilledCheckClicked(
        item: CTMECopierInfoItem,
        checkBox: AppCompatCheckBox,
        request: CTMEUpdateCopierInfoRequest,
        confirmButton: Button?,
        view: View?
    ) {
        // Same flow as copy-on-filled: new checked state, then the change type, then the button
        // style.
        item.setCancelUnfilledAtClose(checkBox.isChecked)
        request.addUpdateType(CTMEUpdateCopierInfoType.CANCEL_UNFILLED_AT_CLOSE)
        applyPositiveButtonStyle(confirmButton)
    }

    private fun onClearTextClicked(editText: EditText?, view: View?) {
        editText?.setText("")
    }

    private fun onSearchTextConfirmed(editText: EditText?, view: View?) {
        presenter?.onSearchTextConfirmed(editText?.text.toString())
        editText?.clearFocus()
        requireViewContext().hideKeyboard(editText)
    }

    private fun onSearchEditorAction(editText: EditText, view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            editText.clearFocus()
            requireViewContext().hideKeyboard(editText)
            presenter?.onSearchTextConfirmed(editText.text.toString())
            // Returning true consumes DONE. Focus is cleared and the keyboard hidden before the
            // presenter reacts to the search text.
            return true
        }
        return false
    }

    private fun onApplyFilterQuery(view: View?) { presenter?.onApplyFilterQueryClicked() }

    private fun onFilterDialogDismissedTrim(dialog: DialogInterface?) {
        if (openDialogs.isNotEmpty()) {
            openDialogs.removeAt(openDialogs.lastIndex)
        }
    }

    private fun onEditorDoneCallback(onDone: () -> Unit, view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onDone.invoke()
            // Returns false even on DONE, so the event is not consumed and the keyboard still runs
            // its default done action after the callback.
            return false
        }
        return false
    }

    private fun enableButton(button: Button?) {
        // Restores clickability as well as the positive look, so the button accepts taps again.
        button?.setClickable(true)
        button?.setBackground(ContextCompat.getDrawable(requireViewContext(), R.drawable.rounded_positive_button))
        button?.setTextColor(StringUtils.resolveThemeColor(requireViewContext(), R.attr.textPrimaryColor))
    }

    private fun refreshList() {
        // Stops the swipe spinner at once instead of waiting for the reload to finish.
        binding.swipeRefreshLayout.isRefreshing = false
        presenter?.refresh()
    }

    private fun expandBottomSheet2(dialogInterface: DialogInterface) {
        // The cast throws if this listener is attached to anything but a BottomSheetDialog.
        val bottomSheet = (dialogInterface as BottomSheetDialog)
            .findViewById<FrameLayout>(com.profittrading.forbinance.R.id.design_bottom_sheet)
        bottomSheet?.let { sheet ->
            BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    // Returns the text of the first clipboard item, or an empty string.
    private fun readClipboardText(): String {
        val fragmentContext: Context? = context
        // "clipboard" is the same value as Context.CLIPBOARD_SERVICE. A detached fragment has no
        // context, and the result is "".
        val manager = fragmentContext?.getSystemService("clipboard") as ClipboardManager?
        if (manager != null) {
            val primaryClip: ClipData? = manager.primaryClip
            if (primaryClip != null) {
                val itemAt: ClipData.Item? = primaryClip.getItemAt(0)
                if (itemAt != null) {
                    // Non-text items, such as a bare URI, have null text and also give "".
                    return itemAt.text?.toString() ?: ""
                }
            }
        }
        return ""
    }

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
        // Sets the market type before showStats, so the stats are drawn for the tab just selected.
        viewData.updateMarketType("EXCHANGE")
        showStats(viewData)
    }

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
        // Mirror of exchangeArgs: right tab highlighted, left tab plain, then stats redrawn for
        // FUTURES.
        viewData.updateMarketType("FUTURES")
        showStats(viewData)
    }

}
