package app.orders2

import android.app.Activity

class OpenSymbolRunnable(
    private val symbol: String?,
    private val activity: Activity,
    private val tradingMode: String
) : Runnable {
    /**
     * Does nothing when the symbol is null or fails isValidSymbol.
     */
    override fun run() {
        symbol?.let { symbolValue ->
            if (StringUtils.isValidSymbol(symbolValue)) {
                Navigator.openSymbol(activity, symbolValue, tradingMode)
            }
        }
    }
}
