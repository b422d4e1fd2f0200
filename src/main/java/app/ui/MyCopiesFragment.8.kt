package app.ui

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.copytrading.model.CopierRowItem
import app.orders2.CopyTradingComponent
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hosts the copier list screen and builds its bottom sheets. Every sheet shown here is appended to
 * openDialogs right after show().
 */
@AndroidEntryPoint
class MyCopiesFragment : BaseFragment(),
    CopyTradingMEMyCopiesPresenter.CopierSettingsListener {

    /**
     * The presenter is built on first access, not when the fragment is constructed.
     */
    private val presenterLazy = lazy { CopyTradingMEMyCopiesPresenter() }

    private var binding: FragmentCopyTradingMeMyCopiesBinding? = null

    /**
     * Sheets are added here after show(). They leave the list only through their dismiss handlers.
     */
    private val openDialogs: ArrayList<Dialog> = arrayListOf()
    private val listener: CopyTradingComponent.Navigation.Callbacks? = null

    private var copierDialog: BottomSheetDialog? = null
    private var apiKeysDialog: BottomSheetDialog? = null
    private var filterDialog: BottomSheetDialog? = null
    private var confirmDialog: BottomSheetDialog? = null

    /**
     * Builds a new credentials sheet on each call. findViewById can return null, so every view
     * access uses a safe call, and a view missing from the layout is skipped.
     */
    override fun showCredentialsDialog(item: CopierRowItem) {
        val dialog = BottomSheetDialog(requireFragmentContext(), R.style.ModalBottomSheetDialog)
        // Holds only the most recent credentials sheet. Each call replaces it.
        this.apiKeysDialog = dialog
        dialog.setContentView(R.layout.sc_check_credentials_view)
        dialog.setOnDismissListener {
            onIgnoreDialogDismissedAndCleared(this@MyCopiesFragment, it)
        }
        dialog.setOnShowListener {
            expandBottomSheet(it)
        }

        // Despite its name, this holds the title label of the sheet.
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

        // The exchange name is passed as a format argument to the localized string.
        updateCredentialsTip?.text = ResourceStrings.localizedString(
            R.string.set_your_api_keys_connect,
            "Binance"
        )
        dialogEpoxyRecycler?.text = ResourceStrings.localizedString(R.string.configure_api_keys)
        // If updateRequest or copierInfo is null, the alias is null and the TextView shows empty
        // text.
        accountTitle?.text = item.updateRequest?.copierInfo?.alias

        // The fields are prefilled before any watcher is attached. This keeps the prefill from
        // reaching the presenter or calling enableButton.
        apiKeyTextField?.setText(item.exchangeAccount.credentials.apiKey)
        apiSecretTextField?.setText(item.exchangeAccount.credentials.apiSecret)
        apiPassphraseTextField?.setText(item.exchangeAccount.credentials.apiPassphrase)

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
        // On each edit the full field text goes to the presenter, and then the save button state
        // is checked again. The secret and passphrase fields below follow the same order.
        apiKeyTextField?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The watcher is only registered when the field exists, so the field is non-null
                // inside it.
                presenterOf(this@MyCopiesFragment)?.onApiKeyChanged(apiKeyTextField.text.toString())
                enableButton(this@MyCopiesFragment, saveButton)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        apiKeyTextField?.bindEditorAction {

        }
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

        // The restricted IP block and its buttons appear only when the credentials report
        // restricted IPs. Otherwise the block is removed from layout.
        if (item.exchangeAccount.credentials.hasRestrictedIps) {
            restrictedIPContainer?.visibility = View.VISIBLE
            restrictedIPListValue?.text = item.exchangeAccount.credentials.restrictedIps
            restrictedIPTutorialButton?.setOnClickListener {
                onNextClick(this@MyCopiesFragment, it)
            }
            restrictedIPsCopyButton?.setOnClickListener {
                onRetryClick(this@MyCopiesFragment, it)
            }
        } else {
            restrictedIPContainer?.visibility = View.GONE
        }

        // The status views are always hidden in this sheet, whatever the credentials hold.
        apiStatusContainer?.visibility = View.GONE
        apiStatusDetailContainer?.visibility = View.GONE
        apiKeyGeneralStatus?.visibility = View.GONE
        apiKeyGeneralStatusImage?.visibility = View.GONE

        // The choose API row and its click handler are present only when the item allows picking
        // an API.
        if (item.canChooseApi) {
            chooseAPIContainer?.visibility = View.VISIBLE
            chooseAPIButton?.setOnClickListener {
                onSortClick(this@MyCopiesFragment, it)
            }
        } else {
            chooseAPIContainer?.visibility = View.GONE
        }
        // The sheet is tracked only after it is shown.
        dialog.show()
        openDialogs.add(dialog)
    }

    /**
     * Sends editor actions from this field to onEditorDoneCallback along with the given callback.
     * As a member extension, it can only be called inside this fragment.
     */
    fun EditText.bindEditorAction(callback: () -> Unit) {
        setOnEditorActionListener { view, actionId, event ->
            onEditorDoneCallback(callback, view, actionId, event)
        }
    }

    /**
     * Does nothing while listener is null.
     */
    override fun notifyProductSelected(productId: String, showReason: String) {
        listener?.showProduct(productId, showReason)
    }

    /**
     * Does nothing if presenterValue() returns null.
     */
    fun reloadCopiers() {
        presenterValue()?.refreshCopiers()
    }

    /**
     * Builds a new options sheet for one copier. Unlike the credentials sheet, it is kept in no
     * field, only in openDialogs.
     */
    override fun showCopierOptions(infoItem: CTMECopierInfoItem) {
        val dialog = BottomSheetDialog(requireFragmentContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.ctme_copier_options_view)
        dialog.setOnDismissListener {
            // The dialog is passed in explicitly so the handler can act on this exact instance.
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

        resetUserButton?.setOnClickListener {
            onCopierInfoClick(this@MyCopiesFragment, infoItem, it)
        }

        closeButton?.setOnClickListener {
            onDismissAllClick(this@MyCopiesFragment, it)
        }

        updateUserButton?.setOnClickListener {
            onStartCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        deleteUserButton?.setOnClickListener {
            onStopCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        pauseUserButton?.setOnClickListener {
            onEditCopierClick(this@MyCopiesFragment, infoItem, it)
        }

        resetUserButton?.setOnClickListener {
            onShowCopierClick(this@MyCopiesFragment, infoItem, it)
        }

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

        openOrdersButton?.setOnClickListener {
            onResumeClick(this@MyCopiesFragment, infoItem, it)
        }

        closedOrdersButton?.setOnClickListener {
            onTradeHistoryClick(this@MyCopiesFragment, infoItem, it)
        }

        showWalletButton?.setOnClickListener {
            onAddCopierClick(this@MyCopiesFragment, infoItem, it)
        }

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

        // Since each call inflates a new sheet, the positions button stays at its layout default
        // unless the copier is not futures.
        if (!infoItem.isFutures) {
            positionsButton?.visibility = View.GONE
        }
        // If both isSpot and isFutures are true, only the spot label is shown. If neither is true,
        // both labels are hidden.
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

        // If the fragment has no context, exchangeOptionsText keeps its layout text. The rest of
        // this method uses requireFragmentContext instead.
        context?.let {
            exchangeOptionsText?.text =
                String.format(
                    it.getString(R.string.exchange_options),
                    "Binance"
                )
        }
        // A paused copier turns the pause button into a continue button, with its own title and
        // icon.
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

        // When the user API is hidden, the header is gone and none of the status or key values
        // inside this block are set.
        if (infoItem.hideUserApi) {
            userApiHeader?.visibility = View.GONE
        } else {
            userApiHeader?.visibility = View.VISIBLE
            apiKeyTitle?.text = ResourceStrings.localizedString(R.string.api_key) + ": "
            // An empty prefix shows the not set text. Otherwise the prefix gets a trailing "...",
            // so "AbC1" becomes "AbC1...".
            val shortKey: String =
                if (infoItem.apiKeyPrefix.isEmpty()) ResourceStrings.localizedString(R.string.not_set) else infoItem.apiKeyPrefix + "..."
            apiKeyShortValue?.text = shortKey


            // The spot status decides the icon when spot is enabled. Futures is checked only when
            // spot is disabled. With neither enabled, the icon keeps its layout default.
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

        // The first positive value wins: a fixed USDT amount, then a percentage, then the master
        // label. Zero or negative values in both fields fall through to master.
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

        // Leverage appears only for futures. A positive leverage gets an "x" suffix. Zero or less
        // shows master when useMasterLeverage is set, and the current label otherwise.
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

        // This runs after the block above and ignores hideUserApi, so this text is what
        // apiKeyShortValue holds when the sheet opens.
        val shortKey: String =
            if (infoItem.apiKeyPrefix.isEmpty()) ResourceStrings.localizedString(R.string.api_key_not_set) else infoItem.apiKeyPrefix + "..."
        apiKeyShortValue?.text = shortKey
        masterLabel?.text = ResourceStrings.localizedString(R.string.master) + ":"
        // The raw alias goes through StringUtils.formatAlias. The K5 value is assigned as is.
        masterAlias?.text = StringUtils.formatAlias(infoItem.masterAlias)
        masterK5LabelValue?.text = infoItem.masterK5

        // The behavior state is set before show(), so the sheet opens fully expanded. The
        // credentials sheet instead expands from its show listener.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.show()
        openDialogs.add(dialog)
    }

}
