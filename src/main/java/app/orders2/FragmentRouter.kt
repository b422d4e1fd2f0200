package app.orders2

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.markets.presentation.ui.fragment.MarketsFragment
import com.zalvelio.forbittrex.modules.trading.presentation.ui.fragment.TradingFragment

/** Shows the app's sections in the main activity's section container. */
object FragmentRouter {

    /** Replaces the section shown by the given one. */
    @JvmStatic
    fun show(fragmentManager: FragmentManager, fragment: Fragment) {
        fragmentManager.beginTransaction().replace(R.id.sectionContainer, fragment).commit()
    }

    /** Shows the Markets section of a trading mode; extras, when given, go with its arguments. */
    @JvmStatic
    fun showFragment(fragmentManager: FragmentManager, extras: Bundle?, tradingMode: String) {
        val arguments = extras ?: Bundle()
        arguments.putString(MarketsFragment.TRADING_MODE, tradingMode)
        show(fragmentManager, MarketsFragment().also { it.arguments = arguments })
    }

    /** Shows the Trading section of a symbol in a trading mode, on the buy side or the sell side. */
    @JvmStatic
    fun showTradingFragment(fragmentManager: FragmentManager, extras: Bundle?, tradingMode: String, symbol: String, isBuy: Boolean) {
        val arguments = extras ?: Bundle()
        arguments.putString(TradingFragment.TRADING_MODE, tradingMode)
        arguments.putString(TradingFragment.SYMBOL, symbol)
        arguments.putBoolean(TradingFragment.IS_BUY, isBuy)
        show(fragmentManager, TradingFragment().also { it.arguments = arguments })
    }
}
