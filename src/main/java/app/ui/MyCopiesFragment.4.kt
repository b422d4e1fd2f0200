package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.databinding.FragmentCopyTradingMeMyCopiesBinding
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.copytrading.presentation.presenter.CopyTradingMEMyCopiesPresenter
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.APICredentials
import dagger.hilt.android.AndroidEntryPoint
import app.orders2.ResourceStrings
import app.orders2.StringUtils
import app.selector.SelectorAdapter
import app.model.CopierRowItem
import app.adapter.CopierAdapter

/**
 * Implements the MyCopiesView contract. It renders the copier list and the bottom-sheet dialogs
 * for API keys, delete confirmation and option selection.
 */
@AndroidEntryPoint
class MyCopiesFragment :
    BaseFragment(),
    CopyTradingMEMyCopiesPresenter.MyCopiesView {

    private lateinit var binding: FragmentCopyTradingMeMyCopiesBinding

    /**
     * Every dialog shown by this fragment is appended here.
     */
    private var openDialogs: ArrayList<BottomSheetDialog> = ArrayList()
    /**
     * This stays null unless it is assigned elsewhere. fillCredentials and showApiStatus only work
     * once it is set.
     */
    private var apiKeysDialog: BottomSheetDialog? = null
    private var confirmDialog: BottomSheetDialog? = null
    private var optionSelectorDialog: BottomSheetDialog? = null

    /**
     * Displays the list of copiers.
     */
    override fun renderCopiers(item: CopierRowItem) {
        // A new adapter is built on every render. Each click is forwarded to the presenter and is
        // dropped when presenterOf returns null.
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
                    // The k5Label and tradingMode values are passed through to the presenter
                    // unchanged.
                    presenterOf(this@MyCopiesFragment)?.onTradingModeClicked(k5Label, tradingMode)
                }

                override fun onCopierDeleteClicked(item: CTMECopierInfoItem) {
                    presenterOf(this@MyCopiesFragment)?.onCopierDeleteClicked(item)
                }
            },
        )

        // Both branches set all four views, so nothing from an earlier render lingers when the
        // list changes between empty and non-empty.
        if (item.copiersInfo().hasCopiers()) {
            // Show copiers
            binding.copiersContainerView.setVisibility(View.VISIBLE)
            binding.copiersEmptyView.notFoundContainerView.setVisibility(View.GONE)
            binding.copiersLabelContainer.setVisibility(View.VISIBLE)
            // With a copier count of 3, the label reads "(3)".
            binding.copiersNumLabel.setText("(" + item.copiersInfo().copiersCount() + ")")
            binding.copiersRecyclerView.setHasFixedSize(true)
            binding.copiersRecyclerView.setAdapter(adapter)

            val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            binding.copiersRecyclerView.setLayoutManager(mLayoutManager)
            adapter.submitItems(item.copiers())
        } else {
            // Show empty view
            binding.copiersContainerView.setVisibility(View.GONE)
            binding.copiersEmptyView.notFoundContainerView.setVisibility(View.VISIBLE)
            binding.copiersEmptyView.notFoundText.setText(ResourceStrings.localizedString(R.string.no_copiers_configured))
            binding.copiersLabelContainer.setVisibility(View.GONE)
            // The count text is cleared so a stale number stays blank if the label container is
            // shown again.
            binding.copiersNumLabel.setText("")
        }
    }

    /**
     * Fills the API key dialog with the given credentials
     */
    override fun fillCredentials(apiCredentials: APICredentials) {
        // Every lookup goes through apiKeysDialog, so while it is null each view here is null and
        // the call changes nothing.
        val apiKeyTextField = apiKeysDialog?.findViewById<EditText>(R.id.apiKeyTextField)
        val apiSecretTextField = apiKeysDialog?.findViewById<EditText>(R.id.apiSecretTextField)
        val apiPassphraseTextField = apiKeysDialog?.findViewById<EditText>(R.id.apiPassphraseTextField)
        val apiKeyGeneralStatus = apiKeysDialog?.findViewById<TextView>(R.id.apiKeyGeneralStatus)
        val apiKeyGeneralStatusImage = apiKeysDialog?.findViewById<ImageView>(R.id.apiKeyGeneralStatusImage)
        val apiErrorContainer = apiKeysDialog?.findViewById<View>(R.id.apiErrorContainer)
        val apiPermissionsContainer = apiKeysDialog?.findViewById<View>(R.id.apiPermissionsContainer)

        apiKeyTextField?.setText(apiCredentials.key())
        apiSecretTextField?.setText(apiCredentials.secret())
        apiPassphraseTextField?.setText(apiCredentials.passphrase())

        // Freshly loaded credentials have not been checked yet. The status is reset to the
        // not-checked message with a red cross, and any earlier error or permission list is
        // hidden.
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

        // An error hides the permission list and shows the error message instead. Otherwise the
        // error box is hidden and the permissions are rebuilt.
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
            // Old permission rows are cleared first, so calling this again for the same dialog
            // replaces the list instead of appending a second copy.
            apiPermissionsValuesContainer?.removeAllViews()

            // The key counts as valid when at least one of the EXCHANGE or FUTURES markets is
            // present. Every permission row is still listed below, whichever market is found.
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

            for (permission in apiPermissions.permissions()) {
                val inflater = hostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val permissionView =
                    inflater.inflate(R.layout.sc_check_credentials_permission_view, null)
                val apiPermissionStatusImage =
                    permissionView?.findViewById<ImageView>(R.id.apiPermissionStatusImage)
                val apiPermissionValue = permissionView?.findViewById<TextView>(R.id.apiPermissionValue)

                // Each permission row shows a green tick when granted and a red cross when not.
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
        apiStatusDetailContainer?.setVisibility(View.VISIBLE)
        apiKeyGeneralStatus?.setVisibility(View.VISIBLE)
        apiKeyGeneralStatusImage?.setVisibility(View.VISIBLE)

        // Set actions
        saveButton?.setClickable(false)
        saveButton?.setBackground(ContextCompat.getDrawable(hostContext(), R.drawable.rounded_greyed_button))
        saveButton?.setTextColor(StringUtils.resolveThemeColor(hostContext(), R.attr.disabledButtonTextColor))
    }

    /**
     * Shows a confirmation dialog
     */
    override fun showDeleteConfirmation(item: CopierRowItem) {
        // This dialog is tracked only through openDialogs and is never stored in confirmDialog.
        val dialog = BottomSheetDialog(hostContext(), R.style.ModalBottomSheetDialog)
        dialog.setContentView(R.layout.sc_generic_confirm_view)

        dialog.setOnDismissListener { dialog -> onFilterDialogDismissedTrim(dialog) }

        val titleLabel = dialog.findViewById<TextView>(R.id.titleLabel)
        val descriptionLabel = dialog.findViewById<TextView>(R.id.descriptionLabel)
        val closeButton = dialog.findViewById<ImageView>(R.id.closeButton)
        val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
        val confirmButton = dialog.findViewById<Button>(R.id.confirmButton)

        closeButton?.setOnClickListener { view -> onSortOrderClicked(view) }

        cancelButton?.setOnClickListener { view -> onTabClicked(view) }

        // Confirming passes the row item on together with the clicked view.
        confirmButton?.setOnClickListener { view -> onPositionSelected(item, view) }

        titleLabel?.setText(ResourceStrings.localizedString(R.string.delete_api_keys))
        descriptionLabel?.setText(ResourceStrings.localizedString(R.string.delete_api_confirmation_text))

        dialog.show()
        // A dialog is added to openDialogs only after show() has been called. Each call opens and
        // tracks a new dialog.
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
        // The callback may be null. The wrapper receives it as given and is what the adapter
        // reports selections to.
        adapter.setSelectionListener(OptionCallbackWrapper(callback))

        selectorRecyclerView?.setHasFixedSize(true)
        selectorRecyclerView?.setAdapter(adapter)

        val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        selectorRecyclerView?.setLayoutManager(mLayoutManager)

        dialog.show()
        this.openDialogs.add(dialog)
    }
}
