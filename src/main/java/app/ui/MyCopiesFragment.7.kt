package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import app.copytrading.CopierRowItem
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierBalanceType
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierLeverageType
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MyCopiesFragment : BaseFragment(), CopyTradingMEMyCopiesPresenter.CopierSettingsListener {
    private var copierDialog: BottomSheetDialog? = null

    // Fills the copier settings dialog with the values of the given copier
    override fun showCopier(copier: CopierRowItem) {
        // Does nothing when no dialog is held. A null request or copierInfo also leaves the dialog
        // exactly as it was last filled.
        copierDialog?.let { dialog ->

            val request = copier.request ?: return@let
            val copierInfo = request.copierInfo ?: return@let
            val currentRequest = copier.request
            // Any findViewById below may return null if the layout lacks that id. Every use goes
            // through ?., so a missing view is skipped rather than crashing.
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
            apiKeyText?.text = apiKey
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
            if (copierInfo.apiKey.isNotEmpty()) {
                deleteApiKeysButton?.visibility = View.VISIBLE
            } else {
                deleteApiKeysButton?.visibility = View.GONE
            }

            // Save button
            saveButton?.isClickable = true
            saveButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_positive_button)
            saveButton?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))

            // Master user
            val user = copier.request?.user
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
            // Virtual mode lays the disable views over the balance and leverage sections. The API
            // key parts become INVISIBLE rather than GONE, so they keep their space and the sheet
            // layout does not shift when toggled.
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
            // A null or unlisted type changes no button or container. The dialog then keeps
            // whatever selection the previous fill left.
            when (balanceType) {
                null -> {}
                // CUSTOM_VALUE drives the first ("fixed") button, the fixed container and
                // fixedBalance.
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
                    fixedBalanceField?.setText(StringUtils.removeTrailingZeros(copierInfo.fixedBalance))
                }
                // FIXED_PERCENTAGE drives the middle ("custom perc") button, the custom container
                // and customBalance.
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
                    customBalanceField?.setText(StringUtils.removeTrailingZeros(copierInfo.customBalance))
                }
                // Master clone shows no editable value, so both stored balances are zeroed on the
                // model.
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
            // As with balance, a null or unlisted leverage type changes neither the buttons nor
            // isLeverageCustom.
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
                    fixedLeverageField?.setText(StringUtils.removeTrailingZeros(copierInfo.fixedLeverage))

                    // isLeverageCustom is true for CUSTOM_VALUE and MASTER_CLONE and false only
                    // for CURRENT. It does not mean "fixed value chosen".
                    copierInfo.isLeverageCustom = true
                }
                CTMECopierLeverageType.MASTER_CLONE -> {
                    leverageFixedButton?.background = null
                    leverageFixedButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textSecondaryColor))
                    // The master button is in the middle when the current button is shown,
                    // otherwise it is the right edge. This reads the current button's visibility
                    // as it stands now, so that visibility must be set before this runs.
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
                    // CURRENT is always drawn as the right-hand segment. This matches the master
                    // button taking the middle whenever the current button is visible.
                    leverageCurrentButton?.background = ContextCompat.getDrawable(safeContext(), R.drawable.rounded_selected_right_section_button_2)
                    leverageCurrentButtonLabel?.setTextColor(StringUtils.resolveThemeColor(safeContext(), R.attr.textPrimaryColor))
                    fixedLeverageValueContainer?.visibility = View.GONE
                    masterLeverageValueContainer?.visibility = View.GONE
                    currentLeverageValueContainer?.visibility = View.VISIBLE

                    // Clear the fixed leverage
                    copierInfo.fixedLeverage = 0.0
                    copierInfo.isLeverageCustom = false
                }
                else -> {}
            }

            // This runs after the leverage type was applied. A copier that cannot use leverage
            // still has fixedLeverage and isLeverageCustom changed above, even though the whole
            // section is hidden.
            if (copierInfo.canUseLeverage) {
                leverageToUseView?.visibility = View.VISIBLE
            } else {
                leverageToUseView?.visibility = View.GONE
            }
        }
    }
}
