package app.ui

import app.selector.SelectorAdapter

/** Hands the option picked in a selector sheet to the callback given with the options, when there is one. */
class OptionCallbackWrapper(private val callback: ((SelectorItem?) -> Unit)?) : SelectorAdapter.ItemSelectionListener {
    override fun onItemSelected(item: SelectorItem?) {
        callback?.invoke(item)
    }
}
