package app.orders2

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.markets.presentation.ui.fragment.MarketsFragment
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.OrdersFragment
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.TradingFragment

/** Shows the app's sections in the main activity's section container. */
object FragmentRouter {

    /** Replaces the section shown by the given one. */
    @JvmStatic
    fun show(fragmentManager: FragmentManager, fragment: Fragment) {
        fragmentManager.beginTransaction().replace(R.id.sectionContainer, fragment).commit()
    }

    /** Shows the Markets section of a trading mode; extras join the section's arguments. */
    @JvmStatic
    fun showFragment(fragmentManager: FragmentManager, extras: Bundle?, tradingMode: String) {
        val fragment = MarketsFragment.newInstance(tradingMode)
        extras?.let { fragment.requireArguments().putAll(it) }
        show(fragmentManager, fragment)
    }

    /**
     * Shows the Trading section of a symbol in a trading mode, on the buy side unless extras say
     * otherwise (TradingFragment.IS_BUY); with addToBackStack the back key returns to the section
     * shown before.
     */
    @JvmStatic
    fun showTradingFragment(fragmentManager: FragmentManager, extras: Bundle?, tradingMode: String, symbol: String, addToBackStack: Boolean) {
        showSymbolSection(fragmentManager, TradingFragment.newInstance(tradingMode, symbol), extras, addToBackStack)
    }

    /**
     * Shows the Orders section of a symbol in a trading mode; extras join the section's arguments,
     * and with addToBackStack the back key returns to the section shown before.
     */
    @JvmStatic
    fun showOrdersFragment(fragmentManager: FragmentManager, extras: Bundle?, tradingMode: String, symbol: String, addToBackStack: Boolean) {
        showSymbolSection(fragmentManager, OrdersFragment.newInstance(tradingMode, symbol), extras, addToBackStack)
    }

    /** Shows a symbol's section with the extras joined to its arguments, on the back stack if asked. */
    private fun showSymbolSection(fragmentManager: FragmentManager, fragment: Fragment, extras: Bundle?, addToBackStack: Boolean) {
        extras?.let { fragment.requireArguments().putAll(it) }
        val transaction = fragmentManager.beginTransaction().replace(R.id.sectionContainer, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }
}
