/*
 * Each watcher holds the shared copier item, the update request, the save button and the fragment,
 * so several fields edit the same copier object. After each edit the watcher converts the field's
 * text, stores it on the item, and for some settings adds an update type to the request. It then
 * asks the fragment to enable the save button, which may be null.
 */
package app.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoRequest
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEUpdateCopierInfoType

/*
 * The text fields of the copier sheet: each writes what is typed into the copier under edit,
 * records the setting it changed on the update request, and makes the save button active. An
 * empty or unreadable number counts as 0.
 */

/** Reads a field's number, 0 when it holds none. */
private fun TextView.number() = text.toString().trim().toDoubleOrNull() ?: 0.0

/** A watcher that acts only after each change. */
abstract class CopierFieldWatcher : TextWatcher {
    /**
     * Left empty because the watchers read only the finished text in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

class CopierAliasWatcher(
    private val info: CTMECopierInfoItem, private val field: TextView, private val request: CTMEUpdateCopierInfoRequest,
    private val saveButton: Button?, private val fragment: MyCopiesFragment
) : CopierFieldWatcher() {
    /**
     * Reads the field rather than s and trims it, so an alias of only spaces is stored as the
     * empty string.
     */
    override fun afterTextChanged(s: Editable?) {
        info.alias = field.text.toString().trim()
        fragment.enableButton(saveButton)
    }
}

class FixedBalanceWatcher(
    private val field: TextView, private val request: CTMEUpdateCopierInfoRequest, private val info: CTMECopierInfoItem,
    private val saveButton: Button?, private val fragment: MyCopiesFragment
) : CopierFieldWatcher() {
    override fun afterTextChanged(s: Editable?) {
        // For example, " 12.5 " stores 12.5, while "" or "abc" stores 0.0.
        info.fixedBalance = field.number()
        // Adds the FIAT_PER_TRADE update type to the request, so it records that the fixed balance
        // was changed.
        request.addUpdateType(CTMEUpdateCopierInfoType.FIAT_PER_TRADE)
        fragment.enableButton(saveButton)
    }
}

class CustomBalanceWatcher(
    private val field: TextView, private val request: CTMEUpdateCopierInfoRequest, private val info: CTMECopierInfoItem,
    private val saveButton: Button?, private val fragment: MyCopiesFragment
) : CopierFieldWatcher() {
    override fun afterTextChanged(s: Editable?) {
        info.customBalance = field.number()
        // Adds the BALANCE_PERCENTAGE update type, so the request records the custom balance
        // change.
        request.addUpdateType(CTMEUpdateCopierInfoType.BALANCE_PERCENTAGE)
        fragment.enableButton(saveButton)
    }
}

class MaxOpenFiatWatcher(
    private val field: TextView, private val request: CTMEUpdateCopierInfoRequest, private val info: CTMECopierInfoItem,
    private val saveButton: Button?, private val fragment: MyCopiesFragment
) : CopierFieldWatcher() {
    override fun afterTextChanged(s: Editable?) {
        info.maxOpenFiat = field.number()
        fragment.enableButton(saveButton)
    }
}

class MaxOpenPositionsWatcher(
    private val field: TextView, private val request: CTMEUpdateCopierInfoRequest, private val info: CTMECopierInfoItem,
    private val saveButton: Button?, private val fragment: MyCopiesFragment
) : CopierFieldWatcher() {
    override fun afterTextChanged(s: Editable?) {
        // Converting to Int drops the fraction toward zero, so "3.9" stores 3, and Kotlin caps
        // values beyond the Int range at its limits.
        info.maxOpenPositions = field.number().toInt()
        fragment.enableButton(saveButton)
    }
}

class MaxLossFiatWatcher(
    private val field: TextView, private val request: CTMEUpdateCopierInfoRequest, private val info: CTMECopierInfoItem,
    private val saveButton: Button?, private val fragment: MyCopiesFragment
) : CopierFieldWatcher() {
    override fun afterTextChanged(s: Editable?) {
        info.maxLossFiat = field.number()
        fragment.enableButton(saveButton)
    }
}

class MaxLossPositionFiatWatcher(
    private val field: TextView, private val request: CTMEUpdateCopierInfoRequest, private val info: CTMECopierInfoItem,
    private val saveButton: Button?, private val fragment: MyCopiesFragment
) : CopierFieldWatcher() {
    override fun afterTextChanged(s: Editable?) {
        info.maxLossPositionFiat = field.number()
        fragment.enableButton(saveButton)
    }
}

/**
 * The constructor takes info before request, the reverse of the balance watchers, so positional
 * arguments must follow this order.
 */
class FixedLeverageWatcher(
    private val field: TextView, private val info: CTMECopierInfoItem, private val request: CTMEUpdateCopierInfoRequest,
    private val saveButton: Button?, private val fragment: MyCopiesFragment
) : CopierFieldWatcher() {
    override fun afterTextChanged(s: Editable?) {
        info.fixedLeverage = field.number()
        // Adds the LEVERAGE_VALUE update type, so the request records the fixed leverage change.
        request.addUpdateType(CTMEUpdateCopierInfoType.LEVERAGE_VALUE)
        fragment.enableButton(saveButton)
    }
}
